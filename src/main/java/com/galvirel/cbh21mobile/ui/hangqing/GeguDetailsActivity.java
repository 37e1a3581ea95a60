/*
 * Shows a paged, sortable list of stocks together with a header holding two market index values,
 * all loaded over HTTP POST through the shared Volley queue. A full load (loadData) requests one
 * page of the list, sorted by the selected column header, and the index values. If the page
 * response carries isRefresh "1", a 10-second timer starts a polling loop: each tick requests
 * fresh quotes for exactly the stocks on screen, plus the index values again, and each successful
 * poll schedules the next tick. Pull gestures move between pages and header taps change the sort,
 * and both go back through loadData. The mPage and mPageStep fields let a failed load undo the
 * page move; cancelRequest stops the timer.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.common.view.ScrollListVew;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.GeguDetailsAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.MarketIndexInfo;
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

/**
 * Header taps land in onClick; the page, sort and polling state below is shared by the request
 * callbacks, the pull listener and the timer.
 */
public class GeguDetailsActivity extends HttpPostActivity implements OnClickListener {

	private CHScrollView mScrollView;

	private PullToRefreshScrollListView mPullToRefreshScrollListView;
	private GeguDetailsAdapter mAdapter;
	private TextView mLoadingTextView,mHuView,mShzhView;
	private ScrollListVew mScrollListVew;

	private TextView mCurrentTextView;
	private TextView mLastTextView;

	/**
	 * Arrows shown beside the sorted header: down for state 0, up for state 1; their bounds are
	 * set once in initDrawable.
	 */
	private Drawable mDrawableDown, mDrawableUp;

	/**
	 * Last displayed page, already formatted for display; its marketIds decide which stocks a poll
	 * asks for.
	 */
	private StockDetailsInfo[] mCurrentInfos = null;
	private TitleBarLayout mTitlelayout;

	/**
	 * Holds at most one pending poll, because delayLoadData cancels the old timer before making a
	 * new one.
	 */
	private Timer mRefreshTimer;

	/**
	 * Sort column and direction sent as element/orderBy with every list request; it points at the
	 * ItemState tag of the selected header.
	 */
	private ItemState mItemState;
	/**
	 * 1-based page to request; mPageCount is the server's page total, defaulting to 1 when the
	 * response omits it.
	 */
	private int mPage = 1;
	private int mPageCount = 1;
	/**
	 * Page step taken by the last pull gesture for the load in progress: -1, 0 or 1.
	 */
	private int mPageStep = 0;
	
