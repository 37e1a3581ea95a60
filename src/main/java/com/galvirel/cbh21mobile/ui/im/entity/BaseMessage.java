/*
 * Holds the fields shared by every chat message body and converts them to and from a JSONObject
 * through the helpers inherited from MessageInterfaces. Those helpers all read and write the one
 * json field. buildJson always starts a fresh object, so subclasses call it first and then add
 * their own keys.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import org.json.JSONObject;

/**
 * 基类消息体
 */
public class BaseMessage extends MessageInterfaces {
    /** (必须)消息类型  */
    public int messageType;
    /** (必须) 文字消息 用来做副标题  */
    public String content;
    /** (可选) 邀请消息数据 */
    public String invite;
    /** (可选)系统消息 1消息，0普通消息 */
    public int isSys;
    public String data;// (可选)额外json数据，只解析不打包

    /*
     * (non-Javadoc)
     * @see com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces#buildJson()
     */
    @Override
    public JSONObject buildJson() {
        json = new JSONObject();
        // Any failure here is swallowed, and whatever was already put into json is returned.
        try {
            // Numbers are written as strings (messageType 3 becomes "3"). parseJson reads them
            // back with getInt, which org.json accepts for numeric strings.
            putString("messageType",messageType+"");
            putString("content",content);
            putString("invite",invite);
            putString("isSys",isSys+"");
        } catch (Exception e) {
        }
        return json;
    }

    /*
     * (non-Javadoc)
     * @see com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces#parseJson(org.json.JSONObject)
     */
    @Override
    public void parseJson(JSONObject json) throws Exception {
        this.json = json;
        this.messageType = getInt("messageType");
        this.content = getString("content");
        this.invite = getString("invite");
        this.isSys = getInt("isSys");
        this.data = getString("data");
    }
}
