/*
 * Shows the logged-in user's market push messages as a paged pull-to-refresh list. onCreateView
 * builds a shared holder and a Handler that switches the screen between list, progress, no-data
 * tip and login tip, then requests page 1. requestData posts the token and the page counter. Each
 * parsed response clears the holder on page 1, merges the parsed page and advances the counter,
 * and the Handler chooses the pull mode from the counter and the server's page count. Without a
 * token no request is made, and a successful login reloads the list.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.PushMaretInfoListAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.MessageEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketPushFragment extends FontFragment {
	private static final int REFRESH_LISTVIEW = 1;
	private static final int NO_DATA = 2;
	private static final int LOADING = 3;
	private static final int UNLOGIN = 4;
	/**
	 * Request code that onActivityResult matches to the result of the login screen.
	 */
	private static final int REQUEST_LOGIN = 103;
	private static final String tag = "MarketPushFragment-->";
	private View view;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	/**
	 * Next page to request. A pull-down resets it to 1 and every parsed response advances it, so
	 * while a response is being displayed it already points one page ahead.
	 */
	private int page = 1;
	private Handler handler;
	private PushMaretInfoListAdapter adapter;
	private BasePostRequest request;
	private RequestQueue requestQueue;
	private LayoutInflater mInflater;
	/**
	 * Shared holder that the adapter renders; it is replaced by the parser's return value on every
	 * response.
	 */
	private PushNewsEnity mPne;
	private LinearLayout ll_tips;
	private TextView tv_tips;
	private Button btn_tips;
	private ProgressBar market_activity_progress;
	/**
	 * Read once here and again after a login result; an empty value blocks all requests.
	 */
	private String mToken;


	public static MarketPushFragment newInstance(){
		MarketPushFragment fragment = new MarketPushFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		view = mInflater.inflate(R.layout.market_push_frag, null);
		requestQueue = CBH21Application.getInstance().getRequestQueue();
		mToken = CBH21Application.getInstance().getToken();
		mPne = new PushNewsEnity();
		mPne.setContents(new ArrayList());
		mPne.setSeperators(new TreeSet());
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case REFRESH_LISTVIEW:		
					//更新数据
					if(adapter == null){
						// The adapter is built only once, bound to the holder held at that moment;
						// later refreshes only notify it.
						adapter = new PushMaretInfoListAdapter(getActivity(), mPne);
						mPullToRefreshListView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					//更新ui
					mPullToRefreshListView.setVisibility(View.VISIBLE);
					market_activity_progress.setVisibility(View.GONE);
					ll_tips.setVisibility(View.GONE);
					//刷新模式判断
					// page has already moved on to the next page here, so page - 1 is the one
					// just shown.
					if(page - 1 >= 1 && page - 1 < mPne.getPageCount()){
						// Worked example with a page count of 3: after page 2, page is 3 and 2 < 3
						// gives BOTH; after page 3, page is 4 and 3 == 3 gives PULL_FROM_START
						// plus the toast; a page count of 0 gives DISABLED.
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}else if(page - 1 == mPne.getPageCount() && page - 1 >= 1){
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						Toast.makeText(getActivity(), "\u5df2\u65e0\u66f4\u591a\u8bb0\u5f55", Toast.LENGTH_SHORT).show();
					}else{
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					break;
				// Hides the progress bar and the list, and shows the tip with a button that opens
				// MainActivity with currentIndex 2 and finishes the host activity.
				case NO_DATA:
					market_activity_progress.setVisibility(View.GONE);
					tv_tips.setText("\u6ca1\u6709\u83b7\u53d6\u5230\u63a8\u9001\u6d88\u606f");
					ll_tips.setVisibility(View.VISIBLE);
					btn_tips.setText("\u53bb\u81ea\u9009\u80a1\u4e2d\u5fc3");
					btn_tips.setVisibility(View.VISIBLE);
					// Setting the listener here replaces any listener that UNLOGIN put on the same
					// button.
					btn_tips.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(),MainActivity.class);
								intent.putExtra("currentIndex", 2);
								startActivity(intent);
								MyUtil.setActivityAnimation(getActivity());
								getActivity().finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					mPullToRefreshListView.setVisibility(View.GONE);
					break;
				case LOADING:
					market_activity_progress.setVisibility(View.VISIBLE);
					ll_tips.setVisibility(View.GONE);
					mPullToRefreshListView.setVisibility(View.GONE);
					break;
				// Shows the login tip. Its button starts LoginActivity for a result, so
				// onActivityResult can reload after a successful login.
				case UNLOGIN:
					market_activity_progress.setVisibility(View.GONE);
					tv_tips.setText("\u9700\u767b\u5f55\u540e\u624d\u80fd\u67e5\u770b\u63a8\u9001\u6d88\u606f");
					ll_tips.setVisibility(View.VISIBLE);
					btn_tips.setText("\u73b0\u5728\u767b\u5f55");
					btn_tips.setVisibility(View.VISIBLE);
					btn_tips.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(getActivity(),LoginActivity.class);
								startActivityForResult(intent, REQUEST_LOGIN);
								MyUtil.setActivityAnimation(getActivity());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					mPullToRefreshListView.setVisibility(View.GONE);
					break;
				}
				super.handleMessage(msg);
			}	
		};
		// Views must be found before any message is handled, because every Handler case
		// dereferences them.
		setView();
		Message msg = Message.obtain();
		msg.what = LOADING;
		// LOADING is queued before the request, so the progress bar shows until a response posts
		// another state.
		handler.sendMessage(msg);
		requestData();
		return view;
	}
	
	private void setView(){
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.scroll_list);	
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				page = 1;
				requestData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// The pull-up itself has put the list in its refreshing state, and a pull cannot
				// start while another refresh runs.
				if(mPullToRefreshListView.isRefreshing()){
					ArrayList list = mPne.getContents();
					Object object = list.get(list.size()>0?list.size()-1:0);
					// Only a MessageEntity as the last row allows loading the next page; any other
					// row type ends paging silently.
					if(object instanceof MessageEntity){
						// requestData reads only the page counter, so the last row only decides
						// whether it is called.
						MessageEntity ne = (MessageEntity)object;
						//加载下一页
						requestData();
					}
				}
			}
		});
		listView = mPullToRefreshListView.getRefreshableView();
		ll_tips = (LinearLayout) view.findViewById(R.id.ll_tips);
		tv_tips = (TextView) view.findViewById(R.id.tv_tips);
		btn_tips = (Button) view.findViewById(R.id.btn_tips);
		market_activity_progress = (ProgressBar) view.findViewById(R.id.market_activity_progress);
	}

	/**
	 * Both callbacks end the refresh indicator. Only first-page failures change the screen, so
	 * rows already shown stay in place when a later page fails.
	 */
	private void requestData(){
		// Without a token no request is sent; UNLOGIN shows the login prompt instead.
		if(TextUtils.isEmpty(mToken)){
			Message msg = Message.obtain();
			msg.what = UNLOGIN;
			handler.sendMessage(msg);
		}else{
			Map<String, String> params = RequestParamsUtil.getPushMarketListRequestParams(mToken, page);
			request = new BasePostRequest(getActivity(),
					"https://api.newsapp.example/api.php?m=selfMarketMessageCenter/selfMarketMessageCenter.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								// Clearing before parsing makes a page-1 response replace the list
								// instead of appending to it.
								if(page == 1){
									mPne.getContents().clear();
									mPne.getSeperators().clear();
								}
								mPne = JsonParser.parsePushMarketList(obj,mPne);
								// An empty page 1 shows the no-data tip; an empty later page
								// leaves the list as it is.
								if(mPne.getContents() != null && mPne.getContents().size()>0){
									handler.sendEmptyMessage(REFRESH_LISTVIEW);
								}else{
									if(page == 1){
										handler.sendEmptyMessage(NO_DATA);
									}
								}
								// Advances even after an empty page, but not after a JSON failure
								// or a network error, so a retry asks for the same page.
								page += 1;
							} catch (JSONException e) {
								e.printStackTrace();
								if(page == 1){
									handler.sendEmptyMessage(NO_DATA);
								}
							}finally{
								mPullToRefreshListView.onRefreshComplete();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							if(page == 1){
								handler.sendEmptyMessage(NO_DATA);
							}
							mPullToRefreshListView.onRefreshComplete();
						}
					});
			request.setParams(params);
			// Tagged with the host activity so that onDestroy can cancel it by that tag.
			request.setTag(getActivity());
			requestQueue.add(request);
		}
		
	}
	/**
	 * cancelAll drops every request tagged with this activity, including those of any other
	 * fragment in it that tags its requests the same way.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(requestQueue!=null){
			requestQueue.cancelAll(getActivity());
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only after a successful login. page is still 1 here, because no response is
		// parsed while the token is empty.
		if(REQUEST_LOGIN == requestCode && Activity.RESULT_OK == resultCode){
			Message msg = Message.obtain();
			msg.what = LOADING;
			handler.sendMessage(msg);
			mToken = CBH21Application.getInstance().getToken();
			requestData();
		}
	}
}
