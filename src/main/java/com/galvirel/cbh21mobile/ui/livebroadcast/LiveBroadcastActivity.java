/*
 * Shows a pull-to-refresh list of live broadcast entries whose data is fetched by the bound
 * MainDaemonService, not by this screen. Requests go out through requestData with a mode (0 for
 * newer, 1 for older) and an addtime cursor. Results come back as broadcasts handled by
 * MainDaemonReceiver, which parses the JSON into data. Every change to the loading, empty and list
 * views is posted to the main-thread handler as a message code. The service's task-refreshing flag
 * is set by refreshPage and cleared when a result arrives, and while it is set pull-up loads are
 * skipped.
 */
package com.galvirel.cbh21mobile.ui.livebroadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.LiveBroadcastAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.LiveBroadcastItem;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播界面
 *
 */
public class LiveBroadcastActivity extends BaseFragmentActivity {
	private static final String tag = "LiveBroadcastActivity";
	/**
	 * Handler message codes, each selecting one visibility state of the list, progress bar and tip
	 * views.
	 */
	private static final int REFRESH_LISTVIEW = 1;
	private static final int NO_DATA = 2;
	private static final int LOADING = 3;
	private static final int MANUAL_REFRESH = 4;
	private PullToRefreshListView scroll_list;
	private TextView tv_tips;
	private ProgressBar progress_bar;

	/** 数据列表 */
	private List<LiveBroadcastItem> data;
	/** 请求队列 */
	private RequestQueue requestQueue;
	/** 直播适配器 */
	private LiveBroadcastAdapter adapter;
	/** 请求对象 */
	private BasePostRequest request;
	/** 主线程handler */
	private Handler handler;
	/** 标识是否已经无数据 */
	private boolean isNoData = false;
	private MainDaemonService mainDaemonService;

