/*
 * Holds one page of an app list response: the apps, a carousel image address with its link, and
 * the total page count. getDataSize reports how many apps the page holds.
 */
package com.galvirel.cbh21mobile.ui.common.entity;

import java.util.List;

public class AppsInfoData
{
	private List<AppsInfo> appsData;
	private String advImgUrl; // 轮播图片地址
	private String advActionUrl; // 轮播图片关联地址
	private int pageCount; // 本次请求返回的数据共有多少页

	public List<AppsInfo> getAppsData()
	{
		return appsData;
	}

	public void setAppsData(List<AppsInfo> appsData)
	{
		this.appsData = appsData;
	}

	public String getAdvImgUrl()
	{
		return advImgUrl;
	}

	public void setAdvImgUrl(String advImgUrl)
	{
		this.advImgUrl = advImgUrl;
	}

	public String getAdvActionUrl()
	{
		return advActionUrl;
	}

	public void setAdvActionUrl(String advActionUrl)
	{
		this.advActionUrl = advActionUrl;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
	}

	public int getDataSize()
	{
		// A list that was never set counts as zero.
		return appsData == null ? 0 : appsData.size();
	}
}