	/**
	 * ARGB text colours for the selected header and the other headers.
	 */
	private int mColorSelected = 0xffe86e25;
	private int mColorDefault = 0xff808080;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stock_gegu_details);
		// Initial direction for the change-rate column: 0 shows the down arrow, 1 the up arrow,
		// any other value shows it unselected.
		int defaultState = getIntent().getIntExtra("state", 0);
		mItemState = new ItemState("changeRate", defaultState);
		initDrawable();
		initView();
	}

	@Override
	protected void finishLoad() {
		super.finishLoad();
		if (mPullToRefreshScrollListView != null) {
			// Ends the pull-to-refresh animation whether the load succeeded or failed.
			mPullToRefreshScrollListView.onRefreshComplete();
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		// Posted to the view's queue so the text change runs on the UI thread in the view's
		// message order.
		mLoadingTextView.post(new Runnable() {

			@Override
			public void run() {
				mLoadingTextView.setText(getString(R.string.pull_to_refresh_refreshing_label));

			}
		});
		loadDataStock();
		loadHuShen();
	}

	/**
	 * Requests page mPage of the list; the result is handled by refreshAdatper, and a network
	 * error rolls the page move back.
	 */
	private void loadDataStock() {
		BasePostRequest mRequest = new BasePostRequest(GeguDetailsActivity.this,
				"http://api.market.example/api.php?m=stocksDetailsList/stocksDetailsList.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						refreshAdatper(response);
						// Cleared only after refreshAdatper ran, so its own failure paths can
						// still undo the step; once cleared, the page move is kept.
						mPageStep = 0;
						finishLoad();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						refreshPageFail();
						finishLoad();
						mLoadingTextView.setText("加载失败");
						error.printStackTrace();
					}
				});

		// Example body: element=changeRate, orderBy=0, page=2, type=3.
		Map<String, String> params = new HashMap<String, String>();
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));

		}
		params.put("page", String.valueOf(mPage));
		params.put("type", String.valueOf(3));
		mRequest.setParams(params);
		mRequest.setTag(object);
		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		mRequestQueue.add(mRequest);
	}
	/**
	 * Single-shot, not repeating: the loop continues only because autoRefreshAdatper calls this
	 * again after each successful poll.
	 */
	private void delayLoadData() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
		}
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				autoLoadData();
				loadHuShen();
			}
		}, 10000);
	}
	/**
	 * Asks for fresh quotes of the stocks on screen only; with nothing shown it sends no request,
	 * and the polling loop stops.
	 */
	private void autoLoadData(){
		if (mCurrentInfos == null || mCurrentInfos.length < 1)
			return;
		// Joins marketIds with commas, e.g. three stocks give "a,b,c"; the early return above
		// guarantees sb is non-null by the time it is read.
		StringBuffer sb = null;
		for (StockDetailsInfo info : mCurrentInfos) {
			if (sb == null) {
				sb = new StringBuffer(info.marketId);
			} else {
				sb.append(",").append(info.marketId);
			}
		}
		BasePostRequest mAutoRequest = new BasePostRequest(this,
				"http://api.market.example/api.php?m=stockListRefresh/stockListRefresh.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						autoRefreshAdatper(response);
						finishLoad();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
							// No new tick is scheduled here, so a failed poll ends the loop until
							// another full load schedules one.
							finishLoad();
						error.printStackTrace();
					}
				});
		Map<String, String> params = new HashMap<String, String>();
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
		}
		Logger.d("list", sb.toString());
		params.put("list", sb.toString());
		mAutoRequest.setParams(params);
		mAutoRequest.setTag(object);
		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		mRequestQueue.add(mAutoRequest);
	}
	
	/**
	 * Fetches both index values; failures are only logged and leave the header text unchanged.
	 */
	private void loadHuShen(){
		BasePostRequest mHuShenRequest = new BasePostRequest(this,
				"http://api.market.example/api.php?m=hushenStocksindex/hushenStocksindex.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						refreshHuShen(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
		mHuShenRequest.setTag(object);
		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		mRequestQueue.add(mHuShenRequest);
	}
	/**
	 * Expects data to be an object whose "hu" and "shen" entries are each parsed as
	 * MarketIndexInfo and shown in mHuView and mShzhView.
	 */
	private void refreshHuShen(String response){
		Logger.d("refreshHuShen", response);
		BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
		if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
			Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
			clzMap.put("hu", MarketIndexInfo.class);
			clzMap.put("shen", MarketIndexInfo.class);
			Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data, clzMap);
			MarketIndexInfo huInfo = (MarketIndexInfo)retMap.get("hu");
			MarketIndexInfo shenInfo = (MarketIndexInfo)retMap.get("shen");
			// An index without both values is skipped, so its view keeps the previous text and
			// colour.
			if (huInfo != null && !TextUtils.isEmpty(huInfo.changeValue)&& !TextUtils.isEmpty(huInfo.totalValue)) {
				// A zero change counts as up: the up colour applies whenever changeValue >= 0.
				if (MyUtil.compareDecimal(huInfo.changeValue, "0") >= 0) {
					mHuView.setTextColor(getResources().getColor(R.color.up_deep));
				} else {
					mHuView.setTextColor(getResources().getColor(R.color.down_deep));
				}
				// Text is the total to three decimals, two spaces, then the change to two
				// decimals.
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(huInfo.totalValue, 3));
				sb.append("  ").append(MyUtil.roundDecimal(huInfo.changeValue, 2));
				mHuView.setText(sb.toString());
			}
			if (shenInfo != null && !TextUtils.isEmpty(shenInfo.changeValue)&& !TextUtils.isEmpty(shenInfo.totalValue)) {
				if (MyUtil.compareDecimal(shenInfo.changeValue, "0") >= 0) {
					mShzhView.setTextColor(getResources().getColor(R.color.up_deep));
				} else {
					mShzhView.setTextColor(getResources().getColor(R.color.down_deep));
				}
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(shenInfo.totalValue, 3));
				sb.append("  ").append(MyUtil.roundDecimal(shenInfo.changeValue, 2));
				mShzhView.setText(sb.toString());
			}
		}
	}
	/**
	 * Undoes the page step taken by the last pull gesture: pull-down stepped back one page,
	 * pull-up stepped forward one. This relies on mPageStep holding the step actually taken.
	 */
	private void refreshPageFail(){
		// Example: on page 3, a pull-down moves to page 2 with step -1; if that load fails, 2 -
		// (-1) puts mPage back at 3.
		mPage -= mPageStep;
		mPageStep = 0;
	}
	/**
	 * Merges a poll result into the display; it replaces mCurrentInfos only when the poll returns
	 * stocks, and each success queues the next poll.
	 */
	private void autoRefreshAdatper(String response){
		try {
			BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
			Logger.d("baseResult", baseResult);
			if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);
				StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(baseResult.data, clzMap)
						.get("list");
				// An empty poll result returns without calling delayLoadData, which also stops the
				// polling.
				if (infos == null || infos.length < 1) {
					return;
				}

					// Price, rate and change come raw from every poll, so they are formatted on
					// each poll; type 1 matches the full-load path.
					for (StockDetailsInfo in : infos) {
						in.newestValue = MyUtil.roundDecimal(in.newestValue, 2);
						in.changeRate = MyUtil.roundDecimal(in.changeRate, 2) + "%";
						in.changeValue = MyUtil.roundDecimal(in.changeValue, 2);
						in.type = 1;
						// Stocks already on the list keep their formatted values; new ones get formatted
						boolean found = false;
						// Matched by marketId. Copying the stored strings avoids formatting them
						// twice, which would for example append a second "%" to handoff.
						for (StockDetailsInfo info : mCurrentInfos) {
							if (in.marketId.equals(info.marketId)) {
								in.total = info.total;
								in.amount = info.amount;
								in.highest = info.highest;
								in.lowest = info.lowest;
								in.handoff = info.handoff;
								in.priceEarning = info.priceEarning;
								in.totalValue = info.totalValue;
								in.circulatedStockValue = info.circulatedStockValue;
								found = true;
								break;
							}
						}
						if (!found) {
							in.total = MyUtil.convertDigitFenToUnitString(in.total, 2);
							in.amount = MyUtil.convertDigitYuanToUnitString(in.amount, 2);
							in.highest = MyUtil.roundDecimal(in.highest, 2);
							in.lowest = MyUtil.roundDecimal(in.lowest, 2);
							in.handoff = MyUtil.roundDecimal(in.handoff, 2) + "%";
							in.priceEarning = MyUtil.roundDecimal(in.priceEarning, 2);
							in.totalValue = MyUtil.convertDigitWanToUnitString(in.totalValue, 2);
							in.circulatedStockValue = MyUtil.convertDigitWanToUnitString(in.circulatedStockValue, 2);
						}
					}
					// The adapter gets the poll's array in the poll's order, so stocks absent from
					// the poll leave the screen.
					mCurrentInfos = infos;
					mAdapter.setInfos(mCurrentInfos);
				delayLoadData();
				
					
					}else {
							// A response without data still schedules the next poll; parse
							// exceptions are caught below and schedule nothing.
							delayLoadData();
							return;
						}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Turns a page response into display rows, updates paging and the pull mode, and decides
	 * whether polling starts; every failure path undoes the page step and shows "加载失败".
	 */
	private void refreshAdatper(String response) {
		try {
			Logger.d("refreshAdatper", response);
			BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
			Logger.d("baseResult", baseResult);
			if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);
				StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(baseResult.data, clzMap)
						.get("list");
				// A missing isRefresh counts as "0", so no poll is scheduled.
				String isRefresh = "0";
				JSONObject json = new JSONObject(baseResult.data);
				if (json.isNull("isRefresh")) {
					isRefresh = "0";
				} else {
					isRefresh = json.getString("isRefresh");
				}
				mPageCount = json.isNull("pageCount") ? 1 : json.getInt("pageCount");
				// An empty list is handled as a failure, so the previous rows stay in the adapter.
				if (infos != null && infos.length >= 1) {

					mCurrentInfos = infos;
					Logger.da("mCurrentInfos",mCurrentInfos);
					for (StockDetailsInfo info : mCurrentInfos) {
						info.type = 1;
						info.newestValue = MyUtil.roundDecimal(info.newestValue, 2);
						info.changeRate = MyUtil.roundDecimal(info.changeRate, 2) + "%";
						info.changeValue = MyUtil.roundDecimal(info.changeValue, 2);

						// Units and percent signs are added only here and for stocks new to a
						// poll; autoRefreshAdatper keeps these strings instead of re-formatting
						// them.
						info.total = MyUtil.convertDigitFenToUnitString(info.total, 2);
						info.amount = MyUtil.convertDigitYuanToUnitString(info.amount, 2);
						info.highest = MyUtil.roundDecimal(info.highest, 2);
						info.lowest = MyUtil.roundDecimal(info.lowest, 2);
						info.handoff = MyUtil.roundDecimal(info.handoff, 2) + "%";
						info.priceEarning = MyUtil.roundDecimal(info.priceEarning, 2);
						info.totalValue = MyUtil.convertDigitWanToUnitString(info.totalValue, 2);
						info.circulatedStockValue = MyUtil.convertDigitWanToUnitString(info.circulatedStockValue, 2);
					}
					mAdapter.setInfos(mCurrentInfos);
					// Pull-up is offered only while more pages follow; e.g. pageCount 5 allows it
					// on pages 1 to 4, while page 5 allows only pull-down.
					if (1 <= mPage && mPage < mPageCount) {
						mPullToRefreshScrollListView.setMode(Mode.BOTH);
					} else {
						mPullToRefreshScrollListView.setMode(Mode.PULL_FROM_START);
					}
					// The toast receives the page total first, then the current page.
					MyUtil.toastShort(GeguDetailsActivity.this,
							getString(R.string.stock_tips, mPageCount, mPage));
					// Only a page response with isRefresh "1" starts the polling loop.
					if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh)) {
						delayLoadData();
					}
				}else {
					refreshPageFail();
					mLoadingTextView.setText("加载失败");
				}
			}else {
				refreshPageFail();
				mLoadingTextView.setText("加载失败");
			}
		} catch (Exception e) {
			refreshPageFail();
			e.printStackTrace();
			mLoadingTextView.setText("加载失败");
		}

	}

	private OnRefreshListener2<ListView> mOnRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Ignored while a load is running, so two pulls cannot move the page twice.
			if (!isRefreshing) {
				mToRefresh = 1;
				mPageStep = 0;
				// Page 1 stays 1 with step 0, so a pull there simply reloads the first page.
				if (mPage > 1) {
					mPage--;
					mPageStep = -1;
				}
				loadData();
			}
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (!isRefreshing) {
				mToRefresh = 2;
				mPageStep = 0;
				// On the last page mPage and the step stay unchanged, so the pull reloads the
				// current page.
				if (mPage < mPageCount) {
					mPage++;
					mPageStep = 1;
				}
				loadData();
			}
		}
	};

	private void initView() {
		mTitlelayout = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitlelayout.setTitleColor(getResources().getColor(R.color.white));
		mTitlelayout.setLeftBtn(R.drawable.back, R.string.empty, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitlelayout.setTitle(R.string.shanghai_shenzhen_a);
		mTitlelayout.setRefresh(R.drawable.refresh, new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mTitlelayout.setRightBtn(R.drawable.titile_search, R.string.empty, new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchClick();
			}
		});
		// Created without a parent because it serves only as the list's empty view, showing
		// loading or failure text.
		mLoadingTextView = (TextView) getLayoutInflater().inflate(R.layout.loading_text, null);
		mScrollView = (CHScrollView) findViewById(R.id.indicator_scroll);

		mPullToRefreshScrollListView = (PullToRefreshScrollListView) findViewById(R.id.scroll_list);
		mPullToRefreshScrollListView.setEmptyView(mLoadingTextView);
		mPullToRefreshScrollListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshScrollListView.setOnRefreshListener(mOnRefreshListener);
		mPullToRefreshScrollListView.setShowIndicator(false);
		// The list and the header row share mScrollView so horizontal scrolling of the columns
		// stays in step.
		mScrollListVew = (ScrollListVew) mPullToRefreshScrollListView.getRefreshableView();
		mAdapter = new GeguDetailsAdapter(getLayoutInflater(), mScrollView);
		mScrollListVew.setAdapter(mAdapter);
		mScrollListVew.setHSView(mScrollView);

		final TextView textView = ((TextView) findViewById(R.id.fixed_indicator));
		// Measured width stays zero until layout, so the fixed column width is sent again after
		// every layout pass.
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
			}
		});
		mScrollListVew.setFirstWidth(textView.getMeasuredWidth());

		mScrollListVew.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the detail screen with the whole displayed page and the tapped position,
				// letting it move between these stocks.
				StockDetailsInfo[] infos = mAdapter.getCurrentInfos();
				if (infos != null && infos.length > 0) {
					ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
					Collections.addAll(tables, infos);
					Intent in = new Intent(GeguDetailsActivity.this, OptionalDetailActivity.class);
					in.putExtra("market", tables);
					in.putExtra("position", position);
					startActivity(in);
				}
			}
		});
		// Every header except the change-rate one starts unsorted (-1); the tag's text is the
		// field name sent as element.
		TextView data1 = ((TextView) findViewById(R.id.indicator1));
		data1.setTag(new ItemState("newestValue", -1));
		data1.setOnClickListener(this);
		TextView data2 = ((TextView) findViewById(R.id.indicator2));
		data2.setTag(mItemState);
		data2.setOnClickListener(this);
		// Starts the header selection at the change-rate column, so the first tap elsewhere resets
		// it.
		mCurrentTextView = data2;
		if (mItemState.state == 0) {
			mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
			mCurrentTextView.setTextColor(mColorSelected);

		} else if (mItemState.state == 1) {
			mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
			mCurrentTextView.setTextColor(mColorSelected);
		}
		else {
			mCurrentTextView.setCompoundDrawables(null, null, null, null);
			mCurrentTextView.setTextColor(mColorDefault);
		}
		
		TextView data3 = ((TextView) findViewById(R.id.indicator3));
		data3.setTag(new ItemState("changeValue", -1));
		data3.setOnClickListener(this);
		TextView data4 = ((TextView) findViewById(R.id.indicator4));
		data4.setTag(new ItemState("total", -1));
		data4.setOnClickListener(this);
		TextView data5 = ((TextView) findViewById(R.id.indicator5));
		data5.setTag(new ItemState("amount", -1));
		data5.setOnClickListener(this);
		TextView data6 = ((TextView) findViewById(R.id.indicator6));
		data6.setTag(new ItemState("highest", -1));
		data6.setOnClickListener(this);
		TextView data7 = ((TextView) findViewById(R.id.indicator7));
		data7.setTag(new ItemState("lowest", -1));
		data7.setOnClickListener(this);
		TextView data8 = ((TextView) findViewById(R.id.indicator8));
		data8.setTag(new ItemState("handoff", -1));
		data8.setOnClickListener(this);
		TextView data9 = ((TextView) findViewById(R.id.indicator9));
		data9.setTag(new ItemState("priceEarning", -1));
		data9.setOnClickListener(this);
		TextView data10 = ((TextView) findViewById(R.id.indicator10));
		data10.setTag(new ItemState("totalValue", -1));
		data10.setOnClickListener(this);
		TextView data11 = ((TextView) findViewById(R.id.indicator11));
		data11.setTag(new ItemState("circulatedStockValue", -1));
		data11.setOnClickListener(this);
		
		mHuView = (TextView) findViewById(R.id.shh_value);
		mShzhView = (TextView) findViewById(R.id.shzh_value);
	

	}

	private void initDrawable() {
		mDrawableUp = getResources().getDrawable(R.drawable.up);
		// Bounds are required because setCompoundDrawables draws a drawable at its set bounds;
		// each arrow is 12x14 dp.
		mDrawableUp.setBounds(0, 0, DisplayUtil.dip2px(GeguDetailsActivity.this, 12),
				DisplayUtil.dip2px(GeguDetailsActivity.this, 14));

		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0, DisplayUtil.dip2px(GeguDetailsActivity.this, 12),
				DisplayUtil.dip2px(GeguDetailsActivity.this, 14));
	}

	@Override
	public void onClick(View v) {
		// Taps during a running load are ignored, so sort and page stay in step with the request
		// in flight.
		if (v instanceof TextView && !isRefreshing) {

			mLastTextView = mCurrentTextView;

			// Resets the previously selected header to unsorted; tapping the same header again
			// skips this and only flips its direction.
			if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
				ItemState iState = (ItemState) mLastTextView.getTag();
				if (iState != null) {
					iState.state = -1;
					mLastTextView.setTag(iState);
					mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					mLastTextView.setTextColor(mColorDefault);
				}

			}
			mCurrentTextView = (TextView) v;

			ItemState itemState = (ItemState) mCurrentTextView.getTag();
			mCurrentTextView.getMeasuredHeight();
			if (itemState != null) {
				// Direction cycle: -1 → 0 (down), 0 → 1 (up), 1 → 0; once selected, a header never
				// returns to -1 by tapping.
				if (itemState.state == -1) {
					itemState.state = 0;
					// 下降
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);

				} else if (itemState.state == 0) {
					itemState.state = 1;
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
				} else if (itemState.state == 1) {
					mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
					itemState.state = 0;
				}
				mItemState = itemState;
				mCurrentTextView.setTag(itemState);
				mCurrentTextView.setTextColor(mColorSelected);
				mCurrentTextView.invalidate();
				mLastTextView = mCurrentTextView;
				// A new sort always restarts at page 1.
				mPage = 1;
				loadData();
			}
		}
	}

	/**
	 * Sort state stored in each header's tag: text is the field name, state is -1 unsorted, 0 down
	 * arrow, 1 up arrow, and state is sent as orderBy.
	 */
	class ItemState {
		String text;
		int state;

		public ItemState(String text, int state) {
			this.text = text;
			this.state = state;

		}
	}
	
	
	@Override
	public void cancelRequest() {
		// Cancelling and clearing the timer prevents any queued poll from firing after the
		// requests are cancelled.
		if(mRefreshTimer !=null){
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}

	/**
	 * Progress is shown in the title bar instead of a dialog.
	 */
	@Override
	public void showProgress() {
		mTitlelayout.setProgressBar(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		mTitlelayout.setProgressBar(View.GONE);
	}
	
	

}
