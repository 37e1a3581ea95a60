/*
 * Confirms a phone number by checking a verification code, then binds it to the signed-in account.
 * The number, a redirect flag and a news item come in through the launching Intent. The resend
 * button asks the server for a new code and starts a 60-second countdown, which is driven by
 * chained Handler callbacks. The next button posts the user id, token, phone number and code. Both
 * requests share one request queue, one progress dialog and one tag, so closing the dialog or
 * getting a reply cancels every pending request.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 绑定手机号页面
public class BindPhonActivity extends IMBaseActivity {

	/**
	 * Set on every request so that cancelAll(tag) can drop them all at once.
	 */
	private static final String tag = "VerifyPhoneNumberActivity-->";
	private EditText et_verify_code;
	private Button bt_reget_verifycode;
	private Button bt_next;

	private RequestQueue mRequestQueue;
	private BasePostRequest request;
	private RequestParamsUtil rpu;

	private ProgressDialog mDialog;

	private String phoneNum;
	private String authCode;
	private String str_reget_verifycode;
	/**
	 * Defaults to 0 when the extra is missing. A value of 2 makes a successful bind just close
	 * this screen without opening the contacts list.
	 */
	private int redirectType;
	/**
	 * Not used here except to pass it on to ContactsActivity.
	 */
	private NewsEntity newsEntity;
	private TitleBarLayout titleBar;

	/**
	 * Built with the activity on the main thread, so the countdown runnables it runs can change
	 * the button directly.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_phone_number_activity);
		// May be null if the caller left it out. It is still sent in both requests; only the save
		// step after a bind checks it.
		phoneNum = getIntent().getStringExtra("phoneNum");
		redirectType = getIntent().getIntExtra("redirectType", 0);
		newsEntity = (NewsEntity) getIntent().getSerializableExtra("NewsEntity");
		rpu = new RequestParamsUtil(this);
		setView();
		// The button starts enabled and green, so the first code can be requested right away.
		activateRegetButton();
		setListener();
	}

	private void setView() {
		titleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		titleBar.setTitleColor(Color.BLACK);
		titleBar.setTitle("验证手机号");

		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		bt_reget_verifycode = (Button) findViewById(R.id.bt_reget_verifycode);
		bt_next = (Button) findViewById(R.id.bt_next);
		str_reget_verifycode = getString(R.string.reget_verifycode);

		mDialog = new ProgressDialog(this);
		// requestFeature only works before the dialog is first shown, so it is set here once.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setIndeterminate(false);
		// Any dismissal, including a back press, cancels the pending tagged requests. Volley then
		// skips their listeners, so no late reply acts on a closed dialog.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
            public void onDismiss(DialogInterface dialog) {
				if (mRequestQueue != null) {
					mRequestQueue.cancelAll(tag);
				}
			}
		});
	}

	private void setListener() {
		titleBar.setLeftBtn(0, R.string.empty, new OnClickListener() {
			@Override
            public void onClick(View v) {
				finish();
				MyUtil.setBackActivityAnimation(BindPhonActivity.this);
			}
		});
		bt_next.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
				authCode = et_verify_code.getText().toString();
				// getText().toString() does not return null here, so the empty check does the real
				// work. A code of only spaces still passes.
				if (authCode == null || "".equals(authCode)) {
					MyUtil.toastLong(BindPhonActivity.this, getResources().getString(R.string.input_right_auth_code));
					return;
				}
				requestBindPhone();
			}
		});
		bt_reget_verifycode.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
				// The request goes out before the countdown starts, and the countdown runs whether
				// or not the request succeeds.
				requestPhoneAuthCode(phoneNum);
				// 60秒倒计时后才能重新获取验证码
				mHandler.post(new Runnable() {
					@Override
                    public void run() {
						// Trace: 60 shows at once, 59 after one second, down to 1 at 59 s. At 60 s
						// the call with 0 turns the button back on.
						int s = 60;
						bt_reget_verifycode.setText(s + "秒后" + str_reget_verifycode);
						bt_reget_verifycode.setBackgroundResource(R.drawable.common_button_bg_grey_4);
						// Non-clickable for the whole countdown. Only activateRegetButton makes it
						// clickable again.
						bt_reget_verifycode.setClickable(false);
						final int _s = s - 1;
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								resetRegetButtonText(_s);
							}
						}, 1000);
					}
				});
			}
		});
	}

	/**
	 * Shows the remaining seconds and schedules itself with one less, one second later, until it
	 * reaches 0.
	 */
	private void resetRegetButtonText(int second) {
		if (second > 0) {
			bt_reget_verifycode.setText(second + "秒后" + str_reget_verifycode);
			final int _second = second - 1;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resetRegetButtonText(_second);
				}
			}, 1000);
		} else {
			activateRegetButton();
		}
	}

	private void activateRegetButton() {
		bt_reget_verifycode.setText(str_reget_verifycode);
		bt_reget_verifycode.setBackgroundResource(R.drawable.common_button_bg_green);
		bt_reget_verifycode.setClickable(true);
	}

	/**
	 * Relies on authCode having been read and checked by the next button's handler.
	 */
	private void requestBindPhone() {
		if (MyUtil.hasInternet(this)) {
			// Called from a click handler, so this is already the UI thread and the dialog shows
			// at once.
			runOnUiThread(new Runnable() {
				@Override
                public void run() {
					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.show();
					}
				}
			});
			// Taken from the application on first use and then reused by both kinds of request.
			if (mRequestQueue == null) {
				mRequestQueue = CBH21Application.getInstance().getRequestQueue();
			}
			// Replaces the last request stored in this field. Earlier ones stay in the queue and
			// can only be reached through the tag.
			request = new BasePostRequest(this, "https://api.newsapp.example/api.php?m=bindPhone/bindPhone.smpauth", mResponseListener, ResponseErrorListener);
			Map<String, String> params = rpu.getBindPhoneParams(CBH21Application.getInstance().getUserId_2(), CBH21Application
					.getInstance().getToken(), phoneNum, authCode);
			request.setTag(tag);
			request.setParams(params);
			mRequestQueue.add(request);
		} else {
			MyUtil.toastLong(this, getResources().getString(R.string.network_exception));
		}
	}

	/**
	 * errno "2" shows the server's msg and errno "0" means success. Any other errno, or a body
	 * that is not valid JSON, only dismisses the dialog.
	 */
	private Listener<String> mResponseListener = new Listener<String>() {
		@Override
        public void onResponse(String response) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Also drops any code request that is still pending under the same tag.
			mRequestQueue.cancelAll(tag);
			if (response == null || response.equals("")) {
				MyUtil.toastLong(BindPhonActivity.this, getResources().getString(R.string.verify_phone_num_error));
				return;
			}
			try {
				JSONObject obj = new JSONObject(response);
				if ("2".equals(obj.optString("errno"))) {
					MyUtil.toastLong(BindPhonActivity.this, obj.optString("msg"));
				} else if("0".equals(obj.optString("errno"))){
					// 绑定手机号成功
					if (phoneNum != null && !TextUtils.isEmpty(phoneNum)) {
						// 保存手机号
						SharedPreferencesUtil sp = new SharedPreferencesUtil(BindPhonActivity.this, "account_info");
						// The trimmed number is saved under the user id as its key, in the
						// "account_info" preferences.
						sp.putString(CBH21Application.getInstance().getUserId_2(), phoneNum.trim());
					}
					// 开启XMPPService服务
					Intent xmppServiere=new Intent(BindPhonActivity.this,XMPPService.class);
					// The service is started before this screen finishes, whatever redirectType
					// is.
					startService(xmppServiere);
					MyUtil.toastLong(BindPhonActivity.this, getResources().getString(R.string.verify_phone_num_success));
					// 正常流程，跳转到朋友列表
					if (redirectType != 2) {
						Intent it = new Intent(BindPhonActivity.this, ContactsActivity.class);
						it.putExtra("phoneNum", phoneNum);
						it.putExtra("NewsEntity", newsEntity);
						startActivity(it);
					}
					finish();
					MyUtil.setActivityAnimation(BindPhonActivity.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles timeouts and connection or HTTP errors. It logs the message and shows the same
	 * failure text as an empty reply.
	 */
	private ErrorListener ResponseErrorListener = new ErrorListener() {
		@Override
        public void onErrorResponse(VolleyError error) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			mRequestQueue.cancelAll(tag);
			MyUtil.toastLong(BindPhonActivity.this, getResources().getString(R.string.verify_phone_num_error));
		}
	};

	private void requestPhoneAuthCode(String phoneNum) {
		if (MyUtil.hasInternet(this)) {
			runOnUiThread(new Runnable() {
				@Override
                public void run() {
					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.show();
					}
				}
			});
			if (mRequestQueue == null) {
				mRequestQueue = CBH21Application.getInstance().getRequestQueue();
			}
			// Same errno handling as the bind reply, but with short toasts, and it has no
			// follow-up step.
			request = new BasePostRequest(this, "https://api.newsapp.example/api.php?m=phoneAuthCode/phoneAuthCode.smpauth", new Listener<String>() {
				@Override
                public void onResponse(String response) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					mRequestQueue.cancelAll(tag);
					if (response == null || response.equals("")) {
						MyUtil.toastShort(BindPhonActivity.this, getResources().getString(R.string.get_auth_code_error));
						return;
					}
					try {
						JSONObject obj = new JSONObject(response);
						if ("2".equals(obj.optString("errno"))) {
							MyUtil.toastShort(BindPhonActivity.this, obj.optString("msg"));
						} else if("0".equals(obj.optString("errno"))){
							MyUtil.toastLong(BindPhonActivity.this, getResources().getString(R.string.get_auth_code_success));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Runs even when parsing throws, so nothing tagged is left pending.
						mRequestQueue.cancelAll(tag);
					}
				}
			}, new ErrorListener() {
				@Override
                public void onErrorResponse(VolleyError error) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					MyUtil.writeLog(tag + error.getLocalizedMessage());
					mRequestQueue.cancelAll(tag);
					MyUtil.toastShort(BindPhonActivity.this, getResources().getString(R.string.get_auth_code_error));
				}
			});
			// A 5000 ms timeout with one retry. With a backoff multiplier of 1.0, the retry's
			// timeout grows to 5000 + 5000 × 1.0 = 10000 ms.
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			Map<String, String> params = rpu.getPhoneAuthCodeParams(CBH21Application.getInstance().getUserId_2(), CBH21Application.getInstance()
					.getToken(), phoneNum);
			request.setTag(tag);
			request.setParams(params);
			mRequestQueue.add(request);
		} else {
			MyUtil.toastShort(this, getResources().getString(R.string.network_exception));
		}
	}
}