	/**
	 * Set only once the connection is established, and onDestroy unbinds only when it is true.
	 */
	private boolean isServiceBinded = false;
	private MainDaemonReceiver mainDaemonReceiver = null;
	/**
	 * True between onResume and onPause; while it is false the receiver neither applies nor aborts
	 * result broadcasts.
	 */
	private boolean isFront = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livebroadcast_activity);

		scroll_list = (PullToRefreshListView) findViewById(R.id.scroll_list);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		tv_tips = (TextView) findViewById(R.id.tv_tips);

		// Tapping the empty-state tip retries an initial load from scratch.
		tv_tips.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData(0, "0");
			}
		});

		requestQueue = CBH21Application.getInstance().getRequestQueue();

		data = new ArrayList<LiveBroadcastItem>();

		// Created on the main thread without a Looper argument, so messages run on the main looper
		// and view updates happen there, in order.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_LISTVIEW:
					// The adapter is built on the first data and wraps the same data list, so
					// later changes only need notifyDataSetChanged.
					if (adapter == null) {
						adapter = new LiveBroadcastAdapter(
								LiveBroadcastActivity.this, data);
						scroll_list.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					scroll_list.setVisibility(View.VISIBLE);
					progress_bar.setVisibility(ProgressBar.GONE);
					tv_tips.setVisibility(TextView.GONE);

					break;
				case NO_DATA:
					progress_bar.setVisibility(ProgressBar.GONE);
					tv_tips.setVisibility(TextView.VISIBLE);
					scroll_list.setVisibility(View.GONE);
					break;
				case LOADING:
					progress_bar.setVisibility(ProgressBar.VISIBLE);
					tv_tips.setVisibility(TextView.GONE);
					scroll_list.setVisibility(View.GONE);
					break;
				case MANUAL_REFRESH:
					scroll_list.setRefreshing();
					break;
				}
				super.handleMessage(msg);
			}

		};
		scroll_list.setShowIndicator(false);
		scroll_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase refreshView) {
				// After an empty result, pull-down restarts an initial load; otherwise it asks for
				// items newer than the top entry. With no data and isNoData false, nothing is
				// requested.
				if (isNoData) {
					requestData(0, "0");
				} else {
					if (data.size() > 0) {
						String addtime = data.get(0).addtime;
						requestData(0, addtime);
					}
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase refreshView) {
				// Loads items older than the bottom entry, but not while the service reports a
				// refresh task in progress.
				if (mainDaemonService == null
						|| !mainDaemonService.isTaskRefreshing()) {
					if (data.size() > 0) {
						String addtime = data.get(data.size() - 1).addtime;
						requestData(1, addtime);
					}
				}
			}
		});

		scroll_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the article and program ids reach the detail screen. Any exception, such as
				// a null row or one that is not a LiveBroadcastItem, is printed and the click is
				// ignored.
				try {
					LiveBroadcastItem item = (LiveBroadcastItem) parent
							.getItemAtPosition(position);
					Intent detailIntent = new Intent(
							LiveBroadcastActivity.this,
							NewsDetailActivity.class);
					NewsEntity n_entity = new NewsEntity();
					n_entity.setArticleId(item.articleId);
					n_entity.setProgramId(item.programId);
					detailIntent.putExtra("NewsEntity", n_entity);
					startActivity(detailIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Intent intent = new Intent(this, MainDaemonService.class);
		// Bound through the application context, so onDestroy unbinds through that same context.
		getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);

		mainDaemonReceiver = new MainDaemonReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galvirel.cbh21mobile.ui.livebroadcast.refresh");
		intentFilter.addAction("com.galvirel.cbh21mobile.ui.livebroadcast.shownodata");
		// A high priority puts this receiver ahead of others for ordered broadcasts, so its
		// abortBroadcast keeps them from handling the result.
		intentFilter.setPriority(1000);
		registerReceiver(mainDaemonReceiver, intentFilter);

	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isServiceBinded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isServiceBinded = true;
			MainDaemonService.MyBinder myBinder = (MainDaemonService.MyBinder) service;
			mainDaemonService = myBinder.getService();
			// The first refresh waits for this point, because requestData drops requests while
			// there is no service.
			refreshPage();
		}
	};

	/**
	 * Marks the service busy, then puts the list into its refreshing state if items exist and no
	 * refresh is already running. If the list is empty, it starts an initial load instead.
	 */
	private void refreshPage() {
		if (mainDaemonService != null) {
			// 无论是手动刷新还是被动刷新都将任务刷新标识设置为true
			mainDaemonService.setTaskRefreshing(true);
		}
		if (data.size() > 0) {
			try {
				// 判断该pullToRefreshListView是不是正在刷新
				if (!scroll_list.isRefreshing()) {
					manualRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			requestData(0, "0");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFront = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFront = true;
		// With a service this refreshes now; without one it only shows loading, and
		// onServiceConnected performs the refresh. Offline, the empty view appears only if nothing
		// is loaded, so old items stay visible.
		if (MyUtil.hasInternet(this)) {
			if (mainDaemonService != null) {
				refreshPage();
			} else {
				showLoading();
			}
		} else {
			if (data == null || data.size() == 0) {
				showNoData();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void showRefreshingToast() {
		Toast.makeText(this, "正在为您加载", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Mode 0 with addtime "0" is the initial load: it shows the loading view and tells the
	 * service, so the reply clears the list. Other calls fetch relative to addtime, and nothing is
	 * sent without a service.
	 */
	private void requestData(int refresh, String addtime) {
		// 是否是初始化，用于标识数据为空的情况
		boolean isInitial = false;
		if (refresh == 0 && "0".equals(addtime)) {
			isInitial = true;
			showLoading();
		}
		if (mainDaemonService != null) {
			mainDaemonService.requestData(refresh, addtime, isInitial);
		}

	}

	/**
	 * 手动刷新，
	 */
	private void manualRefresh() {
		Message message = Message.obtain();
		message.what = MANUAL_REFRESH;
		handler.sendMessage(message);
	}

	private void refreshListView() {
		// 已不为无数据模式
		isNoData = false;
		Message message = Message.obtain();
		message.what = REFRESH_LISTVIEW;
		handler.sendMessage(message);
	}

	private void showLoading() {
		Message msg = Message.obtain();
		msg.what = LOADING;
		handler.sendMessage(msg);
	}

	private void showNoData() {
		// 数据已经为空
		isNoData = true;
		Message message = Message.obtain();
		message.what = NO_DATA;
		handler.sendMessage(message);
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancelAll(this) cancels queued Volley requests tagged with this activity.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		if (isServiceBinded) {
			getApplicationContext().unbindService(mConnection); // 取消绑定
			isServiceBinded = false;
		}
		if (mainDaemonReceiver != null) {
			unregisterReceiver(mainDaemonReceiver);
		}
	}

	class MainDaemonReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galvirel.cbh21mobile.ui.livebroadcast.refresh"
					.equals(action) && isFront) {
				// Consumes the ordered broadcast so lower-priority receivers do not also handle
				// it.
				abortBroadcast();
				String response = intent.getStringExtra("response");
				// 0.刷新，1.加载更多
				int refresh = intent.getIntExtra("refresh", 0);
				boolean isInitial = intent.getBooleanExtra("isInitial", false);
				try {
					// The current top addtime is read before any clearing so a reply can be
					// checked against it; with no data it stays empty.
					String addTimeNow = "";
					if (data.size() > 0) {
						// 获取现在处于最顶端的时间
						addTimeNow = data.get(0).addtime;
					}
					JSONObject obj = new JSONObject(response);
					// 如果是初始化则清空数据
					if (isInitial) {
						data.clear();
					}
					JSONObject dataObj = obj.optJSONObject("data");
					// 判断是否为空
					if (dataObj != null) {
						JSONArray liveList = dataObj.optJSONArray("liveList");
						if (liveList != null && liveList.length() > 0) {
							for (int i = 0; i < liveList.length(); i++) {
								JSONObject liveObj = liveList.optJSONObject(i);
								if (liveObj != null) {
									String addTime = liveObj
											.optString("addtime");
									// Only the first entry is compared. If it matches the current
									// top, the reply counts as having nothing new and no entry is
									// added.
									if (i == 0) {
										if (addTimeNow.equals(addTime)) {
											// 说明没有最新的列表，跳出循环前什么都不执行
											break;
										}
									}
									LiveBroadcastItem item = new LiveBroadcastItem();
									item.liveType = liveObj
											.optString("liveType");
									item.addtime = addTime;
									item.desc = liveObj.optString("desc");
									item.articleId = liveObj
											.optString("articleId");
									item.programId = liveObj
											.optString("programId");

									// Refresh entries go in at index i so the reply's order is
									// kept above the old items: existing [C] with reply [A, B]
									// gives [A, C], then [A, B, C].
									if (refresh == 0) {
										// 如果是刷新则，块到最顶端
										data.add(i, item);
									} else {
										// 如果是加载更多则追加到尾部
										data.add(item);
									}
								}
							}

							// Runs even when the loop broke at the first entry, so the list view
							// is shown again; mode BOTH then allows pulling from either end.
							refreshListView();

							scroll_list
									.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							if (isInitial) {
								// 说明是初始化，数据为空
								showNoData();
							}
						}
					} else {
						if (isInitial) {
							// 说明是初始化，数据为空
							showNoData();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (isInitial) {
						// 说明是初始化，数据为空
						showNoData();
					}
				} finally {
					// The pull-to-refresh indicator stops whatever the parse outcome.
					scroll_list.onRefreshComplete();
				}
				if (mainDaemonService != null) {
					// 去除直播未读标识
					sendBroadcast(new Intent(
							"com.galvirel.cbh21mobile.ui.livebroadcast.remove.unread"));
					// Clearing the busy flag lets pull-up loads and later refreshes run again.
					mainDaemonService.setTaskRefreshing(false);
				}
			} else if ("com.galvirel.cbh21mobile.ui.livebroadcast.shownodata"
					.equals(action) && isFront) {
				// A non-initial empty reply keeps any items already loaded: the list view is
				// restored unless data is empty.
				boolean isInitial = intent.getBooleanExtra("isInitial", false);
				if (isInitial) {
					// 说明是初始化，数据为空
					showNoData();
				} else {
					if (data.size() == 0) {
						// 数据为空
						showNoData();
					} else {
						refreshListView();
					}
				}
				scroll_list.onRefreshComplete();
				if (mainDaemonService != null) {
					// 去除直播未读标识
					sendBroadcast(new Intent(
							"com.galvirel.cbh21mobile.ui.livebroadcast.remove.unread"));
					mainDaemonService.setTaskRefreshing(false);
				}
			}
		}

	}

}
