/*
 * Shows a paged list of recommended apps fetched by a POST request, with an advert image as the
 * list header and a download or open button on each row. onCreate builds the views, shows the
 * progress state and asks for page 1. Each response is merged into mAid, and then refreshListView
 * or noData decides what is visible. showData rebuilds the rows from mAid and sets the pull
 * directions from the page count. Pull gestures change mPage and request again, one request at a
 * time. Two receivers react to download completion and to package installs or removals, and
 * onDestroy cancels pending requests and unregisters both receivers.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.download.DownloadManager;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.adapter.CommonAdapter;
import com.galvirel.cbh21mobile.ui.common.entity.AppsInfo;
import com.galvirel.cbh21mobile.ui.common.entity.AppsInfoData;
import com.galvirel.cbh21mobile.ui.common.entity.InstalledAppsInfo;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多应用
 */
public class MoreAppsActivity extends BaseActivity implements OnClickListener {

	/**
	 * Cleared after the first successful load, so the installed-app list is read here only once;
	 * later changes reach it through PackageReceiver.
	 */
	private boolean isFirstLoad = true;

	// ====================================================
	// 界面相关定义
	// ====================================================
	private PullToRefreshListView mPullToRefreshListView;
	private ImageView iv_back;
	private TextView title_text, title_reply_text;
	private TextView tv_tips;
	private ProgressBar more_apps_progress;
	private static final int REFRESH_LISTVIEW = 1;
	private static final int NO_DATA = 2;
	private static final int LOADING = 3;
	private static final int APPEND_LISTVIEW = 4;
	private ListView listView;
	private CommonAdapter adapter;
	/**
	 * The same list instance is given to the adapter, so showData clears and refills it in place
	 * and then only needs notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> appsData = new ArrayList<HashMap<String, Object>>();
	private NetworkImageView iv_adv;
	// ====================================================
	// 业务相关定义
	// ====================================================
	private AppsInfoData mAid;
	private RequestQueue requestQueue;
	private BasePostRequest request;
	/**
	 * One-based page to request next. Pull-down resets it to 1, pull-up raises it while it is
	 * below the page count, and a failed request rolls it back.
	 */
	private int mPage = 1;
	/**
	 * Guard so only one request is in flight. requestData sets it, and both the success and the
	 * error callback clear it.
	 */
	public boolean isRefreshing = false;
	// ====================================================
	// 变量
	// ====================================================
	private LayoutInflater mLayoutInflater;
	private DownloadManager mDownloadManager;
	private CBH21Application mApp;
	private DownloadCompleteReceiver downloadReceiver;
	private PackageReceiver packageReceiver;
	private static int LISTITEM_ROUNDED_PIXELS = 50;// 图片圆角大小
	/**
	 * Stays null until the first successful load; rows are matched to it by label.
	 */
	private List<InstalledAppsInfo> installedAppsInfo;

	// ====================================================
	// 函数
	// ====================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_apps_activity);
		// 获取请求队列
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		// 获得DownloadManager
		mDownloadManager = CBH21Application.getInstance().getDownloadManager();
		// The application object holds appsDownloadMap, which is shared by DownloadOnClick
		// (writes) and DownloadCompleteReceiver (reads and removes).
		mApp = (CBH21Application) getApplication();
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAid = new AppsInfoData();
		// setView must run first, because loading and the request callbacks use the views it looks
		// up.
		setView();
		setListener();
		loading();
		requestData();

		// 注册监听函数
		downloadReceiver = new DownloadCompleteReceiver();
		registerReceiver(downloadReceiver, new IntentFilter(
				"android.intent.action.DOWNLOAD_COMPLETE"));

		// 应用安装、卸载监听器
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// not match them.
		packageFilter.addDataScheme("package");

