/*
 * Shows a paged, sortable table of stock rows that scrolls sideways under a fixed first column,
 * and can keep the rows' prices updated by polling. loadData posts the market type, page number
 * and optional sort column; refreshAdatper parses the reply, formats every column and fills the
 * adapter, and starts polling when the reply's isRefresh is "1". Polling then loops: delayLoadData
 * waits 10 seconds, autoLoadData posts the shown stocks' ids, and autoRefreshAdatper merges the
 * reply and schedules the next wait. Pull gestures step mPage before loading, and refreshPageFail
 * undoes that step if the load fails. Header clicks pick the sort column and direction and reload
 * from page 1.
 */
package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.common.view.ScrollListVew;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.GeguDetailsAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StockListFragment extends HttpPostFragment implements
		View.OnClickListener {

	private CHScrollView mScrollView;
	private PullToRefreshScrollListView mPullToRefreshScrollListView;
	private ScrollListVew mScrollListVew;
	private GeguDetailsAdapter mAdapter;

	/**
	 * Current page, counted from 1; it is sent as the "page" parameter and moved by the pull
	 * gestures.
	 */
	private int mPage = 1;
	/**
	 * Market type sent as "type": 1 for the shzh argument, 2 for any other argument, and left at 0
	 * when no arguments were set.
	 */
	private int mType = 0;
	/**
	 * Page total reported by the last successful load; it is 1 when the reply omits pageCount, and
	 * it limits pull-up paging.
	 */
	private int mPageCount = 1;

	private Timer mRefreshTimer;

	// Whether the last pull actually moved mPage, so a failed load undoes only a real step.
	private boolean mPageChanged = false;

	/**
	 * Rows currently shown, already formatted; polling reads their market ids and reuses their
	 * formatted columns.
	 */
	private StockDetailsInfo[] mCurrentInfos = null;

	private TextView mLoadingTextView;

	private TextView mCurrentTextView;
	private TextView mLastTextView;

	/**
	 * Sort column chosen by the last header click; while null, requests carry no element or
	 * orderBy parameters.
	 */
	private ItemState mItemState;

	private Drawable mDrawableDown;
	private Drawable mDrawableUp;

	/**
	 * ARGB colours for the selected header and for headers that are not selected.
	 */
	private int mColorSelected = 0xffe86e25;
	private int mColorDefault = 0xff808080;

	public static StockListFragment newInstance(int type) {
		StockListFragment stockListFragment = new StockListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		stockListFragment.setArguments(bundle);
		return stockListFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View content = inflater
				.inflate(R.layout.stock_scrooll_indicator, container, false);

		mScrollView = (CHScrollView) content.findViewById(R.id.indicator_scroll);
		mPullToRefreshScrollListView = (PullToRefreshScrollListView) content
				.findViewById(R.id.scroll_list);
		mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshScrollListView.setOnRefreshListener(mOnRefreshListener);

		mLoadingTextView = (TextView) inflater.inflate(R.layout.loading_text,
				null);
		mPullToRefreshScrollListView.setEmptyView(mLoadingTextView);

		mPullToRefreshScrollListView.setShowIndicator(false);

		mScrollListVew = (ScrollListVew) mPullToRefreshScrollListView
				.getRefreshableView();

		// Links the list to the header scroll view so that rows and header scroll sideways
		// together.
		mScrollListVew.setHSView(mScrollView);

		final TextView textView = (TextView) content.findViewById(R.id.fixed_indicator);
		
		// This listener stays registered and passes the header's width again on each layout pass,
		// once real measurements exist.
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
				
			}
		});
		// Passes the width measured so far, which may be 0 before the first layout pass.
		mScrollListVew.setFirstWidth(textView.getMeasuredWidth());

		TextView indicator1 = (TextView) content.findViewById(R.id.indicator1);
		// Each header carries the column key sent to the server and a sort state that starts at
		// -1, meaning not sorted.
		indicator1.setTag(new ItemState("newestValue", -1));
		indicator1.setOnClickListener(this);

		TextView indicator2 = (TextView) content.findViewById(R.id.indicator2);
		indicator2.setTag(new ItemState("changeRate", -1));
		indicator2.setOnClickListener(this);

		TextView indicator3 = (TextView) content.findViewById(R.id.indicator3);
		indicator3.setTag(new ItemState("changeValue", -1));
		indicator3.setOnClickListener(this);

		TextView indicator4 = (TextView) content.findViewById(R.id.indicator4);
		indicator4.setTag(new ItemState("total", -1));
		indicator4.setOnClickListener(this);

		TextView indicator5 = (TextView) content.findViewById(R.id.indicator5);
		indicator5.setTag(new ItemState("amount", -1));
		indicator5.setOnClickListener(this);

		TextView indicator6 = (TextView) content.findViewById(R.id.indicator6);
		indicator6.setTag(new ItemState("highest", -1));
		indicator6.setOnClickListener(this);

		TextView indicator7 = (TextView) content.findViewById(R.id.indicator7);
		indicator7.setTag(new ItemState("lowest", -1));
		indicator7.setOnClickListener(this);

		TextView indicator8 = (TextView) content.findViewById(R.id.indicator8);
		indicator8.setTag(new ItemState("handoff", -1));
		indicator8.setOnClickListener(this);

		TextView indicator9 = (TextView) content.findViewById(R.id.indicator9);
		indicator9.setTag(new ItemState("priceEarning", -1));
		indicator9.setOnClickListener(this);

		TextView indicator10 = (TextView) content
				.findViewById(R.id.indicator10);
		indicator10.setTag(new ItemState("totalValue", -1));
		indicator10.setOnClickListener(this);

		TextView indicator11 = (TextView) content
				.findViewById(R.id.indicator11);
		indicator11.setTag(new ItemState("circulatedStockValue", -1));
		indicator11.setOnClickListener(this);

		mScrollListVew
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Sends the adapter's whole row array and the tapped position, so the
						// detail screen can move between the listed stocks.
						StockDetailsInfo[] infos = mAdapter.getCurrentInfos();
						if (infos != null && infos.length > 0) {
							ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
							Collections.addAll(tables, infos);

							Intent in = new Intent(getActivity(),
									OptionalDetailActivity.class);
							in.putExtra("market", tables);
							in.putExtra("position", position);
							startActivity(in);
						}

					}
				});

		mAdapter = new GeguDetailsAdapter(inflater, mScrollView);

		mScrollListVew.setAdapter(mAdapter);

		initDrawable();

		return content;
	}

	/**
	 * setCompoundDrawables draws a drawable only within its bounds, so both arrows get fixed 12 by
	 * 14 dp bounds here and stay the same size on every screen density.
	 */
	private void initDrawable() {
		mDrawableUp = getResources().getDrawable(R.drawable.up);
		mDrawableUp.setBounds(
				0,
				0,
				DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));

		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(
				0,
				0,
				DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing "type" key reads as R.id.sh, which takes the default branch and gives
			// mType 2.
			int type = bundle.getInt("type", R.id.sh);
			switch (type) {
			case R.id.shzh:
				mType = 1;
				break;

			default:
				mType = 2;
				break;
			}
		}
	}

	/**
	 * Undoes the page step made by the last pull, and only when that pull moved the page.
	 * mToRefresh 1 means a pull down, which lowered the page, so it is raised again; 2 means a
	 * pull up, so it is lowered. For example, a pull down from page 3 loads page 2, and on failure
	 * mPage returns to 3.
	 */
	private void refreshPageFail() {
		if (!mPageChanged) {
			return;
		}
		mPageChanged = false;
		if (mToRefresh == 1) {
			mPage++;
		} else if (mToRefresh == 2) {
			mPage--;
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	/**
	 * Handles a page-load reply: the list is read from data's "list" key, and isRefresh and
	 * pageCount come from the same data object.
	 */
	private void refreshAdatper(String result) {
		try {
			Logger.d("refreshAdatper", result);
			BaseResult baseResult = JsonUtil.parseJson(result, BaseResult.class);

			Logger.d("baseResult", baseResult);

			if (baseResult != null
					&& !TextUtils.isEmpty(baseResult.data)) {

				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);

				StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(
						baseResult.data, clzMap).get("list");

				JSONObject json = new JSONObject(baseResult.data);
				String isRefresh;
				// A missing or null isRefresh counts as "0", so polling starts only when the
				// server sends "1".
				if(json.isNull("isRefresh")){
					isRefresh = "0";
				}else{
					isRefresh = json.getString("isRefresh");
				}
				if (json.isNull("pageCount")) {
					mPageCount = 1;
				} else {
					mPageCount = json.getInt("pageCount");
				}

				if (infos != null && infos.length >= 1) {

					// Every column is formatted in place to two decimals. changeRate and handoff
					// get a "%" suffix, and the size and value columns go through the unit
					// converters.
					mCurrentInfos = infos;

					for (StockDetailsInfo info : mCurrentInfos) {
						info.newestValue = MyUtil.roundDecimal(info.newestValue,
								2);
						info.changeRate = MyUtil.roundDecimal(info.changeRate, 2) + "%";
						info.changeValue = MyUtil.roundDecimal(
								info.changeValue, 2);

						info.total = MyUtil.convertDigitFenToUnitString(info.total, 2);
						info.amount = MyUtil.convertDigitYuanToUnitString(info.amount, 2);
						
						info.highest = MyUtil
								.roundDecimal(info.highest, 2);
						info.lowest = MyUtil.roundDecimal(info.lowest, 2);
						info.handoff = MyUtil.roundDecimal(info.handoff, 2) + "%";

						info.priceEarning = MyUtil.roundDecimal(
								info.priceEarning, 2);

						info.totalValue = MyUtil.convertDigitWanToUnitString(info.totalValue, 2);

						info.circulatedStockValue = MyUtil.convertDigitWanToUnitString(info.circulatedStockValue, 2);
						
						info.type = 1;

					}
					mAdapter.setInfos(mCurrentInfos);
					// The load succeeded, so a later failure must not undo the page step.
					mPageChanged = false;
					
					// Pull-up paging is allowed only while pages remain: page 2 of 5 enables both
					// gestures, while page 5 of 5 allows only pull down.
					if (1 <= mPage && mPage < mPageCount) {
						mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}

					MyUtil.toastShort(getActivity(), getString(
							R.string.stock_tips, mPageCount, mPage));

					// 开始刷新
					if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh)) {
						// Starts or restarts the 10-second poll cycle.
						delayLoadData();
					}

				} else {
					// An empty list, empty data or a parse error all take the same path: the page
					// step is undone and the empty view shows the failure text.
					refreshPageFail();
					mLoadingTextView.setText("加载失败");
				}

			} else {
				refreshPageFail();
				mLoadingTextView.setText("加载失败");
			}

		} catch (Exception e) {
			refreshPageFail();
			e.printStackTrace();
			mLoadingTextView.setText("加载失败");
		}

	}

	@Override
	public void finishLoad() {
		super.finishLoad();
		// Hides the pull indicator; the check covers calls that come before onCreateView has run.
		if (mPullToRefreshScrollListView != null) {
			mPullToRefreshScrollListView.onRefreshComplete();
		}
	}

	
	/**
	 * Handles a poll reply. Only the latest price, change rate and change value are reformatted
	 * from the reply. Each stock already shown has its other columns copied from its formatted
	 * row, so those columns keep their old values during polling. A stock not yet shown gets the
	 * full formatting. An empty or unusable reply still schedules the next poll. An exception
	 * stops the chain until another full load with isRefresh "1" starts it again.
	 */
	private void autoRefreshAdatper(String result) {
		try {

			BaseResult baseResult = JsonUtil.parseJson(result, BaseResult.class);

			Logger.d("baseResult", baseResult);

			if (baseResult != null
					&& !TextUtils.isEmpty(baseResult.data)) {

				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);

				StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(
						baseResult.data, clzMap).get("list");

				if (infos != null && infos.length >= 1) {

					for (StockDetailsInfo info : infos) {
						info.newestValue = MyUtil.roundDecimal(info.newestValue,
								2);
						info.changeRate = MyUtil.roundDecimal(info.changeRate, 2) + "%";
						info.changeValue = MyUtil.roundDecimal(
								info.changeValue, 2);

						info.type = 1;

						// 已有的股票沿用之前格式化好的数据
						boolean found = false;
						// Linear search by marketId, so each poll costs rows times shown rows
						// comparisons.
						for (StockDetailsInfo in : mCurrentInfos) {
							if(info.marketId.equals(in.marketId)){
								info.total = in.total;
								info.amount = in.amount;
								info.highest = in.highest;
						        info.lowest = in.lowest; 
						        info.handoff = in.handoff;
						        info.priceEarning = in.priceEarning; 
						        info.totalValue = in.totalValue;
						        info.circulatedStockValue = in.circulatedStockValue;
								found = true;
								break;
							}
						}
						
						if (!found) {
							info.total = MyUtil.convertDigitFenToUnitString(info.total, 2);
							info.amount = MyUtil.convertDigitYuanToUnitString(info.amount, 2);
							
							info.highest = MyUtil
									.roundDecimal(info.highest, 2);
							info.lowest = MyUtil.roundDecimal(info.lowest, 2);
							info.handoff = MyUtil.roundDecimal(info.handoff, 2) + "%";

							info.priceEarning = MyUtil.roundDecimal(
									info.priceEarning, 2);

							info.totalValue = MyUtil.convertDigitWanToUnitString(info.totalValue, 2);

							info.circulatedStockValue = MyUtil.convertDigitWanToUnitString(info.circulatedStockValue, 2);
						}
						
					}
					// The merged rows become the reference for the next poll's ids and reused
					// columns.
					mCurrentInfos = infos;
					mAdapter.setInfos(mCurrentInfos);
					Logger.d("autoRefreshAdatper", "");
					// 开始刷新
					delayLoadData();

				} else {
					delayLoadData();
				}

			} else {
				delayLoadData();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void delayLoadData(){
		// Every call cancels the pending Timer and makes a new one whose task runs once after
		// 10000 ms, so only one poll chain is active.
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
		}
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				autoLoadData();
			}
			
		}, 10000);
	}

	/**
	 * Runs on the Timer's background thread. It returns without scheduling anything when no rows
	 * are shown, which ends the poll chain.
	 */
	private void autoLoadData() {
		if (mCurrentInfos == null || mCurrentInfos.length < 1) {
			return;
		}

		StringBuffer sb = null;
		// Joins the shown market ids with commas: rows with ids A, B and C give "A,B,C".
		for (StockDetailsInfo info : mCurrentInfos) {

			if (sb == null) {
				sb = new StringBuffer(info.marketId);
			} else {
				sb.append(",").append(info.marketId);
			}
		}

		// The poll request sends the id list and the sort column but no type or page. Its error
		// path does not reschedule, so a failed poll stops polling.
		BasePostRequest mAutoRequest = new BasePostRequest(
				getActivity(),
				"http://api.stockfeed.example/api.php?m=stockListRefresh/stockListRefresh.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						autoRefreshAdatper(response);
						finishLoad();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						finishLoad();
						error.printStackTrace();
					}
				});

		Map<String, String> params = new HashMap<String, String>();

		if(mItemState != null){
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
		}

		Logger.d("list", sb.toString());
		
		params.put("list", sb.toString());

		mAutoRequest.setParams(params);
		// Both requests share the tag object, so requests cancelled by that tag include the polls
		// as well.
		mAutoRequest.setTag(object);

		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}

		mRequestQueue.add(mAutoRequest);

	}

	@Override
	public void loadData() {
		super.loadData();
		// Runs before the request is queued, so the empty view reads as loading while the request
		// is pending.
		mScrollView.setFocusable(false);
		// post() queues the label change on the view's message queue, so it runs on the UI thread.
		mLoadingTextView.post(new Runnable() {
			public void run() {
				mLoadingTextView.setText(getString(R.string.pull_to_refresh_refreshing_label));
			}
		});

		// Reply and error paths both call finishLoad, so the pull indicator closes in either case.
		BasePostRequest mRequest = new BasePostRequest(
				getActivity(),
				"http://api.stockfeed.example/api.php?m=stocksDetailsList/stocksDetailsList.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.d("加载完成", "");
						refreshAdatper(response);
						finishLoad();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.d("加载失败", "");
						// A network failure undoes the pull's page step in the same way a bad
						// reply does.
						refreshPageFail();
						finishLoad();
						mLoadingTextView.setText("加载失败");
						error.printStackTrace();
					}
				});

		Map<String, String> params = new HashMap<String, String>();

		if(mItemState != null){
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
		}
		
		params.put("type", String.valueOf(mType));
		params.put("page", String.valueOf(mPage));

		mRequest.setParams(params);
		mRequest.setTag(object);

		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}

		mRequestQueue.add(mRequest);
		Logger.d("重新加载了", "");
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			// Pulls are ignored while a load is running, so the page cannot move twice before a
			// reply arrives.
			if (!isRefreshing) {
				mToRefresh = 1;
				// On page 1 the page stays the same and page 1 is simply reloaded; mPageChanged is
				// false, so a failure changes nothing.
				mPageChanged = mPage > 1;
				if (mPage > 1) {
					mPage--;
				}
				loadData();
			}

		}

		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			if (!isRefreshing) {
				mToRefresh = 2;
				// On the last page the page stays the same and that page is reloaded.
				mPageChanged = mPage < mPageCount;
				if (mPage < mPageCount) {
					mPage++;
				}
				
				loadData();
			}
		}

	};

	public void onClick(View v) {
		if ((v instanceof TextView)) {
			// 不在刷新状态
			if (!isRefreshing) {
				// Remembers the header clicked before, so its arrow and colour can be reset.
				mLastTextView = mCurrentTextView;

				// 移除上一个item的状态
				if (mLastTextView != null
						&& mLastTextView.getId() != v.getId()) {
					// Clicking a different header resets the old one to unsorted, removes its
					// arrow and restores the default colour.
					ItemState iState = (ItemState) mLastTextView.getTag();
					if (iState != null) {
						iState.state = -1;
						mLastTextView.setTag(iState);
						mLastTextView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						mLastTextView.setTextColor(mColorDefault);
					}

				}

				// 给当前item加上状态
				mCurrentTextView = (TextView) v;
				// The sort state cycles -1 to 0 to 1 to 0 and so on: the first click shows the
				// down arrow with state 0, and later clicks switch between up (1) and down (0).
				ItemState item = (ItemState) mCurrentTextView.getTag();

				mCurrentTextView.getMeasuredHeight();

				if (item != null) {
					if (item.state == -1) {
						item.state = 0;
						mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
					}
					else if (item.state == 0) {
						item.state = 1;
						mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
					}
					else if (item.state == 1) {
						mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
						item.state = 0;
					}

					mItemState = item;
					mCurrentTextView.setTag(item);
					mCurrentTextView.setTextColor(mColorSelected);
					mCurrentTextView.invalidate();

					mLastTextView = mCurrentTextView;

					// A new sort starts again at page 1, with no page step left to undo.
					mPage = 1;
					mPageChanged = false;
					
					loadData();
				}
			}
		}
	}

	/**
	 * Holds one header's column key, sent as "element", and its sort state, sent as "orderBy": -1
	 * for not sorted, 0 for the down arrow, 1 for the up arrow.
	 */
	class ItemState {
		String text;
		int state;

		public ItemState(String tag, int state) {
			super();
			this.text = tag;
			this.state = state;
		}

	}

	@Override
	public void cancelRequest() {
		// Cancelling the Timer and clearing it stops any pending poll, so no new poll request is
		// made after cancelRequest.
		if(mRefreshTimer != null){
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}
	
}
