/*
 * Bundles what a share action needs: a link, title, text and a picture given either as a local
 * file path or as a network address. Fields are plain strings; the two picture fields have setters
 * only, and toString prints all five for logging.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 分享内容
 */
public class ShareInfo implements Serializable {

	/**
	 * Serialization version id; keep it unchanged while only adding fields.
	 */
	private static final long serialVersionUID = 1L;

	private String shareUrl; // 分享链接
	private String shareTitle; // 分享标题
	private String shareContent; // 分享内容
	private String shareLocPic; // 本地图片路径
	private String shareNetPic; // 网络图片地址

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareLocPic(String shareLocPic) {
		this.shareLocPic = shareLocPic;
	}

	public void setShareNetPic(String shareNetPic) {
		this.shareNetPic = shareNetPic;
	}

	/**
	 * Lists all five fields, including the two picture fields that have no getters, so it is the
	 * only way to read them back here.
	 */
	@Override
	public String toString() {
		return "ShareInfo [shareUrl=" + shareUrl
				+ ", shareTitle=" + shareTitle
				+ ", shareContent=" + shareContent
				+ ", shareLocPic=" + shareLocPic
				+ ", shareNetPic=" + shareNetPic
				+ "]";
	}
}
