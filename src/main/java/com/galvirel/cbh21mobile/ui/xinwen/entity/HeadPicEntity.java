/*
 * Carries one header picture entry: its image address, caption, type and publish time, plus ids of
 * the article, special, picture set, video, advertisement or program it can point to. Every value
 * is a string with a plain getter and setter and no validation, so a null field simply means it
 * was never set. It is Serializable so it can be passed through Java serialization.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 头图实体
 */
public class HeadPicEntity implements Serializable {

	/**
	 * Serialization version id; it stays at 1 while fields are only added, so earlier serialized
	 * instances still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String picUrl; // 图片地址
	private String type; // 类型
	private String desc; // 标题
	private String articleId; // 文章ID
	private String specialId; // 专题ID
	private String picsId; // 图集ID
	private String videoId; // 视频ID
	private String adId; // 广告ID
	private String adUrl; // 广告地址
	private String videoUrl; // 视频地址
	/**
	 * Seconds are kept as text, so a caller must parse them; e.g. "90" parses to 90 seconds, which
	 * is 90000 for millisecond-based APIs such as java.util.Date.
	 */
	private String addtime; // 发布时间，单位秒
	private String programId; // 栏目ID

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getSpecialId() {
		return specialId;
	}

	public void setSpecialId(String specialId) {
		this.specialId = specialId;
	}

	public String getPicsId() {
		return picsId;
	}

	public void setPicsId(String picsId) {
		this.picsId = picsId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}
}
