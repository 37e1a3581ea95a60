/*
 * Holds one entry of a news list, with ids for the article, picture set, special, video,
 * advertisement, push and program, plus display and sharing fields. Every field is a string with a
 * plain getter and setter and no checks, so null means never set. The favourites tabs build fresh
 * instances holding just the ids and title that the next page needs, and SpecialEntity extends
 * this class, so fields added here appear in special entries too.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 新闻列表条目实体（信息流、推送、收藏、阅读记录共用），以 "NewsEntity" 放入 Intent
 */
public class NewsEntity implements Serializable {

	/**
	 * Kept at 1; SpecialEntity inherits these fields, so changing the fields here also changes how
	 * serialized SpecialEntity data reads back.
	 */
	private static final long serialVersionUID = 1L;

	private String articleId; // 文章ID
	private String picsId; // 图集ID
	private String specialId; // 专题ID
	private String videoId; // 视频ID
	private String adId; // 广告ID
	private String adUrl; // 广告地址
	/**
	 * Stored as the JSON array text itself, not as a list; the reader parses it into individual
	 * thumbnail addresses.
	 */
	private String picUrls; // 缩略图地址，JSON数组文本
	private String title; // 标题
	private String desc; // 摘要
	private String followNum; // 跟贴数
	private String videoUrl; // 视频地址
	/**
	 * The cursor is kept as text; compared as strings "9" comes after "10", so parse it before any
	 * numeric comparison.
	 */
	private String order; // 排序值，分页游标
	private String addtime; // 发布时间，单位秒
	/**
	 * Codes are strings, so checks compare text, e.g. "3".equals(getType()) for a picture set,
	 * which also yields false when type is null.
	 */
	private String type; // 类型 0普通 1原创 2专题 3图集 4视频 5推广 6独家 7活动
	private String programId; // 栏目ID
	private String pushId; // 推送ID
	private String newsReadtime; // 阅读时间
	private String breif; // 简介，分享到聊天用
	private String sharePic; // 分享图片地址

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getPicsId() {
		return picsId;
	}

	public void setPicsId(String picsId) {
		this.picsId = picsId;
	}

	public String getSpecialId() {
		return specialId;
	}

	public void setSpecialId(String specialId) {
		this.specialId = specialId;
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

	public String getPicUrls() {
		return picUrls;
	}

	public void setPicUrls(String picUrls) {
		this.picUrls = picUrls;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFollowNum() {
		return followNum;
	}

	public void setFollowNum(String followNum) {
		this.followNum = followNum;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getNewsReadtime() {
		return newsReadtime;
	}

	public void setNewsReadtime(String newsReadtime) {
		this.newsReadtime = newsReadtime;
	}

	public String getBreif() {
		return breif;
	}

	public void setBreif(String breif) {
		this.breif = breif;
	}

	public String getSharePic() {
		return sharePic;
	}

	public void setSharePic(String sharePic) {
		this.sharePic = sharePic;
	}

	/**
	 * Joins all nineteen fields into one line for logging; null fields print as "null" and long
	 * values such as picUrls and desc appear in full.
	 */
	@Override
	public String toString() {
		return "NewsEntity [articleId=" + articleId
				+ ", picsId=" + picsId
				+ ", specialId=" + specialId
				+ ", videoId=" + videoId
				+ ", adId=" + adId
				+ ", adUrl=" + adUrl
				+ ", picUrls=" + picUrls
				+ ", title=" + title
				+ ", desc=" + desc
				+ ", followNum=" + followNum
				+ ", videoUrl=" + videoUrl
				+ ", order=" + order
				+ ", addtime=" + addtime
				+ ", type=" + type
				+ ", programId=" + programId
				+ ", pushId=" + pushId
				+ ", newsReadtime=" + newsReadtime
				+ ", breif=" + breif
				+ ", sharePic=" + sharePic
				+ "]";
	}
}
