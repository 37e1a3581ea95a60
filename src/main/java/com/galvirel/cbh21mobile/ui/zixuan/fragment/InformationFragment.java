/*
 * Shows a paged list of news items for the security given by the kId and type arguments. Each
 * request posts kId, type and the current page number, and every entry in data.list becomes a map
 * with its title and time shown on two lines. Page 1 shows the full loading view and replaces the
 * list; later pages append rows and show the footer's progress bar. A page with fewer than 20
 * items ends paging, otherwise tapping the footer fetches the next page. Tapping a row opens
 * AboutActivity with a detail address built from type, kId, the article id and the app version.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.Intent;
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

public class InformationFragment extends StockInfoFragment {

	private Activity activity;
	private BasePostRequest request;
	private RequestQueue requestQueue;
	private int page = 1;
	private LinearLayout loading;
	private LinearLayoutForListView content;
	private TextView tv_tips;
	private List<Map<String,Object>> data;
	private View footer;
	private ProgressBar pb_footer;
	private TextView tv_footer;
	private CommonAdapter adapter;
	/**
	 * Stays empty, and type stays 0, when the fragment has no arguments.
	 */
	private String kId = "";
	private int type;
	
	/**
	 * Stores the values in the arguments bundle, and onCreateView reads them back when it builds
	 * the view.
	 */
	public static InformationFragment getInstance(String kId, int type){
		InformationFragment fragment = new InformationFragment();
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
		activity = getActivity();
		// Data, adapter and page are reset whenever the view is rebuilt, so a recreated view
		// starts again from page 1 with a new adapter.
		data = new ArrayList<Map<String,Object>>();
		adapter = null;
		page = 1;
		// Inflated with no parent; it is attached only after the first non-empty page.
		footer = inflater.inflate(R.layout.list_simple_footer, null);
		pb_footer = (ProgressBar) footer.findViewById(R.id.pb);
		tv_footer = (TextView) footer.findViewById(R.id.tv_text);
		
		View view = inflater.inflate(R.layout.list_fragment_news, container,false);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		content = (LinearLayoutForListView) view.findViewById(R.id.content);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		
		getData();
		
		return view;
	}
	
	private void showLoading(){
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
		tv_tips.setVisibility(View.GONE);
	}
	
	private void noData(){
		loading.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		tv_tips.setText("没有相关数据");
		tv_tips.setVisibility(View.VISIBLE);
	}
	
	private void showListview(){
		loading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		tv_tips.setVisibility(View.GONE);
		pb_footer.setVisibility(View.GONE);
		tv_footer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Requests whatever page the field currently holds, so callers must set page before calling.
	 */
	private void getData(){
		if(page == 1){
			showLoading();
		}else{
			pb_footer.setVisibility(View.VISIBLE);
			tv_footer.setVisibility(View.GONE);
		}
		
		Map<String, String> params = RequestParamsUtil.getKChartNewsListParams(kId, type, page, "1");
		request = new BasePostRequest(activity,"http://api.newsapp.example/api.php?m=kChartNewsList/kChartNewsList.smpauth",
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					int size = 0;
					JSONObject json = new JSONObject(response);
					JSONObject dataObj = json.optJSONObject("data");
					if(dataObj != null){
						JSONArray array = dataObj.optJSONArray("list");
						size = array==null?0:array.length();
						if(size > 0){
							// Old rows are cleared only once new rows arrive. A page-1 reload that
							// returns nothing goes to noData instead.
							if(page == 1){
								data.clear();
							}
							for (int i = 0; i < size; i++) {
								Map<String,Object> map = new HashMap<String,Object>();
								JSONObject obj = array.optJSONObject(i);
								map.put("articleId", obj.optString("id"));
								map.put("programId", obj.optString("programId"));// 所属栏目id
								map.put("line1", obj.optString("title"));
								map.put("line2", obj.optString("time"));
								
								data.add(map);
							}
							
							// Installed again on each page. It reads data at click time, so
							// positions match the list with the newest rows appended.
							content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									String articleId = (String) data.get(position).get("articleId");
									String type_url = "&type=" + type;
									String kId_url = "&kId=" + kId;
									String articleId_url = "&articleId=" + articleId;
									String clientType_url = "&clientType=" + MyUtil.getCurrentVersion(activity);
									Intent in = new Intent(activity,AboutActivity.class);
									NewsEntity newsEntity = new NewsEntity();
									newsEntity.setAdUrl("http://api.newsapp.example/api.php?m=kNewsDetail/kNewsDetail.smpauth" + type_url + kId_url + "&column=1" + articleId_url + clientType_url + "&version=3");
									in.putExtra("NewsEntity", newsEntity);
									startActivity(in);
									
								}
								
							});

							// The adapter is created only once. On later pages the footer is
							// removed and added again so it stays below the new rows.
							if(adapter == null){
								adapter = new CommonAdapter(activity,data,R.layout.common_list_item_2,
										new String[]{"line1","line2"},new int[]{R.id.line1_txt,R.id.line2_txt});
								content.setAdapter(adapter);
								content.addFooterView(footer);
							}else{
								content.removeFooterView(footer);
								content.notifyDataSetChanged();
								content.addFooterView(footer);
							}
							
							// For example, a page of 20 items keeps the footer link to the next
							// page, while a page of 7 items ends paging.
							if(size < 20){// 获取的数据条数小于一页的数据量，没有更多数据
								tv_footer.setText("没有更多了");
								footer.setOnClickListener(null);
							}else{
								tv_footer.setText("点此查看下20条");
								footer.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										// The page advances before the request is sent. If it
										// fails, the error handler steps page back and keeps
										// the loaded rows visible.
										page++;
										getData();
									}
									
								});
							}
							showListview();
						}else if(page == 1){
							noData();
						}else {
							tv_footer.setText("没有更多了");
							footer.setOnClickListener(null);
							pb_footer.setVisibility(View.GONE);
							tv_footer.setVisibility(View.VISIBLE);
						}
					}else{
						noData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					noData();
				}
				
				// Finished on every outcome of a parsed response.
				finishDownPartRefresh();
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On page 1 an error shows the no-data tip.
				if(page > 1){
					page--;
					pb_footer.setVisibility(View.GONE);
					tv_footer.setVisibility(View.VISIBLE);
				}else{
					noData();
				}
				
				finishDownPartRefresh();
			}
		});
		request.setParams(params);
		request.setTag(this);
		requestQueue.add(request);
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(requestQueue != null){
			// Matches the setTag(this) in getData, so pending page requests are dropped.
			requestQueue.cancelAll(this);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hides the root view whenever the fragment is marked as not menu-visible.
		if (this.getView() != null)
			this.getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
	}

	@Override
	public void reloadData() {
		// Restarts from the first page. The visible rows are replaced only if that page returns
		// items.
		page = 1;
		getData();
	}



}
