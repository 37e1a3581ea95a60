/*
 * Holds one advertisement's fields as plain strings with getters and setters and no logic. It is
 * Serializable, so an instance can go through Java serialization, for example as an Intent extra.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 广告实体
 */
public class AdvEntity implements Serializable {

	/**
	 * Serialization version id; keeping it at 1 while fields are only added lets data serialized
	 * earlier still read back.
	 */
	private static final long serialVersionUID = 1L;

	private String advId; // 广告ID
	private String advPicUrl; // 广告图片地址
	private String advUrl; // 广告链接
	private String type; // 类型
	private String advName; // 广告标题
	private String sharePic; // 分享图片地址

	public String getAdvId() {
		return advId;
	}

	public void setAdvId(String advId) {
		this.advId = advId;
	}

	public String getAdvPicUrl() {
		return advPicUrl;
	}

	public void setAdvPicUrl(String advPicUrl) {
		this.advPicUrl = advPicUrl;
	}

	public String getAdvUrl() {
		return advUrl;
	}

	public void setAdvUrl(String advUrl) {
		this.advUrl = advUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAdvName() {
		return advName;
	}

	public void setAdvName(String advName) {
		this.advName = advName;
	}

	public String getSharePic() {
		return sharePic;
	}

	public void setSharePic(String sharePic) {
		this.sharePic = sharePic;
	}
}
