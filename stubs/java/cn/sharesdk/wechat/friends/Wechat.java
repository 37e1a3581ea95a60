// Stand-in for ShareSDK's WeChat platform (not served by any registry): no WeChat client is ever
// found, so sharing ends in onError with a WechatClientNotExistException, as on a phone without it.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void share(Platform.ShareParams params) {
		if (listener != null) {
			listener.onError(this, ACTION_SHARE, new WechatClientNotExistException());
		}
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
