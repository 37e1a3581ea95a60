/*
 * Collects a phone number, checks its format, and posts it with the current user id and token to
 * the auth-code endpoint through the shared Volley queue. A progress dialog covers the request,
 * and dismissing it cancels every request carrying this screen's tag. A reply with errno "0" opens
 * BindPhonActivity with the redirect type, news entity and number, then closes this screen; errno
 * "2" shows the server's msg instead.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAuthCodeActivity extends IMBaseActivity implements View.OnClickListener{

	/**
	 * Serves both as the log prefix and as the Volley tag that cancelAll uses to drop this
	 * screen's requests.
	 */
	private static final String tag = "AccountBindActivity-->";
	private EditText et_phone_number;
	private Button bt_cancel,bt_get_verifycode;

	private TitleBarLayout titleBar;//标题栏控件
	private ProgressDialog mDialog;
	private RequestQueue mRequestQueue;

	private RequestParamsUtil rpu;
	private BasePostRequest request;
	/**
	 * Stored at click time so the success listener forwards the same number that was sent.
	 */
	private String phoneNum;
	private int redirectType;
	private NewsEntity newsEntity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_bind_activity);
		// Defaults to 0 when the extra is absent; this value and the news entity are only passed
		// on to the next screen.
		redirectType = this.getIntent().getIntExtra("redirectType",0);
		newsEntity = (NewsEntity)this.getIntent().getSerializableExtra("NewsEntity");
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		rpu = new RequestParamsUtil(this);

		setView();
	}
	private void setView() {
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_get_verifycode = (Button) findViewById(R.id.bt_get_verifycode);
		bt_cancel.setOnClickListener(this);
		bt_get_verifycode.setOnClickListener(this);


		titleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		titleBar.setTitleColor(0xFF000000);
		titleBar.setTitle("账号绑定");
		titleBar.setLeftBtn(0, R.string.empty,  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetAuthCodeActivity.this.finish();
				MyUtil.setBackActivityAnimation(GetAuthCodeActivity.this);
			}
		});

		/*
		 * 创建显示请求正在处理的状态Dialog
		 */
		mDialog = new ProgressDialog(this );
		// Requested before the dialog is ever shown, since a window feature cannot be requested
		// once its content is set.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setIndeterminate(false);
		// However the dialog closes, any request still pending under this tag is cancelled, so its
		// reply is not delivered.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mRequestQueue!=null){
					mRequestQueue.cancelAll(tag);
				}	
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_get_verifycode:
			phoneNum = et_phone_number.getText().toString();
			// Only a number that MyUtil.isMobileNumber accepts is sent; otherwise a toast asks for
			// a valid number and nothing is queued.
			if(MyUtil.isMobileNumber(phoneNum)){
				requestPhoneAuthCode(phoneNum);
			}else{
				MyUtil.toastShort(this, getResources().getString(R.string.input_right_phone_number));
			}
			break;
		case R.id.bt_cancel:
			GetAuthCodeActivity.this.finish();
			MyUtil.setBackActivityAnimation(GetAuthCodeActivity.this);
			break;
		default:
			break;
		}
	}
	private void requestPhoneAuthCode(String phoneNum) {
		if(MyUtil.hasInternet(this)){
			// The click handler already runs on the UI thread, so this runs at once and the dialog
			// is up before the request is queued.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(mDialog!=null && !mDialog.isShowing()){
						mDialog.show();
					}

				}
			});
			if(mRequestQueue == null){
				mRequestQueue = CBH21Application.getInstance().getRequestQueue();
			}
			request = new BasePostRequest(GetAuthCodeActivity.this, "https://api.newsapp.example/api.php?m=phoneAuthCode/phoneAuthCode.smpauth", mResponseListener, ResponseErrorListener);

			Map<String, String> params = rpu.getPhoneAuthCodeParams(CBH21Application.getInstance().getUserId_2(),
																	CBH21Application.getInstance().getToken(), phoneNum);
			// Links this request to the cancelAll calls in the dismiss listener and both response
			// listeners.
			request.setTag(tag);
			request.setParams(params);
			mRequestQueue.add(request);

		}else{
			MyUtil.toastShort(this, getResources().getString(R.string.network_exception));
		}
	}
	private Response.Listener<String> mResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			if(mDialog!=null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			// This request has already finished, so this only drops any other request still
			// pending under the same tag.
			mRequestQueue.cancelAll(tag);
			// A null or empty body counts as failure; an errno other than "0" or "2" is only
			// logged, with no toast.
			if (response!=null && !response.equals("")) {
				try {
					JSONObject obj = new JSONObject(response);
					MyUtil.writeLog(tag + obj.toString());
					// optString gives an empty string when errno is missing, so such a reply
					// matches neither branch.
					if("0".equals(obj.optString("errno"))){
						MyUtil.toastShort(GetAuthCodeActivity.this, getResources().getString(R.string.get_auth_code_success));
						Intent it = new Intent(GetAuthCodeActivity.this, BindPhonActivity.class);
						it.putExtra("redirectType", redirectType);
						it.putExtra("NewsEntity", newsEntity);
						it.putExtra("phoneNum", phoneNum);
						startActivity(it);
						// Finished after starting the binding screen, so going back from it skips
						// this screen.
						GetAuthCodeActivity.this.finish();
						MyUtil.setActivityAnimation(GetAuthCodeActivity.this);
					}
					else if("2".equals(obj.optString("errno"))){
						MyUtil.toastShort(GetAuthCodeActivity.this, obj.optString("msg"));
					}
				} catch (JSONException e) {
					MyUtil.writeLog(tag + e.toString());
				}
			}else{
				MyUtil.toastShort(GetAuthCodeActivity.this, getResources().getString(R.string.get_auth_code_error));
			}

		}
	};

	/**
	 * 处理网络请求出现错误的情况
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Any Volley error, a timeout included, gets the same cleanup as success and the
			// generic auth-code error toast.
			if(mDialog!=null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			mRequestQueue.cancelAll(tag);
			MyUtil.toastShort(GetAuthCodeActivity.this, getResources().getString(R.string.get_auth_code_error));
		}
	};
}
