/*
 * Plain data holder for one gallery list item, with a getter and setter per field. No conversion
 * or validation is done here: the display type and the JSON text of picUrls are interpreted by
 * callers, and each field stays null until it is set.
 */
package com.galvirel.cbh21mobile.ui.tupian.entity;

/**
 * 图集列表项；所有字段都是字符串，与接口返回及本地PicsList表一致。
 */
public class PicturesEntity {

	private String addtime; // 发布时间
	private String order; // 排序值，加载更多时回传
	private String followNum; // 评论数
	private String type; // 显示类型 0:一张大图 1、2:三张图
	private String picsId; // 图集ID
	private String picUrls; // 图片地址列表(JSON数组文本)
	private String title; // 标题
	private String programId; // 栏目ID

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getFollowNum() {
		return followNum;
	}

	public void setFollowNum(String followNum) {
		this.followNum = followNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPicsId() {
		return picsId;
	}

	public void setPicsId(String picsId) {
		this.picsId = picsId;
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

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}
}
