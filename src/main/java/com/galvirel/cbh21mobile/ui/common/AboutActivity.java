/*
 * Shows a web page in a WebView, with its address taken from a NewsEntity extra, or from a fixed
 * site address when the extra is absent or its ad URL is null or empty. onCreate settles url
 * first, because setView reads it to choose the title; it then configures the WebView and loads
 * the page only when MyUtil reports a connection, otherwise showing a reload text. The
 * WebViewClient callbacks switch the progress bar, WebView and reload text between loading,
 * finished and error states. The back key steps through WebView history before leaving, and
 * finishActvity opens MainActivity first when the screen came from a push notification.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.view.AdvPop;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Besides prefixing log lines, tag plus "requestData" is the Volley request tag that onDestroy
	 * and both listeners cancel by, so adding and cancelling must build the same string.
	 */
	private static final String tag = "AdvActivity-->";
	private WebView webview;
	/**
	 * Lets the anonymous WebChromeClient call setProgress and setTitle on this activity.
	 */
	final Activity activity = this;
	private ImageView iv_back;
	private TextView title_reply_text, title_text;
	private String url;
	private LinearLayout progress;
	RequestQueue requestQueue;// 异步请求队列
	private BasePostRequest request;// post请求
	private RequestParamsUtil rpu;// post参数工具类
	private PopupWindow pop;
	private AdvEntity advEntity;
	private TextView news_detail_reload_text;
	/**
	 * Used both as the request code for the dial activity and as the Message.what that the handler
	 * turns into a page reload.
	 */
	private static final int RELOAD = 100;
	private String adId;
	private String type;
	private boolean isFromPush = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView on the next steps, or Android
		// throws at runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyUtil.handPushMsg(this, this.getIntent());
		
		rpu = new RequestParamsUtil(this);
		NewsEntity entity = (NewsEntity) getIntent().getSerializableExtra("NewsEntity");
		advEntity = new AdvEntity();

		if (entity == null) {// 如果没有传值过来，使用默认的url访问网页
			url = "http://www.newsportal.example";
		} else {
			url = entity.getAdUrl();
			// An empty ad URL falls back to the same default as a missing entity.
			if (url == null || url.equals("")) {
				url = "http://www.newsportal.example";
			}
			adId = entity.getAdId();
			type = entity.getType();
			// advEntity mirrors the entity's id, url and type; with no entity it stays a blank
			// AdvEntity.
			advEntity.setAdvId(adId);
			advEntity.setAdvUrl(url);
			advEntity.setType(type);
		}
		//用来判断 是否从通知栏进去的，是的话，finish的时候 需要跳转到主页面
		isFromPush=getIntent().getBooleanExtra("FROM_PUSH", false);
		
		setContentView(R.layout.adv_activity);
		setView();
		initWebview();
		
		// With no connection nothing is loaded; tapping the reload text in onClick retries once a
		// connection exists.
		if (MyUtil.hasInternet(this)) {
			news_detail_reload_text.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(url);
		} else {
			news_detail_reload_text.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
		}
		
		setListener();

	}

	private void setView() {
		progress = (LinearLayout) findViewById(R.id.news_detail_progress);
		news_detail_reload_text = (TextView) findViewById(R.id.news_detail_reload_text);
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);

		title_reply_text.setBackgroundResource(R.drawable.more_option);
		// Only the two about-page addresses get the fixed "关于" title; every other url shows the
		// app name, and the options button is hidden in both cases.
		if (url.equals("http://m.newsportal.example/app3/app-about-w.html")
				|| url.equals("http://m.newsportal.example/app3/app-about-b.html")) {
			title_text.setText("关于");
		} else{
			title_text.setText(this.getResources().getString(R.string.app_name));
		}
		title_reply_text.setVisibility(View.INVISIBLE);

		webview = (WebView) findViewById(R.id.adv_web);

	}

	
	private void initWebview(){
		webview.setVisibility(View.VISIBLE);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		/**
		 * 设置是否支持js脚本 默认是禁止的
		 */
		webview.getSettings().setJavaScriptEnabled(true);
		// Images stay off until onPageFinished enables them, so the page text can render before
		// images are fetched.
		webview.getSettings().setLoadsImagesAutomatically(false);

		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100 while Activity.setProgress expects 0 to 10000,
				// so a progress of 45 becomes 4500.
				activity.setProgress(progress * 100);
			}

			public void onReceivedTitle(WebView view, String title) {
				activity.setTitle(title);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// On a load error the progress bar and page are hidden and the reload text is
				// shown, so the user can retry through onClick.
				progress.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				news_detail_reload_text.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				progress.setVisibility(View.VISIBLE);
				news_detail_reload_text.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the WebView's layout space while the page
				// loads; onPageFinished shows it again.
				webview.setVisibility(View.INVISIBLE);

			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
				// Once enabled here, automatic image loading stays on for every later page in this
				// WebView.
				webview.getSettings().setLoadsImagesAutomatically(true);

				news_detail_reload_text.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
				MyUtil.writeLog("onPageFinished");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MyUtil.writeLog(tag + url);
				if (url.startsWith("tel:")) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
						startActivityForResult(intent, RELOAD);
						MyUtil.setActivityAnimation(AboutActivity.this);
					} catch (Exception e) {
						MyUtil.writeLog(tag + "shouldOverrideUrlLoading:"
								+ e.toString());
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						startActivity(intent);
						MyUtil.setActivityAnimation(AboutActivity.this);
					} catch (Exception e) {
						MyUtil.writeLog(tag + "shouldOverrideUrlLoading:"
								+ e.toString());
					}
					return true;
				}

				return false;
			}

		});
	}
	
	/**
	 * Passed to AdvPop; a message with what equal to RELOAD reloads the current page, and any
	 * other code is ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD:// 重新加载异常网页
				webview.reload();
				break;
			}
			return false;
		}
	});

	/**
	 * Takes the shared request queue from the application on first use, then posts the ad-detail
	 * request for adId and type, tagged so it can be cancelled.
	 */
	private void requestData() {
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();

		}

		request = new BasePostRequest(this, "http://api.newsportal.example/api.php?m=adDetail/adDetail.smpauth",
				ResponseListener, ResponseErrorListener);
		// 5000 ms initial timeout and one retry; Volley grows the timeout by timeout times the
		// multiplier, so the retry waits 10000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));

		Map<String, String> params = rpu.getAdvDetailParams(adId, type);
		request.setTag(tag + "requestData");
		request.setParams(params);

		requestQueue.add(request);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back navigates within it and the key is consumed;
		// otherwise default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the popup and cancels any pending tagged request, so neither outlives the
		// activity.
		if (pop != null) {
			pop.dismiss();
		}

		if (requestQueue != null) {
			requestQueue.cancelAll(tag + "requestData");
		}

	}


	/**
	 * errno "0" with a data object replaces advEntity and url with the server's values and
	 * rebuilds the popup for that ad; errno "2" shows its msg as a toast; other errno values
	 * change nothing. The finally block cancels any remaining tagged request.
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if (response.equals("") || response == null) {
				MyUtil.writeLog(tag
						+ "ResponseListener: response is null or empty");
				return;
			}
			try {
				JSONObject jo = new JSONObject(response);
				if (jo.optString("errno").equals("0")) {
					JSONObject data = jo.optJSONObject("data");
					if (data != null) {
						advEntity = JsonParser.parseAdvDetailEntity(data);
						url = advEntity.getAdvUrl();
						pop = new AdvPop().getPop(AboutActivity.this, advEntity,
								handler);

					}
				} else if (jo.optString("errno").equals("2")) {
					MyUtil.toastShort(AboutActivity.this, jo.optString("msg")
							.toString());
					return;
				}
			} catch (Exception e) {
				MyUtil.writeLog(tag + "ResponseListener: " + e.toString());
			} finally {
				requestQueue.cancelAll(tag + "requestData");
			}
		}
	};

	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + "ResponseErrorListener: "
					+ error.getLocalizedMessage());
			requestQueue.cancelAll(tag + "requestData");
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		finishActvity();
	}
	
	/**
	 * When opened from a push, MainActivity is started before finishing so the user lands in the
	 * app; both paths then apply the back animation.
	 */
	private void finishActvity(){
		if(isFromPush){
			Intent it=new Intent(AboutActivity.this,MainActivity.class);
			startActivity(it);
			finish();
			MyUtil.setBackActivityAnimation(AboutActivity.this);
		}else{
			finish();
			MyUtil.setBackActivityAnimation(AboutActivity.this);
		}
	}
	private void setListener() {
		iv_back.setOnClickListener(this);
		title_reply_text.setOnClickListener(this);
		news_detail_reload_text.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The popup is built from the current url on the first tap, reused afterwards, and shown
		// anchored to the bottom of the WebView.
		case R.id.title_reply_text:
			if (pop == null) {
				pop = new AdvPop().getPop(AboutActivity.this, handler, url);
			}
			pop.showAtLocation((View) findViewById(R.id.adv_web), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.title_back:
			finishActvity();
			break;
		case R.id.news_detail_reload_text:
			if (MyUtil.hasInternet(this)) {
				news_detail_reload_text.setVisibility(View.GONE);
				webview.loadUrl(url);
			} else {
				MyUtil.toastShort(
						this,
						this.getResources().getString(
								R.string.network_exception));
			}
			break;
		default:
			break;
		}
	}
}
