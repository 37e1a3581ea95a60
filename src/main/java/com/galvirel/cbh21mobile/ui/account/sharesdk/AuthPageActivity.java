/*
 * Screen that lists share platforms with their authorization state. onCreate puts the platforms
 * that ShareSDK returns for the fixed name list into AuthAdapter. A tap either removes the stored
 * account or calls showUser with this activity as listener. The listener callbacks only post a
 * message code to mHandler, which shows an error toast when needed and refreshes the list. On
 * refresh getView re-reads isValid and the stored nickname for each row.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分享设置：列出分享平台及其授权状态，点击未授权的平台进行授权，点击已授权的平台取消授权
 */
public class AuthPageActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PlatformActionListener {

	private static final String tag = "AuthPageActivity-->";
	private static final int MSG_AUTH_COMPLETE = 1;
	private static final int MSG_AUTH_ERROR = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	/**
	 * 可授权的平台，按显示顺序
	 */
	private static final String[] PLATFORMS = { SinaWeibo.NAME, QZone.NAME };

	private AuthAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_auth);

		TitleBarLayout titleBarLayout = (TitleBarLayout) findViewById(R.id.page_auth_title);
		titleBarLayout.setTitle(R.string.share_setting);
		titleBarLayout.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Leaving through the title bar applies the same back animation as onBackPressed.
				MyUtil.setBackActivityAnimation(AuthPageActivity.this);
			}
		});

		ArrayList<Platform> platforms = new ArrayList<Platform>();
		for (String name : PLATFORMS) {
			Platform plat = ShareSDK.getPlatform(this, name);
			// Platforms ShareSDK cannot supply are left out, so the list can be shorter than
			// PLATFORMS.
			if (plat != null) {
				platforms.add(plat);
			}
		}
		mAdapter = new AuthAdapter(platforms);
		ListView listView = (ListView) findViewById(R.id.lvPlats);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Platform plat = (Platform) mAdapter.getItem(position);
		// For an authorized platform the account is removed locally and the list refreshes at
		// once, with no callback.
		if (plat.isValid()) {
			// 已授权的平台，点击取消授权
			plat.removeAccount();
			mAdapter.notifyDataSetChanged();
			return;
		}
		// 授权并取得用户资料(昵称)
		plat.setPlatformActionListener(this);
		// The result arrives later through onComplete, onError or onCancel; nothing refreshes
		// here.
		plat.showUser(null);
	}

	/**
	 * 授权回调可能不在主线程，统一交给mHandler处理
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Completion and cancel lead only to the refresh below; only an error adds a toast.
			switch (msg.what) {
			case MSG_AUTH_ERROR:
				MyUtil.toastShort(AuthPageActivity.this, "授权失败");
				break;
			case MSG_AUTH_COMPLETE:
			case MSG_AUTH_CANCEL:
			default:
				break;
			}
			// Each message redraws the rows, because the authorization state may have changed.
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Logger.d(tag, "onComplete " + platform.getName());
		// The Handler was created on the main thread, so handleMessage runs there even when this
		// callback does not.
		mHandler.sendEmptyMessage(MSG_AUTH_COMPLETE);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Logger.d(tag, throwable);
		mHandler.sendEmptyMessage(MSG_AUTH_ERROR);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}

	/**
	 * 平台列表：图标、名称，已授权时勾选并显示昵称
	 */
	private class AuthAdapter extends BaseAdapter {
		private ArrayList<Platform> platforms;

		public AuthAdapter(ArrayList<Platform> platforms) {
			this.platforms = platforms;
		}

		@Override
		public int getCount() {
			return platforms.size();
		}

		@Override
		public Object getItem(int position) {
			return platforms.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled view is reused only when it carries a ViewHolder tag; otherwise a new row
			// is inflated and tagged.
			if (convertView == null
					|| (viewHolder = (ViewHolder) convertView.getTag()) == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.auth_page_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivLogo = (ImageView) convertView
						.findViewById(R.id.ivLogo);
				viewHolder.ctvName = (CheckedTextView) convertView
						.findViewById(R.id.ctvName);
				convertView.setTag(viewHolder);
			}

			Platform plat = platforms.get(position);
			String platName = plat.getName();
			// The icon is looked up by the resource name "logo_" plus the platform name, and the
			// label by the bare name. A result of 0 or less means no resource was found.
			int logoId = cn.sharesdk.framework.utils.R.getBitmapRes(
					AuthPageActivity.this, "logo_" + platName);
			if (logoId > 0) {
				viewHolder.ivLogo.setImageResource(logoId);
			}
			String name = platName;
			// Without a string resource the raw platform name is shown.
			int nameId = cn.sharesdk.framework.utils.R.getStringRes(
					AuthPageActivity.this, platName);
			if (nameId > 0) {
				name = getString(nameId);
			}

			// Example: a valid platform with the stored nickname reader01 shows its name plus "
			// (reader01)" and is checked. An invalid one shows the not_yet_authorized text in
			// brackets and stays unchecked.
			if (plat.isValid()) {
				viewHolder.ctvName.setChecked(true);
				String nickname = plat.getDb().get("nickname");
				if (!TextUtils.isEmpty(nickname)) {
					name = name + " (" + nickname + ")";
				}
			} else {
				viewHolder.ctvName.setChecked(false);
				name = name + " (" + getString(R.string.not_yet_authorized)
						+ ")";
			}
			viewHolder.ctvName.setText(name);
			return convertView;
		}
	}

	/**
	 * Cached row views kept in the view tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		public ImageView ivLogo;
		public CheckedTextView ctvName;
	}
}
