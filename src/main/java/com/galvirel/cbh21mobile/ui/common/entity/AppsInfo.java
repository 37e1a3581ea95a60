/*
 * Plain data holder for one app entry: four string fields with getters and setters, no checks, and
 * each null until set.
 */
package com.galvirel.cbh21mobile.ui.common.entity;

/**
 * ClassName: AppsInfo Function: 应用中心列表中一个应用的信息
 */
public class AppsInfo
{
	private String appImgUrl; // 应用图标地址
	private String appName; // 应用名称
	private String appDesc; // 应用描述
	private String downloadUrl; // 下载地址

	public String getAppImgUrl()
	{
		return appImgUrl;
	}

	public void setAppImgUrl(String appImgUrl)
	{
		this.appImgUrl = appImgUrl;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppDesc()
	{
		return appDesc;
	}

	public void setAppDesc(String appDesc)
	{
		this.appDesc = appDesc;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}
}
