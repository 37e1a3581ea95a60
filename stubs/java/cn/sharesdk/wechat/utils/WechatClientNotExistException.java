// Stand-in for ShareSDK's WechatClientNotExistException (not served by any registry): what the
// WeChat platform reports when no WeChat client is installed (callers match its simple name).
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Throwable {

	public WechatClientNotExistException() {
		super("微信客户端不存在");
	}
}
