/*
 * A plain holder for a user's profile details, with a toString that prints every field.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

/**
 * 存放pid用户的详细信息
 */
public class UserDetailInfo {
    /** 用户名 */
    public String username;
    /** 电话号码 */
    public String phoneNum;
    /** 头像 */
    public String picUrl;
    /** 昵称 */
    public String nickName;
    /** pid */
    public String userId;
    /** 地址 */
    public String Location;
    /** 唯一id */
    public String uuid;
    /** userJid */
    public String userJid;
    /** 个性签名 */
    public String signature;

    @Override
    public String toString() {
        // Prints all nine fields. A field that is null shows as "null".
        return "UserDetailInfo [username=" + username + ", phoneNum="
                + phoneNum + ", picUrl=" + picUrl + ", nickName=" + nickName
                + ", userId=" + userId + ", Location=" + Location + ", uuid="
                + uuid + ", userJid=" + userJid + ", signature=" + signature
                + "]";
    }

}
