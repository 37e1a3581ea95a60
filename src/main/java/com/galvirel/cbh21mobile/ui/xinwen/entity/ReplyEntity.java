/*
 * Holds one reply together with the article it belongs to: reply id, text, quoted earlier replies,
 * time, like count, author nickname, location and avatar, plus the article's program, id, title,
 * address and share picture. Every field is a string with a plain getter and setter.
 * CollectReplyFragment opens the reply page from programId, articleId and title and removes a
 * favourite by followId, so those are the fields that list relies on.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 跟贴实体
 */
public class ReplyEntity implements Serializable {

	/**
	 * Serialization version id; keep it unchanged while only adding fields.
	 */
	private static final long serialVersionUID = 1L;

	private String followId; // 跟贴ID
	private String content; // 跟贴内容
	/**
	 * Kept as unparsed JSON array text; the reader turns it into the quoted replies shown above
	 * this one.
	 */
	private String followers; // 盖楼引用的跟贴，JSON数组文本
	/**
	 * Unlike addtime in NewsEntity and HeadPicEntity, which holds seconds, this holds
	 * milliseconds, so it must not be multiplied by 1000; e.g. "1000" is one second.
	 */
	private String addTime; // 跟贴时间，单位毫秒
	private String topNum; // 顶数
	private String userNickName; // 昵称
	private String userLocation; // 用户所在地
	private String userHeadPic; // 头像地址
	private String programId; // 栏目ID
	private String articleId; // 文章ID
	private String title; // 文章标题
	private String url; // 文章网页地址
	private String sharePic; // 分享图片地址
	/**
	 * Compare as text: "0".equals(getExpand()) is true only for the expanded state, so null or any
	 * other value counts as collapsed under that check.
	 */
	private String expand; // 盖楼是否展开，"0"为已展开

	public String getFollowId() {
		return followId;
	}

	public void setFollowId(String followId) {
		this.followId = followId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFollowers() {
		return followers;
	}

	public void setFollowers(String followers) {
		this.followers = followers;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getTopNum() {
		return topNum;
	}

	public void setTopNum(String topNum) {
		this.topNum = topNum;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(String userLocation) {
		this.userLocation = userLocation;
	}

	public String getUserHeadPic() {
		return userHeadPic;
	}

	public void setUserHeadPic(String userHeadPic) {
		this.userHeadPic = userHeadPic;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSharePic() {
		return sharePic;
	}

	public void setSharePic(String sharePic) {
		this.sharePic = sharePic;
	}

	public String getExpand() {
		return expand;
	}

	public void setExpand(String expand) {
		this.expand = expand;
	}

	/**
	 * Prints all fourteen fields for logging; content and followers are included in full, however
	 * long.
	 */
	@Override
	public String toString() {
		return "ReplyEntity [followId=" + followId
				+ ", content=" + content
				+ ", followers=" + followers
				+ ", addTime=" + addTime
				+ ", topNum=" + topNum
				+ ", userNickName=" + userNickName
				+ ", userLocation=" + userLocation
				+ ", userHeadPic=" + userHeadPic
				+ ", programId=" + programId
				+ ", articleId=" + articleId
				+ ", title=" + title
				+ ", url=" + url
				+ ", sharePic=" + sharePic
				+ ", expand=" + expand
				+ "]";
	}
}
