/*
 * Signs a user in, either with account name and password or through a QZone or SinaWeibo
 * authorization done with ShareSDK, and posts the credentials to the login server through the
 * shared Volley queue. Both paths end in startLogin, which shows a progress dialog and tags the
 * request with this activity; loginSucc then parses the reply. On success, loginSucc stores the
 * token and user info, registers the device for push, and finishes with RESULT_OK. Platform fields
 * mPlatformId, mNickname and mUserNameId hold the third-party identity until a login or
 * registration consumes it, and clearData resets them whenever a flow ends or starts over.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.account.entity.UserResult;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.GetAuthCodeActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PlatformActionListener {

	private EditText mEditUserName, mEditPassword;
	private GridView mGridView;

	/**
	 * Sent to RegisterActivity and, for platform logins, to the server, so it must be reset by
	 * clearData once a flow ends or a later phone registration would carry a stale platform.
	 */
	private String mPlatformId = "0";// 0 手机号登陆
										// 1,QQ 2,sina
	private String mNickname = "";
	private String mUserNameId;

	private RequestQueue mRequestQueue;
	private ProgressDialog mDialog;
	/**
	 * Guards the dialog show in startLogin so a platform callback arriving after onDestroy does
	 * not try to show a dialog on a dead window.
	 */
	private boolean isActivityRunning = true;

	private final static String tag = "LoginActivity-->";

	/**
	 * Request code for RegisterActivity; onActivityResult only reacts to this code.
	 */
	private static final int REQUESTCODE = 100;
	private Platform platform;
	private String url;
	private NewsEntity news;
	private int redirectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// redirectType and news are not used here but are forwarded to GetAuthCodeActivity by the
		// yes listener.
		redirectType = getIntent().getIntExtra("redirectType", 0);
		
		news = (NewsEntity)getIntent().getSerializableExtra("NewsEntity");
		clearData();
		initView();
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();

		mDialog = new ProgressDialog(this);
		Window window = mDialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.login_ing));
		// Dismissing the dialog, by the user or by a reply handler, cancels every request tagged
		// with this activity, so closing the spinner aborts the login.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mRequestQueue != null) {
					mRequestQueue.cancelAll(LoginActivity.this);
				}
			}
		});

	}

	@SuppressWarnings("unused")
	private void startLogin(String url, Map<String, String> params) {
		// Platform callbacks call this method, so the dialog show is posted to the UI thread; the
		// request itself can be queued from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDialog != null && !mDialog.isShowing()
						&& isActivityRunning) {
					mDialog.show();
				}
			}
		});

		BasePostRequest request = new BasePostRequest(getApplication(), url,
				mResponseListener, mResponseErrorListener);
		request.setParams(params);
		// The tag lets onDestroy and the dialog's dismiss listener cancel this request with
		// cancelAll(this).
		request.setTag(this);
		mRequestQueue.add(request);

	}

	private Response.Listener<String> mResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			Logger.d("response", response);
			// If the dialog is no longer showing, the user has cancelled the login, so the reply
			// is dropped instead of logging the user in after they gave up.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}else{
				return;
			}

			loginSucc(response);

			
		}

		
	};

	/**
	 * The reply is a BaseResult whose errno selects the outcome: "0" is success with a nested
	 * UserResult in data, "4" opens registration with the current platform identity, and any other
	 * code shows the server's msg.
	 */
	private void loginSucc(String response) {
		BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
		if (baseResult == null) {
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Logger.d("baseResult.msg", baseResult.msg);

		if (baseResult.errno.equals("0")) {
			UserResult loginResult = JsonUtil.parseJson(baseResult.data,
					UserResult.class);
			// Success needs both a token and a user info string; either one missing counts as a
			// failed login and leaves nothing stored.
			if (loginResult != null
					&& !TextUtils.isEmpty(loginResult._tk)) {
				if(TextUtils.isEmpty(loginResult.userInfo)){
					Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
					.show();
					return;
				}
				// The raw user info JSON goes to the application object, and the token goes to the
				// "account_info" preferences; user_id is saved only when a user id parses out of
				// that JSON.
				SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(
						this, "account_info");
				((CBH21Application) getApplication()).setUserInfo(loginResult.userInfo);
				preferencesUtil.putString("user_token", loginResult._tk);
				UserInfo info = JsonUtil.parseJson(loginResult.userInfo,
						UserInfo.class);
				if (info != null && !TextUtils.isEmpty(info.userId)) {
					Logger.d("info.userId", info.userId);

					// Registers the push ids and device id against the back-end user id; the reply
					// is only logged, and its outcome does not delay finishing the activity.
					BasePostRequest request = new BasePostRequest(
							getApplicationContext(),
							"https://api.newsportal.example/api.php?m=postPushInfoAndriod/postPushInfoAndriod.smpauth",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Logger.d(tag, response);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Logger.d(tag, error);
								}
							});
					Map<String, String> map = new HashMap<String, String>();
					map.put("userId", CBH21Application.getInstance().getBaiduPushUserId());
					map.put("channelId",
							CBH21Application.getInstance().getBaiduPushChannelId());
					map.put("deviceId", MyUtil.getImei(getApplicationContext()));
					map.put("backUserId", info.userId.trim());
					request.setParams(map);
					// Tagged with the application context rather than the activity, so finishing
					// the activity and the cancelAll(this) in onDestroy do not cancel this
					// registration.
					request.setTag(getApplicationContext());
					mRequestQueue.add(request);
					preferencesUtil.putString("user_id", info.userId.trim());
				}
				((CBH21Application) getApplication()).isUserChange = true;
				setResult(RESULT_OK);
				LoginActivity.this.finish();
			} else {
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
						.show();
			}

		} else if(baseResult.errno.equals("4")){
			startRegister();
		} else {
			Toast.makeText(LoginActivity.this, baseResult.msg,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Resets the platform identity so a failed platform login does not leak into a later
			// registration.
			clearData();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
			error.printStackTrace();
		}
	};
	/**
	 * Confirming phone verification opens GetAuthCodeActivity with the caller's news item and
	 * redirect type, then closes this screen.
	 */
	private DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent it = new Intent(LoginActivity.this,
					GetAuthCodeActivity.class);
			it.putExtra("NewsEntity", news);
			it.putExtra("redirectType", redirectType);
			startActivity(it);
			dialog.dismiss();
			LoginActivity.this.finish();
			MyUtil.setActivityAnimation(LoginActivity.this);
		}
	};
	
	private DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			LoginActivity.this.finish();
			MyUtil.setBackActivityAnimation(LoginActivity.this);
			
		}
	};

	private void showVerifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.confirm_verify_phone_num));
		builder.setPositiveButton(getResources().getString(R.string.confirm), yes);
		builder.setNegativeButton(getResources().getString(R.string.cancel), no);
		builder.create().show();
	}
	
	
	/**
	 * Builds the same push registration request as loginSucc; info must be non-null and have a
	 * non-null userId, because userId is trimmed.
	 */
	private void postInfoToBaiduPush(UserInfo info) {
		BasePostRequest request = new BasePostRequest(getApplicationContext(),
				"https://api.newsportal.example/api.php?m=postPushInfoAndriod/postPushInfoAndriod.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.d(tag, response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.d(tag, error);
					}
				});
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", CBH21Application.getInstance().getBaiduPushUserId());
		map.put("channelId",
				CBH21Application.getInstance().getBaiduPushChannelId());
		map.put("deviceId", MyUtil.getImei(getApplicationContext()));
		map.put("backUserId", info.userId.trim());
		request.setParams(map);
		request.setTag(getApplicationContext());
		mRequestQueue.add(request);
	}

	private void initView() {
		TitleBarLayout titleBarLayout = (TitleBarLayout) findViewById(R.id.title_bar);
		titleBarLayout.setTitle(R.string.login);
		// Setting the left icon to resource 0 attaches only the back handler, which finishes
		// without a result.
		titleBarLayout.setLeftIv(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
			}
		});

		mEditUserName = (EditText) findViewById(R.id.user_name);
		mEditPassword = (EditText) findViewById(R.id.password);

		mGridView = (GridView) findViewById(R.id.auth_gridview);
		mGridView.setAdapter(new LoginAdapter());
		mGridView.setOnItemClickListener(this);

		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.sign_up).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels pending login requests so their listeners do not run against a destroyed
		// activity.
		mRequestQueue.cancelAll(this);
		super.onDestroy();
		isActivityRunning = false;
	}

	@Override
	public void onClick(View v) {
		Map<String, String> map = null;
		switch (v.getId()) {

		case R.id.login:// 登陆

			// Checks run in this order, empty, then account format, then password format, and the
			// first failure shows its own toast and stops.
			if (TextUtils.isEmpty(mEditUserName.getText())
					|| TextUtils.isEmpty(mEditPassword.getText())) {
				Toast.makeText(this, "请输入账号或密码", Toast.LENGTH_SHORT).show();
				return;
			}

			if (!MyUtil.checkUserName(mEditUserName.getText().toString().trim())) {
				Toast.makeText(this, "账号格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}

			if (!MyUtil.checkPassword(mEditPassword.getText().toString().trim())) {
				Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}

			map = new HashMap<String, String>();
			map.put("userName", mEditUserName.getText().toString().trim());
			map.put("passWord", mEditPassword.getText().toString().trim());

			url = "https://api.newsportal.example/api.php?m=login/login.smpauth";
			this.startLogin(url, map);
			break;

		case R.id.sign_up:// 注册
			startRegister();
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the current platform identity to RegisterActivity before clearing it; for a
	 * phone-button registration this is platform "0", an empty nickname, and an empty user id.
	 */
	private void startRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("platformId", mPlatformId);
		intent.putExtra("nickname", mNickname);
		intent.putExtra("userId", mUserNameId);
		clearData();

		startActivityForResult(intent, REQUESTCODE);

		MyUtil.setActivityAnimation(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration also counts as a login, so RESULT_OK is passed back to whoever
		// started this activity.
		if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			LoginActivity.this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid items are drawable ids, so the clicked icon picks the platform: login_qq_bg maps to
		// QZone and login_sina_bg to SinaWeibo.
		int type = (Integer) ((Adapter) parent.getAdapter()).getItem(position);
		String typeName = "";
		if (type == R.drawable.login_qq_bg) {
			typeName = QZone.NAME;
		} else if (type == R.drawable.login_sina_bg) {
			typeName = SinaWeibo.NAME;
		}

		platform = ShareSDK.getPlatform(this, typeName);

		// Removing a saved account forces a fresh authorization each time instead of reusing a
		// cached platform session.
		if (platform.isValid()) {
			platform.removeAccount();
		}
		platform.setPlatformActionListener(this);
		// Requesting the user's own profile starts authorization; the outcome arrives in
		// onComplete, onError or onCancel.
		platform.showUser(null);
	}

	class LoginAdapter extends BaseAdapter {

		/**
		 * Item order decides layout: position 0 is SinaWeibo and position 1 is QZone.
		 */
		final int[] types = { R.drawable.login_sina_bg, R.drawable.login_qq_bg };

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return types[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LinearLayout layout = new LinearLayout(LoginActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Even positions align right and odd ones left, so in a two-column row the two icons
			// lean toward each other.
			if (position % 2 == 0) {
				params.gravity = Gravity.RIGHT;
			} else {
				params.gravity = Gravity.LEFT;
			}
			ImageView imageView = new ImageView(LoginActivity.this);
			imageView.setImageResource(types[position]);
			layout.addView(imageView, params);
			return layout;
		}
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		clearData();
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {

		Logger.d("授权完成", "");

		// Without a platform user id nothing is sent, and no error is shown.
		mUserNameId = platform.getDb().getUserId();
		if (!TextUtils.isEmpty(mUserNameId)) {
			mNickname = platform.getDb().get("nickname");

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("platformUserId", mUserNameId);
			map.put("platformNickName", mNickname);

			String platformPicUrl = "";

			// Picks a platform id and avatar: QZone uses "1" and tries figureurl_qq_2, then
			// figureurl_qq_1; any other platform uses "2" and tries avatar_large, then
			// profile_image_url.
			if (QZone.NAME.equals(platform.getName())) {
				mPlatformId = "1";
				// The try only shields the first cast; the fallback lookup runs unguarded and may
				// leave the URL null if both keys are absent.
				try {
					platformPicUrl = (String) res.get("figureurl_qq_2");
				} catch (Exception e) {
				}
				if (TextUtils.isEmpty(platformPicUrl)) {
					platformPicUrl = (String) res.get("figureurl_qq_1");
				}

			} else {
				mPlatformId = "2";

				try {
					platformPicUrl = (String) res.get("avatar_large");
				} catch (Exception e) {
				}
				if (TextUtils.isEmpty(platformPicUrl)) {
					platformPicUrl = (String) res.get("profile_image_url");
				}
			}

			Logger.d("platformPicUrl", platformPicUrl);

			map.put("platformPicUrl", platformPicUrl);
			map.put("platformId", mPlatformId);

			url = "https://api.newsportal.example/api.php?m=loginSSO/loginSSO.smpauth";

			this.startLogin(url, map);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {

		// The failure toast is posted to the UI thread because this callback is not assumed to run
		// on it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MyUtil.toastShort(LoginActivity.this, "授权失败");
			}
		});
		clearData();
	}

	/**
	 * Restores the phone-login defaults; it is called at start, on cancel or error, on request
	 * failure, and after handing the identity to registration.
	 */
	private void clearData() {

		mPlatformId = "0";
		mNickname = "";
		mUserNameId = "";
	}

}
