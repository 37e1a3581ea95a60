// Stand-in for ShareSDK's Platform (not served by any registry): sign-in and sharing are not
// rebuilt, so a platform is never authorised, and user-info and share requests end in the
// listener's onError.
package cn.sharesdk.framework;

import android.content.Context;

public abstract class Platform {

	public static final int SHARE_TEXT = 1;

	/** listener 回调中的 action：获取用户资料、分享 */
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	protected final Context context;
	protected PlatformActionListener listener;
	private final PlatformDb db = new PlatformDb();

	public Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	/** 没有授权过的帐号 */
	public boolean isValid() {
		return false;
	}

	/** 没有保存的帐号可删 */
	public void removeAccount() {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** 取用户资料需要先授权，授权不可用，所以回调 onError */
	public void showUser(String account) {
		if (listener != null) {
			listener.onError(this, ACTION_USER_INFOR, new Throwable(getName() + " 授权不可用"));
		}
	}

	/** 分享需要先授权，授权不可用，所以回调 onError */
	public void share(ShareParams params) {
		if (listener != null) {
			listener.onError(this, ACTION_SHARE, new Throwable(getName() + " 授权不可用"));
		}
	}

	public static class ShareParams {
		private String title;
		private String text;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
