/*
 * Shows one stock's detail screen: a block of price cells, an upper chart area switched by one
 * radio group, and a lower info area switched by another. Price data is posted to the network when
 * online, or read from the local database when offline. It is parsed into StockBets, written into
 * the cells on the UI thread, and pushed to the current chart page, the current info page and the
 * host activity. A daemon Timer fetches again every minute unless the fragment is paused. A
 * connectivity receiver fetches once a network appears if no response has arrived yet. Child pages
 * report finished refreshes through DataTransferCallback, which ends the pull-to-refresh spinner,
 * and the last network JSON is saved to the database in onDestroy.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.base.FontFragment;
import com.galvirel.cbh21mobile.ui.common.db.MarketDataDBHelper;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.ChartDataElement;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomPullToRefreshScrollView;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomViewPager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OptionalDetailFragment extends FontFragment implements DataTransferCallback {

	/**
	 * Captured in onCreateView and used for network checks, as the request context and for
	 * runOnUiThread, so initPriceInfo must not run before onCreateView.
	 */
	private FragmentActivity activity;
	/** 横向翻页适配器 */
	private ChartFragmentPagerAdapter mChartFragmentPagerAdapter;
	private NewsInfoFragmentPagerAdapter mNewsInfoFragmentPagerAdapter;

	private RequestQueue mRequestQueue = null;

	private CustomPullToRefreshScrollView mPullDownScrollView;

	/** 涨颜色 */
	private int upColor;
	/** 平颜色 */
	private int neutralColor;
	/** 跌颜色 */
	private int downColor;

	/**
	 * Created in onCreateView, then cancelled and set to null in onDestroy, after which
	 * startTimerTask schedules nothing.
	 */
	private Timer timer;
	private UpdatePriceInfo updatePriceInfo;

	/**
	 * Read from the arguments bundle written by newInstance; if there are no arguments, kId and
	 * kName keep their empty-string defaults and type stays 0.
	 */
	private int type;
	private String kId = "";
	private String kName = "";
	private RadioGroup rg_marketInfo;
	private LinearLayout ll_marketInfoContent;
	private RadioGroup rg_newsInfo;
	private LinearLayout ll_newsInfoContent;

	private TextView line1_col1;
	private TextView line1_col2;
	private TextView line1_col3;
	private TextView line1_col4;
	private TextView line2_col1;
	private TextView line2_col2;
	private TextView line2_col3;
	private TextView line2_col4;
	private TextView line2_col5;
	private TextView line3_col1;
	private TextView line3_col2;
	private TextView line3_col3;
	private TextView line3_col4;

	/** 最佳参数 */
	private StockBets sb;
	private TimeChartData timeChartData;
	private StockChartFragment stockChartFragment;
	private StockInfoFragment stockInfoFragment;
	private MarketDataDBHelper marketDataDBHelper;
	/**
	 * Each flag is cleared by its finish callback below, which then asks checkRefreshing whether
	 * the spinner can stop.
	 */
	public boolean isPriceInfoRefreshing = false;
	public boolean isUpPartRefreshing = false;
	public boolean isDownPartRefreshing = false;
	/**
	 * Set only by notifyTx and read only by startTimerTask, to pick the delay before the first
	 * scheduled fetch.
	 */
	private boolean txIsStop = false;
	private long txDelay;

	private CustomViewPager viewPager;

	/**
	 * True between onPause and onResume, so timer ticks and connectivity broadcasts skip fetching
	 * while the screen is not in front.
	 */
	private boolean isPauseAutoUpdate = false;

	/**
	 * True when the last parsed newest value was not above zero; it is handed to chart pages and
	 * makes the timer task cancel itself.
	 */
	private boolean isSuspended = false;

	/**
	 * Holds the last successful network response, which is persisted in onDestroy; isDataRefreshed
	 * turns true with it and stops the connectivity receiver from fetching again.
	 */
	private String stockBetsJson = null;
	private boolean isDataRefreshed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here: arguments, the request queue and the database helper must be ready
		// before initView, because checking the default radio buttons there at once creates child
		// pages from kId, type and sb. They must also be ready before initPriceInfo uses them.
		activity = getActivity();
		if (getArguments() != null) {
			kId = getArguments().getString("kId");
			kName = getArguments().getString("kName");
			type = getArguments().getInt("type");
		}
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		marketDataDBHelper = MarketDataDBHelper.getInstance(activity);

		upColor = getResources().getColor(R.color.up_deep);
		downColor = getResources().getColor(R.color.down_deep);
		neutralColor = getResources().getColor(R.color.black);

		View view = inflater.inflate(R.layout.optional_detail_content_fragment,
				null);
		initView(view);
		initPriceInfo();
		timer = new Timer(true);
		startTimerTask();
		return view;
	}

	/**
	 * A TimerTask cannot be scheduled twice, so any old task is cancelled and a new one is built.
	 * The first run waits 60000 ms unless notifyTx reported a stop, and the period is always 60000
	 * ms; for example, after notifyTx(true, 5000) the first fetch comes after 5 s, then one every
	 * minute.
	 */
	private void startTimerTask() {
		if (timer != null) {
			if (updatePriceInfo != null) {
				updatePriceInfo.cancel();
			}
			long delay = 60000l;
			if (txIsStop) {
				delay = txDelay;
			}
			updatePriceInfo = new UpdatePriceInfo();
			timer.schedule(updatePriceInfo, delay, 60000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPauseAutoUpdate = false;
		// Registered here and unregistered in onPause so the pair always balances across resume
		// and pause cycles.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPauseAutoUpdate = true;
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Stores the values in a bundle so they are read back in onCreateView when the view is built.
	 */
	public static OptionalDetailFragment newInstance(String kId, String kName,
			int type) {
		OptionalDetailFragment fragment = new OptionalDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("kId", kId);
		bundle.putString("kName", kName);
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Entry point for pull-to-refresh: fetches the price block again and asks whichever chart and
	 * info pages are current to reload.
	 */
	public void reloadData() {
		initPriceInfo();
		if (stockChartFragment != null) {
			stockChartFragment.reloadData();
		}
		if (stockInfoFragment != null) {
			stockInfoFragment.reloadData();
		}
	}

	/**
	 * Completes the spinner only if it is showing, so extra calls do nothing.
	 */
	public void finishLoad() {
		if (mPullDownScrollView != null && mPullDownScrollView.isRefreshing()) {
			mPullDownScrollView.onRefreshComplete();
		}
	}

	private void initView(View view) {
		mPullDownScrollView = (CustomPullToRefreshScrollView) view
				.findViewById(R.id.scrollview);
		mPullDownScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						reloadData();
					}
				});

		rg_marketInfo = (RadioGroup) view.findViewById(R.id.rg_marketInfo);
		ll_marketInfoContent = (LinearLayout) view
				.findViewById(R.id.ll_marketInfoContent);

		rg_newsInfo = (RadioGroup) view.findViewById(R.id.rg_newsInfo);
		ll_newsInfoContent = (LinearLayout) view
				.findViewById(R.id.ll_newsInfoContent);

		line1_col1 = (TextView) view.findViewById(R.id.line1_col1);
		line1_col2 = (TextView) view.findViewById(R.id.line1_col2);
		line1_col3 = (TextView) view.findViewById(R.id.line1_col3);
		line1_col4 = (TextView) view.findViewById(R.id.line1_col4);
		line2_col1 = (TextView) view.findViewById(R.id.line2_col1);
		line2_col2 = (TextView) view.findViewById(R.id.line2_col2);
		line2_col3 = (TextView) view.findViewById(R.id.line2_col3);
		line2_col4 = (TextView) view.findViewById(R.id.line2_col4);
		line2_col5 = (TextView) view.findViewById(R.id.line2_col5);
		line3_col1 = (TextView) view.findViewById(R.id.line3_col1);
		line3_col2 = (TextView) view.findViewById(R.id.line3_col2);
		line3_col3 = (TextView) view.findViewById(R.id.line3_col3);
		line3_col4 = (TextView) view.findViewById(R.id.line3_col4);

		// Both adapters use the child fragment manager, so pages live inside this fragment; they
		// drive no ViewPager, because the radio listeners call them by hand.
		mChartFragmentPagerAdapter = new ChartFragmentPagerAdapter(
				getChildFragmentManager());
		mNewsInfoFragmentPagerAdapter = new NewsInfoFragmentPagerAdapter(
				getChildFragmentManager());

		// The listeners are set before the setChecked calls below, so checking the hour and news
		// buttons creates those default pages immediately.
		rg_marketInfo
				.setOnCheckedChangeListener(new UpPartCheckedChangeLister(
						mChartFragmentPagerAdapter, ll_marketInfoContent));
		rg_newsInfo
				.setOnCheckedChangeListener(new DownPartCheckedChangeLister(
						mNewsInfoFragmentPagerAdapter, ll_newsInfoContent));

		((RadioButton) rg_marketInfo.findViewById(R.id.rb_hour))
				.setChecked(true);
		((RadioButton) rg_newsInfo.findViewById(R.id.rb_news)).setChecked(true);
	}

	@Override
	public void updateOrdersData(TimeChartData tcd) {
		// Stores chart data handed over by a child page; getOrdersData returns it, or null until a
		// page has set it.
		timeChartData = tcd;
	}

	@Override
	public TimeChartData getOrdersData() {
		return timeChartData;
	}

	/**
	 * Marks the price block as refreshing. When online, it queues a POST whose success handler
	 * parses and keeps the JSON and whose error handler clears the flag. When offline, it reads
	 * the cached stock_bets column for kId and type; if nothing is cached, no cell changes and the
	 * flag stays set.
	 */
	private void initPriceInfo() {
		isPriceInfoRefreshing = true;
		if (MyUtil.hasInternet(activity)) {
			Map<String, String> params = RequestParamsUtil.getStockBetsRequestParams(type, kId);
					
			BasePostRequest pr = new BasePostRequest(
					activity,
					"http://api.stockapp.example/api.php?m=stockBets/stockBets.smpauth",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							handleJsonResponse(response);
							stockBetsJson = response;
							isDataRefreshed = true;
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							isPriceInfoRefreshing = false;
							finishPriceInfoRefresh();

						}
					});
			pr.setParams(params);
			// The tag lets onDestroy cancel this request through cancelAll(this).
			pr.setTag(this);
			mRequestQueue.add(pr);
		} else {
			String ret = marketDataDBHelper.readSingleStringColumn(
					"stock_bets", kId, type);
			if (ret != null) {
				handleJsonResponse(ret);
			}
		}

	}

	/**
	 * Parsing runs on the calling thread, which may be the Timer thread. Cell updates touch views,
	 * so they are posted to the UI thread. The runnable reads the field sb when it runs, so it
	 * shows the latest parse.
	 */
	private void handleJsonResponse(String json) {
		sb = JsonParser.parseStockBets(json);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updatePriceInfo(sb);
				isPriceInfoRefreshing = false;
				if (stockChartFragment != null) {
					stockChartFragment.setStockBets(sb);
				}
				if (stockInfoFragment != null) {
					stockInfoFragment.setStockBets(sb);
				}
				finishPriceInfoRefresh();
			}
		});
	}

	/**
	 * A null element leaves every cell unchanged. The element also sets isSuspended, fills the
	 * third row, and passes the name and bets to the host, which must be an OptionalDetailActivity
	 * for the cast; it is skipped while detached.
	 */
	private void updatePriceInfo(ChartDataElement cde) {
		if (cde != null) {
			if (cde.getNewestValue() > 0) {
				isSuspended = false;
			} else {
				isSuspended = true;
			}
			updateVariablePriceInfo(cde);
			checkAndAsign(cde.getTotalPrice(), line3_col1);
			checkAndAsign(cde.getFlowPrice(), line3_col2);
			checkAndAsign(cde.getPeRatioB(), line3_col3);
			checkAndAsign(cde.getPbRatio(), line3_col4);

			OptionalDetailActivity activity = (OptionalDetailActivity) getActivity();
			if (activity != null) {
				activity.setStockName(cde.getStockName());
				activity.setStockBets(sb);
			}
		}
	}

	/**
	 * Shows the "--" placeholder in the neutral colour.
	 */
	private void invalidTextView(TextView textView) {
		textView.setTextColor(neutralColor);
		textView.setText("--");
	}

	/**
	 * With a positive newest value, the change-rate and change cells and the newest price take the
	 * colour of the change's sign. High, open and low are coloured against yesterday's price from
	 * sb, which is 0 when sb is null, so any positive price then shows as up. For example,
	 * yesterday 10.00, high 10.50 gives up and low 9.80 gives down. Otherwise all nine variable
	 * cells show "--".
	 */
	private void updateVariablePriceInfo(ChartDataElement cde) {
		float yesterdayPrice = 0f;
		if (cde.getNewestValue() > 0) {
			checkAndAsign(MyUtil.clipTwoDecimalFillZero(cde.getNewestValue()), line1_col1);

			if (cde.getChangeValue() > 0) {
				line1_col1.setTextColor(upColor);
				line2_col1.setTextColor(upColor);
				line2_col2.setTextColor(upColor);
			} else if (cde.getChangeValue() < 0) {
				line1_col1.setTextColor(downColor);
				line2_col1.setTextColor(downColor);
				line2_col2.setTextColor(downColor);
			} else {
				line1_col1.setTextColor(neutralColor);
				line2_col1.setTextColor(neutralColor);
				line2_col2.setTextColor(neutralColor);
			}
			if (sb != null) {
				yesterdayPrice = sb.getYesterdayPrice();
			}
			compareClosePriceAndAsign(cde.getHeightPrice(), yesterdayPrice,
					line1_col2);
			compareClosePriceAndAsign(cde.getOpenPrice(), yesterdayPrice,
					line1_col3);
			compareClosePriceAndAsign(cde.getLowPrice(), yesterdayPrice,
					line2_col3);
			checkAndAsign(String.valueOf(cde.getChangeValue()), line2_col2);
			String temp = "--";
			// Appends a percent sign only if one is missing: "1.23" becomes "1.23%", "1.23%" is
			// kept, and an empty rate leaves "--".
			if (!TextUtils.isEmpty(cde.getsChangeRate())) {
				if (!cde.getsChangeRate().contains("%")) {
					temp = cde.getsChangeRate() + "%";
				} else {
					temp = cde.getsChangeRate();
				}
			}
			checkAndAsign(temp, line2_col1);
			checkAndAsign(cde.getsVolume(), line1_col4);
			// The percent sign is added only when type is 1 and the text lacks one; other types
			// show the raw text. An insignificant rate passes an empty string to checkAndAsign.
			if (!MyUtil.isInsignificant(cde.getsTurnOverRate())) {
				if (cde.getsTurnOverRate().contains("%")
						|| 1 != type) {
					temp = cde.getsTurnOverRate();
				} else {
					temp = cde.getsTurnOverRate() + "%";
				}
			} else {
				temp = "";
			}
			checkAndAsign(temp, line2_col4);
			checkAndAsign(cde.getsVolumePrice(), line2_col5);

		} else {
			invalidTextView(line1_col1);
			invalidTextView(line1_col2);
			invalidTextView(line1_col3);
			invalidTextView(line1_col4);
			invalidTextView(line2_col1);
			invalidTextView(line2_col2);
			invalidTextView(line2_col3);
			invalidTextView(line2_col4);
			invalidTextView(line2_col5);
		}
	}

	/**
	 * An insignificant value shows "--" in neutral; otherwise only the text changes and the cell
	 * keeps its current colour.
	 */
	private void checkAndAsign(String value, TextView textView) {
		if (MyUtil.isInsignificant(value)) {
			textView.setTextColor(neutralColor);
			textView.setText("--");
		} else {
			textView.setText(value);
		}
	}

	/**
	 * Formats to two decimals, then colours by comparison with the reference price; for example,
	 * 10.5 against 10.0 shows "10.50" in the up colour.
	 */
	private void compareClosePriceAndAsign(float aPrice, float closePrice,
			TextView textView) {
		String str = MyUtil.clipTwoDecimalFillZero(aPrice);
		if (MyUtil.isInsignificant(str)) {
			textView.setTextColor(neutralColor);
			textView.setText("--");
		} else {
			if (aPrice > closePrice) {
				textView.setTextColor(upColor);
			} else if (aPrice < closePrice) {
				textView.setTextColor(downColor);
			} else {
				textView.setTextColor(neutralColor);
			}
			textView.setText(str);
		}
	}

	/**
	 * The host activity as a callback; if the cast fails, the exception is printed and this stays
	 * null. Only switchScreen(StockBets, int) uses it.
	 */
	protected DataTransferCallback mDtc;

	@Override
	public void onAttach(Activity activity) {
		try {
			mDtc = (DataTransferCallback) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onAttach(activity);
	}

	/**
	 * Cancels requests tagged with this fragment, stops the task and the timer, and saves the last
	 * network JSON so that a later offline initPriceInfo can read it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
		}
		if (updatePriceInfo != null) {
			updatePriceInfo.cancel();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (!TextUtils.isEmpty(stockBetsJson)) {
			marketDataDBHelper.writeStockBetsJson(kId, kName, type,
					stockBetsJson);
		}
		
	}

	/**
	 * Lets a child page show another element in the variable cells only; resumePriceInfo restores
	 * every cell from the last parsed sb.
	 */
	@Override
	public void resetPriceInfo(ChartDataElement element) {
		updateVariablePriceInfo(element);
	}

	@Override
	public void resumePriceInfo() {
		updatePriceInfo(sb);
	}

	/** 刷新价格信息 */
	class UpdatePriceInfo extends TimerTask {

		/**
		 * Runs on the Timer thread. When the stock is suspended it cancels itself so no later runs
		 * occur, but this run still fetches unless the fragment is paused.
		 */
		@Override
		public void run() {
			if (isSuspended && updatePriceInfo != null) {
				updatePriceInfo.cancel();
			}
			if (!isPauseAutoUpdate) {
				initPriceInfo();
			}
		}
	}

	/**
	 * getItem is keyed by radio button id, because DownPartCheckedChangeLister passes the checked
	 * id as the position; any other id yields the news page. Each page reports back to this
	 * fragment, and the handicap page also receives the current sb.
	 */
	class NewsInfoFragmentPagerAdapter extends FragmentPagerAdapter {

		public NewsInfoFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			StockInfoFragment f;
			switch (position) {
			case R.id.rb_handicap:
				f = HandicapFragment.newInstance(kId, type, sb);
				break;
			case R.id.rb_announce:
				f = AnnounceFragment.getInstance(kId, type);
				break;
			case R.id.rb_f10:
				f = F10Fragment.getInstance(kId, type);
				break;
			case R.id.rb_analyst:
				f = AnalystFragment.getInstance(kId, type);
				break;
			default:
				f = NewsFragment.getInstance(kId, type);
			}
			f.setFragmentDtc(OptionalDetailFragment.this);
			return f;
		}

		@Override
		public int getCount() {
			return 6;
		}

	}

	/** 内容切换tab */
	private class DownPartCheckedChangeLister implements
			RadioGroup.OnCheckedChangeListener {

		private FragmentPagerAdapter pagerAdapter;
		private ViewGroup container;

		public DownPartCheckedChangeLister(FragmentPagerAdapter pagerAdapter,
				ViewGroup container) {
			this.pagerAdapter = pagerAdapter;
			this.container = container;
		}

		/**
		 * instantiateItem with the checked id as position reuses an existing page when the manager
		 * already holds one for that id, and creates it through getItem otherwise. setPrimaryItem
		 * and finishUpdate then mark it current and commit the transaction.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			stockInfoFragment = (StockInfoFragment) pagerAdapter.instantiateItem(
					container, checkedId);
			pagerAdapter.setPrimaryItem(container, 0, stockInfoFragment);
			pagerAdapter.finishUpdate(container);
		}

	}

	/**
	 * The stored pager is handed to each chart page only as getItem creates it.
	 */
	public void setViewPager(CustomViewPager vg) {
		this.viewPager = vg;
	}

	/** 获取最佳参数 */
	public StockBets getStockBets() {
		return sb;
	}

	/**
	 * These callbacks are accepted but do nothing in this fragment.
	 */
	@Override
	public void turnPage(int turnTo) {
		
	}

	@Override
	public void switchScreen(int checkedButtonId) {
		
	}

	@Override
	public void showProgress() {
		
	}

	@Override
	public void hideProgress() {
		
	}

	/**
	 * Each chart page is configured at creation with this fragment's current type, id, name, bets,
	 * scroll view, radio group, pager and suspended state.
	 */
	class ChartFragmentPagerAdapter extends FragmentPagerAdapter {

		public ChartFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			StockChartFragment f;
			switch (position) {
			case R.id.rb_fiveday:
				f = FiveDayChartFragment.getInstance();
				break;
			case R.id.rb_dayK:
				f = DayChartFragment.getInstance();
				break;
			case R.id.rb_weekK:
				f = WeekChartFragment.getInstance();
				break;
			case R.id.rb_monthK:
				f = MonthChartFragment.getInstance();
				break;
			default:
				f = HourChartFragment.getInstance();
			}
			f.setType(type);
			f.setkId(kId);
			f.setkName(kName);
			f.setStockBets(sb);
			f.setScrollView(mPullDownScrollView);
			f.setRgMarketInfo(rg_marketInfo);
			f.setViewPager(viewPager);
			f.setDataTransferCallback(OptionalDetailFragment.this);
			f.setSuspended(isSuspended);
			return f;
		}

		@Override
		public int getCount() {
			return 5;
		}

	}

	/** 内容切换tab */
	private class UpPartCheckedChangeLister implements RadioGroup.OnCheckedChangeListener {

		private FragmentPagerAdapter pagerAdapter;
		private ViewGroup container;

		public UpPartCheckedChangeLister(FragmentPagerAdapter pagerAdapter,
				ViewGroup container) {
			this.pagerAdapter = pagerAdapter;
			this.container = container;
		}

		/**
		 * setSuspended is called on every selection because a reused page keeps the value it had
		 * when it was created.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			stockChartFragment = (StockChartFragment) pagerAdapter
					.instantiateItem(container, checkedId);
			stockChartFragment.setSuspended(isSuspended);
			pagerAdapter.setPrimaryItem(container, 0, stockChartFragment);
			pagerAdapter.finishUpdate(container);
		}

	}

	/**
	 * Clears the price-block flag, then lets checkRefreshing decide whether to end the spinner.
	 */
	@Override
	public void finishPriceInfoRefresh() {
		isPriceInfoRefreshing = false;
		checkRefreshing();
	}

	@Override
	public void finishUpPartRefresh() {
		isUpPartRefreshing = false;
		checkRefreshing();
	}

	@Override
	public void finishDownPartRefresh() {
		isDownPartRefreshing = false;
		checkRefreshing();
	}

	/**
	 * Ends the pull-to-refresh spinner when neither isDownPartRefreshing nor isUpPartRefreshing is
	 * set.
	 */
	public void checkRefreshing() {
		if (!isDownPartRefreshing && !isUpPartRefreshing && !isDownPartRefreshing) {
			finishLoad();
		}
	}
	
	/**
	 * Records whether a child page reported a stop and its delay, both consumed by startTimerTask.
	 */
	@Override
	public void notifyTx(boolean isStop, long delay) {
		txIsStop = isStop;
		txDelay = delay;
	}
	
	/**
	 * On any connectivity change with an available network, it fetches only if no network response
	 * has arrived yet and the fragment is not paused.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
            	if(!isDataRefreshed && !isPauseAutoUpdate){
            		initPriceInfo();
            	}
            }
		}
	};

	/**
	 * Forwards the chosen screen and current bets to the host activity through mDtc.
	 */
	@Override
	public void switchScreen(StockBets sb, int checkedButtonId) {
		mDtc.switchScreen(sb, checkedButtonId);
	}

}
