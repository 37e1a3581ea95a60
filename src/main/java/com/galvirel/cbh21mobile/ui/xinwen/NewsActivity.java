/*
 * Main news screen: a ParentViewPager of channel fragments built from the titles TitleDAO returns
 * for "TYPE_SELECTED", driven by a TabPageIndicator. A CustomMenu popup toggles from the
 * news_setting button and closes on an outside touch, the menu or back key, resume and destroy.
 * The account icon shows the setting drawable when no token exists. With a token, it shows the
 * user's picture, cropped and rounded to the width of the setting_press drawable. A local
 * broadcast carrying the user action reruns that icon load; the receiver is registered in onCreate
 * and unregistered in onDestroy. The current page is saved and restored across re-creation.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.adapter.TabPageIndicator;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.common.view.CustomMenu;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.MyFragmentAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.ParentViewPager;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.ScalingUtilities;

import java.util.ArrayList;

public class NewsActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ParentViewPager pager;
	private TabPageIndicator indicator;
	private static final String tag = "NewsActivity";
	/**
	 * Read once in onCreate and handed to the adapter; its size also sets the offscreen page
	 * limit.
	 */
	private ArrayList<TitleEntity> selectedTitles;
	private ImageView accountView;
	private TitleDAO dao;
	private ArrayList<Fragment> mFragmentList;
	private int pagerPosition = 0;
	private final static String STATE_POSITION = "STATE_POSITION";
	private PopupWindow pop;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * An intent with an empty action is ignored; only the user action string reloads the icon.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {

			} else if (action.equals("com.chb21.chb21mobile.user.action")) {
				LoadImage();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity);
		// touchListener and keyListener are field initializers, so they already exist when passed
		// here.
		pop = new CustomMenu().getMenu(this, null, touchListener, keyListener);
		pager = (ParentViewPager) findViewById(R.id.view_pager);
		indicator = (TabPageIndicator) findViewById(R.id.news_activity_indicator);
		accountView = (ImageView) findViewById(R.id.account_setting);
		dao = TitleDAO.getInstance(this);
		selectedTitles = dao.getSelectedTitle("TYPE_SELECTED");
		FragmentManager fm = getSupportFragmentManager();
		MyFragmentAdapter adapter = new MyFragmentAdapter(fm, selectedTitles);

		pager.setAdapter(adapter);
		// Keeps about half the pages alive on each side, using integer division: 7 titles give a
		// limit of 3. A single title gives 0, which ViewPager raises to its minimum of 1.
		pager.setOffscreenPageLimit(selectedTitles.size() / 2);
		indicator.setViewPager(pager);

		// Restores the page shown before re-creation; any failure is only logged, and the pager
		// keeps its default page.
		if (savedInstanceState != null) {
			try {
				pagerPosition = savedInstanceState.getInt(STATE_POSITION);
				pager.setCurrentItem(pagerPosition);
			} catch (Exception e) {
				MyUtil.writeLog(tag + e.toString());
			}
		}
		setListener();
		// The icon is loaded once here and again on each user-action broadcast.
		LoadImage();
		mBroadcastManager = LocalBroadcastManager.getInstance(this
				.getApplication());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.chb21.chb21mobile.user.action");
		mBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	private void LoadImage() {
		// No token shows the plain setting icon; a token without user info or a picture URL shows
		// setting_press.
		if (TextUtils.isEmpty(CBH21Application.getInstance().getToken())) {
			accountView.setImageResource(R.drawable.setting);
		} else {

			UserInfo userInfo = CBH21Application.getInstance().getUserInfo();
			if (userInfo == null || TextUtils.isEmpty(userInfo.picUrl)) {
				accountView
						.setImageResource(R.drawable.setting_press);
				return;
			}
			ImageLoader imageLoader = CBH21Application.getInstance()
					.getImageLoader();
			// Volley's ImageLoader may call onResponse first with a null bitmap when the image is
			// not cached; that case shows setting_press until the real response arrives.
			imageLoader.get(userInfo.picUrl,
					new ImageLoader.ImageListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							accountView
									.setImageResource(R.drawable.setting_press);
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer arg0,
								boolean arg1) {
							if (arg0.getBitmap() != null) {
								try {
									Drawable drawable = getResources()
											.getDrawable(
													R.drawable.setting_press);
									// The intrinsic width is used for both sides, so the crop is
									// square: a 48-pixel-wide drawable gives a 48x48 bitmap.
									Bitmap bitmap = ScalingUtilities
											.createScaledBitmap(
													arg0.getBitmap(),
													drawable.getIntrinsicWidth(),
													drawable.getIntrinsicWidth(),
													ScalingUtilities.ScalingLogic.CROP);

									accountView
											.setImageBitmap(BitmapUtil
													.toRoundBitmap(bitmap));
									// Stores the unscaled bitmap, not the rounded copy shown here.
									CBH21Application.getInstance()
											.setUserIcon(arg0.getBitmap());
								} catch (Exception e) {
									// Reached when scaling or rounding throws; the icon falls back
									// to setting_press.
									accountView
											.setImageResource(R.drawable.setting_press);
								}
							} else {
								accountView
										.setImageResource(R.drawable.setting_press);
							}
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes a menu left open when the activity went to the background.
		if (pop != null) {
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop.isShowing() && pop != null) {
			pop.dismiss();
		}

		// Pairs with the registration in onCreate on the same LocalBroadcastManager.
		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is read back under STATE_POSITION in onCreate.
		if (pager != null && pager.getAdapter().getCount() >= 0) {
			outState.putInt(STATE_POSITION, pager.getCurrentItem());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news_setting:
			// The button toggles the menu: a showing popup closes; otherwise it opens at the
			// bottom of the pager's window.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAtLocation((View) findViewById(R.id.view_pager),
						Gravity.BOTTOM, 0, 0);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		findViewById(R.id.news_setting).setOnClickListener(this);
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean flag = false;
			// Outside touches close the menu and are consumed; other touches return false.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
				flag = true;
			}
			return flag;
		}
	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			// Key-down of menu or back closes the menu and returns true; all other keys return
			// false.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_MENU) {// menu
				pop.dismiss();
				flag = true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_BACK) {// back
				pop.dismiss();
				flag = true;
			}
			return flag;
		}
	};
}
