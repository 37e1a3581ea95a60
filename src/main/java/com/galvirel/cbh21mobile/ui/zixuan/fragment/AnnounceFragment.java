/*
 * Shows a stock's announcements as a paged list. Each page is fetched with a Volley POST, and its
 * JSON rows are turned into maps and appended to the shared data list. That list is shown through
 * a CommonAdapter in a LinearLayoutForListView whose footer loads the next page. The page counter
 * and the inherited flags isRefreshing, isDataRefreshed and isPauseAutoUpdate tie this together. A
 * connectivity receiver, registered in onResume and removed in onPause, calls reloadData when the
 * last load did not complete. Requests are tagged with the fragment so onDestroy can cancel them.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.common.adapter.CommonAdapter;
import com.galvirel.cbh21mobile.ui.common.view.MyTextView;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.component.LinearLayoutForListView;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个股-公告Fragment
 */
public class AnnounceFragment extends StockInfoFragment {
	
	/**个股id*/
	private String kId = "";
	/**板块类型*/
	private int type;
	/**Volley请求队列*/
	private RequestQueue requestQueue;
	/**Volley请求*/
	private BasePostRequest request;
	/**上下文*/
	private Activity activity;
	/**加载中*/
	private LinearLayout loading;
	/**公告列表*/
	private LinearLayoutForListView content;
	/**提示文本*/
	private TextView tv_tips;
	/**FooterView*/
	private View footer;
	private ProgressBar pb_footer;
	private MyTextView tv_footer;
	/**要显示的列表数据*/
	private List<Map<String, Object>> data;
	/**第几页，默认为1*/
	private int page = 1;
	/**公告列表适配器*/
	private CommonAdapter adapter;
	
	/**
	 * Puts kId and type into the arguments bundle; onCreateView reads them back from there.
	 */
	public static AnnounceFragment getInstance(String kId, int type) {
		AnnounceFragment fragment = new AnnounceFragment();
		Bundle bundle = new Bundle();
		bundle.putString("kId", kId);
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without arguments, kId stays "" and type stays 0.
		if (getArguments() != null) {
			kId = getArguments().getString("kId");
			type = getArguments().getInt("type");
		}
		activity = getActivity();
		// The data list is kept across view recreation, but page is reset to 1 below, so the first
		// response clears the old rows before adding new ones.
		if (data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		page = 1;
		// The footer is inflated without a parent because it is attached to the list later with
		// addFooterView.
		footer = inflater.inflate(R.layout.list_simple_footer, null);
		pb_footer = (ProgressBar) footer.findViewById(R.id.pb);
		tv_footer = (MyTextView) footer.findViewById(R.id.tv_text);
		
		View view = inflater.inflate(R.layout.list_fragment_announce, container, false);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		content = (LinearLayoutForListView) view.findViewById(R.id.content);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		// The first load always runs on view creation, from page 1.
		getData(true);
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the tag set in getData, so pending responses are dropped once the fragment is
		// destroyed.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}
	
	/** 显示加载中... */
	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
    	tv_tips.setVisibility(View.GONE);
	}
	
	/** 显示错误信息 */
	@SuppressWarnings("static-access")
	private void noData() {
		// With a network, the empty result counts as loaded (isDataRefreshed true), so the
		// connectivity receiver will not retry it. Offline, the flag is left unchanged, so a later
		// reconnect can call reloadData.
		String text = "";
		if (MyUtil.hasInternet(activity)) {// 有网络
			text = "没有相关数据";
			isDataRefreshed = true;
		} else {
			text = "未连接网络";
		}
		loading.setVisibility(View.GONE);
    	content.setVisibility(View.GONE);
    	tv_tips.setText(text);
    	tv_tips.setVisibility(View.VISIBLE);
	}
	
	/** 显示数据 */
	private void showListview() {
		// Also resets the footer from its spinner back to its text.
		loading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		tv_tips.setVisibility(View.GONE);
		// 隐藏菊花图,显示文字
		pb_footer.setVisibility(View.GONE);
		tv_footer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取数据
	 * @param isFirst 是否由onCreateView调用
	 */
	private void getData(final boolean isFirst) {
		// Page 1 replaces the whole area with the loading view; later pages show only the footer
		// spinner, so the existing rows stay visible.
		if (page == 1) {// 第一次
			showLoading();
		} else {// 加载下一页
			// 显示菊花图,隐藏文字
			pb_footer.setVisibility(View.VISIBLE);
			tv_footer.setVisibility(View.GONE);
		}
		
		// Cleared by both listeners; reloadData does nothing while this is true, so two full
		// reloads never overlap.
		isRefreshing = true;
		Map<String, String> params = RequestParamsUtil.getKChartNewsListParams(kId, type, page, "2");
		request = new BasePostRequest(activity,
				"http://api.stockinfo.example/api.php?m=kChartNewsList/kChartNewsList.smpauth",
				
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							// A response without a "data" object is shown as no data.
							JSONObject jsonData = object.optJSONObject("data");
							if (jsonData != null) {
								JSONArray jsonList = jsonData.optJSONArray("list");// 公告列表
								int pageCount = jsonData.optInt("pageCount");// 总页数
								// A missing "list" array is treated as an empty page.
								int size = jsonList == null ? 0 : jsonList.length();
								if (size > 0) {// 有数据
									// Clearing here lets a reload from page 1 replace the rows
									// instead of appending duplicates.
									if (page == 1) {// 首次加载，清空数据
										data.clear();
									}
									for (int i = 0; i < size; i++) {
										Map<String, Object> map = new HashMap<String, Object>();
										JSONObject jsonInfo = jsonList.optJSONObject(i);
										map.put("articleId", jsonInfo.optString("id"));// id
										map.put("programId", jsonInfo.optString("programId"));
										map.put("line1", jsonInfo.optString("title"));// 标题
										map.put("line2", jsonInfo.optString("time"));// 时间
										data.add(map);
									}
									// 设置公告条目监听器
									content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											// The detail URL is built from type, kId, the row's
											// articleId and the app version, and is passed to
											// AboutActivity inside a NewsEntity.
											String articleId = (String) data.get(position).get("articleId");
											String t = "&type="+type;
											String k = "&kId="+kId;
											String a = "&articleId="+articleId;
											String c = "&clientType="+MyUtil.getCurrentVersion(activity);
											Intent in = new Intent(activity, AboutActivity.class);
											NewsEntity entity = new NewsEntity();
											entity.setAdUrl("http://api.stockinfo.example/api.php?m=kNewsDetail/kNewsDetail.smpauth"+t+k+
													"&column=2"+a+c+"&version=3"); 
											in.putExtra("NewsEntity", entity);
											startActivity(in);
										}
									});
									// The adapter is built on the data list itself, so rows
									// appended later appear once the list is notified.
									if (adapter == null) {// 首次加载
										adapter = new CommonAdapter(activity, data, R.layout.common_list_item_2, 
		                						new String[]{"line1", "line2"}, new int[]{R.id.line1_txt, R.id.line2_txt});
		                				content.setAdapter(adapter);
		                				content.addFooterView(footer);
									} else {
										content.removeFooterView(footer);// 移除FooterView
										// isFirst means onCreateView inflated a new content view
										// that has no adapter yet, so the existing adapter is set
										// on it. Later pages only notify.
										if (isFirst) {
											content.setAdapter(adapter);
										} else {
			                				content.notifyDataSetChanged();
										}
										content.addFooterView(footer);// 添加FooterView
									}
									// 判断有没有更多了
									if (page == pageCount) {// 没有更多
										tv_footer.setText("没有更多了");
										footer.setOnClickListener(null);
									} else {
										tv_footer.setText("加载更多");
										footer.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// page is increased before the request, and it is
												// rolled back if the request fails.
												page += 1;// 下一页
												getData(false);
											}
										});
									}
									
