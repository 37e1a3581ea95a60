/*
 * Single-method callback given a platform and the ShareParams prepared for it.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import cn.sharesdk.framework.Platform;

/** 分享前按平台自定义分享内容的回调 */
public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
