/*
 * Shows a paged ranking of stocks by five-minute change, with a header showing the "hu" and "shen"
 * index values. loadData runs on resume, on the refresh button, on header taps, on pulls and from
 * a ten-second timer. It sends two POST requests tagged with the shared object, so cancelRequest
 * drops both. The list response rewrites each row's numbers, hands them to the adapter, sets the
 * pull mode from mPage and mPageCount, and may schedule another load. Header taps cycle a sort
 * state kept in ItemState tags. Pulls step mPage and record the direction in mToRefresh, so
 * refreshPageFail can step back when a load fails.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.StockFiveAdapter;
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
 * 五分钟涨跌幅排行
 */
public class FiveMinStockActivity extends HttpPostActivity implements
		View.OnClickListener {
	private TitleBarLayout mTitlelayout;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListVew;

	private StockFiveAdapter mAdapter;

	private Drawable mDrawableUp, mDrawableDown;

	private TextView mCurrentTextView, mLastTextView;

	/**
	 * The sort column and order currently sent with the list request. It is replaced by whichever
	 * header was tapped last.
	 */
	private ItemState mItemState;

	/**
	 * Last non-empty list received. It is set only on success, so a failed load leaves the
	 * previous rows showing.
	 */
	private StockDetailsInfo[] mCurrentInfos = null;

	/**
	 * One-based page sent as "page". mPageCount comes from the server's pageCount and defaults to
	 * 1 when that is absent.
	 */
	private int mPage = 1;
	private int mPageCount = 1;

	private TextView mLoadingTextView;

	private TextView mHuView;
	private TextView mShzhView;

	/**
	 * The pending auto-reload, if any. It is cancelled in cancelRequest so no reload fires after
	 * pause or destroy.
	 */
	private Timer mRefreshTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stock_five_min_change);
		// The state extra defaults to 0. State 0 selects the zhang_fu_bang5 title and a down
		// arrow, 1 selects die_fu_bang5 and an up arrow; the value is also sent as orderBy.
		int state = getIntent().getIntExtra("state", 0);
		mItemState = new ItemState("changeRate", state);

		initDrawable();

		initView();
	}

	@Override
	protected void finishLoad() {
		super.finishLoad();
		if (mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		// Posted to the view because loadData can also run on the Timer's own thread, where
		// touching the view directly is not allowed.
		mLoadingTextView.post(new Runnable() {

			@Override
			public void run() {
				mLoadingTextView.setText(getString(R.string.pull_to_refresh_refreshing_label));
			}
		});
		loadDataStock();
		loadHuShen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loadDataStock() {
		BasePostRequest mRequest = new BasePostRequest(this,
				"http://api.market.example/api.php?m=fiveMinuteChangeList/fiveMinuteChangeList.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// refreshAdatper runs before finishLoad because finishLoad clears
						// mToRefresh, which refreshPageFail needs to undo a page step.
						refreshAdatper(response);
						finishLoad();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Same order as the success path: undo the page step while mToRefresh
						// still holds its direction, then reset.
						refreshPageFail();
						finishLoad();
						mLoadingTextView.setText("加载失败");
						error.printStackTrace();
					}
				});
		Map<String, String> params = new HashMap<String, String>();
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
		}
		params.put("page", String.valueOf(mPage));
		params.put("type", String.valueOf(3));
		mRequest.setParams(params);
		// The shared tag lets cancelRequest remove this request together with the index request
		// through cancelAll.
		mRequest.setTag(object);
		// The queue is fetched from the application if the base has not set it yet.
		if (mRequestQueue == null)
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();

		mRequestQueue.add(mRequest);
	}

	private void delayLoadData() {
		// The pending Timer is cancelled before a new one replaces the field, so only one reload
		// is ever pending and cancelRequest reaches it.
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
		}
		mRefreshTimer = new Timer();
		// Fires ten seconds (10000 ms) later on the Timer thread and reloads the same page with
		// the current sort.
		mRefreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				loadData();
			}
		}, 10000);
	}

	private void loadHuShen() {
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
		if (mRequestQueue == null)
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();

		mRequestQueue.add(mHuShenRequest);
	}

	/**
	 * Fills the two index views from the "hu" and "shen" objects. An index with an empty
	 * changeValue or totalValue is left as it was. A changeValue of exactly 0 compares as >= 0, so
	 * it is coloured as a rise.
	 */
	private void refreshHuShen(String response) {
		Logger.d("refreshHuShen", response);
		BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
		if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
			Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
			clzMap.put("hu", MarketIndexInfo.class);
			clzMap.put("shen", MarketIndexInfo.class);
			Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data,
					clzMap);
			MarketIndexInfo huInfo = (MarketIndexInfo) retMap.get("hu");
			MarketIndexInfo shenInfo = (MarketIndexInfo) retMap.get("shen");
			if (huInfo != null && !TextUtils.isEmpty(huInfo.changeValue)
					&& !TextUtils.isEmpty(huInfo.totalValue)) {
				if (MyUtil.compareDecimal(huInfo.changeValue, "0") >= 0) {
					mHuView.setTextColor(getResources().getColor(
							R.color.up_deep));
				} else {
					mHuView.setTextColor(getResources().getColor(
							R.color.down_deep));
				}
				// The shown text is totalValue rounded with 3, then two spaces, then changeValue
				// rounded with 2.
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(
						huInfo.totalValue, 3));
				sb.append("  ").append(
						MyUtil.roundDecimal(huInfo.changeValue, 2));
				mHuView.setText(sb.toString());
			}

			if (shenInfo != null && !TextUtils.isEmpty(shenInfo.changeValue)
					&& !TextUtils.isEmpty(shenInfo.totalValue)) {
				if (MyUtil.compareDecimal(shenInfo.changeValue, "0") >= 0) {
					mShzhView.setTextColor(getResources().getColor(
							R.color.up_deep));
				} else {
					mShzhView.setTextColor(getResources().getColor(
							R.color.down_deep));
				}
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(
						shenInfo.totalValue, 3));
				sb.append("  ").append(
						MyUtil.roundDecimal(shenInfo.changeValue, 2));
				mShzhView.setText(sb.toString());
			}
		}
	}

	/**
	 * Reverses the page step taken by a pull. Pull-down (1) had decremented, so it increments;
	 * pull-up (2) had incremented, so it decrements. With 0, the page is unchanged.
	 */
	private void refreshPageFail() {
		if (mToRefresh == 1) {
			mPage++;
		} else if (mToRefresh == 2) {
			mPage--;
		}
	}

	/**
	 * Parses the list page. On a missing data field, an empty list or any parse exception, it
	 * undoes the page step and shows the failure text, but keeps the adapter's old rows.
	 */
	private void refreshAdatper(String response) {
		try {
			Logger.d("refreshAdatper", response);
			BaseResult baseResult = JsonUtil.parseJson(response,
					BaseResult.class);
			Logger.d("baseResult", baseResult);
			if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
				Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
				clzMap.put("list", StockDetailsInfo[].class);
				Map<String, Object> retMap = JsonUtil.parseJsonMap(
						baseResult.data, clzMap);
				StockDetailsInfo[] infos = (StockDetailsInfo[]) retMap
						.get("list");

				JSONObject json = new JSONObject(baseResult.data);
				// isRefresh defaults to "0" and pageCount to 1 when the keys are absent or null.
				String isRefresh = "0";
				if (!json.isNull("isRefresh")) {
					isRefresh = json.getString("isRefresh");
				}
				mPageCount = json.isNull("pageCount") ? 1 : json
						.getInt("pageCount");

				if (infos != null && infos.length >= 1) {
					mCurrentInfos = infos;
					Logger.da("mCurrentInfos", mCurrentInfos);
					for (StockDetailsInfo baseEntity : mCurrentInfos) {
						baseEntity.newestValue = MyUtil.roundDecimal(
								baseEntity.newestValue, 2);
						// changeRate gets "%" appended after rounding, so it is display text from
						// this point on.
						baseEntity.changeRate = new StringBuilder(String
								.valueOf(MyUtil.roundDecimal(
										baseEntity.changeRate, 2))).append("%")
								.toString();
						baseEntity.changeValue = MyUtil.roundDecimal(
								baseEntity.changeValue, 2);
						baseEntity.type=1;
					}

					mAdapter.setInfos(mCurrentInfos);

					// Pull-up is enabled only while more pages follow. For example, mPage 2 and
					// mPageCount 5 give BOTH, while mPage 5 gives PULL_FROM_START only.
					if (1 <= mPage && mPage < mPageCount) {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					// Auto-reload is scheduled only after a successful non-empty page that the
					// server marked with isRefresh "1".
					if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh)) {
						delayLoadData();
					}
					return;
				} else {
					refreshPageFail();
					mLoadingTextView.setText("加载失败");
				}

			} else {
				refreshPageFail();
				mLoadingTextView.setText("加载失败");
			}
		} catch (Exception e) {
			refreshPageFail();
			mLoadingTextView.setText("加载失败");
			e.printStackTrace();
		}
	}

	private void initView() {
		mTitlelayout = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitlelayout.setTitleColor(getResources().getColor(R.color.white));
		mTitlelayout.setLeftBtn(R.drawable.back, R.string.empty,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		if (mItemState.state == 0) {
			mTitlelayout.setTitle(R.string.zhang_fu_bang5);
		} else {
			mTitlelayout.setTitle(R.string.die_fu_bang5);
		}
		mTitlelayout.setRefresh(R.drawable.refresh, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mTitlelayout.setRightBtn(R.drawable.titile_search, R.string.empty,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchClick();
					}
				});

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.scroll_list);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);
		// The inflated loading text acts as the empty view. It shows the refreshing and failure
		// messages while the adapter has no rows.
		mLoadingTextView = (TextView) getLayoutInflater().inflate(
				R.layout.loading_text, null);
		mPullToRefreshListView.setEmptyView(mLoadingTextView);
		mPullToRefreshListView.setShowIndicator(false);

		mListVew = mPullToRefreshListView.getRefreshableView();

		mAdapter = new StockFiveAdapter(this);
		mListVew.setAdapter(mAdapter);

		mListVew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes a copy of all rows the adapter holds, plus the tapped position, to the
				// detail screen. A tap does nothing when the adapter has no rows.
				StockDetailsInfo[] infos = mAdapter.getCurrentInfos();
				if (infos != null && infos.length > 0) {
					ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
					Collections.addAll(tables, infos);
					Intent in = new Intent(FiveMinStockActivity.this,
							OptionalDetailActivity.class);
					in.putExtra("market", tables);
					in.putExtra("position", position);
					startActivity(in);
				}
			}
		});

		TextView data1 = (TextView) findViewById(R.id.indicator1);
		// The other two headers start unsorted (-1). Only indicator2 shares mItemState, so it
		// reflects the state from the intent.
		data1.setTag(new ItemState("newestValue", -1));
		data1.setOnClickListener(this);

		TextView data2 = (TextView) findViewById(R.id.indicator2);
		data2.setTag(mItemState);
		data2.setOnClickListener(this);
		mCurrentTextView = data2;
		// Shows the arrow matching the initial state: down for 0, up for 1, and grey with no arrow
		// otherwise.
		if (mItemState.state == 0) {
			mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown,
					null);
			mCurrentTextView.setTextColor(0xffee5909);
		} else if (mItemState.state == 1) {
			mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
			mCurrentTextView.setTextColor(0xffee5909);
		} else {
			mCurrentTextView.setCompoundDrawables(null, null, null, null);
			mCurrentTextView.setTextColor(0xff555555);
		}

		TextView data3 = (TextView) findViewById(R.id.indicator3);
		data3.setTag(new ItemState("changeValue", -1));
		data3.setOnClickListener(this);

		mHuView = (TextView) findViewById(R.id.shh_value);
		mShzhView = (TextView) findViewById(R.id.shzh_value);
	}

	private void initDrawable() {
		// Bounds are set explicitly because setCompoundDrawables, used with these drawables, draws
		// them at their bounds.
		mDrawableUp = getResources().getDrawable(R.drawable.up);
		mDrawableUp
				.setBounds(0, 0, DisplayUtil.dip2px(this, 12f),
						DisplayUtil.dip2px(this, 14f));
		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0, DisplayUtil.dip2px(this, 12f),
				DisplayUtil.dip2px(this, 14f));
	}

	@Override
	public void onClick(View v) {
		if (!(v instanceof TextView) || isRefreshing)
			return;
		mLastTextView = mCurrentTextView;
		// Tapping the same header again skips the reset, so its state toggles between 0 and 1
		// instead of restarting.
		if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
			ItemState iState = (ItemState) mLastTextView.getTag();
			if (iState != null) {
				iState.state = -1;
				mLastTextView.setTag(iState);

				mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				mLastTextView.setTextColor(0xff555555);
			}
		}
		mCurrentTextView = (TextView) v;
		ItemState itemState = (ItemState) mCurrentTextView.getTag();
		mCurrentTextView.getMeasuredHeight();
		if (itemState != null) {
			if (itemState.state == -1) {// 默认
				itemState.state = 0;
				mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown,
						null);
			} else if (itemState.state == 0) {
				itemState.state = 1;
				mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp,
						null);
			} else if (itemState.state == 1) {
				mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown,
						null);
				itemState.state = 0;
			}
			mItemState = itemState;
			mCurrentTextView.setTag(itemState);
			mCurrentTextView.setTextColor(0xffee5909);
			mCurrentTextView.invalidate();
			mLastTextView = mCurrentTextView;

			mPage = 1;
			loadData();
		}
	}

	@Override
	public void cancelRequest() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}

	@Override
	public void showProgress() {
		mTitlelayout.setProgressBar(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		mTitlelayout.setProgressBar(View.GONE);
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// On page 1, pull-down reloads the same page without recording a step. From a later
			// page, it moves back one page and marks direction 1.
			if (isRefreshing)
				return;
			if (mPage > 1) {
				mToRefresh = 1;
				mPage--;
			}
			loadData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (isRefreshing)
				return;
			// mToRefresh records a page step actually taken so refreshPageFail can undo it if the
			// load fails.
			if (mPage < mPageCount) {
				mToRefresh = 2;
				mPage++;
			}
			loadData();
		}
	};

	/**
	 * text is the sort column sent as "element"; state is -1 for unsorted, or 0 or 1 sent as
	 * "orderBy".
	 */
	class ItemState {
		public ItemState(String text, int state) {
			this.text = text;
			this.state = state;
		}

		String text;
		int state;
	}
}
