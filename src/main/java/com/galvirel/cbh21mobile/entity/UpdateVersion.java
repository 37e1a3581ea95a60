/*
 * Holds version-update data as plain fields with getters and setters and no logic. updateFlag
 * starts at 0 and the other fields stay null until set. Nothing here keeps updateFlag within the
 * documented 0 to 2 range or checks updateType.
 */
package com.galvirel.cbh21mobile.entity;

/**
 * 版本更新信息
 */
public class UpdateVersion {
	/**
	 * 更新标志 0:无需更新 1:可更新 2:强制更新
	 */
	private int updateFlag = 0;
	/**
	 * 新版本下载地址
	 */
	private String appUrl;
	/**
	 * 更新方式 "0":打开浏览器 其他:应用内下载
	 */
	private String updateType;
	/**
	 * 更新内容
	 */
	private String updateContent;
	/**
	 * 新版本号
	 */
	private String version;

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
