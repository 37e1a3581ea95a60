/*
 * Loads a paged news list for one item, identified by kId and type, shows it in a
 * LinearLayoutForListView, and opens NewsDetailActivity when a row is tapped. getData posts the
 * current page through Volley and parses the JSON reply into the shared data list of row maps. It
 * then switches between a loading panel, the list and a tip text. A footer row either loads the
 * next page or shows the end of the list. The isRefreshing, isDataRefreshed and isPauseAutoUpdate
 * flags coordinate this with reloadData and a connectivity receiver, which retries only while the
 * fragment is resumed and nothing has loaded yet.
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
import com.galvirel.cbh21mobile.ui.common.adapter.CommonAdapter;
import com.galvirel.cbh21mobile.ui.common.view.MyTextView;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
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

public class NewsFragment extends StockInfoFragment {
	/**
	 * 1-based number of the page last requested. It is reset to 1 in onCreateView and reloadData,
	 * raised by a footer click, and lowered again when a later page fails.
	 */
	private int page = 1;

	/**
	 * Puts kId and type into the arguments, so onCreateView can read them back even when the
	 * fragment is recreated.
	 */
	public static NewsFragment getInstance(String kId, int type) {
		NewsFragment fm = new NewsFragment();
		Bundle b = new Bundle();
		b.putString("kId", kId);
		b.putInt("type", type);
		fm.setArguments(b);
		return fm;
	}

	private View footer;
	private Activity activity;
	private ProgressBar pb_footer;
	private MyTextView tv_footer;
	private CommonAdapter adapter;
	private LinearLayout loading;
	private LinearLayoutForListView content;
	private TextView tv_tips;
	private List<Map<String, Object>> data;
	private RequestQueue requestQueue;
	private BasePostRequest request;
	/**
	 * Without arguments, the request goes out with this empty kId and type 0.
	 */
	private String kId = "";
	private int type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			kId = getArguments().getString("kId");
			type = getArguments().getInt("type");
		}
		activity = getActivity();

		// The list survives view recreation while the instance lives, but page is reset to 1, so
		// the first reply replaces the old rows.
		if (data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		page = 1;
		// Inflated without a parent; it is only attached through addFooterView once rows exist.
		footer = inflater.inflate(R.layout.list_simple_footer, null);
		pb_footer = (ProgressBar) footer.findViewById(R.id.pb);
		tv_footer = (MyTextView) footer.findViewById(R.id.tv_text);

		View v = inflater.inflate(R.layout.list_fragment_news, container, false);
		loading = (LinearLayout) v.findViewById(R.id.loading);
		content = (LinearLayoutForListView) v.findViewById(R.id.content);
		tv_tips = (TextView) v.findViewById(R.id.tv_tips);

		// fromCreate is true here so that an existing adapter is attached again to the freshly
		// inflated content view.
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		getData(true);
		return v;
	}

	private void showLoading() {
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		tv_tips.setVisibility(View.GONE);
	}

	private void noData() {
		String tips;
		// isDataRefreshed is set only when a connection exists, so an offline failure still lets
		// the connectivity receiver retry later.
		if (MyUtil.hasInternet(activity)) {
			tips = "没有相关数据";
			isDataRefreshed = true;
		} else {
			tips = "未连接网络";
		}
		loading.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		tv_tips.setText(tips);
		tv_tips.setVisibility(View.VISIBLE);
	}

	private void showListview() {
		loading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		tv_tips.setVisibility(View.GONE);
		pb_footer.setVisibility(View.GONE);
		tv_footer.setVisibility(View.VISIBLE);
	}

	private void getData(final boolean fromCreate) {

		// The first page uses the full-screen loading panel, while later pages only swap the
		// footer text for its spinner and keep the rows visible.
		if (page == 1) {
			showLoading();
		} else {
			pb_footer.setVisibility(View.VISIBLE);
			tv_footer.setVisibility(View.GONE);
		}
		// Cleared again at the end of both the success and the error listener, and checked by
		// reloadData to avoid parallel requests.
		isRefreshing = true;

		Map<String, String> params = RequestParamsUtil.getKChartNewsListParams(
				kId, type, page, "0");
		request = new BasePostRequest(
				activity,
				"http://api.news-portal.example/api.php?m=kChartNewsList/kChartNewsList.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							JSONObject dataObj = object
									.optJSONObject("data");
							if (dataObj != null) {
								JSONArray array = dataObj
										.optJSONArray("list");
								// optInt gives 0 when pageCount is missing, so page never equals
								// it and the footer keeps offering more.
								int pageCount = dataObj
										.optInt("pageCount");
								
								int rc = (array == null) ? 0 : array
										.length();
								if (rc > 0) {
									// Only page 1 replaces the rows; for example, a page-2 reply
									// with 10 items added to 10 existing rows gives 20.
									if (page == 1) {
										data.clear();
									}
									for (int i = 0; i < rc; i++) {
										Map<String, Object> item = new HashMap<String, Object>();
										JSONObject obj = array
												.optJSONObject(i);
										item.put("articleId",
												obj.optString("id"));
										item.put("programId",
												obj.optString("programId"));
										item.put("line1",
												obj.optString("title"));
										item.put("line2",
												obj.optString("time"));
										data.add(item);
									}
									// The listener reads articleId and programId from data at
									// click time, so it sees rows appended after it was set.
									content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {

											String articleId = (String) data
													.get(position)
													.get("articleId");
											String programId = (String) data
													.get(position)
													.get("programId");

											NewsEntity ne = new NewsEntity();
											ne.setArticleId(articleId);
											ne.setProgramId(programId);
											Intent in = new Intent(
													activity,
													NewsDetailActivity.class);
											in.putExtra("NewsEntity", ne);
											startActivity(in);
										}
									});


									// The first successful reply creates the adapter over the same
									// data list, so later replies only need to refresh it. The
									// footer is taken off before the refresh and added back after
									// it.
									if (adapter == null) {
										adapter = new CommonAdapter(activity,
												data,
												R.layout.common_list_item_2,
												new String[] { "line1",
														"line2" }, new int[] {
														R.id.line1_txt,
														R.id.line2_txt });
										content.setAdapter(adapter);
										content.addFooterView(footer);
									} else {
										content.removeFooterView(footer);
										// A call from onCreateView has a new content view with no
										// adapter yet, so the existing adapter is set on it
										// instead of being notified.
										if (fromCreate) {
											content.setAdapter(adapter);
										} else {
											content.notifyDataSetChanged();
										}
										content.addFooterView(footer);
									}


									// With pageCount 3, reaching page 3 shows the end text and
									// removes the click handler, while page 2 leaves a handler
									// that requests page 3.
									if (page == pageCount) {
										tv_footer.setText("没有更多了");
										footer.setOnClickListener(null);
									} else {
										tv_footer.setText("加载更多");
										footer.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(
													View v) {
												// The page number is raised before the request and
												// lowered again if it fails.
												page++;
												getData(false);
											}
										});
									}
									showListview();
									isDataRefreshed = true;
								} else {
									 // An empty list on page 1 shows the tip. On a later page with
									 // rows already present, it only marks the end of the list.
									 if (page == 1) {
										noData();
									} else {
										if (data.size() == 0) {
											noData();
										} else {
											tv_footer.setText("没有更多了");
											footer.setOnClickListener(null);
											pb_footer
													.setVisibility(View.GONE);
											tv_footer
													.setVisibility(View.VISIBLE);
										}
									}
								}
							} else {
								noData();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							noData();
						}
						// Runs after both parsed and unparseable replies, so the inherited refresh
						// indicator and isRefreshing are always reset.
						finishDownPartRefresh();
						isRefreshing = false;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Reverting page lets the next footer tap request the same page again,
						// while the rows already shown stay visible.
						if (page > 1) {
							page--;
							showListview();
						} else {
							noData();
						}
						finishDownPartRefresh();
						isRefreshing = false;
					}
				});
		request.setParams(params);
		request.setTag(this);
		requestQueue.add(request);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause: the receiver is registered only while resumed, and the flag blocks
		// automatic reloads in between.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			// Matches setTag(this) in getData, so replies still pending are dropped after the
			// fragment is destroyed.
			requestQueue.cancelAll(this);
		}
	}

	// Reloads once the network comes back if data has not been loaded yet
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				// Retries only when nothing has loaded yet and the fragment is not paused;
				// reloadData itself also skips a request already in flight.
				if (!isDataRefreshed && !isPauseAutoUpdate) {
					reloadData();
				}
			}
		}
	};

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hides the root view whenever the menu is hidden, for example when a pager switches away
		// from this fragment.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void reloadData() {
		// Restarts from page 1, so the reply clears the old rows. A call made while a request is
		// in flight is simply ignored.
		if (!isRefreshing) {
			page = 1;
			getData(false);
		}
	}
}