		packageReceiver = new PackageReceiver();
		registerReceiver(packageReceiver, packageFilter);
	}

	private void refreshListView() {
		if (isFirstLoad) {
			installedAppsInfo = MyUtil.getInstalledAppNames(MoreAppsActivity.this);
			isFirstLoad = false;
		}
		showData();
		mPullToRefreshListView.setVisibility(View.VISIBLE);
		// Ends the pull animation that started the request.
		mPullToRefreshListView.onRefreshComplete();
		// 进度条
		more_apps_progress.setVisibility(View.GONE);
		// 提示文字
		tv_tips.setVisibility(View.GONE);
	}

	/**
	 * Called when no app rows exist. If an advert URL is present, the list stays visible so its
	 * header still shows the advert, and the tip is pinned to the top instead of centred.
	 */
	private void noData() {
		// 进度条
		more_apps_progress.setVisibility(View.GONE);
		// 提示文字
		tv_tips.setText("没有获取到推荐应用");
		tv_tips.setVisibility(View.VISIBLE);
		mPullToRefreshListView.onRefreshComplete();
		if (TextUtils.isEmpty(mAid.getAdvImgUrl())) {
			mPullToRefreshListView.setVisibility(View.GONE);
			tv_tips.setGravity(Gravity.CENTER);
		} else {
			showData();
			tv_tips.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			mPullToRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	private void loading() {
		// 进度条
		more_apps_progress.setVisibility(View.VISIBLE);
		// 提示文字
		tv_tips.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}

	private void showData() {
		// mAid holds every page loaded so far, so the rows are rebuilt from it each time
		appsData.clear();
		for (AppsInfo ai : mAid.getAppsData()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("iv_icon", ai.getAppImgUrl());
			map.put("tv_line1", ai.getAppName());
			map.put("tv_line2", ai.getAppDesc());
			// A row counts as installed when an installed app's label equals the app name exactly;
			// for example, an entry named "Weather" matches only an installed label "Weather".
			if (installedAppsInfo != null && installedAppsInfo.size() > 0) {
				InstalledAppsInfo theInstalledAppsInfo = null;
				for (int i = 0; i < installedAppsInfo.size(); i++) {
					InstalledAppsInfo iai = installedAppsInfo.get(i);
					if (iai.label != null && iai.label.equals(ai.getAppName())) {
						theInstalledAppsInfo = iai;
						break;
					}
				}
				if (theInstalledAppsInfo == null) {
					map.put("right_button_img", R.drawable.pic_download_selector);
					map.put("right_button_onClick", new DownloadOnClick(ai));
				} else {
					map.put("right_button_img", R.drawable.open_app_selector);
					map.put("right_button_onClick", new OpenAppOnClick(theInstalledAppsInfo));
				}
			} else {
				map.put("right_button_img", R.drawable.pic_download_selector);
				map.put("right_button_onClick", new DownloadOnClick(ai));
			}
			appsData.add(map);
		}
		// The adapter is created once. right_button is listed twice, so the same view gets both
		// the drawable and the click listener.
		if (adapter == null) {
			adapter = new CommonAdapter(MoreAppsActivity.this, appsData, R.layout.common_list_item_1,
					new String[] { "iv_icon", "tv_line1", "tv_line2", "right_button_img", "right_button_onClick" },
					new int[] { R.id.iv_icon, R.id.tv_line1, R.id.tv_line2, R.id.right_button, R.id.right_button },
					R.drawable.newslist_item__common_defautl, LISTITEM_ROUNDED_PIXELS);
			mPullToRefreshListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		iv_adv.setDefaultImageResId(R.drawable.tuji_type0_default);
		iv_adv.setImageUrl(mAid.getAdvImgUrl(), CBH21Application.getInstance().getImageLoader());
		iv_adv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(MoreAppsActivity.this, AboutActivity.class);
				NewsEntity ne = new NewsEntity();
				ne.setAdUrl(mAid.getAdvActionUrl());
				in.putExtra("NewsEntity", ne);
				startActivity(in);
			}
		});

		// Example with a page count of 3: page 1 or 2 allows both pulls, page 3 allows only
		// pull-down, and a page count of 0 with page 1 disables pulling.
		if (mPage >= 1 && mPage < mAid.getPageCount()) {
			mPullToRefreshListView.setMode(Mode.BOTH);
		} else if (mPage == mAid.getPageCount() && mPage >= 1) {
			mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
		} else {
			mPullToRefreshListView.setMode(Mode.DISABLED);
		}
	}

	private void requestData() {
		if (!isRefreshing) {
			isRefreshing = true;
			// 请求参数
			Map<String, String> params = RequestParamsUtil.getMoreAppsRequestParams(mPage);
			request = new BasePostRequest(MoreAppsActivity.this,
					"http://api.newsapp.example/api.php?m=moreApps/moreApps.smpauth", new Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject resJson = new JSONObject(response);
						// This is the same list mAid already holds, so page 1 clears it and a
						// refresh replaces the rows, while later pages append. Page 2 with 10
						// items after 10 gives 20.
						List<AppsInfo> datas = mAid.getAppsData();
						if (datas == null) {
							datas = new ArrayList<AppsInfo>();
						} else {
							if (mPage == 1) {
								datas.clear();
							}
						}
						JSONObject jsonObj = resJson.optJSONObject("data");
						if (jsonObj != null) {
							mAid.setAdvImgUrl(jsonObj.optString("advImgUrl"));
							mAid.setAdvActionUrl(jsonObj.optString("advActionUrl"));
							// The page count decides whether pull-up stays enabled in showData.
							mAid.setPageCount(MyUtil.parseInt(jsonObj.optString("pageCount")));

							JSONArray list = jsonObj.optJSONArray("list");
							if (list != null && list.length() > 0) {
								for (int i = 0; i < list.length(); i++) {
									AppsInfo ai = new AppsInfo();
									JSONObject obj = list.optJSONObject(i);
									ai.setAppImgUrl(obj.optString("appImgUrl"));
									ai.setAppName(obj.optString("appName"));
									ai.setAppDesc(obj.optString("appDesc"));
									ai.setDownloadUrl(obj.optString("downloadUrl"));
									datas.add(ai);
								}
							}
						}

						mAid.setAppsData(datas);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mAid.getDataSize() == 0) {
						noData();
					} else {
						refreshListView();
					}
					isRefreshing = false;
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					// Rolls the page back so the next pull-up asks for the same page again; for
					// example, a failed page 2 leaves mPage at 1.
					if (mPage > 1) {
						mPage--;
					}
					noData();
					isRefreshing = false;
				}
			});
			request.setParams(params);
			// Tagging with the activity lets onDestroy cancel this request through
			// cancelAll(this).
			request.setTag(this);
			requestQueue.add(request);
		}
	}

	private void setView() {
		mPullToRefreshListView = (PullToRefreshListView) super.findViewById(R.id.scroll_list);
		mPullToRefreshListView.setMode(Mode.BOTH);
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts from page 1, which makes the response clear the
				// accumulated rows.
				if (!isRefreshing) {
					mPage = 1;
					requestData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isRefreshing) {
					// On the last page mPage stays at the page count; showData normally disables
					// pull-up there anyway.
					if (mPage < mAid.getPageCount()) {
						mPage++;
					}
					requestData();
				}
			}
		});
		listView = mPullToRefreshListView.getRefreshableView();
		// The header is added before showData calls setAdapter; older platform versions require
		// addHeaderView to come before setAdapter.
		View header = mLayoutInflater.inflate(R.layout.more_apps_header, null);
		iv_adv = (NetworkImageView) header.findViewById(R.id.iv_adv);
		listView.addHeaderView(header);
		iv_back = (ImageView) super.findViewById(R.id.title_back);
		title_reply_text = (TextView) super.findViewById(R.id.title_reply_text);
		title_text = (TextView) super.findViewById(R.id.title_text);
		// INVISIBLE rather than GONE, so the title bar keeps its layout.
		title_reply_text.setVisibility(View.INVISIBLE);
		tv_tips = (TextView) super.findViewById(R.id.tv_tips);
		more_apps_progress = (ProgressBar) super.findViewById(R.id.more_apps_progress);
		title_text.setText("更多应用");
	}

	private void setListener() {
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			MoreAppsActivity.this.finish();
			// Applies the back transition after finish so leaving this screen animates.
			MyUtil.setBackActivityAnimation(MoreAppsActivity.this);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests were tagged with this activity, so cancelAll(this) stops callbacks from
		// touching views after destruction.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
		}
	}

	/**
	 * 监听下载完成广播接收者
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				// -1 is returned when the broadcast carries no id.
				long downloadId = intent.getLongExtra("extra_download_id", -1);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c = mDownloadManager.query(query);
				String appName = "";
				if (mApp != null) {
					// Looks up the name recorded by DownloadOnClick for this id so the failure
					// toast can name the app.
					AppsInfo appsInfo = mApp.appsDownloadMap.get(downloadId);
					if (appsInfo != null) {
						appName = appsInfo.getAppName();
					}
				}
				// Only the failed status is handled; any other status leaves the task and its map
				// entry in place.
				if (c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex("status"));
					switch (status) {
					// 下载失败
					case DownloadManager.STATUS_FAILED:
						// 清除下载失败的任务
						mDownloadManager.remove(downloadId);
						// Removing the map entry keeps appsDownloadMap limited to downloads that
						// have not failed.
						if (mApp != null) {
							mApp.appsDownloadMap.remove(downloadId);
							Toast.makeText(MoreAppsActivity.this, appName + "下载失败！", Toast.LENGTH_LONG).show();
						}

						break;

					}
				}
			}
		}
	}

	/**
	 * 下载按钮点击事件
	 */
	class DownloadOnClick implements OnClickListener {
		/**
		 * The row's app entry, captured when showData builds the row, so the click downloads that
		 * app's URL.
		 */
		private AppsInfo appsInfo;

		public DownloadOnClick(AppsInfo ai) {
			appsInfo = ai;
		}

		@Override
		public void onClick(View v) {
			// 检查目录
			boolean isSdPresent = FileTools.createDirIfNotExists(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
			// A download is queued only when the public Downloads directory exists or could be
			// created; otherwise the click does nothing.
			if (isSdPresent) {
				Uri uri = Uri.parse(appsInfo.getDownloadUrl());
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "");
				request.setDescription("下载" + appsInfo.getAppName());
				long downloadId = mDownloadManager.enqueue(request, true);
				// Records the id so DownloadCompleteReceiver can name the app when the download
				// fails.
				mApp.appsDownloadMap.put(downloadId, appsInfo);
			}
		}

	}

	/**
	 * 打开应用按钮点击事件
	 */
	class OpenAppOnClick implements OnClickListener {
		/**
		 * The matched installed entry; only its packageName is used to build the launch intent.
		 */
		private InstalledAppsInfo appsInfo;

		public OpenAppOnClick(InstalledAppsInfo iai) {
			appsInfo = iai;
		}

		@Override
		public void onClick(View v) {
			// getLaunchIntentForPackage returns null for a package with no launcher activity, and
			// startActivity then throws; the catch only logs it, so the click has no effect.
			try {
				Intent intent = getPackageManager().getLaunchIntentForPackage(appsInfo.packageName);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the download and open buttons current: after any install or removal, the installed
	 * list is read again and every row is rebuilt.
	 */
	class PackageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				installedAppsInfo = MyUtil.getInstalledAppNames(MoreAppsActivity.this);
				// Rebuilding through showData switches a row to the open button after its app is
				// installed, and back to download after removal.
				showData();
			}
		}
	}
}
