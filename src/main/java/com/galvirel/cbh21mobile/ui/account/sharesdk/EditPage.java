/*
 * Lets the user edit the text to be shared to one platform before sending it. The caller must pass
 * the request map with setShareData before onCreate: its "platform" entry picks the ShareSDK
 * platform and its "text" entry fills the editor. The right title button writes the edited text
 * back into that same map and hands it to the parent OnekeyShare keyed by platform. Every exit
 * goes through finish, which hides the soft keyboard first.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;

import java.util.HashMap;

/**
 * 分享内容编辑页面
 */
public class EditPage extends FakeActivity implements TextWatcher {
	private View mView;
	private static final int MAX_TEXT_COUNT = 140;
	private OnekeyShare parent;
	private HashMap<String, Object> reqData;
	private Platform mPlatform;
	private TextView mCounter;
	private EditText mContent;

	private TitleBarLayout mTitleBarLayout;

	public void setShareData(HashMap<String, Object> data) {
		this.reqData = data;
	}

	public void setParent(OnekeyShare parent) {
		this.parent = parent;
	}

	public void setPlatForm(Platform platform) {
		mPlatform = platform;
	}

	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		// Shows the keyboard as soon as the page opens, since editing text is its only job.
		activity.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onCreate() {
		// With no request map there is nothing to edit, so the page closes without building a
		// view.
		if (reqData == null) {
			finish();
		} else {
			initPageView();
			// initPageView leaves mView null after it has already called finish because the
			// platform name was unknown; the content view must not be set then.
			if (mView == null) {
				return;
			}
			activity.setContentView(mView);
			onTextChanged(mContent.getText(), 0, mContent.length(), 0);
		}
	}

	private void initPageView() {
		// An unknown or missing platform name makes ShareSDK return null, which is handled just
		// below.
		mPlatform = ShareSDK.getPlatform(activity,
				(String) reqData.get("platform"));
		if (mPlatform == null) {
			finish();
			return;
		}

		mView = activity.getLayoutInflater().inflate(R.layout.share_edit, null);

		mTitleBarLayout = (TitleBarLayout) mView.findViewById(R.id.title_bar);
		int resid = cn.sharesdk.framework.utils.R.getStringRes(activity, "name_share");
		// The "name_share" string is a format whose argument is the platform's localized name from
		// getName.
		String title = getContext().getString(resid, getName(mPlatform.getName()));
		mTitleBarLayout.setTitle(title);
		mTitleBarLayout.setLeftBtn(0, R.string.empty, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mTitleBarLayout.setRightIconSize(0,0);
		mTitleBarLayout.setRightBtn(R.drawable.reply_count_bg, R.string.share, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The map holds at most the one edited platform; without a parent the page just
				// closes and nothing is shared.
				HashMap<Platform, HashMap<String, Object>> shareRes = new HashMap<Platform, HashMap<String, Object>>();
				if (parent != null) {
					// This overwrites "text" in the caller's own map, so the caller sees the
					// edited text as well.
					reqData.put("text", mContent.getText().toString());
					shareRes.put(mPlatform, reqData);
					parent.share(shareRes);
				}
				finish();
			}
		});

		
		mContent = (EditText) mView.findViewById(R.id.content);
		// String.valueOf on a missing "text" entry yields the literal "null", not an empty editor.
		mContent.setText(String.valueOf(reqData.get("text")));
		mContent.addTextChangedListener(this);

		mCounter = (TextView) mView.findViewById(R.id.counter);
	}

	/**
	 * Looks up a string resource whose name is the platform name; a null name gives an empty
	 * string.
	 */
	private String getName(String platName) {
		if (platName == null) {
			return "";
		} else {
			int resId = cn.sharesdk.framework.utils.R.getStringRes(getContext(), platName);
			return getContext().getString(resId);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Remaining characters: 100 typed gives 40 in grey; 150 typed gives -10 in red. Exactly 0
		// is already red, because only counts above 0 get the grey colour.
		int counter = MAX_TEXT_COUNT - s.length();
		mCounter.setText(String.valueOf(counter));
		mCounter.setTextColor(counter > 0 ? 0xffcfcfcf : 0xffff0000);
	}

	@Override
	public void finish() {
		// A failed service lookup is only logged, so closing never fails on it. The keyboard is
		// hidden only when both the service and the editor exist; mContent stays null if the page
		// finished before its view was built.
		InputMethodManager imm = null;
		try {
			imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (imm != null && mContent != null) {
			imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0); // 隐藏键盘
		}

		super.finish();
	}
}