									showListview();
									isDataRefreshed = true;
								} else {
									// 没有数据
									if (page == 1) {// 首页没有数据
										noData();
									} else if (data.size() == 0) {
										noData();
									} else {// 已显示,点击底部加载更多的情况
										tv_footer.setText("没有更多了");
										footer.setOnClickListener(null);
										pb_footer.setVisibility(View.GONE);
										tv_footer.setVisibility(View.VISIBLE);
									}
								}
								
							} else {
								// 没有数据
								noData();
							}
						} catch (JSONException e) {
							// A parse failure is shown the same way as an empty result.
							e.printStackTrace();
							noData();
						}
						
						// Runs on every successful-response path, then clears isRefreshing so
						// reloadData can run again.
						finishDownPartRefresh();
						isRefreshing = false;
					}
				},
				
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Rolling back the page means the next footer click requests the same page
						// again. For example, if page 3 fails, page returns to 2 and the click
						// asks for 3 once more.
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
		request.setParams(params);
		// 设置Tag标签
		request.setTag(this);
		requestQueue.add(request);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hides the root view while the fragment is not the visible page.
		if (this.getView() != null)
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Cleared here and set in onPause; the receiver reloads only while this is false.
		isPauseAutoUpdate = false;
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}
	@Override
	public void onPause() {
		super.onPause();
		
		isPauseAutoUpdate = true;
		
		getActivity().unregisterReceiver(mReceiver);
	}
	/**
	 * On a connectivity change with an available network, reloads only if the last load did not
	 * complete and updates are not paused.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				// networks is ok,刷新
				if (!isDataRefreshed && !isPauseAutoUpdate) {
					// 数据没有加载完成，再次请求; 且不是暂停状态
					reloadData();
				}
			}
		}
		
	};
	
	@Override
	public void reloadData() {
		// Ignored while a request is in flight. It restarts from page 1 with isFirst false, so an
		// existing adapter is notified rather than set again.
		if (!isRefreshing) {// 没有正在刷新
			page = 1;
			getData(false);
		}
	}
	
}
