/*
 * Shared static state for the whole process: one counter and two untyped lists.
 */
package com.galvirel.cbh21mobile.config;

import java.util.List;

/**
 * 
 *常量  
 */
public class ConstantStatic {
	public static int count;
	/**
	 * 热榜和最新数据
	 */
	public static List hotList,latestList;
}
