/*
 * Shows the user's self-selected stock list as a sortable, horizontally scrollable table, with the
 * two market index lines above it. loadData is the single entry point. When the list is stale
 * (first start, after onPause) or the login token has changed, MyAsyncTask first reads the saved
 * stocks from SelfStockDBHelper and shows them. Then loadDataStock posts a paged request, and
 * refreshAdatper formats the reply, fills GeguDetailsAdapter and writes it back to the database.
 * loadHuShen fetches the index values on every load. Failed or server-requested reloads are
 * rescheduled through a single Timer, and the page counter is rolled back when a page change
 * fails.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.common.view.ScrollListVew;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.HttpPostActivity;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.GeguDetailsAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.MarketIndexInfo;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.xinwen.InfoPushActivity;
import com.galvirel.cbh21mobile.ui.zixuan.service.WaringService;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionalActivity extends HttpPostActivity implements
		OnClickListener {

	/**
	 * Request code passed to the search screen. onActivityResult does not check it and forwards
	 * any successful result while in pick mode.
	 */
	private static final int REQUEST_CODE_STOCK = 0x65;
	public TitleBarLayout mTitleBar;
	private View mAddContainer;
	private View mStockScroollIndicator;
	private CHScrollView mScrollView;
	private PullToRefreshScrollListView mPullToRefreshScrollListView;
	private ScrollListVew mScrollListVew;
	private GeguDetailsAdapter mAdapter;
	private TextView mLastTextView;
	private TextView mCurrentTextView;
	public Fragment mFragment;
	public RadioGroup mRadioGroup;

	private Drawable mDrawableUp;
	private Drawable mDrawableDown;
	/**
	 * Read from the "handle" extra. The value 1 puts the screen in pick mode, where tapping a
	 * stock or a search result returns it as this activity's result instead of opening details,
	 * and the edit button stays hidden.
	 */
	private int mHandle;
	public SelfStockDBHelper mDbHelper = null;
	/**
	 * One-based page currently requested. The pull listeners step it, refreshPageFail undoes that
	 * step, and refreshAdatper compares it with mPageCount to decide whether pull-up is allowed.
	 */
	private int mPage = 1;
	private int mPageCount = 1;
	/**
	 * Token used by the latest loadData and the one before it. A difference between them forces a
	 * database re-read, and a non-empty mToken is what updateTable and the error branch treat as
	 * logged in.
	 */
	private String mToken = "";
	private String mLastToken = "";
	/**
	 * When true, the next loadData re-reads the local table through MyAsyncTask instead of going
	 * straight to the network. It is set in onCreate, onPause and after a token error, and cleared
	 * once loadDataStock sends its request.
	 */
	private boolean isChange = false;
	/**
	 * Chosen in loadDataStock and read later by updateTable on another thread. true stores the
	 * server list with mDbHelper.update(tables, true); false, used when the local list was sent
	 * instead of a token, uses updateTables.
	 */
	private boolean isSync = true;
	private TextView mHuView;
	private TextView mShzhView;
	/**
	 * Sort column last chosen in onClick, or null before any header tap, in which case no element
	 * or orderBy parameter is sent.
	 */
	private ItemState mItemState;

	/**
	 * Decimal places for the index values shown in refreshHuShen. Screens at least 720 pixels wide
	 * get 2 (for example 1080), narrower ones get 1.
	 */
	private int mShowScale = 2;

	/**
	 * At most one pending delayed reload exists, because refreshDelay cancels the old timer before
	 * creating a new one and cancelRequest cancels and clears it.
	 */
	private Timer mRefreshTimer;

	private AsyncTaskExecInterface mAsyncTaskExecInterface;

	/**
	 * The database-reading task from the latest loadData. It is cancelled when a newer load
	 * starts, so only the newest result reaches onPostExecute.
	 */
	private AsyncTask<String, Void, List<StockDetailsInfo>> mTask;
	/**
	 * Saved stocks read by MyAsyncTask. It is shared with loadDataStock and getListVale, which
	 * send it as the list parameter when no token is used; null or empty means nothing is saved.
	 */
	private List<StockDetailsInfo> mStockTables;

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Listens on the local broadcast registered in onCreate and, on that user action, re-evaluates
	 * the per-user news hint.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)
					&& action.equals("com.chb21.chb21mobile.user.action")) {
				initSPUtil();
			}
		}
	};

	private TextView mNewsHint;

	private SharedPreferencesUtil mSPUtil;

	private TextView mStock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The row count 2 versus 1 decimals choice for index values is made from the screen width
		// in pixels, not density-independent units.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optional_activity);

		mShowScale = MyUtil.getScreenparams(this).widthPixels >= 720 ? 2
				: 1;

		Intent intent = getIntent();
		mHandle = intent.getIntExtra("handle", 0);
		mDbHelper = SelfStockDBHelper.getInstance(this);
		AsyncTaskExecManager taskExecManager = new AsyncTaskExecManager();
		mAsyncTaskExecInterface = taskExecManager.build();

		// The first loadData must read the database before hitting the network, so the flag starts
		// true.
		isChange = true;
		initDrawable();
		initView();

		mBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.chb21.chb21mobile.user.action");
		mBroadcastManager.registerReceiver(mReceiver, intentFilter);

	}

	/**
	 * Closes the shared database helper and unregisters the local receiver that was registered in
	 * onCreate.
	 */
	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();

		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Re-checks the unread news count each time the screen returns, and starts the alert
		// service.
		super.onResume();

		initSPUtil();
		startService(new Intent(this, WaringService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the list stale, so coming back, for example after editing stocks, triggers a fresh
		// database read on the next loadData.
		isChange = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initView() {
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.self_stock_center);
		mTitleBar.setRightBtn(R.drawable.titile_search, R.string.empty,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						searchClick();
					}
				});

		mTitleBar.setLeftIconSize(0, 0);
		// The edit button is configured and then removed at once. refreshAdatper and onPostExecute
		// make it visible again only when stocks exist and the screen is not in pick mode.
		mTitleBar.setLeftBtn(R.drawable.reply_count_bg, R.string.edit,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OptionalActivity.this,
								SelfManageActitity.class);
						startActivity(intent);
					}
				});
		mTitleBar.removeLeftBtn();
		mAddContainer = findViewById(R.id.add_container);
		findViewById(R.id.add_stock).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchClick();
			}
		});

		mStockScroollIndicator = findViewById(R.id.scrooll_containter);
		mScrollView = (CHScrollView) findViewById(R.id.indicator_scroll);
		mPullToRefreshScrollListView = (PullToRefreshScrollListView) findViewById(R.id.scroll_list);
		// Only pull-down is allowed until a reply reports more than one page, at which point
		// refreshAdatper switches to Mode.BOTH.
		mPullToRefreshScrollListView.setMode(Mode.PULL_FROM_START);
		mPullToRefreshScrollListView.setEmptyView(getLayoutInflater().inflate(
				R.layout.loading_text, null));
		mPullToRefreshScrollListView.setOnRefreshListener(mOnRefreshListener);
		mPullToRefreshScrollListView.setShowIndicator(false);
		mScrollListVew = (ScrollListVew) mPullToRefreshScrollListView
				.getRefreshableView();
		mAdapter = new GeguDetailsAdapter(getLayoutInflater(), mScrollView);
		mScrollListVew.setAdapter(mAdapter);
		mScrollListVew.setHSView(mScrollView);
		final TextView textView = (TextView) findViewById(R.id.fixed_indicator);
		// The fixed first column's width is known only after layout. The listener passes it to the
		// list once and then removes itself; the direct call below passes whatever is measured
		// now, which may still be 0.
		textView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
						textView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
		mScrollListVew.setFirstWidth(textView.getMeasuredWidth());
		mScrollListVew.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In pick mode the tapped stock becomes the result and the screen closes;
				// otherwise every displayed row is copied into an ArrayList so the detail screen
				// can page through them from the tapped position.
				if (mHandle == 1) {
					Intent data = new Intent();
					data.putExtra("stock",
							(StockDetailsInfo) mAdapter.getItem(position));
					setResult(Activity.RESULT_OK, data);
					finish();
					MyUtil.setBackActivityAnimation(OptionalActivity.this);
				} else {
					StockDetailsInfo[] infos = mAdapter.getCurrentInfos();
					if (infos != null && infos.length > 0) {
						ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
						Collections.addAll(tables, infos);
						Intent in = new Intent(OptionalActivity.this,
								OptionalDetailActivity.class);
						in.putExtra("market", tables);
						in.putExtra("position", position);
						startActivity(in);
					}
				}
			}
		});

		// Each header carries its sort field name and a state of -1 (unsorted). changeRate starts
		// at 0, so its first tap goes to 1 rather than 0.
		TextView data = (TextView) findViewById(R.id.indicator1);
		data.setTag(new ItemState("newestValue", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator2);
		data.setTag(new ItemState("changeRate", 0));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator3);
		data.setTag(new ItemState("changeValue", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator4);
		data.setTag(new ItemState("total", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator5);
		data.setTag(new ItemState("amount", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator6);
		data.setTag(new ItemState("highest", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator7);
		data.setTag(new ItemState("lowest", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator8);
		data.setTag(new ItemState("handoff", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator9);
		data.setTag(new ItemState("priceEarning", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator10);
		data.setTag(new ItemState("totalValue", -1));
		data.setOnClickListener(this);
		data = (TextView) findViewById(R.id.indicator11);
		data.setTag(new ItemState("circulatedStockValue", -1));
		data.setOnClickListener(this);

		mHuView = (TextView) findViewById(R.id.shh_value);
		mShzhView = (TextView) findViewById(R.id.shzh_value);
		mNewsHint = (TextView) findViewById(R.id.news_hint);
		mStock = (TextView) findViewById(R.id.stock);
		if (mHandle == 1) {
			mStock.setText(R.string.stock_not_send);
		} else {
			mStock.setText(R.string.stock_not_add);
		}

		// Opening the news list resets the stored unread count to 0 only when a per-user
		// preference file is open. The hint is hidden in either case.
		mNewsHint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSPUtil != null) {
					mSPUtil.putInt("cache_count", 0);
					Intent intent = new Intent(OptionalActivity.this,
							InfoPushActivity.class);
					intent.putExtra("pos", 1);
					startActivity(intent);
				}
				mNewsHint.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void searchClick() {
		Intent intent = new Intent(this, OptionalSearchActivity.class);
		intent.putExtra("handle", mHandle);
		startActivityForResult(intent, REQUEST_CODE_STOCK);
	}

	/**
	 * Builds a preference file name from the user id plus a fixed suffix. mSPUtil stays set only
	 * when that file holds a positive cache_count; with no user, or a count of 0, it becomes null,
	 * so the later clear() calls are skipped.
	 */
	private void initSPUtil() {

		UserInfo info = CBH21Application.getInstance().getUserInfo();
		if (info != null && !TextUtils.isEmpty(info.userId)) {
			StringBuffer keyBuffer = new StringBuffer(info.userId);
			keyBuffer.append("cache_push_news");
			mSPUtil = new SharedPreferencesUtil(this, keyBuffer.toString());
			int count = mSPUtil.getInt("cache_count", 0);
			if (count > 0) {
				mNewsHint.setText(getString(R.string.news_hint));
				mNewsHint.setVisibility(View.VISIBLE);
				return;
			}
		}
		mSPUtil = null;
		mNewsHint.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only pick mode forwards the search screen's result; in normal mode the result is
		// ignored.
		if (resultCode == Activity.RESULT_OK
				&& mHandle == 1 && data != null) {
			setResult(Activity.RESULT_OK, data);
			finish();
			MyUtil.setBackActivityAnimation(this);
		}
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {
	}

	public void setRefreshView(int visibility) {

	}

	@Override
	public void onClick(View v) {
		// Header taps are ignored while a load is running. Tapping a different header first resets
		// the previous one to -1, removes its arrow and turns it grey.
		if (v instanceof TextView && !isRefreshing) {
			mLastTextView = mCurrentTextView;
			if (mLastTextView != null
					&& mLastTextView.getId() != v.getId()) {
				ItemState iState = (ItemState) mLastTextView.getTag();
				if (iState != null) {
					iState.state = -1;
					mLastTextView.setTag(iState);
					mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
					mLastTextView.setTextColor(0xff555555);
				}
			}
			mCurrentTextView = (TextView) v;
			ItemState itemState = (ItemState) mCurrentTextView.getTag();
			mCurrentTextView.getMeasuredHeight();
			if (itemState != null) {
				// Sort state cycles -1 to 0 (down arrow), 0 to 1 (up arrow), and 1 back to 0, so a
				// column never returns to unsorted by tapping. The chosen state is sent as orderBy
				// and the list restarts at page 1.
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
				mCurrentTextView.setTextColor(0xffee5909);
				mCurrentTextView.invalidate();
				mLastTextView = mCurrentTextView;
				
				mPage = 1;
				loadData();
			}
		}
	}

	private void initDrawable() {
		mDrawableUp = getResources().getDrawable(R.drawable.up);
		// Both arrows get fixed bounds of 12 by 14 dp, because setCompoundDrawables, used in
		// onClick, draws with the bounds already set on the drawable.
		mDrawableUp.setBounds(0, 0,
				DisplayUtil.dip2px(this, 12.0F),
				DisplayUtil.dip2px(this, 14.0F));
		mDrawableDown = getResources().getDrawable(R.drawable.down);
		mDrawableDown.setBounds(0, 0,
				DisplayUtil.dip2px(this, 12.0F),
				DisplayUtil.dip2px(this, 14.0F));
	}
	
	/**
	 * Undoes the page step taken by the pull listeners. Example: on page 3 a pull-down sets
	 * mToRefresh to 1 and mPage to 2, and a failure brings it back to 3; mToRefresh 2 undoes a
	 * pull-up the same way.
	 */
	private void refreshPageFail(){
		if (mToRefresh == 1) {
			mPage ++;
		} else if (mToRefresh == 2) {
			mPage --;
		}
	}

	private void refreshAdatper(String response) {
		try {
			Logger.d("refreshAdatper", response);
			BaseResult baseResult = JsonUtil.parseJson(response,
					BaseResult.class);
			if (baseResult != null) {
				// An empty or "0" errno counts as success. An empty data field, or a list with no
				// entries, is treated as "no stocks saved": the add prompt is shown, the table is
				// written empty and the news preferences are cleared.
				if (TextUtils.isEmpty(baseResult.errno)
						|| baseResult.errno.equals("0")) {
					if (!TextUtils.isEmpty(baseResult.data)) {
						Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
						clzMap.put("list", StockDetailsInfo[].class);
						StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil
								.parseJsonMap(baseResult.data, clzMap).get(
										"list");
						String isRefresh = "0";
						JSONObject json = new JSONObject(baseResult.data);
						if (json.isNull("isRefresh")) {
							isRefresh = "0";
						} else {
							isRefresh = json.getString("isRefresh");
						}
						// A missing pageCount means a single page.
						mPageCount = json.isNull("pageCount") ? 1 : json
								.getInt("pageCount");
						if (infos != null && infos.length >= 1) {
							for (StockDetailsInfo info : infos) {
								String sNewestValue = MyUtil.roundDecimal(
										info.newestValue, 2);
								String sHighest = MyUtil.roundDecimal(
										info.highest, 2);
								String sLowest = MyUtil.roundDecimal(
										info.lowest, 2);
								// If the newest, highest or lowest price is judged insignificant
								// after rounding to 2 places, the newest price, volume, amount,
								// highest and lowest are all shown as "--". The rate fields always
								// get a "%" suffix.
								boolean isInvalid = MyUtil
										.isInsignificant(sNewestValue)
										|| MyUtil.isInsignificant(sHighest)
										|| MyUtil.isInsignificant(sLowest);
								if (isInvalid)
									sNewestValue = "--";
								info.newestValue = sNewestValue;
								info.changeRate = MyUtil.roundDecimal(
										info.changeRate, 2)
										+ "%";
								info.changeValue = MyUtil.roundDecimal(
										info.changeValue, 2);
								info.total = isInvalid ? "--" : MyUtil
										.convertDigitFenToUnitString(
												info.total, 2);
								info.amount = isInvalid ? "--" : MyUtil
										.convertDigitYuanToUnitString(
												info.amount, 2);
								info.highest = isInvalid ? "--" : sHighest;
								info.lowest = isInvalid ? "--" : sLowest;
								info.handoff = MyUtil.roundDecimal(
										info.handoff, 2)
										+ "%";
								info.priceEarning = MyUtil.roundDecimal(
										info.priceEarning, 2);
								info.totalValue = MyUtil
										.convertDigitWanToUnitString(
												info.totalValue, 2);
								info.circulatedStockValue = MyUtil
										.convertDigitWanToUnitString(
												info.circulatedStockValue, 2);
							}

							mAdapter.setInfos(infos);
							mAddContainer.setVisibility(View.GONE);
							if (mHandle != 1)
								mTitleBar.getmBtnLeft().setVisibility(
										View.VISIBLE);
							mStockScroollIndicator.setVisibility(View.VISIBLE);
							setRefreshView(View.VISIBLE);
							// 更新数据库
							updateTable(infos);

							// Pull-up is enabled only while more pages remain. Example: page 1 of
							// 3 gives Mode.BOTH; page 3 of 3 gives pull-down only.
							if (1 <= mPage && mPage < mPageCount) {
								mPullToRefreshScrollListView
										.setMode(Mode.BOTH);
							} else {
								mPullToRefreshScrollListView
										.setMode(Mode.PULL_FROM_START);
							}

							// The server asks for polling by setting isRefresh to "1", which
							// schedules another loadData in 10 seconds.
							if (!TextUtils.isEmpty(isRefresh)
									&& "1".equals(isRefresh)) {
								refreshDelay();
							}
						} else {
							refreshPageFail();
							mTitleBar.removeLeftBtn();
							mAddContainer.setVisibility(View.VISIBLE);
							mStockScroollIndicator.setVisibility(View.GONE);
							updateTable(null);
							if (mSPUtil != null)
								mSPUtil.clear();
						}
					} else {
						refreshPageFail();
						mTitleBar.removeLeftBtn();
						mAddContainer.setVisibility(View.VISIBLE);
						mStockScroollIndicator.setVisibility(View.GONE);
						updateTable(null);
						if (mSPUtil != null)
							mSPUtil.clear();
					}
				} else {
					// A server error while holding a token clears the stored user, marks the list
					// stale and reloads at once. The message is then shown, and a delayed retry is
					// also scheduled.
					if (!TextUtils.isEmpty(mToken)) {
						((CBH21Application) getApplication()).clearUser();
						isChange = true;
						loadData();
					}
					Toast.makeText(this, baseResult.msg, Toast.LENGTH_SHORT)
							.show();
					refreshPageFail();
					refreshDelay();
				}
			} else {
				refreshPageFail();
				refreshDelay();
			}
		} catch (Exception e) {
			refreshPageFail();
			e.printStackTrace();
		}
	}

	/**
	 * The TimerTask runs on the timer's own thread, so loadData is posted back to the UI thread
	 * after 10000 ms.
	 */
	private void refreshDelay() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
		}
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadData();
					}
				});
			}
		}, 10000L);
	}
	
	/**
	 * Database writes run on a new thread so they do not block the UI. Nothing is written without
	 * a token, and a null array is written as an empty list.
	 */
	private void updateTable(final StockDetailsInfo[] infos) {
		new Thread() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(mToken)) {
					List<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
					if (infos != null) {

						Collections.addAll(tables, infos);
					}
					if (isSync) {

						mDbHelper.update(tables, true);
					} else {

						mDbHelper.updateTables(tables);
					}
				}
			};
		}.start();
	}

	@Override
	public void loadData() {

		super.loadData();

		// Any earlier database task still running is cancelled, so a slow read cannot overwrite a
		// newer one.
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
			mTask = null;
		}
		Logger.d("isChange", isChange);
		mLastToken = mToken;
		mToken = ((CBH21Application) getApplication()).getToken();
		Logger.d("mLastToken", mLastToken);
		Logger.d("mToken", mToken);
		// A database pass runs first when the list is stale or the token changed since the
		// previous call; its onPostExecute then calls loadDataStock. Otherwise the network request
		// goes out directly. The index request is sent in both cases.
		if (isChange || !mLastToken.equals(mToken)) {

			mTask = new MyAsyncTask();
			mAsyncTaskExecInterface.execute(mTask);
		} else {

			loadDataStock();
		}
		
		loadHuShen();
	}

	private void loadDataStock() {
		BasePostRequest mRequest = new BasePostRequest(
				OptionalActivity.this,
				"https://api.news.example/api.php?m=selfMarketIndexList/selfMarketIndexList.smpauth",
				new Listener<String>() {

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
						refreshDelay();
						error.printStackTrace();
					}
				});

		Map<String, String> params = new HashMap<String, String>();
		// The sort column and direction are added only after a header has been tapped.
		if (mItemState != null) {
			params.put("element", mItemState.text);
			params.put("orderBy", String.valueOf(mItemState.state));
			Logger.d("element", mItemState.text);
			Logger.d("orderBy", mItemState.state);
		}
		isSync = true;
		String _tk = mToken;
		if (!TextUtils.isEmpty(mToken)) {
			// When logged in but the list is stale and the token is unchanged, the saved stocks
			// are sent as list with an empty _tk, and isSync is set to false. Without a token the
			// saved list is always sent; if it is empty, the add prompt is shown and no request is
			// made.
			if (isChange && mToken.equals(mLastToken) && !(mStockTables == null || mStockTables.isEmpty())) {
				isSync = false;
				
				params.put("list", getListVale());
				_tk = "";
			}
		} else {
			if (mStockTables == null || mStockTables.isEmpty()) {
				mTitleBar.removeLeftBtn();
				mAddContainer.setVisibility(View.VISIBLE);
				mStockScroollIndicator.setVisibility(View.GONE);
				return;
			}
			params.put("list", getListVale());
			Logger.d("没有登录的数据", "");
		}
		// Recording the token and clearing isChange here means later timer or pull reloads skip
		// the database read until the next pause or token change.
		mLastToken = mToken;
		isChange = false;
		Logger.d("page", mPage);
		Logger.d("token", _tk);
		params.put("_tk", _tk);
		params.put("page", String.valueOf(mPage));
		mRequest.setParams(params);
		// Tagged with the inherited object so the parent class can cancel all of this screen's
		// requests together.
		mRequest.setTag(object);
		if (mRequestQueue == null) {
			mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		mRequestQueue.add(mRequest);
	}

	/**
	 * Serializes each saved stock as an object with marketId and type inside a JSON array. Callers
	 * check beforehand that mStockTables is non-empty; an entry whose put fails is left out.
	 */
	private String getListVale() {
		JSONArray ja = new JSONArray();
		JSONObject json;
		for (StockDetailsInfo table : mStockTables) {
			json = new JSONObject();
			try {
				json.put("marketId", table.marketId);
				json.put("type", table.type);
				ja.put(json);
			} catch (JSONException e) {
				
			}
		}
		Logger.d("getListVale", ja.toString());
		return ja.toString();
	}
	
	/**
	 * The index request has no paging or parameters, and failures are only logged, with no retry.
	 */
	private void loadHuShen() {
		BasePostRequest mHuShenRequest = new BasePostRequest(
				OptionalActivity.this,
				"http://api.news.example/api.php?m=hushenStocksindex/hushenStocksindex.smpauth",
				new Listener<String>() {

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
	
	@Override
	public void cancelRequest() {
		// The pending delayed reload is stopped together with the network requests, so a cancelled
		// screen does not start loading again 10 seconds later.
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		super.cancelRequest();
	}

	@Override
	public void finishLoad() {
		super.finishLoad();
		Logger.d("finishLoad", "");
		if (mPullToRefreshScrollListView != null) {
			mPullToRefreshScrollListView.onRefreshComplete();
		}
	}

	private OnRefreshListener2<ListView> mOnRefreshListener = new OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			if (!isRefreshing) {
				// Pull-down goes back one page when past page 1; on page 1 it simply reloads page
				// 1 with mToRefresh unchanged.
				if (mPage > 1) {
					mToRefresh = 1;
					mPage--;
				}
				loadData();
			}
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (!isRefreshing) {
				// Pull-up moves forward only while mPage is below mPageCount; at the last page it
				// reloads the same page.
				if (mPage < mPageCount) {
					mToRefresh = 2;
					mPage++;
				}
				loadData();
			}
		}
	};

	private void refreshHuShen(String response) {
		Logger.d("refreshHuShen", response);
		BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
		// Each index line is drawn only when both its value and its change are present. The
		// change's sign picks the colour, with zero counted as up, and the text is the value
		// rounded to mShowScale places, two spaces, then the change rounded to 2.
		if (baseResult != null && !TextUtils.isEmpty(baseResult.data)) {
			Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
			clzMap.put("hu", MarketIndexInfo.class);
			clzMap.put("shen", MarketIndexInfo.class);
			Map<String, Object> retMap = JsonUtil.parseJsonMap(
					baseResult.data, clzMap);
			MarketIndexInfo huInfo = (MarketIndexInfo) retMap.get("hu");
			MarketIndexInfo shenInfo = (MarketIndexInfo) retMap.get("shen");
			if (huInfo != null && !TextUtils.isEmpty(huInfo.changeValue) && !TextUtils.isEmpty(huInfo.totalValue)) {
				int compare = MyUtil.compareDecimal(huInfo.changeValue, "0");
				if (compare >= 0) {
					mHuView.setTextColor(getResources().getColor(R.color.up_deep));
				} else {
					mHuView.setTextColor(getResources().getColor(R.color.down_deep));
				}
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(
						huInfo.totalValue, mShowScale));
				sb.append("  ").append(MyUtil.roundDecimal(huInfo.changeValue, 2));
				mHuView.setText(sb.toString());
			}
			if (shenInfo != null && !TextUtils.isEmpty(shenInfo.changeValue) && !TextUtils.isEmpty(shenInfo.totalValue)) {
				int compare = MyUtil.compareDecimal(shenInfo.changeValue, "0");
				if (compare >= 0) {
					mShzhView.setTextColor(getResources().getColor(R.color.up_deep));
				} else {
					mShzhView.setTextColor(getResources().getColor(R.color.down_deep));
				}
				StringBuffer sb = new StringBuffer(MyUtil.roundDecimal(
						shenInfo.totalValue, mShowScale));
				sb.append("  ").append(MyUtil.roundDecimal(shenInfo.changeValue, 2));
				mShzhView.setText(sb.toString());
			}
		}
	}

	/**
	 * Tag attached to each column header: text is the field name sent as element, and state is -1
	 * for unsorted or 0/1 for the direction sent as orderBy.
	 */
	class ItemState {
		String text;
		int state;

		public ItemState(String text, int state) {
			this.text = text;
			this.state = state;
		}
	}

	class MyAsyncTask extends AsyncTask<String, Void, List<StockDetailsInfo>> {

		@Override
		protected List<StockDetailsInfo> doInBackground(String... params) {
			mStockTables = mDbHelper.querySelf();
			List<StockDetailsInfo> infos = new ArrayList<StockDetailsInfo>();
			if (mStockTables != null && !mStockTables.isEmpty()) {
				Logger.d("数据库里面的数据条数", mStockTables.size());
				List<StockDetailsInfo> lists = new ArrayList<StockDetailsInfo>();
				if (mAdapter.getCount() > 0) {
					lists = Arrays.asList(mAdapter.getCurrentInfos());
				}
				boolean isContains = false;
				StockDetailsInfo temp = null;
				tables:
				for (StockDetailsInfo table : mStockTables) {
					if (infos.size() > 50) {
						return infos;
					}

					if (!lists.isEmpty()) {
						if (isContains) {
							lists.remove(temp);
						}
						isContains = false;
						temp = null;
						// reuse the already displayed entry for this stock, if any
						for (StockDetailsInfo info : lists) {
							if (table.marketId.equals(info.marketId) && table.type == info.type) {
								infos.add(info);
								continue tables;
							}
						}
					}
					infos.add(table);
				}
			}
			return infos;
		}

		@Override
		protected void onPostExecute(List<StockDetailsInfo> result) {
			// An empty result shows the add prompt and clears the news preferences. Either way the
			// network request follows, so the server list always replaces the cached one.
			if (result != null && !result.isEmpty()) {
				mAddContainer.setVisibility(View.GONE);
				mStockScroollIndicator.setVisibility(View.VISIBLE);
				if (mHandle != 1)
					mTitleBar.getmBtnLeft().setVisibility(View.VISIBLE);
				mAdapter.setInfos(result.toArray(new StockDetailsInfo[result
						.size()]));
				setRefreshView(View.VISIBLE);
			} else {
				mTitleBar.removeLeftBtn();
				mAddContainer.setVisibility(View.VISIBLE);
				mStockScroollIndicator.setVisibility(View.GONE);
				setRefreshView(View.GONE);
				if (mSPUtil != null)
					mSPUtil.clear();
			}
			
			// 本地缓存读取完毕后，加载网络数据
			loadDataStock();
		}
	}
}
