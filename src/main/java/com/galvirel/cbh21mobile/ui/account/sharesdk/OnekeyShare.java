/*
 * Shows a grid of share platforms as soon as it is constructed and hands the chosen one to an
 * EditPage. onItemClick packs the platform name, title and text from ShareInfo into a map, opens
 * the edit page with this object as parent and closes the grid. share takes one data map per
 * platform, builds ShareParams from title and text, and shares with this object as listener.
 * Result callbacks post toasts through mHandler on the main looper, using the application context.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一键分享：创建即显示分享平台列表，选择平台后进入编辑页(EditPage)，编辑页确认后由share分享到该平台
 */
public class OnekeyShare extends FakeActivity implements
		AdapterView.OnItemClickListener, PlatformActionListener {

	private static final String tag = "OnekeyShare-->";
	private static final int MSG_TOAST = 1;
	/**
	 * 可分享的平台，按显示顺序
	 */
	private static final String[] PLATFORMS = { SinaWeibo.NAME, QZone.NAME,
			Wechat.NAME };

	/**
	 * 提示用的Context，平台列表和编辑页关闭后分享结果仍能提示
	 */
	private Context mContext;
	private ShareInfo mShareInfo;

	public OnekeyShare(Context context, ShareInfo shareInfo) {
		// The application context outlives the grid, which finishes once a platform is picked, so
		// result toasts still show.
		mContext = context.getApplicationContext();
		mShareInfo = shareInfo;
		// Calling show here means that creating an instance is enough to open the screen.
		show(context, null);
	}

	@Override
	public void onCreate() {
		activity.setContentView(R.layout.share);
		TitleBarLayout titleBarLayout = (TitleBarLayout) activity
				.findViewById(R.id.title_bar);
		titleBarLayout.setTitle(R.string.share_to);
		titleBarLayout.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ArrayList<Platform> platforms = new ArrayList<Platform>();
		for (String name : PLATFORMS) {
			Platform plat = ShareSDK.getPlatform(activity, name);
			if (plat != null) {
				platforms.add(plat);
			}
		}
		GridView gridView = (GridView) activity.findViewById(R.id.gridview);
		gridView.setAdapter(new ShareAdapter(activity, platforms
				.toArray(new Platform[platforms.size()])));
		gridView.setOnItemClickListener(this);
	}

	/**
	 * 选中平台：带上分享内容打开编辑页，关闭平台列表
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read back from the grid's own adapter, which must therefore hold Platform
		// objects.
		Platform plat = (Platform) parent.getAdapter().getItem(position);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("platform", plat.getName());
		data.put("title", mShareInfo.getShareTitle());
		// 链接附在正文后，各平台都能带上
		String text = mShareInfo.getShareContent();
		if (!TextUtils.isEmpty(mShareInfo.getShareUrl())) {
			// Example: content Hello with share URL u gives the text "Hello u". An empty URL
			// leaves the text unchanged.
			text = text + " " + mShareInfo.getShareUrl();
		}
		data.put("text", text);

		EditPage page = new EditPage();
		page.setShareData(data);
		page.setParent(this);
		page.show(activity, null);
		// The edit page is shown before this screen finishes, so the user moves straight from the
		// grid to the editor.
		finish();
	}

	/**
	 * 由编辑页调用，把每个平台的内容转成分享参数后分享
	 */
	public void share(HashMap<Platform, HashMap<String, Object>> shareData) {
		// One sharing toast covers all platforms, and each platform then reports its own result
		// through the listener.
		showToast(R.string.sharing);
		for (Map.Entry<Platform, HashMap<String, Object>> ent : shareData
				.entrySet()) {
			Platform plat = ent.getKey();
			HashMap<String, Object> data = ent.getValue();
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle((String) data.get("title"));
			// Only title and text are passed on; any other keys in the map are ignored.
			sp.setText((String) data.get("text"));
			plat.setPlatformActionListener(this);
			plat.share(sp);
		}
	}

	/**
	 * 分享结果的回调可能不在主线程，提示交给主线程
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TOAST) {
				// arg1 carries a string resource id, which Toast.makeText resolves.
				Toast.makeText(mContext, msg.arg1, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void showToast(int resId) {
		Message msg = mHandler.obtainMessage(MSG_TOAST);
		msg.arg1 = resId;
		msg.sendToTarget();
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Logger.d(tag, "onComplete " + platform.getName());
		showToast(R.string.share_completed);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Logger.d(tag, throwable);
		// 未安装微信客户端时ShareSDK抛出WechatClientNotExistException
		if (throwable != null
				&& "WechatClientNotExistException".equals(throwable.getClass()
						.getSimpleName())) {
			showToast(R.string.wechat_client_inavailable);
		} else {
			showToast(R.string.share_failed);
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// A cancelled share gets its own message.
		showToast(R.string.share_canceled);
	}
}
