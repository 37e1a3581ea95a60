/*
 * Plain holder for an API reply's error code, message, data string and API name; each field starts
 * as an empty string, so readers never see null unless a caller assigns one.
 */
package com.galvirel.cbh21mobile.entity;

public class BaseResult {
	/**
	 * 错误码
	 */
	public String errno="";
	/**
	 * 错误码描述
	 */
	public String msg="";
	/**
	 * 数据
	 */
	public String data="";
	/**
	 * 接口名称
	 */
	public String api="";
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		
		sb.append("BaseResult [api=").append(api)
		.append(", errno=").append(errno)
		.append(", msg=").append(msg)
		.append(", data=").append(data);

		return sb.toString();
	}
}
