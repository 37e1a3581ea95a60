/*
 * Shows an ad or other web page in a WebView. The address comes from a "url" string extra, is
 * replaced by a NewsEntity's ad URL when that URL is non-null, and falls back to a fixed site
 * address. When the entity carries an ad id, the page is not loaded at once: requestData posts an
 * ad-detail request, and the response listener adopts the server's url, builds the options popup
 * and loads the page in its finally block. Without an id the page loads directly when connected.
 * Type "7" pages get "&platform=android" appended at every load point, and a missing type becomes
 * "5".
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
 * 广告及网页展示页面
 */
public class AdvActivity extends BaseActivity implements View.OnClickListener {
	private static final String tag = "AdvActivity-->";
	private WebView webview;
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
	private static final int RELOAD = 100;
	private String adId;
	private String type;
	private boolean isFromPush = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Comes after requestWindowFeature, which Android requires to run before content is set.
		setContentView(R.layout.adv_activity);
		
		isFromPush=getIntent().getBooleanExtra("FROM_PUSH", false);
		rpu = new RequestParamsUtil(this);

		NewsEntity newsEntity = (NewsEntity) getIntent().getSerializableExtra("NewsEntity");
		url = this.getIntent().getStringExtra("url");
		// The "url" extra is read before setView so the title check has a value. A NewsEntity
		// replaces it afterwards when it carries an ad URL.
		if ((url == null || url.equals("")) ) {// 如果没有传值过来，使用默认的url访问网页
			url = "http://www.newsportal.example";
		}
		
		// setView leaves the progress bar showing and the WebView hidden until a load or the
		// ad-detail response changes them.
		setView();
		initWebview();
		advEntity = new AdvEntity();
		if (newsEntity != null) {// 当直接从广告进入
			// A null ad URL keeps the extra or default address; any other value, including adId
			// and type, comes from the entity.
			url = newsEntity.getAdUrl() != null ? newsEntity.getAdUrl() : url;
			adId = newsEntity.getAdId();
			type = newsEntity.getType();
			advEntity.setAdvId(adId);
			advEntity.setAdvUrl(url);
			advEntity.setType(type);
		}
		// Ensures type is non-null for the type.equals("7") checks here, in the response listener
		// and in onClick.
		if(type==null||"".equals(type)){
			type="5";// 默认类型为5
		}

