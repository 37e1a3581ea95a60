// Stand-in for ShareSDK (not served by any registry): sign-in and sharing are not rebuilt. It
// hands out the three platforms the app names; each answers as not authorised (see Platform).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/**
	 * 按平台名取平台；不认识的名字返回 null，和 ShareSDK 一样。
	 */
	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat(context);
		}
		return null;
	}
}
