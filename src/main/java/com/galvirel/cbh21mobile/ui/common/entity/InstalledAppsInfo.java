package com.galvirel.cbh21mobile.ui.common.entity;

/**
 * ClassName: InstalledAppsInfo Function: 存储本机安装应用的信息
 */
public class InstalledAppsInfo
{
	public String label; // 应用名称
	public String packageName; // 包名
}
