/*
 * Holds the full data of one article page: ids, title, HTML body, image list, publish time, web
 * address, reply count, template, type, share picture and brief. It is a Serializable bean of
 * strings with no logic, so numeric values such as the reply count and publish time stay as text
 * exactly as they were set.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 文章详情实体
 */
public class NewsDetailEntity implements Serializable {

	/**
	 * Serialization version id; keep it unchanged while only adding fields.
	 */
	private static final long serialVersionUID = 1L;

	private String articleId; // 文章ID
	private String programId; // 栏目ID
	private String title; // 标题
	private String body; // 正文HTML
	/**
	 * Stored as the raw JSON array text; turning it into separate addresses is left to the reader,
	 * so a malformed value only shows up there.
	 */
	private String picUrls; // 正文图片地址，JSON数组文本
	/**
	 * Seconds as text; e.g. "90" parses to 90 seconds, which must become 90000 before use with
	 * millisecond APIs.
	 */
	private String addtime; // 发布时间，单位秒
	private String articUrl; // 文章网页地址
	private String followNum; // 跟贴数
	private String template; // 模板
	private String type; // 类型
	private String sharePic; // 分享图片地址
	private String breif; // 简介

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setPicUrls(String picUrls) {
		this.picUrls = picUrls;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getArticUrl() {
		return articUrl;
	}

	public void setArticUrl(String articUrl) {
		this.articUrl = articUrl;
	}

	public String getFollowNum() {
		return followNum;
	}

	public void setFollowNum(String followNum) {
		this.followNum = followNum;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSharePic() {
		return sharePic;
	}

	public void setSharePic(String sharePic) {
		this.sharePic = sharePic;
	}

	public String getBreif() {
		return breif;
	}

	public void setBreif(String breif) {
		this.breif = breif;
	}
}
