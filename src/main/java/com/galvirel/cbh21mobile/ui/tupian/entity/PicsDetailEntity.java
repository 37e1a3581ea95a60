/*
 * Holds one picture gallery's details as plain strings, with a getter and setter for each field
 * and a toString that prints all eleven fields; being Serializable, an instance can be written out
 * whole and read back.
 */
package com.galvirel.cbh21mobile.ui.tupian.entity;

import java.io.Serializable;

public class PicsDetailEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances serialized earlier readable after a recompile, as
	 * long as the fields stay compatible; changing this number makes those earlier forms fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5864283280257850839L;
	private String programId; // 栏目ID
	private String addtime; // 发布时间
	private String picsId; // 图集ID
	private String title; // 标题

	/**
	 * The picture list and the recommended-gallery list are kept as raw strings; nothing in this
	 * class parses them, so callers must do that themselves.
	 */
	private String picsList; // 图集图片列表
	private String desc; // 图集描述
	private String picUrl; // 图片地址
	private String rcPicsList; // 推荐图集列表
	/**
	 * The follow count is a String, so no numeric range or format is checked here.
	 */
	private String followNum;
	private String shareUrl;
	private String sharePic;

	public String getSharePic() {
		return sharePic;
	}

	public void setSharePic(String sharePic) {
		this.sharePic = sharePic;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getFollowNum() {
		return followNum;
	}

	public void setFollowNum(String followNum) {
		this.followNum = followNum;
	}

	public String getPicsId() {
		return picsId;
	}

	public void setPicsId(String picsId) {
		this.picsId = picsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicsList() {
		return picsList;
	}

	public void setPicsList(String picsList) {
		this.picsList = picsList;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getRcPicsList() {
		return rcPicsList;
	}

	public void setRcPicsList(String rcPicsList) {
		this.rcPicsList = rcPicsList;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	/**
	 * Prints every field, including the two list strings in full, so the output can be long.
	 */
	@Override
	public String toString() {
		return "PicsDetailEntity [programId=" + programId + ", addtime="
				+ addtime + ", picsId=" + picsId + ", title=" + title
				+ ", picsList=" + picsList + ", desc=" + desc + ", picUrl="
				+ picUrl + ", rcPicsList=" + rcPicsList + ", followNum="
				+ followNum + ", shareUrl=" + shareUrl + ", sharePic="
				+ sharePic + "]";
	}

}
