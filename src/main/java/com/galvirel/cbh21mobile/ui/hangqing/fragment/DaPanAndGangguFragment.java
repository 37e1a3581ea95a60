/*
 * Shows a paged, sortable table of quotes fetched by POST, under a header row that scrolls
 * sideways and whose labels pick the sort field and direction. loadData sends a request built from
 * mItemState and mPage. refreshAdatper then fills GeguDetailsAdapter, reads pageCount to decide
 * whether pull-up is enabled, and may schedule another load ten seconds later. finishLoad ends the
 * pull animation. Pull gestures and header clicks change mPage or the sort state before calling
 * loadData, and refreshPageFail undoes the page step when a load fails. Tapping a row opens a
 * detail screen with the current list and the tapped position.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DaPanAndGangguFragment extends HttpPostFragment implements
		View.OnClickListener {

	private CHScrollView mScrollView;
	private PullToRefreshScrollListView mPullToRefreshScrollListView;
	private ScrollListVew mScrollListVew;

	private GeguDetailsAdapter mAdapter;

	/**
	 * Text color of the header that currently sorts the list; mColorDefault is applied to the
	 * header it replaces.
	 */
	private int mColorSelected = 0xFFE86E25;
	private int mColorDefault = 0xFF808080;
	private Drawable mDrawableDown;
	private Drawable mDrawableUp;
	private TextView mLoadingTextView;
	private Timer mRefreshTimer;
	/**
	 * One-based page sent as the "page" parameter; the pull handlers only step it within
	 * 1..mPageCount, and a header click resets it to 1.
	 */
	private int mPage = 1;
	private boolean mPageSteppedDown = false;
	/**
	 * Set from the response's "isRefresh"; only the value "1" schedules the ten-second reload.
	 */
	private String isRefresh = "0";
	/**
	 * Read from the response's "pageCount", defaulting to 1 when absent; it caps pull-up paging
	 * and picks the pull mode.
	 */
	private int mPageCount = 1;

	// 下拉加载上一页，上拉加载下一页
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Ignoring the gesture while a load is in flight keeps mPage from moving again before
			// the pending page's result arrives.
			if (!isRefreshing) {
				mToRefresh = 1;
				// Page 1 is kept on a pull-down, and page 1 is reloaded; refreshPageFail adds
				// one back only when the page was stepped down.
				mPageSteppedDown = mPage > 1;
				if (mPage > 1) {
					mPage--;
				}
				loadData();
			}
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (!isRefreshing) {
				// mToRefresh 2 tells refreshPageFail to step back; on the last page mPage is
				// unchanged and that page is reloaded.
				mToRefresh = 2;
				if (mPage < mPageCount) {
					mPage++;
				}
				loadData();
			}
		}
	};

	public static DaPanAndGangguFragment newInstance(int type) {

		DaPanAndGangguFragment fragment = new DaPanAndGangguFragment();

		return fragment;
	}

	private TextView mCurrentTextView, mLastTextView;

	/**
	 * Sort field and direction of the last clicked header; while null, loadData sends no
	 * element/orderBy parameters.
	 */
	private ItemState mItemState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stock_scrooll_indicator, container,
				false);

		mScrollView = (CHScrollView) view.findViewById(R.id.indicator_scroll);

		mPullToRefreshScrollListView = (PullToRefreshScrollListView) view
				.findViewById(R.id.scroll_list);
		// Only pull-down at first; refreshAdatper enables pull-up once pageCount shows a later
		// page.
		mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mLoadingTextView = (TextView) inflater.inflate(
				R.layout.loading_text, null);
		// The loading text doubles as the empty view, so while no rows are shown it displays the
		// refreshing label or "加载失败".
		mPullToRefreshScrollListView.setEmptyView(mLoadingTextView);
		mPullToRefreshScrollListView.setOnRefreshListener(mOnRefreshListener);
		mPullToRefreshScrollListView.setShowIndicator(false);
		mScrollListVew = (ScrollListVew) mPullToRefreshScrollListView.getRefreshableView();

		// The header's CHScrollView is handed both to the list and to the adapter, so all of them
		// share one horizontal scroller.
		mScrollListVew.setHSView(mScrollView);
		final TextView textView = (TextView) view
				.findViewById(R.id.fixed_indicator);
		// The measured width is 0 until layout has run, so this listener re-sends the fixed first
		// column's width after every layout pass; the direct call below covers a view that is
		// already measured.
		textView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mScrollListVew.setFirstWidth(textView.getMeasuredWidth());

					}
				});

		mScrollListVew.setFirstWidth(textView.getMeasuredWidth());

		TextView data1 = (TextView) view.findViewById(R.id.indicator1);
		// Each header carries an ItemState holding its server field name and sort state -1
		// (unsorted); onClick reads and cycles it.
		data1.setTag(new ItemState("newestValue", -1));
		data1.setOnClickListener(this);

		TextView data2 = (TextView) view.findViewById(R.id.indicator2);
		data2.setTag(new ItemState("changeRate", -1));
		data2.setOnClickListener(this);

		TextView data3 = (TextView) view.findViewById(R.id.indicator3);
		data3.setTag(new ItemState("changeValue", -1));
		data3.setOnClickListener(this);

		TextView data4 = (TextView) view.findViewById(R.id.indicator4);
		data4.setTag(new ItemState("total", -1));
		data4.setOnClickListener(this);

		TextView data5 = (TextView) view.findViewById(R.id.indicator5);
		data5.setTag(new ItemState("amount", -1));
		data5.setOnClickListener(this);

		TextView data6 = (TextView) view.findViewById(R.id.indicator6);
		data6.setTag(new ItemState("highest", -1));
		data6.setOnClickListener(this);

		TextView data7 = (TextView) view.findViewById(R.id.indicator7);
		data7.setTag(new ItemState("lowest", -1));
		data7.setOnClickListener(this);

		TextView data8 = (TextView) view.findViewById(R.id.indicator8);
		data8.setTag(new ItemState("handoff", -1));
		data8.setOnClickListener(this);

		TextView data9 = (TextView) view.findViewById(R.id.indicator9);
		data9.setTag(new ItemState("priceEarning", -1));
		data9.setOnClickListener(this);


		TextView data10 = (TextView) view.findViewById(R.id.indicator10);
		data10.setTag(new ItemState("totalValue", -1));
		data10.setOnClickListener(this);

		TextView data11 = (TextView) view.findViewById(R.id.indicator11);
		data11.setTag(new ItemState("circulatedStockValue", -1));
		data11.setOnClickListener(this);

		mScrollListVew
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
							// The whole current page goes to the detail screen as a list, with the
							// tapped position as index, so the detail screen can move between
							// rows.
							StockDetailsInfo[] infos = mAdapter.getCurrentInfos();
							if (infos != null && infos.length > 0) {
								ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
								Collections.addAll(tables, infos);
								Intent in = new Intent(getActivity(), OptionalDetailActivity.class);
								in.putExtra("market", tables);
								in.putExtra("position", position);
								Logger.d("tables->",tables.get(position).toString());
                                startActivity(in);
							}
					}
				});
		mAdapter = new GeguDetailsAdapter(inflater, mScrollView);
		mScrollListVew.setAdapter(mAdapter);
		initDrawable();
		return view;
	}

	/**
	 * setCompoundDrawables uses the bounds as set, so both arrows get fixed 12×14 dp bounds here;
	 * this runs in onCreateView, so the arrows exist before any header can be clicked.
	 */
	private void initDrawable() {

		mDrawableUp = getResources().getDrawable(R.drawable.up);
		mDrawableUp.setBounds(0, 0,
				DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));

		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0,
				DisplayUtil.dip2px(getActivity(), 12),
				DisplayUtil.dip2px(getActivity(), 14));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * text is the "element" parameter; state is -1 for unsorted or 0/1, which is sent as
	 * "orderBy".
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
	 * Reverts the page step of a failed pull. mToRefresh is 0 for header clicks, resumes and timed
	 * reloads, so those leave mPage alone. Example: a pull-down on page 3 loads page 2, and a
	 * failure restores 3; a pull-up from 2 to 3 that fails goes back to 2.
	 */
	private void refreshPageFail() {

		if (mToRefresh == 1) {
			/*
			 * 下拉刷新失败，恢复原来的页码
			 */
			if (mPageSteppedDown) {
				mPage++;
			}
		} else if (mToRefresh == 2) {
			/*
			 * 上拉加载失败，恢复原来的页码
			 */
			mPage--;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	private void refreshAdatper(String response) {
		try {
			Logger.d("refreshAdatper", response);
			// The body is parsed twice: JsonUtil maps "list" to StockDetailsInfo[], and a
			// JSONObject reads the scalar fields.
			BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
			Logger.d("baseResult", baseResult);
			if (baseResult == null
					|| TextUtils.isEmpty(baseResult.data)) {
				refreshPageFail();
				mLoadingTextView.setText("加载失败");
				return;
			}

			Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
			clzMap.put("list", StockDetailsInfo[].class);
			Map<String, Object> mapData = JsonUtil.parseJsonMap(
					baseResult.data, clzMap);

			StockDetailsInfo[] infos = (StockDetailsInfo[]) mapData.get("list");
			JSONObject json = new JSONObject(baseResult.data);
			isRefresh = json.isNull("isRefresh") ? "0" : json.getString("isRefresh");
			mPageCount = json.isNull("pageCount") ? 1 : json.getInt("pageCount");

			// An empty list is treated as a failure: setInfos is skipped, so the adapter keeps the
			// rows it had, and the page step is reverted.
			if (infos == null || infos.length < 1) {
				refreshPageFail();
				mLoadingTextView.setText("加载失败");
				return;
			}

			mAdapter.setInfos(infos);
				// Example: with pageCount 5, page 3 allows both directions; page 5 allows only
				// pull-down, so pull-up can't pass the last page.
				if (1 <= mPage && mPage < mPageCount) {
					mPullToRefreshScrollListView
							.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					mPullToRefreshScrollListView
							.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			// 需要自动刷新时，10秒后重新加载
			if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh)) {
					// The timer fires once, and each later response with isRefresh "1" schedules
					// the next one. Cancelling the old timer keeps only one reload pending, and
					// cancelRequest ends the cycle.
					if (mRefreshTimer != null) {
						mRefreshTimer.cancel();
					}
					mRefreshTimer = new Timer();
                    mRefreshTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							loadData();
						}
					}, 10
							* 1000);
			}
		} catch (Exception e) {
			// Any parse error counts as a failed load; onResponse still calls finishLoad
			// afterwards.
			refreshPageFail();
			e.printStackTrace();
			mLoadingTextView.setText("加载失败");
		}
	}

	@Override
	public void finishLoad() {
		super.finishLoad();
		// setMenuVisibility calls finishLoad and can run before onCreateView has set this view.
		if (mPullToRefreshScrollListView != null)
			mPullToRefreshScrollListView.onRefreshComplete();
	}

	@Override
	public void loadData() {
		// The super call cancels a pending request and sets isRefreshing, but only when no load is
		// already running.
		super.loadData();
		mScrollView.setFocusable(false);
		// Posting makes the label change run on the UI thread, because the timed reload calls
		// loadData from the Timer's own thread.
		mLoadingTextView.post(new Runnable() {
			@Override
			public void run() {
				mLoadingTextView.setText(getString(R.string.pull_to_refresh_refreshing_label));
			}
		});
		BasePostRequest mRequest = new BasePostRequest(
				getActivity(),
				"http://api.market.example/api.php?m=marketAndHongKongList/marketAndHongKongList.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						refreshAdatper(response);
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
		Map<String, String> params = new HashMap<String, String>();
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", mItemState.state + "");
		}

		// "type" is always 0; "page" is the one-based mPage.
		params.put("type", 0 + "");
		params.put("page", mPage + "");
		mRequest.setParams(params);
		// Tagging with the shared object lets cancelRequest drop this request through
		// cancelAll(object).
		mRequest.setTag(object);
		if (mRequestQueue == null)
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		mRequestQueue.add(mRequest);
	}

	/**
	 * 取消定时刷新及当前的请求
	 */
	@Override
	public void cancelRequest() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}

	@Override
	public void onClick(View v) {
		// Sort clicks are ignored while a load runs. The previous header is reset to -1, with no
		// arrow and the default color. The clicked header cycles -1→0 (down arrow), 0→1 (up
		// arrow), then 1→0, and the list reloads from page 1.
		if (v instanceof TextView && !isRefreshing) {
			mLastTextView = mCurrentTextView;

			if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
				ItemState iState = (ItemState) mLastTextView.getTag();
				if (iState != null) {
					iState.state = -1;
					mLastTextView.setTag(iState);
					mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
					mLastTextView.setTextColor(mColorDefault);
				}
			}

			mCurrentTextView = (TextView) v;

			ItemState itemState = (ItemState) mCurrentTextView.getTag();

			mCurrentTextView.getMeasuredHeight();
			if (itemState != null) {
				if (itemState.state == -1) {
					itemState.state = 0;
					mCurrentTextView.setCompoundDrawables(null, null,
							mDrawableDown, null);
				} else if (itemState.state == 0) {
					itemState.state = 1;
					mCurrentTextView.setCompoundDrawables(null, null,
							mDrawableUp, null);
				} else if (itemState.state == 1) {
					mCurrentTextView.setCompoundDrawables(null, null,
							mDrawableDown, null);
					itemState.state = 0;
				}
				mItemState = itemState;
				mCurrentTextView.setTag(itemState);
				mCurrentTextView.setTextColor(mColorSelected);

				mCurrentTextView.invalidate();

				mLastTextView = mCurrentTextView;
				mPage = 1;
				loadData();
			}

		}

	}

}
