// Stand-in for ShareSDK's PlatformDb (not served by any registry): the store of an authorised
// account. No platform is ever authorised here, so it holds nothing.
package cn.sharesdk.framework;

public class PlatformDb {

	/** 未授权，没有用户 id */
	public String getUserId() {
		return null;
	}

	/** 未授权，没有用户资料 */
	public String get(String key) {
		return null;
	}
}
