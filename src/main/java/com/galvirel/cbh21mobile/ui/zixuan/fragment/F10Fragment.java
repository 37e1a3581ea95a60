/*
 * Per-stock profile screen built from the group names in a string array. Each name becomes a
 * Group: a clickable title plus a row list added to the shared content layout. A group fetches its
 * rows from FTENCHART_URL the first time it expands; the request's colum parameter is the group's
 * index. Group 0 is expanded on creation. Its outcome decides whether the loading indicator gives
 * way to the content or to a no-data tip. All requests are tagged with this fragment, so onDestroy
 * can cancel any still pending. reloadData clears every group's loaded flag and refetches only the
 * expanded ones.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.adapter.CommonAdapter;
import com.galvirel.cbh21mobile.ui.zixuan.component.LinearLayoutForListView;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * F10 个股资料：按 R.array.f10_group_names 分组显示，点组名展开/收起，
 * 每组第一次展开时按组号(colum)请求 fTenChart
 */
public class F10Fragment extends StockInfoFragment {

	private static final String tag = "F10Fragment-->";

	private Activity activity;
	private RequestQueue requestQueue;
	private LinearLayout loading;
	private LinearLayout content;
	private TextView tv_tips;
	/**
	 * Stays "" when no arguments were supplied.
	 */
	private String kId = "";
	private int type;
	private List<Group> groups = new ArrayList<Group>();

	/**
	 * Values go into the arguments Bundle, which the framework restores when it recreates the
	 * fragment.
	 */
	public static F10Fragment getInstance(String kId, int type){
		F10Fragment fragment = new F10Fragment();
		Bundle b = new Bundle();
		b.putString("kId", kId);
		b.putInt("type", type);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getArguments() != null){
			kId = getArguments().getString("kId");
			type = getArguments().getInt("type");
		}
		// The host activity is cached for building group views and requests.
		activity = getActivity();
		requestQueue = CBH21Application.getInstance().getRequestQueue();

		View view = inflater.inflate(R.layout.f10_fragment, container, false);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		content = (LinearLayout) view.findViewById(R.id.content);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);

		String[] names = getResources().getStringArray(R.array.f10_group_names);
		// Groups are rebuilt whenever the view is recreated, because their title and list views
		// belong to the newly inflated layout.
		groups.clear();
		for (int i = 0; i < names.length; i++) {
			// The array index is the column number sent to the server, so the order of names must
			// match the server's group numbering.
			groups.add(new Group(i, names[i]));
		}

		// 默认展开第一组
		if (!groups.isEmpty()) {
			loading.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
			tv_tips.setVisibility(View.GONE);
			// Expanding group 0 here also starts its first request, since it is not yet loaded.
			groups.get(0).toggle();
		}

		return view;
	}

	/**
	 * 一组：组名 + 该组的数据行
	 */
	private class Group implements View.OnClickListener {
		private int column;
		private TextView title;
		private LinearLayoutForListView list;
		private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		/**
		 * Set only after a successful response, so collapsing and re-expanding does not request
		 * the data again.
		 */
		private boolean isLoaded = false;
		private boolean isExpanded = false;

		Group(int column, String name) {
			this.column = column;
			title = new TextView(activity);
			title.setText(name);
			title.setTextColor(getResources().getColor(R.color.black));
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_medium_x));
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			title.setPadding(padding, padding, padding, padding);
			title.setBackgroundColor(getResources().getColor(R.color.lightgrey4));
			title.setOnClickListener(this);
			list = new LinearLayoutForListView(activity);
			list.setOrientation(LinearLayout.VERTICAL);
			list.setVisibility(View.GONE);
			// Each title and its list are added one after the other, so the content layout
			// alternates title, rows, title, rows in array order.
			content.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		@Override
		public void onClick(View v) {
			toggle();
		}

		/**
		 * Example: collapsed and not loaded → expanded and a request is sent; toggling again only
		 * hides the list, with no request.
		 */
		void toggle() {
			isExpanded = !isExpanded;
			list.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			if (isExpanded && !isLoaded) {
				getData(this);
			}
		}

		/**
		 * A new adapter over the group's current data is set every time, which replaces any rows
		 * shown before.
		 */
		void showData() {
			CommonAdapter adapter = new CommonAdapter(activity, data, R.layout.common_list_item_2,
					new String[]{"line1", "line2"}, new int[]{R.id.line1_txt, R.id.line2_txt});
			list.setAdapter(adapter);
		}
	}

	private void showContent() {
		loading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		tv_tips.setVisibility(View.GONE);
	}

	/**
	 * Hides the whole content, so it is only called for failures of group 0.
	 */
	private void noData() {
		loading.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		tv_tips.setText("没有相关数据");
		tv_tips.setVisibility(View.VISIBLE);
	}

	private void getData(final Group group) {
		// order 固定为0（默认排序），colum 为组号
		Map<String, String> params = RequestParamsUtil.getFTenRequestParams(kId, type, 0, group.column);
		BasePostRequest request = new BasePostRequest(activity, Constant.FTENCHART_URL,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Logger.d(tag, response);
				try {
					JSONObject json = new JSONObject(response);
					JSONObject dataObj = json.optJSONObject("data");
					// A missing "data" object or "list" array is treated like an empty list.
					JSONArray array = dataObj == null ? null : dataObj.optJSONArray("list");
					group.data.clear();
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("line1", obj.optString("title"));
							map.put("line2", obj.optString("content"));
							group.data.add(map);
						}
					}
					// An empty result still yields one placeholder row, so an expanded group never
					// shows blank.
					if (group.data.isEmpty()) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("line1", "没有相关数据");
						map.put("line2", "");
						group.data.add(map);
					}
					group.isLoaded = true;
					group.showData();
					// Any group's success reveals the content area, and it also replaces the
					// loading indicator shown on first creation.
					showContent();
				} catch (JSONException e) {
					e.printStackTrace();
					// Only a parse failure in group 0 switches to the no-data tip; other groups
					// simply keep their previous rows.
					if (group.column == 0) {
						noData();
					}
				}

				// Reached after success and after a parse failure alike. The error listener calls
				// it too, so every response ends a refresh.
				finishDownPartRefresh();
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Group 0's tip appears only if the group has no loaded data. reloadData clears
				// isLoaded first, so a failed reload of group 0 also shows the tip.
				if (group.column == 0 && !group.isLoaded) {
					noData();
				}

				finishDownPartRefresh();
			}
		});
		request.setParams(params);
		// Tagged with the fragment so cancelAll(this) in onDestroy drops pending responses before
		// they touch destroyed views.
		request.setTag(this);
		requestQueue.add(request);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(requestQueue != null){
			requestQueue.cancelAll(this);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// When the menu is hidden, for example on a pager page that is not current, the root view
		// is hidden too.
		if (this.getView() != null)
			this.getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
	}

	@Override
	public void reloadData() {
		// 重新请求已展开的组，未展开的组下次展开时再请求
		boolean isReloading = false;
		// Collapsed groups are marked unloaded, so they fetch fresh data the next time they
		// expand.
		for (Group group : groups) {
			group.isLoaded = false;
			if (group.isExpanded) {
				isReloading = true;
				getData(group);
			}
		}
		// With no expanded group no request is sent, so the refresh would otherwise never be
		// finished.
		if (!isReloading) {
			finishDownPartRefresh();
		}
	}

}
