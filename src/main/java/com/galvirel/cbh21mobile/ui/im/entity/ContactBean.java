/*
 * Carries one contact between screens as a Serializable value. It holds phone address book fields
 * (id, name, number, sort key, photo, lookup key) together with chat account fields (user jid,
 * user name, uuid, remark, portrait URL) and a relation status. It only holds data; its accessors
 * store and return fields unchanged.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import java.io.Serializable;

/**
 * 联系人（手机通讯录联系人或聊天用户），通过Intent的"ContactBean"在界面间传递
 */
public class ContactBean implements Serializable {

	/**
	 * Kept fixed so that a serialized instance still reads back after the class is rebuilt, as
	 * long as field changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int contactId; // 通讯录联系人id
	private String displayName; // 通讯录中的名字
	private String phoneNum; // 手机号
	private String sortKey; // 通讯录排序字段
	private String alpha; // 首字母，非字母为"#"
	private Long photoId; // 通讯录头像id
	private String lookUpKey; // 通讯录lookup key
	private String userId; // 用户jid
	private String userName; // 用户名
	private String uuid; // 唯一id
	private String remark; // 备注（昵称）
	private String portraitUrl; // 头像地址
	/**
	 * -1 未知（需要向服务器查询），0 已是好友，1 已注册但不是好友，2 未注册
	 */
	private int status = -1;

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public void setPhotoId(Long photoId) {
		this.photoId = photoId;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Leaves out sortKey, photoId, lookUpKey and portraitUrl, so log output does not show
		// them.
		return "ContactBean [contactId=" + contactId + ", displayName=" + displayName + ", phoneNum=" + phoneNum
				+ ", alpha=" + alpha + ", userId=" + userId + ", userName=" + userName + ", uuid=" + uuid
				+ ", remark=" + remark + ", status=" + status + "]";
	}
}
