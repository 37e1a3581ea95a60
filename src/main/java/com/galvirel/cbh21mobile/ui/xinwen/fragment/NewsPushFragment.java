/*
 * Shows pushed news as a pull-to-refresh list paged by a cursor rather than a page number. The
 * first request sends order and addtime as "0" and "0"; each pull-up sends the order and addtime
 * of the last NewsEntity row. Responses are merged into one shared holder, with separator
 * positions shifted to fit the merged list, and a Handler switches the screen between list,
 * progress and no-data tip. Both callbacks treat the "0"/"0" pair as the mark of a first-page
 * request.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.PushNewsListAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsPushFragment extends FontFragment {
	private static final int REFRESH_LISTVIEW = 1;
	private static final int NO_DATA = 2;
	private static final int LOADING = 3;
	private static final String tag = "NewsPushFragment-->";

	private View view;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	/**
	 * Counts pull-ups since the last reset. It is never sent to the server and only decides
	 * whether the end-of-list toast appears.
	 */
	private int page;
	private Handler handler;
	private PushNewsListAdapter adapter;
	private BasePostRequest request;
	private RequestQueue requestQueue;
	private LayoutInflater mInflater;
	private PushNewsEnity mPne;
	private TextView tv_tips;
	private ProgressBar news_activity_progress;


	public static NewsPushFragment newInstance(){
		NewsPushFragment fragment = new NewsPushFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		view = mInflater.inflate(R.layout.news_push_frag, null);
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		page = 1;
		mPne = new PushNewsEnity();
		mPne.setContents(new ArrayList());
		mPne.setSeperators(new TreeSet());
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case REFRESH_LISTVIEW:		
					//更新数据
					PushNewsEnity pne = (PushNewsEnity)msg.obj;
					// msg.obj is always mPne, the holder merged in requestData. The adapter is
					// created on the first non-empty result, and later results only notify it.
					if(adapter == null){
						adapter = new PushNewsListAdapter(getActivity(), pne);
						mPullToRefreshListView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					//更新ui
					mPullToRefreshListView.setVisibility(View.VISIBLE);
					news_activity_progress.setVisibility(View.GONE);
					tv_tips.setVisibility(View.GONE);
					break;
				case NO_DATA:
					news_activity_progress.setVisibility(View.GONE);
					tv_tips.setText("\u6ca1\u6709\u83b7\u53d6\u5230\u63a8\u9001\u6d88\u606f");
					tv_tips.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setVisibility(View.GONE);
					break;
				case LOADING:
					news_activity_progress.setVisibility(View.VISIBLE);
					tv_tips.setVisibility(View.GONE);
					mPullToRefreshListView.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}	
		};
		setView();
		Message msg = Message.obtain();
		msg.what = LOADING;
		handler.sendMessage(msg);
		// The "0"/"0" cursor marks a first-page request, so its response clears the holder and an
		// empty result shows the tip.
		requestData("0", "0");
		return view;
	}
	
	private void setView(){
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.scroll_list);	
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Resets the pull-up counter; the next pull-up raises it to 2, which is already
				// enough to allow the toast.
				page = 1;
				requestData("0", "0");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				ArrayList list = mPne.getContents();
				Object object = list.get(list.size()>0?list.size()-1:0);
				// Only a NewsEntity as the last row supplies a cursor; any other row type ends
				// paging silently.
				if(object instanceof NewsEntity){
					// Incremented before sending, so the first pull-up that gets an empty page
					// sees page 2 and shows the toast.
					page += 1;
					NewsEntity ne = (NewsEntity)object;
					requestData(ne.getOrder(), ne.getAddtime());
				}
			}
		});
		listView = mPullToRefreshListView.getRefreshableView();
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		news_activity_progress = (ProgressBar) view.findViewById(R.id.news_activity_progress);
	}
	
	private void requestData(final String order,final String addtime){
		Map<String, String> params = RequestParamsUtil.getPushNewsListRequestParams("",order,addtime);
		request = new BasePostRequest(getActivity(),
				"http://api.newsapp.example/api.php?m=pushNewList/pushNewList.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							// The holder is cleared only for a first-page request, so pull-up
							// pages are appended.
							if("0".equals(order) && "0".equals(addtime)){
								mPne.getContents().clear();
								mPne.getSeperators().clear();
							}
							PushNewsEnity pne = JsonParser.parsePushNewList(obj,mPne);
							Message m = Message.obtain();
							if(pne.getContents() != null && pne.getContents().size()>0){
								mPne.getContents().addAll(pne.getContents());
								// The parser counts separators from the start of its own page, so they are
								// shifted past the rows already held.
								for (Integer seperator : pne.getSeperators()) {
									// Example: with 20 rows held and a page of 10 carrying a
									// separator at 3, the size after addAll is 30, so the stored
									// position is 30 - 10 + 3 = 23.
									mPne.getSeperators().add(mPne.getContents().size() - pne.getContents().size() + seperator);
								}
								m.what = REFRESH_LISTVIEW;
								m.obj = mPne;
								handler.sendMessage(m);
								// A non-empty page re-enables pulling in both directions.
								mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
							}else{
								if("0".equals(order) && "0".equals(addtime)){
									m.what = NO_DATA;
									handler.sendMessage(m);
								}else{
									// An empty later page stops pull-up until a pull-down starts
									// over.
									mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
									if(page > 1){
										Toast.makeText(getActivity(), "\u5df2\u65e0\u66f4\u591a\u8bb0\u5f55", Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse failure changes the screen only for a first-page request;
							// for later pages the rows already shown stay.
							if("0".equals(order) && "0".equals(addtime)){
								Message m = Message.obtain();
								m.what = NO_DATA;
								handler.sendMessage(m);
							}
						}finally{
							// Ends the refresh indicator whether parsing succeeded or failed.
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// A network error likewise replaces the screen only for a first-page
						// request.
						if("0".equals(order) && "0".equals(addtime)){
							Message m = Message.obtain();
							m.what = NO_DATA;
							handler.sendMessage(m);
						}
						mPullToRefreshListView.onRefreshComplete();
					}
				});
		request.setParams(params);
		// Tagged with the host activity, which is the tag onDestroy uses to cancel.
		request.setTag(getActivity());
		requestQueue.add(request);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(requestQueue!=null){
			requestQueue.cancelAll(getActivity());
		}
	}
}
