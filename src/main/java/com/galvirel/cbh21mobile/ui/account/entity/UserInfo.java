/*
 * Holds the profile parsed from the userInfo JSON string of a registration reply. Its fields start
 * as empty strings or zero, and RegisterActivity reads userId, userName, uuid and phoneNum from
 * it.
 */
package com.galvirel.cbh21mobile.ui.account.entity;

public class UserInfo {
	public String userId = "";// 用户id
	public String nickName = "";// 昵称
	public String balance = "";// 账户余额
	public int grade = 0;// 等级
	public String gradeName = "";// 等级名称
	public int expbalance = 0;// 账户经验值
	public String picUrl = "";// 网址用户图像
	public String phoneNum = "";// 手机号码
	public String uuid = "";
	public String userName = "";

	/**
	 * Includes every field, phoneNum and uuid too, in one bracketed line.
	 */
	@Override
	public String toString() {
		return "UserInfo [userId=" + userId + ", nickName=" + nickName
				+ ", balance=" + balance + ", grade=" + grade + ", gradeName="
				+ gradeName + ", expbalance=" + expbalance + ", picUrl="
				+ picUrl + ", phoneNum=" + phoneNum + ", uuid=" + uuid
				+ ", userName=" + userName + "]";
	}

}
