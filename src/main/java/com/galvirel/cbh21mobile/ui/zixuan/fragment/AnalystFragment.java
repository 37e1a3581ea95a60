/*
 * Shows a paged list of analyst research reports for one stock and opens each report's PDF when it
 * is tapped. onCreateView reads the stock id and type from the arguments, builds a per-stock PDF
 * folder path and a main-thread Handler, then calls getData for page 1. The Volley response turns
 * each report into a row map for CommonAdapter and adds a footer that loads the next page after a
 * full page. A tap starts a background thread that reuses a cached PDF or downloads it, then posts
 * a message that opens the viewer activity or shows a failure toast. A connectivity receiver,
 * registered only between onResume and onPause, reloads page 1 when the network comes back and
 * data has not yet been loaded.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.common.adapter.CommonAdapter;
import com.galvirel.cbh21mobile.ui.common.view.MyTextView;
import com.galvirel.cbh21mobile.ui.zixuan.component.LinearLayoutForListView;
import com.galvirel.cbh21mobile.ui.zixuan.entity.AnalystReport;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个股详情-研报
 */
public class AnalystFragment extends StockInfoFragment {
	/**
	 * Message codes sent from the download thread to the Handler; they only need to differ from
	 * each other.
	 */
	private static final int OPEN_FAIL = 17;
	private static final int OPEN_PDF = 18;
	private static final int SHOW_PROGRESS_DIALOG = 19;
	
	private Activity activity;
	private LinearLayout loading;
	private BasePostRequest request;
	private RequestQueue requestQueue;

