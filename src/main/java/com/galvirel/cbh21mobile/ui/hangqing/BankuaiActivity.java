/*
 * Shows a paged list of StockBankuaiInfo rows with sortable columns, fetching each page by POST
 * through Volley and rendering it in a horizontally scrolling pull-to-refresh list. onCreate needs
 * an ItemEntity under the itemType extra; initView then wires the title bar, the list and ten
 * column headers, whose tags hold an ItemState of column name and sort direction. loadData sends
 * the selected column, the direction and mPage. refreshAdatper parses the reply, fills the
 * adapter, chooses which pull directions stay enabled from mPage and pageCount, and may schedule
 * another load. Pull handlers move mPage before loading, and refreshPageFail steps it back when
 * that load fails, with mToRefresh recording the direction.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.common.view.ScrollListVew;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.StockBankuaiAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.ItemEntity;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockBankuaiInfo;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BankuaiActivity extends HttpPostActivity implements View.OnClickListener{
	
private TitleBarLayout mTitlelayout;
	
	private CHScrollView mScrollView;
	private PullToRefreshScrollListView mPullToRefreshScrollListView;
	
	private ScrollListVew mScrollListVew;
	private StockBankuaiAdapter mAdapter;
	private ItemEntity mItemEntity;
	
	/**
	 * This 1-based page number is sent as the page parameter. Pull handlers change it before a
	 * load, and refreshPageFail reverts it on failure.
	 */
	private int mPage = 1;
	
	/**
	 * Holds the last pageCount from the server, or 1 when the reply omits it. It bounds pull-up
	 * paging and picks the pull mode.
	 */
	private int mPageCount = 1;
	
	private TextView mCurrentTextView;
	private TextView mLastTextView;
	private Drawable mDrawableUp;
	private Drawable mDrawableDown;
	/**
	 * Sort column and direction sent with every request. initView sets it from the first header,
	 * so even the first load carries a sort.
	 */
	private ItemState mItemState;
	
	/**
	 * Pending auto-reload, scheduled when a reply has isRefresh set to 1. It is cancelled before
	 * rescheduling and in cancelRequest.
	 */
	private Timer mRefreshTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stock_bankuai_activity);
		mItemEntity = (ItemEntity) getIntent().getSerializableExtra("itemType");
		// Without the itemType extra the screen closes. Returning here keeps initView from reading
		// name on a null entity.
		if (mItemEntity == null) {
			finish();
			return;
		}
		initDrawable();
		initView();
	}
	
	@Override
	protected void finishLoad() {
		// This runs after both success and error. setProgressBar(GONE) brings the refresh button
		// back, and clearing isRefreshing and mToRefresh lets the next pull start a new page step.
		mTitlelayout.setProgressBar(View.GONE);
		isRefreshing = false;
		mToRefresh = 0;
		if (mPullToRefreshScrollListView != null) {
			mPullToRefreshScrollListView.onRefreshComplete();
		}
			
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		BasePostRequest mRequest = new BasePostRequest(BankuaiActivity.this, "http://www.baidu.com", new Response.Listener<String>() {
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
				error.printStackTrace();
			}
		});
		// When mItemState is set, the request carries element as the column name and orderBy as
		// its state; page is sent in every case.
		Map<String, String> params = new HashMap<String, String>();
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
		}
		params.put("page", String.valueOf(mPage));
		mRequest.setParams(params);
		// Tagging with object lets Volley's queue cancel this request by that tag.
		mRequest.setTag(object);
		if(mRequestQueue == null){
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		mRequestQueue.add(mRequest);
	}
	
	private void refreshPageFail() {
		// This undoes the page step taken by the last pull: a pull-down (1) had decremented mPage
		// and a pull-up (2) had incremented it. With mToRefresh at 0, as after a header click or
		// the refresh button, mPage is left unchanged.
		if (mToRefresh == 1) {
			mPage++;
		} else if (mToRefresh == 2) {
			mPage--;
		}
	}
	
	private void refreshAdatper(String response) {
		try{
			// The reply is read three ways: as a BaseResult to check that data is present, as a
			// JSONObject for isRefresh and pageCount, and through JsonUtil.parseJsonMap for the
			// typed list.
			BaseResult baseResult = JsonUtil.parseJson(response,BaseResult.class);
			if (baseResult == null || TextUtils.isEmpty(baseResult.data)) {
				refreshPageFail();
				return ;
			}
			Map<String,Class<?>> clzMap = new HashMap<String,Class<?>>();
			clzMap.put("list", StockBankuaiInfo[].class);
			String isRefresh = "0";
			JSONObject json = new JSONObject(response);
			// A missing or null isRefresh means no auto-reload; a present value is trimmed before
			// it is compared with 1.
			if (json.isNull("isRefresh")) {
				isRefresh = "0";
			}else {
				isRefresh = json.getString("isRefresh").trim();
			}
			mPageCount = json.isNull("pageCount") ? 1 : json.getInt("pageCount");
			
			Map<String, Object> resultMap = JsonUtil.parseJsonMap(response, clzMap);
			// Reads the "list" entry registered in clzMap from the parsed map;
			// an empty or missing array counts as a failed page.
			StockBankuaiInfo[] infos = (StockBankuaiInfo[]) resultMap.get("list");
			if (infos == null || infos.length < 1) {
				refreshPageFail();
				return;
			} 
				
			mAdapter.setInfos(infos);
			// Only the pulls that lead to an existing page are enabled. With pageCount 3, page 1
			// allows pull-up only, page 2 allows both, and page 3 allows pull-down only. With a
			// single page, or with mPage past pageCount, pulling is disabled.
			if (1<mPage && mPage < mPageCount) {
				mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.BOTH);
			} else if (mPage == mPageCount && mPage > 1) {
				mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			} else if (mPage == 1 && mPage < mPageCount) {
				mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			} else {
				mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			// When isRefresh is 1, the same query is loaded again after 5000 ms. Any earlier timer
			// is cancelled first, so at most one timer created here is pending.
			if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh)) {
				if (mRefreshTimer != null) {
					mRefreshTimer.cancel();
				}
				mRefreshTimer = new Timer();
				mRefreshTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						loadData();
					}
				}, 5000);
			}
		}catch (Exception e) {
			// Any exception during parsing, JSON errors included, counts as a failed page and
			// rolls mPage back.
			refreshPageFail();
			e.printStackTrace();
		}
	}

	private void initView() {
		mTitlelayout = (TitleBarLayout)findViewById(R.id.title_bar);
		mTitlelayout.setTitleColor(getResources().getColor(R.color.white));
		mTitlelayout.setTitle(R.string.login);
		// R.string.empty leaves the back button without text, so only its drawable shows.
		mTitlelayout.setLeftBtn(R.drawable.back, R.string.empty, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitlelayout.setTitle(mItemEntity.name);
		mTitlelayout.setRightViewGap(View.VISIBLE);
		// Refresh reloads the current page and leaves mPage and mToRefresh as they are.
		mTitlelayout.setRefresh(R.drawable.refresh, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mTitlelayout.setRightBtn(R.drawable.titile_search, R.string.empty, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchClick();
			}
		});
		mScrollView = (CHScrollView) findViewById(R.id.item_scroll);
		
		mPullToRefreshScrollListView = (PullToRefreshScrollListView) findViewById(R.id.scroll_list);
		mPullToRefreshScrollListView.setShowIndicator(false);
		// Pulling starts disabled; refreshAdatper enables directions once pageCount is known.
		mPullToRefreshScrollListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshScrollListView.setOnRefreshListener(mOnRefreshListener);
		mScrollListVew = (ScrollListVew) mPullToRefreshScrollListView.getRefreshableView();
		mScrollListVew.setHSView(mScrollView);
		mScrollListVew.setVisibility(View.GONE);
		final TextView textView = (TextView) findViewById(R.id.fixed_title);
		ViewTreeObserver vto = textView.getViewTreeObserver(); 
		// fixed_title has no measured width until layout. This listener passes its width to the
		// list after each layout pass, while the direct call below runs in onCreate, before any
		// measure, and so passes 0.
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		        mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
		    } 
		}); 

		mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
		mAdapter = new StockBankuaiAdapter(getLayoutInflater(),mScrollView);
		mScrollListVew.setAdapter(mAdapter);
		mScrollListVew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View viewItem,
					int position, long id) {
				StockBankuaiInfo info = (StockBankuaiInfo) adapterView.getAdapter().getItem(position);
				info = new StockBankuaiInfo();
				info.marketName = "电信行业";
				if (info != null) {
					Intent intent = new Intent(BankuaiActivity.this, BankuaiDetailsActivity.class);
					intent.putExtra("itemType", info);
					startActivity(intent);
				}
			}
		});
		
		TextView textView1 = (TextView) findViewById(R.id.item_data1);
		// The first header starts as the active sort column, with state 0, the down arrow and the
		// highlight color. The other nine start at -1, meaning not selected.
		textView1.setTag(new ItemState("changeRate", 0));
		textView1.setOnClickListener(this);
		mCurrentTextView = textView1;
		mItemState = (ItemState) textView1.getTag();
		mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
		mCurrentTextView.setTextColor(0xFFEE5909);
		
		TextView textView2 = (TextView) findViewById(R.id.item_data2);
		textView2.setTag(new ItemState("changeRate3", -1));
		textView2.setOnClickListener(this);
		
		TextView textView3 = (TextView) findViewById(R.id.item_data3);
		textView3.setTag(new ItemState("ledStock", -1));
		textView3.setOnClickListener(this);
		
		TextView textView4 = (TextView) findViewById(R.id.item_data4);
		textView4.setTag(new ItemState("amount", -1));
		textView4.setOnClickListener(this);
		
		TextView textView5 = (TextView) findViewById(R.id.item_data5);
		textView5.setTag(new ItemState("total", -1));
		textView5.setOnClickListener(this);
		
		TextView textView6 = (TextView) findViewById(R.id.item_data6);
		textView6.setTag(new ItemState("newestValue", -1));
		textView6.setOnClickListener(this);

		TextView textView7 = (TextView) findViewById(R.id.item_data7);
		textView7.setTag(new ItemState("handoff", -1));
		textView7.setOnClickListener(this);
		
		TextView textView8 = (TextView) findViewById(R.id.item_data8);
		textView8.setTag(new ItemState("handoff3", -1));
		textView8.setOnClickListener(this);
		
		TextView textView9 = (TextView) findViewById(R.id.item_data9);
		textView9.setTag(new ItemState("totalValue", -1));
		textView9.setOnClickListener(this);
		
		TextView textView10 = (TextView) findViewById(R.id.item_data10);
		textView10.setTag(new ItemState("circulatedStockValue", -1));
		textView10.setOnClickListener(this);
	
	}
	
	private void initDrawable() {
		mDrawableUp =getResources().getDrawable(R.drawable.up);
		// setCompoundDrawables uses these bounds rather than the intrinsic size, so both arrows
		// are drawn at 12 by 14 dp.
		mDrawableUp.setBounds(0, 0, DisplayUtil.dip2px(this, 12), DisplayUtil.dip2px(this, 14));
		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0, DisplayUtil.dip2px(this, 12), DisplayUtil.dip2px(this, 14));
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pulls are ignored while isRefreshing is set. Pull-down steps back one page and marks
			// mToRefresh as 1 only past page 1; on page 1 it simply reloads page 1.
			if (!isRefreshing) {
				// 判断是下拉刷新还是上拉加载 1下拉 2上啦
				if (mPage > 1) {
					mToRefresh = 1;
					mPage -= 1;
				}
				loadData();
			}
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (!isRefreshing) {
				// Pages forward only while pages are left; mToRefresh is set only then, so
				// refreshPageFail undoes only a step that was taken.
				if (mPage < mPageCount) {
					mToRefresh = 2;
					mPage += 1;
				}
				loadData();
			}
		}

	};

	/**
	 * Each header's tag holds one of these. text is the element name sent to the server. state is
	 * -1 for an unselected column, or 0 or 1 for the direction sent as orderBy.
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
	public void onClick(View v) {
		if(v instanceof TextView){
			
			// Header clicks are dropped while a load runs, so the sort cannot change under a
			// request that is still in flight.
			if (isRefreshing) {
				return;
			}
			
			mLastTextView = mCurrentTextView;
			// Clicking a different header resets the previous one to -1, removes its arrow and
			// greys its text. Clicking the same header skips this step and only toggles the
			// direction.
			if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
				ItemState iState = (ItemState) mLastTextView.getTag();
				if (iState != null) {
					iState.state = -1;
					mLastTextView.setTag(iState);
					mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					mLastTextView.setTextColor(0xFF555555);
				}
			}

			mCurrentTextView = (TextView) v;
			ItemState itemState = (ItemState) mCurrentTextView.getTag();
			mCurrentTextView.getMeasuredHeight();
			if (itemState != null) {
				// The direction cycles from -1 to 0 to 1 and back to 0. A newly selected column
				// starts at 0 with the down arrow, and later clicks alternate between 1 with the
				// up arrow and 0 with the down arrow. For example, clicking amount twice sends
				// orderBy 0 and then 1.
				if (itemState.state == -1) {
					itemState.state = 0;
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
				mCurrentTextView.setTextColor(0xFFEE5909);
				mCurrentTextView.invalidate();
				mLastTextView = mCurrentTextView;
				
				// mPage is not reset here, so the new sort is requested for the current page.
				loadData();
			}
		}
	}
	

	@Override
	public void cancelRequest() {
		// A scheduled auto-reload is stopped before the parent cancels requests, so it does not
		// start a new load afterwards.
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}

	@Override
	public void showProgress() {
		// Showing the spinner through setProgressBar also hides the refresh button, and
		// hideProgress reverses both.
		mTitlelayout.setProgressBar(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		mTitlelayout.setProgressBar(View.GONE);
	}
}
