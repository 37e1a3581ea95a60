/*
 * Builds the slide-up main menu. It has an account header with avatar, nickname and account name,
 * plus buttons for title editing, collections, push info, day/night theme, offline, settings,
 * login and logout. getMenu inflates the layout, installs the caller's touch and key listeners,
 * looks up every view and attaches click handlers. The anonymous PopupWindow subclass refreshes
 * the header on every show by reading the token and user from the application object. The token
 * and user are cached in fields between refreshes, so initUser must run before
 * initBackgroundResource and initValue. The theme choice is kept in the common_sp preferences
 * under preferences_theme.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.account.AvatarManageActivity;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.SettingActivity;
import com.galvirel.cbh21mobile.ui.xinwen.CollectionActivity;
import com.galvirel.cbh21mobile.ui.xinwen.InfoPushActivity;
import com.galvirel.cbh21mobile.ui.xinwen.TitlesEditActivity;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.io.File;

public class CustomMenu {
	private static final String tag = "CustomMenu-->";
	private PopupWindow pop = null;
	private View view;
	private ImageView menu_photo_iv;
	private TextView menu_account_text,nick;
	private ImageButton menu_edit_title_iv,menu_collection_iv,menu_information_iv,menu_night_iv,
						menu_offline_iv,menu_setting_iv;
	/**
	 * Shared by the settings and login handlers; the other handlers build local intents instead.
	 */
	private Intent intent;
	private LinearLayout menu_cancle_layout;
	private ImageView menu_log_out_text;
	private SharedPreferencesUtil spu;
	private TextView menu_night_text,mlogIn;
	private Activity mActivity;
	private CBH21Application application;
	/**
	 * Cached login state; an empty or null token counts as logged out. Only initUser refreshes it.
	 */
	private String mToken;
	private UserInfo mUserInfo;

	public PopupWindow getMenu(final Activity activity,
			OnClickListener onClickListener, OnTouchListener onTouchListener,OnKeyListener onKeyListener) {

		this.mActivity = activity;
		application = (CBH21Application) activity.getApplication();
		spu = new SharedPreferencesUtil(activity, "common_sp");
		view = activity.getLayoutInflater().inflate(R.layout.menu_layout, null);
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		if (view != null && view.getTag() != mTypeface) {
			FontManager.changeFonts(view, mTypeface);
			view.setTag(mTypeface);
		}
		// Overriding the show methods makes each opening reload the user, avatar and login/logout
		// buttons. A login, logout or avatar change made on another screen is therefore reflected
		// the next time the menu opens.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT) {
			@Override
			public void showAsDropDown(View anchor) {
				super.showAsDropDown(anchor);
				LoadImage();
				initBackgroundResource();
				initValue();
			}

			@Override
			public void showAsDropDown(View anchor, int xoff, int yoff) {
				super.showAsDropDown(anchor, xoff, yoff);
				LoadImage();
				initBackgroundResource();
				initValue();
			}

			@Override
			public void showAtLocation(View parent, int gravity, int x, int y) {
				super.showAtLocation(parent, gravity, x, y);
				LoadImage();
				initValue();
				initBackgroundResource();
			}

			@Override
			public void dismiss() {
				super.dismiss();
			}

		};
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		// The caller's listener sees each touch before the popup content does; returning true from
		// it consumes the touch.
		pop.setTouchInterceptor(onTouchListener);
		pop.setBackgroundDrawable(new BitmapDrawable(activity.getResources(),
				(Bitmap) null));
		pop.setAnimationStyle(R.style.anim_menu_bottombar);
		// The content view must be focusable in touch mode to receive key events, so the caller's
		// key listener gets key presses while the menu is shown.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(onKeyListener);
		setId();
		setListener(mActivity);
		return pop;
	}
	
	/**
	 * Reads the current token and user from the application object. It is called before each use
	 * so logins and logouts done elsewhere are picked up.
	 */
	private void initUser() {
		mToken = application.getToken();
		mUserInfo = application.getUserInfo();
	}
	
	/**
	 * Logged-in state is judged by the token alone: a non-empty token shows the logout icon and
	 * hides the login text, otherwise the reverse.
	 */
	private void initBackgroundResource() {
		if(!TextUtils.isEmpty(mToken)) {
			menu_log_out_text.setVisibility(View.VISIBLE);
			mlogIn.setVisibility(View.GONE);
		} else {
			menu_log_out_text.setVisibility(View.GONE);
			mlogIn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the avatar through Volley only when there is a token and a user object. The listener
	 * may fire at once from the cache or later after the download. A null bitmap or an error shows
	 * the application's stored icon. A successful bitmap is also stored back into the application
	 * for later openings.
	 */
	private void LoadImage() {
		initUser();
		if (!TextUtils.isEmpty(mToken)
				&& mUserInfo != null) {
			ImageLoader imageLoader = CBH21Application.getInstance()
					.getImageLoader();
			// 如果缓存中存在，则直接显示
			imageLoader.get(mUserInfo.picUrl,
					new ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							menu_photo_iv.setImageBitmap(application
									.getUserIcon());
						}

						@Override
						public void onResponse(ImageContainer response,
								boolean isImmediate) {
							if (null != response.getBitmap()) {
								menu_photo_iv.setImageBitmap(response
										.getBitmap());
								application
										.setUserIcon(response.getBitmap());
							} else {
								menu_photo_iv.setImageBitmap(application
										.getUserIcon());
							}
						}
					});
		}
	}

	/**
	 * With no user, placeholder nickname and account strings are shown. Otherwise the nickname
	 * falls back to the user name when it is null or empty. For example, nickName "" and userName
	 * "abc" show "abc" in both fields. The avatar is then reset to the stored icon, which a later
	 * Volley response may overwrite.
	 */
	public void initValue() {
		if (mUserInfo == null) {
			nick.setText(mActivity.getResources().getString(R.string.set_nick));
			menu_account_text.setText(mActivity.getResources().getString(R.string.account));
		} else {
			String nickName = mUserInfo.nickName;
			if (mUserInfo.nickName == null||"".equals(mUserInfo.nickName)) {
				nickName = mUserInfo.userName;
			}
			nick.setText(nickName);
			menu_account_text.setText(mUserInfo.userName);
			if (mUserInfo.phoneNum!=null) {
				if ("".equals(mUserInfo.phoneNum)) {
				}
			}
					
		}	
		menu_photo_iv.setImageBitmap(application.getUserIcon());
	}

	private void setId() {
		menu_photo_iv = (ImageView) view.findViewById(R.id.menu_photo_iv);
		menu_account_text = (TextView) view.findViewById(R.id.menu_account_text);
		nick = (TextView)view.findViewById(R.id.nick);
		menu_edit_title_iv = (ImageButton) view
				.findViewById(R.id.menu_edit_title_iv);
		menu_collection_iv = (ImageButton) view.findViewById(R.id.menu_collection_iv);
		menu_information_iv = (ImageButton) view
				.findViewById(R.id.menu_information_iv);
		menu_log_out_text = (ImageView) view.findViewById(R.id.menu_log_out_text);
		mlogIn = (TextView) view.findViewById(R.id.login);
		menu_cancle_layout = (LinearLayout) view
				.findViewById(R.id.menu_cancle_layout);
		menu_night_iv = (ImageButton) view.findViewById(R.id.menu_night_iv);
		menu_offline_iv = (ImageButton) view.findViewById(R.id.menu_offline_iv);
		menu_setting_iv = (ImageButton) view.findViewById(R.id.menu_setting_iv);
		menu_night_text = (TextView) view.findViewById(R.id.menu_night_text);
		// The label and selector follow the saved theme when the menu is built. "1" shows the
		// day-mode label and second selector, while any other value, including the default "0",
		// shows the night-mode pair.
		String theme = spu.getString(
				"preferences_theme", "0");
		menu_night_text.setText("夜间模式");
		menu_night_iv.setBackgroundResource(R.drawable.menu_night_selector);
		if (theme.equals("1")) {
			menu_night_text.setText("日间模式");
			menu_night_iv.setBackgroundResource(R.drawable.menu_night_selector2);
		}

	}

	private void setListener(final Activity activity) {
		menu_photo_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				initUser();
				if (TextUtils.isEmpty(mToken)) {
					intent = new Intent(activity, LoginActivity.class);
				} else {
					intent = new Intent(activity,AvatarManageActivity.class);
				}
				activity.startActivity(intent);
				MyUtil.setActivityAnimation(activity);
			}
		});

		menu_edit_title_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TitlesEditActivity.class);
				activity.startActivity(intent);
				MyUtil.setActivityAnimation(activity);
				// The current activity is finished after title editing opens, unlike the other
				// menu entries.
				activity.finish();

			}
		});

		menu_cancle_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}

			}
		});

		menu_collection_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(activity, CollectionActivity.class);
				activity.startActivity(it);
				MyUtil.setActivityAnimation(activity);
			}

		});

		menu_information_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(activity, InfoPushActivity.class);
				activity.startActivity(it);
				MyUtil.setActivityAnimation(activity);
				// This entry closes the menu after navigating, while the collection, settings and
				// login entries leave it open.
				pop.dismiss();
			}
		});

		menu_night_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the cached article files under the app's external files directory before
				// the theme is switched. The current time is passed to FileTools.clearCacheFolder.
				File filePath = new File(
						mActivity.getExternalFilesDir("com.galvirel.cbh21mobile")
								+ "/article/");

				if (filePath.exists()) {
					FileTools.clearCacheFolder(filePath, System.currentTimeMillis());
				}
				String theme = spu.getString(
						"preferences_theme", "0");
				MyUtil.writeLog(tag + theme);
				// Only "0" switches to "1"; any other stored value switches back to "0". The
				// handler saves the choice and updates the button but does not restyle the
				// activity itself.
				if (("0").equals(theme)) {
					spu.putString("preferences_theme", "1");
					menu_night_iv
							.setBackgroundResource(R.drawable.menu_night_selector2);
					menu_night_text.setText("日间模式");
				} else {
					spu.putString("preferences_theme", "0");
					menu_night_iv
							.setBackgroundResource(R.drawable.menu_night_selector);
					menu_night_text.setText("夜间模式");
				}

			}
		});

		menu_offline_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyUtil.toastShort(activity, "淡定,该功能待开发");
			}
		});

		menu_setting_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(activity, SettingActivity.class);
				activity.startActivity(intent);
				MyUtil.setActivityAnimation(activity);

			}
		});
		
		menu_log_out_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		
		mlogIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
				MyUtil.setActivityAnimation(activity);
			}
		});
	}
	
	/**
	 * Asks for confirmation before logging out; cancelling only closes the dialog and changes
	 * nothing.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.log_out);
		builder.setTitle(R.string.hint);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				application.clearUser();
				// initUser runs after clearUser so the cached token and user are replaced by what
				// the application now holds before initValue redraws the header.
				initUser();
				initValue();
				menu_log_out_text.setVisibility(View.GONE);
				mlogIn.setVisibility(View.VISIBLE);
			}});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