	/**
	 * One-based number of the last requested page: reset to 1 on view creation and on reload,
	 * raised by a footer click, and lowered again if a later page fails.
	 */
	private int page = 1;
	private int type;
	private String kId = "";
	/**
	 * Cache folder for one stock's PDFs; for example type 1 and kId "600000" give
	 * Constant.PATH_PDF + "/1-600000".
	 */
	private String pdfDir;
	private Handler handler;
	private LinearLayoutForListView content;
	private CommonAdapter adapter;
	private TextView tv_tips;
	/**
	 * Row maps bound by CommonAdapter, kept across view recreation so the adapter and its rows
	 * stay together; cleared only when page 1 returns rows.
	 */
	private List<Map<String, Object>> data;
	private View footer;
	private ProgressBar pb_footer;
	private MyTextView tv_footer;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * 根据代码获取个股研报实例
	 */
	public static AnalystFragment getInstance(String kId, int type) {
		AnalystFragment fragment = new AnalystFragment();
		Bundle args = new Bundle();
		args.putString("kId", kId);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Drops pending open-viewer messages so a late download does not launch the viewer after
	 * destroy, and cancels list requests tagged with this fragment.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeMessages(OPEN_PDF);
		}
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			kId = getArguments().getString("kId");
			type = getArguments().getInt("type");
		}
		activity = getActivity();
		
		pdfDir = Constant.PATH_PDF + File.separator + type + "-" + kId;
		// Created on the main thread, so work posted from the download thread runs here and may
		// touch views and start activities.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				Bundle data;
				String fileName;
				switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					showProgressDialog();
					break;
				case OPEN_PDF:
					hideProgressDialog();
					// A download can finish after the fragment is detached, and startActivity
					// would fail without an attached activity.
					if (isAdded()) {
						String filePath = msg.getData().getString("filePath");
						String title = msg.getData().getString("title");
						Uri uri = Uri.parse(filePath);
						Intent intent = new Intent(activity,
								MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("title", title);
						intent.setData(uri);
						startActivity(intent);
					}
					break;
				case OPEN_FAIL:
					hideProgressDialog();
					data = msg.getData();
					fileName = data.getString("fileName");
					Toast.makeText(activity, "打开" + fileName + "失败", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		if (data == null) {
			data = new ArrayList<Map<String,Object>>();
		}
		// A recreated view always starts again from the first page, even when data still holds
		// rows from earlier pages.
		page = 1;
		
		footer = inflater.inflate(R.layout.list_simple_footer, null);
		pb_footer = (ProgressBar) footer.findViewById(R.id.pb);
		tv_footer = (MyTextView) footer.findViewById(R.id.tv_text);
		
		View view = inflater.inflate(R.layout.list_fragment_analyst, container,
				false);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		content = (LinearLayoutForListView) view.findViewById(R.id.content);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		// fromCreate true makes a reused adapter be set again on the freshly inflated list instead
		// of only being notified.
		getData(true);
		return view;
	}
	
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在加载中");
		}
		progressDialog.show();
	}
	
	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		tv_tips.setVisibility(View.GONE);
	}

	/**
	 * Marks data as refreshed only when online, so an offline failure leaves the connectivity
	 * receiver free to retry later.
	 */
	private void noData() {
		String msg = "";
		if (MyUtil.hasInternet(activity)) {
			msg = "没有相关数据";
			isDataRefreshed = true;
		} else {
			msg = "未连接网络";
		}
		loading.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		tv_tips.setText(msg);
		tv_tips.setVisibility(View.VISIBLE);
	}

	private void showListview() {
		loading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		tv_tips.setVisibility(View.GONE);
		pb_footer.setVisibility(View.GONE);
		tv_footer.setVisibility(View.VISIBLE);
	}

	/**
	 * Page 1 uses the full-screen loading view; later pages show only the footer spinner.
	 * isRefreshing stays true until one of the two listeners finishes, which makes reloadData skip
	 * overlapping calls.
	 */
	private void getData(final boolean fromCreate) {
		if (page == 1) {
			showLoading();
		} else {
			pb_footer.setVisibility(View.VISIBLE);
			tv_footer.setVisibility(View.GONE);
		}
		isRefreshing = true;
		
		Map<String, String> params = RequestParamsUtil.getAnalystListParams(kId, type, page);
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=analystList/analystList.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							List<AnalystReport> itemList = JsonParser.parseAnalystReports(response);
							int size = itemList.size();
							if (size > 0) {
								// Only the first page replaces the rows; later pages append to
								// them.
								if (page == 1) {
									data.clear();
								}
								// 获取每条研报信息
								Map<String, Object> map;
								for (int i = 0; i < itemList.size(); i++) {
									AnalystReport ar = itemList.get(i);
									String title = ar.getTitle();
									map = new HashMap<String, Object>();
									map.put("title1", title);
									
									String pdfUrl = ar.getPdf();
									String name = "";
									if (!TextUtils.isEmpty(pdfUrl)) {
										// Uses the last path segment as the file name; for example
										// ".../r/abc.pdf" gives "abc.pdf", which is both the cache
										// file name and the name in the failure toast.
										name = pdfUrl.substring(pdfUrl.lastIndexOf("/") + 1);
									}
									map.put("title2", name);
									map.put("tab_line1_col1", ar.getComefrom());
									map.put("tab_line1_col2", ar.getDate());
									map.put("tab_line2_col1", ar.getAuthor());
									
									map.put("tab_line3_col1", ar.getArea());
									map.put("tab_line3_col2", ar.getLevel());
									map.put("tab_line4_col1", ar.getLevelChange());
									map.put("tab_line4_col2", ar.getTargetPrice());
									
									map.put("content", ar.getContent());
									map.put("bottom_label1", ar.getHits() + "阅读");
									
									// The button and the whole row each get their own listener,
									// and both open the same report.
									map.put("btn_download_reports", new DownloadReportsOnClick(pdfUrl, name, title));
									map.put("item_container", new DownloadReportsOnClick(pdfUrl, name, title));
									data.add(map);
								}
								if (adapter == null) {
									adapter = new CommonAdapter(activity, data,
											R.layout.stock_detail_analyst_item, 
											new String[] { "title1","title2", "tab_line1_col1", "tab_line1_col2", "tab_line2_col1", "tab_line3_col1", "tab_line3_col2", "tab_line4_col1", "tab_line4_col2", "content", "bottom_label1", "btn_download_reports", "item_container", "title1"},
											new int[] { R.id.title1, R.id.title2, R.id.tab_line1_col1, R.id.tab_line1_col2, R.id.tab_line2_col1, R.id.tab_line3_col1, R.id.tab_line3_col2, R.id.tab_line4_col1, R.id.tab_line4_col2, R.id.content, R.id.bottom_label1,  R.id.btn_download_reports, R.id.item_container });
									content.setAdapter(adapter);
									// The footer is added after the adapter is set so it stays
									// below the rows.
									content.addFooterView(footer);
								} else {
									// Removing and re-adding the footer around the update keeps it
									// after the newly appended rows.
									content.removeFooterView(footer);
									if (fromCreate) {
										content.setAdapter(adapter);
									} else {
										content.notifyDataSetChanged();
									}
									content.addFooterView(footer);
								}
								
								// A page with fewer than 10 rows counts as the last one. For
								// example, 10 rows on page 2 show "加载更多", and a click requests
								// page 3.
								if (size < 10) {
									tv_footer.setText("没有更多了");
									footer.setOnClickListener(null);
								} else {
									tv_footer.setText("加载更多");
									footer.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											page++;
											getData(false);
										}
									});
								}
								showListview();
								isDataRefreshed = true;
							} else {
								// An empty first page shows the tip text. An empty later page only
								// ends the footer, and page keeps its raised value.
								if (page == 1) {
									noData();
								} else {
									tv_footer.setText("没有更多了");
									footer.setOnClickListener(null);
									pb_footer.setVisibility(View.GONE);
									tv_footer.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							noData();
						}
						finishDownPartRefresh();
						isRefreshing = false;
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// When a later page fails, page is rolled back so the next footer click
						// retries the same page, and the rows already shown stay visible.
						if (page > 1 && data.size() > 0) {// 已显示,加载下一页失败
							page -= 1;
							showListview();
						} else {
							noData();
						}
						
						finishDownPartRefresh();
						isRefreshing = false;
					}
				});
		// 设置额外的请求参数
		request.setParams(params);
		// 设置Tag标签
		request.setTag(this);
		// 将请求添加到队列中
		requestQueue.add(request);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Allows the connectivity receiver to reload while the fragment is resumed.
		isPauseAutoUpdate = false;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isPauseAutoUpdate = true;
		// Paired with registration in onResume, so the receiver is only live while the fragment is
		// in the foreground.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Reloads only when a network is available, data has not yet been refreshed, and
			// auto-update is not paused.
			if (info != null && info.isAvailable()) {
				if (!isDataRefreshed && !isPauseAutoUpdate) {
					reloadData();
				}
			} 
		}
	};

	/**
	 * Hides the fragment's own view whenever its menu is marked invisible, and shows it again when
	 * it becomes visible.
	 */
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (this.getView() != null) {
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	class CheckDetailsOnClick implements View.OnClickListener {
		private String mUrl;

		public CheckDetailsOnClick(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse(mUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	/**
	 * Carries one report's URL, file name and title, so every row opens its own PDF.
	 */
	class DownloadReportsOnClick implements View.OnClickListener {
		private String mUrl;
		private String mName;
		private String mTitle;

		public DownloadReportsOnClick(String url, String name, String title) {
			mUrl = url;
			mName = name;
			mTitle = title;
		}

		@Override
		public void onClick(View v) {
			// 已下载则直接打开，否则先下载
			new Thread() {
				public void run() {
					try {
						handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
						boolean toOpen;
						String filePath = pdfDir + File.separator + mName;
						File file = new File(filePath);
						// A file with the same name in the stock's folder is opened without
						// downloading it again.
						if (file.exists()) {
							toOpen = true;
						} else {
							toOpen = FileTools.downloadFile(mUrl, pdfDir, mName);
						}
						Message message = handler.obtainMessage();
						Bundle bundle = new Bundle();
						// OPEN_FAIL carries the file name for the toast; the title is added in
						// both cases.
						if (toOpen) {
							message.what = OPEN_PDF;
							bundle.putString("filePath", filePath);
						} else {
							message.what = OPEN_FAIL;
							bundle.putString("fileName", mName);
						}
						bundle.putString("title", mTitle);
						message.setData(bundle);
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						hideProgressDialog();
					}
				};
			}.start();
		}
	}

	@Override
	public void reloadData() {
		if (!isRefreshing) {
			page = 1;
			getData(false);
		}
	}

}
