/*
 * Polls the live-broadcast endpoint on a timer and passes the results to the UI by broadcast. A
 * client binds, gets the service through MyBinder and calls startRefreshTask; unbinding stops the
 * timer. Each timer tick calls requestData with addTimeNow, the newest addtime seen so far, where
 * "0" marks the first request. New items, history requests and the first load go out as an ordered
 * LIVEBROADCAST_REFRESH_ACTION broadcast carrying the raw JSON. Empty or malformed responses and
 * network errors produce LIVEBROADCAST_SHOW_NO_DATA_ACTION. Requests are tagged with the service
 * so that onDestroy can cancel them.
 */
package com.galvirel.cbh21mobile.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要的守护Service（自动刷新直播时间回顾）
 * 
 */
public class MainDaemonService extends Service {

	/** 自动刷新直播时间回顾 **/
	public static final int REFRESH_TYPE_REFRESH = 0;
	/** 上拉刷新历史 **/
	public static final int REFRESH_TYPE_HISTORY = 1;
	/** 每隔一分钟请求一次数据 **/
	private static final long REFRESH_INTERVAL = 60 * 1000;
	/** 本地直播的最新时间 **/
	private String addTimeNow = "0";

	/**
	 * Shared application queue, fetched in onCreate; requestData relies on onCreate having run
	 * first.
	 */
	private RequestQueue requestQueue;

	/**
	 * At most one Timer is live: startRefreshTask cancels the old one before creating a new one.
	 */
	private Timer timer;
	private BasePostRequest request;

	private MyBinder myBinder = new MyBinder();
	/**
	 * Every timer tick sets this to true in its finally block; only setTaskRefreshing can clear
	 * it.
	 */
	private boolean isTaskRefreshing = false;

	public boolean isTaskRefreshing() {
		return isTaskRefreshing;
	}

	public void setTaskRefreshing(boolean isTaskRefreshing) {
		this.isTaskRefreshing = isTaskRefreshing;
	}

	/**
	 * 守护Service和具体业务场景的连接类
	 * 
	 */
	public class MyBinder extends Binder {
		/**
		 * 获取守护Service对象
		 * 
		 * @return 守护Service对象
		 */
		public MainDaemonService getService() {
			// Returns the outer instance, so bound clients call startRefreshTask, stopRefreshTask
			// and requestData on it directly.
			return MainDaemonService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化网络请求RequestQueue
		requestQueue = CBH21Application.getInstance().getRequestQueue();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this service (see setTag in requestData), so Volley
		// delivers no callbacks after the service is gone.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind once all clients have disconnected, so polling stops along with
		// the last client.
		stopRefreshTask();
		return super.onUnbind(intent);
	}

	/**
	 * 开始定时刷新任务
	 */
	public void startRefreshTask() {
		// Cancelling first keeps repeated start calls from leaving two timer threads polling at
		// once.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// A fresh TimerTask is needed because a task that was already scheduled or cancelled
		// cannot be scheduled again.
		refreshTask = createRefreshTask();
		// The first run comes after one full 60,000 ms interval, then every 60,000 ms; nothing is
		// requested at once.
		timer.schedule(refreshTask, REFRESH_INTERVAL, REFRESH_INTERVAL);
	}

	/**
	 * 取消定时刷新任务
	 */
	public void stopRefreshTask() {
		refreshTask.cancel();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Initialised at construction so that stopRefreshTask has a task to cancel even if
	 * startRefreshTask was never called.
	 */
	private TimerTask refreshTask = createRefreshTask();

	private TimerTask createRefreshTask() {
		return new TimerTask() {
			public void run() {
				try {
					boolean isInitial = false;
					// addTimeNow starts as "0" and changes only after a refresh response, so every
					// tick before then counts as the initial load.
					if ("0".equals(addTimeNow)) {
						isInitial = true;
					}
					requestData(REFRESH_TYPE_REFRESH, addTimeNow, isInitial);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isTaskRefreshing = true;
				}
			}
		};
	}

	public void requestData(final int refresh, String addtime,
			final boolean isInitial) {
		Map<String, String> params = RequestParamsUtil
				.getLiveBroadcastRequestParams(refresh, addtime);

		request = new BasePostRequest(this, Constant.LIVEBROADCAST_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject respObj = new JSONObject(response);
							JSONObject dataObj = respObj.optJSONObject("data");
							if (dataObj != null) {
								JSONArray liveList = dataObj
										.optJSONArray("liveList");
								if (liveList != null) {
									// An empty list is treated the same as a missing one: a
									// no-data broadcast.
									if (liveList.length() > 0) {
										JSONObject addtimeobj = liveList
												.optJSONObject(0);
										if (addtimeobj != null) {
											String addTimeNewest = addtimeobj
													.optString("addtime");
											boolean updateIndicator = false;
											// Example: addtime "0" and newest "123" give
											// updateIndicator true and a broadcast; the next tick
											// sends "123", gets "123" back and, being neither
											// history nor initial, sends nothing.
											if (!addtime
													.equals(addTimeNewest)) {
												updateIndicator = true;
											}
											// 当有新的时间回顾，更新数据
											// 请求更多的历史数据，刷新界面
											// 第一次请求数据的结果
											if (updateIndicator
													|| REFRESH_TYPE_HISTORY == refresh
													|| isInitial) {
												Intent intent = new Intent(
														Constant.LIVEBROADCAST_REFRESH_ACTION);
												intent.putExtra("response",
														response);
												intent.putExtra("refresh",
														refresh);
												intent.putExtra("isInitial",
														isInitial);
												intent.putExtra(
														"updateIndicator",
														updateIndicator);
												sendOrderedBroadcast(intent,
														null);
											}
											// Only refresh responses move the marker; history
											// requests use this method but leave addTimeNow as it
											// was.
											if (addTimeNewest != null && REFRESH_TYPE_REFRESH == refresh) {
												addTimeNow = addTimeNewest;
											}
										} else {
											sendBroadcast(
													Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
													isInitial);
										}
									} else {
										sendBroadcast(
												Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
												isInitial);
									}
								} else {
									sendBroadcast(
											Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
											isInitial);
								}
							} else {
								sendBroadcast(
										Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
										isInitial);
							}
						} catch (JSONException e) {
							// Malformed JSON is reported to receivers like an empty result.
							sendBroadcast(
									Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
									isInitial);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						sendBroadcast(Constant.LIVEBROADCAST_SHOW_NO_DATA_ACTION,
								isInitial);
					}
				});
		request.setParams(params);
		// This tag is what onDestroy's cancelAll(this) matches on.
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * Sent as a plain, unordered broadcast carrying only isInitial, so receivers can tell a failed
	 * first load from a failed later poll.
	 */
	private void sendBroadcast(String action, boolean isInitial) {
		Intent intent = new Intent(action);
		intent.putExtra("isInitial", isInitial);
		sendBroadcast(intent);
	}
}