		MyUtil.writeLog(tag+advEntity.toString());
		// 有广告id时先请求广告详情
		if (adId != null && !"".equals(adId)) {
			requestData();
		} else {
			if (MyUtil.hasInternet(this)) {
				news_detail_reload_text.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
				
				// The suffix is concatenated as is, starting with '&' and with no '?' added, so a
				// url of X loads as X plus "&platform=android".
				if(type.equals("7")){
					webview.loadUrl(url+"&platform=android");
				}else{
					webview.loadUrl(url);
				}
			} else {
				news_detail_reload_text.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
			}

		}
		setListener();

	}

	private void setView() {
		news_detail_reload_text = (TextView) findViewById(R.id.news_detail_reload_text);
		progress = (LinearLayout) findViewById(R.id.news_detail_progress);
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);

		title_reply_text.setBackgroundResource(R.drawable.more_option);
		// The about pages get the fixed title and a hidden options button; every other page keeps
		// the button visible with the app name as title.
		if (url.equals("http://m.newsportal.example/app3/app-about-w.html")
				|| url.equals("http://m.newsportal.example/app3/app-about-b.html")) {
			title_text.setText("关于");
			title_reply_text.setVisibility(View.INVISIBLE);
		} else{
			title_text.setText(this.getResources().getString(R.string.app_name));
		}

		webview = (WebView) findViewById(R.id.adv_web);
		progress.setVisibility(View.VISIBLE);
		webview.setVisibility(View.GONE);

	}

	private void initWebview() {
		 // Alpha 0x00 makes the WebView background fully transparent.
		 webview.setBackgroundColor(0x00FFFFFF);  
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		/**
		 * 设置是否支持js脚本 默认是禁止的
		 */
		webview.getSettings().setJavaScriptEnabled(true);
		// Images stay off until onPageFinished enables them, so the text can render first.
		webview.getSettings().setLoadsImagesAutomatically(false);

		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Scales the 0 to 100 progress to Activity's 0 to 10000 range, for example 30
				// becomes 3000.
				activity.setProgress(progress * 100);
			}

			public void onReceivedTitle(WebView view, String title) {
				activity.setTitle(title);
			}

		});

		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progress.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				news_detail_reload_text.setVisibility(View.VISIBLE);
				MyUtil.writeLog("receviedError");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progress.setVisibility(View.VISIBLE);
				news_detail_reload_text.setVisibility(View.GONE);
				webview.setVisibility(View.INVISIBLE);
				MyUtil.writeLog("onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
				webview.getSettings().setLoadsImagesAutomatically(true);
				news_detail_reload_text.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
				MyUtil.writeLog("onPageFinished");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				MyUtil.writeLog(tag+url);
				if (url.startsWith("tel:")) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
						startActivityForResult(intent, RELOAD);
						MyUtil.setActivityAnimation(AdvActivity.this);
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
						MyUtil.setActivityAnimation(AdvActivity.this);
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
	 * Passed to AdvPop; a message with what equal to RELOAD reloads the page, and other codes are
	 * ignored.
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
	 * Unlike the other screen, no retry policy is set here, so Volley's default policy applies.
	 */
	private void requestData() {
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();

		}

		request = new BasePostRequest(this, "http://api.newsportal.example/api.php?m=adDetail/adDetail.smpauth",
				ResponseListener, ResponseErrorListener);
		Map<String, String> params = rpu.getAdvDetailParams(adId, type);
		request.setTag(tag + "requestData");
		request.setParams(params);

		requestQueue.add(request);
	}

	/**
	 * Back with WebView history goes back a page and is consumed. The menu key is consumed on the
	 * about pages; on any other page it shows the popup, built once from url, and still reaches
	 * super. All other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack(); // goBack()表示返回WebView的上一页面
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				if (url.equals("http://m.newsportal.example/app3/app-about-w.html")
						|| url.equals("http://m.newsportal.example/app3/app-about-b.html")) {
					//在关于中，不响应menu
					return true;
				} else {
					if (pop == null) {
						pop = new AdvPop().getPop(AdvActivity.this, handler, url);
					}
					pop.showAtLocation((View) findViewById(R.id.adv_web), Gravity.BOTTOM, 0,0);
				}
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop != null) {
			pop.dismiss();
		}

		if (requestQueue != null) {
			requestQueue.cancelAll(tag + "requestData");
		}

	}

	/**
	 * The finally block decides what loads: whatever url holds afterwards, whether from the
	 * server, the intent or the default, is loaded if non-empty, even after errno "2" or a parse
	 * failure.
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if (response.equals("") || response == null) {
				MyUtil.writeLog(tag+ "ResponseListener: response is null or empty");
				return;
			}
			try {
				JSONObject jo = new JSONObject(response);
				if (jo.optString("errno").equals("0")) {
					JSONObject data = jo.optJSONObject("data");
					if (data != null) {
						advEntity = JsonParser.parseAdvDetailEntity(data);
						url = advEntity.getAdvUrl();
						if(url==null||"".equals(url)){
							// An ad with no URL shows the load-error text, made unclickable so a
							// tap cannot retry a load with an empty address.
							news_detail_reload_text.setText(AdvActivity.this.getResources().getString(R.string.load_data_error));
							news_detail_reload_text.setVisibility(View.VISIBLE);
							news_detail_reload_text.setClickable(false);
							progress.setVisibility(View.GONE);
						} else{
							// The popup is built from the parsed ad, replacing one opened earlier
							// from the menu.
							pop = new AdvPop().getPop(AdvActivity.this, advEntity, handler);
						}

					}
				} else if (jo.optString("errno").equals("2")) {
					MyUtil.writeLog(tag + jo.optString("msg").toString());
				}
			} catch (Exception e) {
				MyUtil.writeLog(tag + "ResponseListener: " + e.toString());
			} finally {
						if(url!=null&&!"".equals(url)){
							if(!type.equals("7")){
								webview.loadUrl(url);
							}else{
								webview.loadUrl(url+"&platform=android");
							}
						}
				// Cancels any request still queued under this tag.
				requestQueue.cancelAll(tag + "requestData");
			}
		}
	};

	/**
	 * On a network failure the progress bar is hidden and the reload text shown; tapping it loads
	 * the url from the intent or the default through onClick.
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + "ResponseErrorListener: "
					+ error.getLocalizedMessage());
			progress.setVisibility(View.GONE);
			news_detail_reload_text.setVisibility(View.VISIBLE);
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
	 * When opened from a push, MainActivity is started before finishing so the user returns into
	 * the app; both paths then apply the back animation.
	 */
	private void finishActvity(){
		if(isFromPush){
			Intent it =new Intent(AdvActivity.this,MainActivity.class);
			startActivity(it);
			finish();
			MyUtil.setBackActivityAnimation(AdvActivity.this);
		}else{
			finish();
			MyUtil.setBackActivityAnimation(AdvActivity.this);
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
		// The popup is built from the current url on the first tap, reused afterwards, and
		// anchored to the bottom of the WebView.
		case R.id.title_reply_text:
			if (pop == null) {
				pop = new AdvPop().getPop(AdvActivity.this, handler, url);
			}
			pop.showAtLocation((View) findViewById(R.id.adv_web), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.title_back:
			finishActvity();
			break;
		// Reloads with the same type "7" suffix rule that onCreate and the response listener use.
		case R.id.news_detail_reload_text:
			if (MyUtil.hasInternet(this)) {
				news_detail_reload_text.setVisibility(View.GONE);
				if(!type.equals("7")){
					webview.loadUrl(url);
				}else{
					webview.loadUrl(url+"&platform=android");
				}
			} else {
				MyUtil.toastShort(this,this.getResources().getString(R.string.network_exception));
			}
			break;
		}
	}
}
