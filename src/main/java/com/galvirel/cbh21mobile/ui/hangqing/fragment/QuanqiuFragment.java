/*
 * Shows a pull-to-refresh list of global market quotes fetched with a POST request, with two
 * header columns that switch the sort order. A pull or a header click calls loadData, which sends
 * the chosen column and order from mItemState. The response goes to refreshAdatper, which fills
 * the adapter and, when the server sends isRefresh "1", schedules a Timer to call loadData again
 * after 5 seconds, so polling continues as long as the server asks for it. finishLoad stops the
 * refresh indicator, and cancelRequest stops the timer before the inherited cancellation.
 */
package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.QuanqiuAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 行情，外盘
 */
public class QuanqiuFragment extends HttpPostFragment implements View.OnClickListener{
	
	public static QuanqiuFragment newInstance() {
		return new QuanqiuFragment();
	}

	private PullToRefreshListView mPullToRefreshListView;
	
	private QuanqiuAdapter mAdapter;
	
	private TextView mCurrentTextView;
	
	private TextView mLastTextView;
	
	/** 升序或则降序的图标 **/
	private Drawable mDrawableUp;
	private Drawable mDrawableDown;
	
	/**
	 * Per-column sort state: text is sent as "element", and state is -1 for unsorted, or 0 or 1,
	 * which is sent as "orderBy".
	 */
	class ItemState {
		String text;
		int state;
		
		
		public ItemState(String text, int state) {
			super();
			this.text = text;
			this.state = state;
		}
	}
	
	/**
	 * Null until the first header click, so loadData sends no sort parameters before then.
	 */
	private ItemState mItemState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.hangqing_quanqiu, container, false);
		
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.scroll_list);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadData();
					}

				});
		
		mAdapter = new QuanqiuAdapter(getActivity());
		
		TextView data1 = (TextView) view.findViewById(R.id.item1);
		// Each header keeps its own ItemState as its tag, starting unsorted; onClick changes this
		// object in place.
		data1.setTag(new ItemState("newestValue", -1));
		data1.setOnClickListener(this);
		TextView data2 = (TextView) view.findViewById(R.id.item2);
		data2.setTag(new ItemState("changeRate", -1));
		data2.setOnClickListener(this);
						
		ListView listView = mPullToRefreshListView.getRefreshableView();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			    Intent in = new Intent(getActivity(), OptionalDetailActivity.class);
			    startActivity(in);

			}

		});
		
		initDrawable();
		
		return view;
	}
	
	/**
	 * 初始化升降序图标
	 */
	private void initDrawable() {
		mDrawableUp = getResources().getDrawable(R.drawable.up);
		// Bounds are required because onClick uses setCompoundDrawables, which draws nothing
		// without them; 12 by 14 dp are converted to pixels for the screen density.
		mDrawableUp.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));
		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0, DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));
	}
	
	@Override
	public void loadData() {
		super.loadData();

		BasePostRequest mRequest = new BasePostRequest(getActivity(),
				"http://api.example/api.php?m=globalMarketList/globalMarketList.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						refreshAdatper(response);
						finishLoad();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// 失败后停止加载
						finishLoad();
						error.printStackTrace();
					}
				});

		Map<String, String> params = new HashMap<String, String>();
		// Sort parameters are only attached once a column has been chosen.
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
			mRequest.setParams(params);
		}
		// The shared tag object lets cancelRequest cancel pending requests as a group.
		mRequest.setTag(object);

		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}

		mRequestQueue.add(mRequest);
	}
	
	/**
	 * 解析返回数据并刷新列表
	 */
	protected void refreshAdatper(String response) {
		try {
			Logger.d("refreshAdatper", response);
			BaseResult baseResult = JsonUtil.parseJson(response,
					BaseResult.class);
			// The outer result carries data as a JSON string, whose "list" field is parsed into
			// StockDetailsInfo objects.
			if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);
				Map<String, Object> map = JsonUtil.parseJsonMap(baseResult.data, clzMap);
				StockDetailsInfo[] infos = (StockDetailsInfo[]) map.get("list");
				JSONObject json = new JSONObject(baseResult.data);
				String s;
				// A missing or null isRefresh counts as "0", so polling only happens when the
				// server explicitly sends "1".
				if (json.isNull("isRefresh")) {
					s = "0";
				} else {
					s = json.getString("isRefresh");
				}
				// An empty or missing list keeps the current rows and schedules no further poll.
				if (infos != null && infos.length >= 1) {
					mAdapter.setInfos(infos);
					if(!TextUtils.isEmpty(s) && "1".equals(s)) {
						// A new Timer replaces the field on every poll after the previous one is
						// cancelled, so cancelRequest cancels the only one still pending.
						if (mRefreshTimer != null) {
							mRefreshTimer.cancel();
						}
						mRefreshTimer = new Timer();
						// The task runs on the Timer's own thread after 5000 ms and starts a new
						// request cycle.
						mRefreshTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								loadData();
							}
						}, 5 * 1000);// 5秒后重新加载
					}
				} 
			}
		} catch (Exception e) {
			// Parse errors are caught here, so onResponse still reaches finishLoad.
			e.printStackTrace();
		}
	}
	
	/**
	 * 重写基类方法,完成当前数据的加载
	 */
	@Override
	public void finishLoad() {
		super.finishLoad();
		// Guards against a call before onCreateView has set the list view.
		if(mPullToRefreshListView!=null) {
			mPullToRefreshListView.onRefreshComplete();
		}
	}
	
	
	private Timer mRefreshTimer;
	
	@Override
	public void cancelRequest() {
		// Cancelling the timer first stops a pending poll from issuing a new request after the
		// base class has cancelled the current ones.
		if(mRefreshTimer!=null) {
			mRefreshTimer.cancel();
			mRefreshTimer=null;
		}
		super.cancelRequest();
	}

	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Header clicks are ignored while the inherited isRefreshing flag is set.
		if(v instanceof TextView && !isRefreshing) {
			mLastTextView = mCurrentTextView;
			// Switching to another column resets the previous one to unsorted, removes its icon
			// and greys its text.
			if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
				ItemState iState = (ItemState) mLastTextView.getTag();
				if (iState != null) {
					iState.state = -1;
					mLastTextView.setTag(iState);
					mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					mLastTextView.setTextColor(0xFF555555);
				}
			}
			mCurrentTextView = (TextView)v;
			
			ItemState itemState = (ItemState) mCurrentTextView.getTag();
			mCurrentTextView.getMeasuredHeight();
			if(itemState!=null) {
				// Clicks on the same column cycle -1 to 0 (down icon), then 0 to 1 (up icon), then
				// 1 back to 0; for example, three clicks send orderBy 0, 1, then 0.
				if(itemState.state == -1) {
					itemState.state=0;
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
				} else if(itemState.state == 0) {
					itemState.state=1;
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
				} else if(itemState.state ==1) {
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
					itemState.state=0;
				}
				
				mItemState = itemState;
				mCurrentTextView.setTag(itemState);
				mCurrentTextView.setTextColor(0xFFEE5909);
				mCurrentTextView.invalidate();
				mLastTextView = mCurrentTextView;
				// Reloads the list with the new column and order highlighted.
				loadData();
			}
			
			
		}
		
		
	}
}
