/*
 * Polls a news flash endpoint in the background and passes the result to the main screen's
 * handler. onStart replaces any running timer with one that fires at once and then every period.
 * Each tick checks connectivity and adds a tagged POST request to the shared Volley queue. The
 * success listener parses the JSON, and failures are logged. onDestroy stops the timer and cancels
 * pending requests by tag.
 */
package com.galvirel.cbh21mobile.system;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NewsFlashService extends Service {
	private static final String tag = "PushService-->";
	private BasePostRequest request;
	private RequestQueue requestQueue;
	private RequestParamsUtil rpu;
	/**
	 * 1*30*60*1000 = 1,800,000 ms, so a poll every 30 minutes.
	 */
	private long period = 1*30*60*1000;
	private Handler handler;
	private Timer timer;
	
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if(response!=null&&!response.equals("")){
				try{
					JSONObject jsonObject = new JSONObject(response);
					// Only errno "0" is forwarded; any other value, including a missing field
					// (optString gives ""), is dropped without logging.
					if(jsonObject.optString("errno").equals("0")){
						JSONObject dataObject = jsonObject.optJSONObject("data");
						// hand the news flash data to the main screen
						Message message = handler.obtainMessage(Constant.REQUEST_NEWS_FLASH_KEY, dataObject);
						handler.sendMessage(message);
					}
				}catch(Exception e){
					// Malformed JSON ends up here and is only logged; nothing is sent to the
					// handler.
					MyUtil.writeLog(tag+"response: "+e.toString());
				}
			}else{
				MyUtil.writeLog(tag+"response is null or empty");
			}
			
		}
	};
	
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag+error.getLocalizedMessage());
			// Drops every queued request carrying this tag, not just the failed one.
			requestQueue.cancelAll(tag);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		rpu = new RequestParamsUtil(this);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handler = (new MainActivity()).getHandler();
		// Cancelling first keeps repeated starts from stacking several pollers.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				requestNewsFlash();
			}
			
		}, 0, period);
	}
	
	private void requestNewsFlash(){
		// When offline the tick is skipped, so the next try waits a full period.
		if(MyUtil.hasInternet(this)){
			if(requestQueue==null){
				requestQueue = CBH21Application.getInstance().getRequestQueue();
			}
			request = new BasePostRequest(this,
					"http://api.newsportal.example/api.php?m=newsFlash/newsFlash.smpauth", ResponseListener,
					ResponseErrorListener);
			// 5000 ms timeout with one retry; a backoff of 1.0 keeps the retry's timeout at 5000
			// ms.
			request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1.0f));
			Map<String, String> params = rpu.getNewsFlashParams();
			// The tag lets the error listener and onDestroy cancel these requests.
			request.setTag(tag);
			request.setParams(params);
			requestQueue.add(request);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}
}
