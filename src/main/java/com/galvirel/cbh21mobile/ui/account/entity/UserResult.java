/*
 * Holds a registration reply's data: a token plus a user-info JSON string that is parsed
 * separately into UserInfo.
 */
package com.galvirel.cbh21mobile.ui.account.entity;

public class UserResult {
	/**
	 * Has no default, so it stays null when the reply lacks it; callers check it with
	 * TextUtils.isEmpty.
	 */
	public String _tk;
	public String userInfo = "";
	public String isFirst = "";

	@Override
	public String toString() {
		return "UserResult [_tk=" + _tk + ", userInfo=" + userInfo
				+ ", isFirst=" + isFirst + "]";
	}

}
