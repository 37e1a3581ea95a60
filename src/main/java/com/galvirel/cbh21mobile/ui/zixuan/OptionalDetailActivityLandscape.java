/*
 * Shows a landscape detail screen for a list of stocks passed in by the launching intent, with one
 * pager page per stock and a grid of price cells above the pager. onCreate reads the list, the
 * start position, bets already loaded for that stock and a chart button id, then builds the pager
 * and fills the grid. Each page change runs refreshPage to point kId, type, title and the
 * add/remove button at the selected stock. It then reuses the bets cached in stockBetsArray for
 * that index or fetches them with a Volley POST. Back or switchScreen(int) hands the current list,
 * position, bets and button id back to the caller and finishes.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.ChartDataElement;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.OptionalDetailFragmentLandscape;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.StockChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomViewPager;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptionalDetailActivityLandscape extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, DataTransferCallback {
	/**
	 * Whether the selected stock is already in the self-chosen database; refreshPage sets it and
	 * the click handler flips it, and it decides whether a click removes or adds.
	 */
	private boolean isSelfChoosen = false;
	/**
	 * kId, title and type mirror the selected stock; refreshPage sets them, requestData sends kId
	 * and type, and type also controls the turnover "%" suffix.
	 */
	private String kId = "";
	private String title = "";
	private Button left_second_btn;
	private TextView tv_title;
	private TextView tv_title_small;
	private int type;
	private TextView line1_col1, line1_col2, line1_col3, line1_col4;
	private TextView line2_col1, line2_col2, line2_col3, line2_col4,line2_col5;
	private TextView line3_col1, line3_col2, line3_col3, line3_col4;
	/**
	 * Loaded once in onCreate: upColor marks values above the reference, downColor below,
	 * neutralColor equal or missing.
	 */
	private int neutralColor, upColor, downColor;
	private RequestQueue mRequestQueue = null;
	private BasePostRequest request;
	private SelfStockDBHelper selfStockDBHelper;
	/**
	 * Written both by refreshPage and by the adapter's getItem, so the last writer wins.
	 */
	private StockDetailsInfo stockTable;
	private ArrayList<StockDetailsInfo> stockTables;
	/**
	 * Index of the page on screen; request listeners compare their own index against it to drop
	 * late results.
	 */
	private int stockPosition;
	/**
	 * Bets for the page on screen; null after a failed request, which leaves the grid dashed.
	 */
	private StockBets stockBets;
	/**
	 * One slot per stock, parallel to stockTables; a null slot means that page's bets are not
	 * loaded yet.
	 */
	private StockBets[] stockBetsArray;
	
	private CustomViewPager viewPager;
	/**
	 * Given to every new fragment and returned to the caller; defaults to R.id.rb_hour when the
	 * intent has none.
	 */
	private int checkedButtonId;
	private StockChartFragment stockChartFragment;
	/**
	 * The fragment attached most recently, which is told the selected position in refreshPage.
	 */
	private OptionalDetailFragmentLandscape attachedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.optional_detail_activity_land);

		mRequestQueue = CBH21Application.getInstance().getRequestQueue();
		upColor = getResources().getColor(R.color.up_deep);
		downColor = getResources().getColor(R.color.down_deep2);
		neutralColor = getResources().getColor(R.color.black);
		selfStockDBHelper = SelfStockDBHelper.getInstance(this);
		// Views must be looked up before the intent block, which may disable left_second_btn, and
		// before initView uses viewPager.
		setView();
		
		Intent intent = getIntent();
		// Without a "market" extra, stockTables and stockBetsArray stay null, the adapter reports
		// zero pages and refreshPage returns early.
		Serializable serialObj = intent.getSerializableExtra("market");
		if (serialObj != null) {
			stockTables = (ArrayList<StockDetailsInfo>) serialObj;
			stockPosition = intent.getIntExtra("position", 0);
			stockBets = (StockBets)intent.getSerializableExtra("stockBets");
			checkedButtonId = intent.getIntExtra("checkedButtonId", R.id.rb_hour);
			// The cast above already returned a non-null list here. This branch only guards
			// the case where the list is missing, and disables the add or remove button.
			if(stockTables == null) {
				stockTables = new ArrayList<StockDetailsInfo>();
				left_second_btn.setEnabled(false);
			} else {
				int size = stockTables.size();
				stockBetsArray = new StockBets[size];
				// Seeds the start page's slot with the caller's bets so swiping back to it reuses
				// them; stockPosition must be below size or this throws.
				stockBetsArray[stockPosition] = stockBets;
			}
		}
		initView();
		// Shows the handed-over bets; if they are null every cell becomes "--".
		initPriceInfo();
	}
	
	/**
	 * Resets the color as well, so an old up or down color never stays on a dash.
	 */
	private void invalidTextView(TextView tv) {
		tv.setTextColor(neutralColor);
		tv.setText("--");
	}
	
	private void initPriceInfo() {
		updatePriceInfo(stockBets);
		if(stockChartFragment != null) {
			stockChartFragment.setStockBets(stockBets);
		}		
	}

	/**
	 * Clears the grid first so the previous stock's numbers are not shown while waiting;
	 * refreshPage must already have set type and kId for the selected page.
	 */
	private void requestData() {
		invalidPriceInfo();
		Map<String, String> params = RequestParamsUtil.getStockBetsRequestParams(type, kId);
		// The listener stores the result in stockBetsArray for the page that sent the request. It
		// only updates the shared stockBets field and the display while that page is still shown.
		final int requestPosition = stockPosition;
		request = new BasePostRequest(this, "http://api.newsapp.example/api.php?m=stockBets/stockBets.smpauth", new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				StockBets bets = JsonParser.parseStockBets(result);
				// The result is cached even when the user has moved on, so selecting that page
				// later needs no new request.
				stockBetsArray[requestPosition] = bets;
				if (requestPosition != stockPosition) {
					return;
				}
				stockBets = bets;
				updatePriceInfo(stockBets);							
				if(stockChartFragment != null){
					stockChartFragment.setStockBets(stockBets);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The slot stays null on error, so selecting the page again retries the request.
				error.printStackTrace();
				if (requestPosition != stockPosition) {
					return;
				}
				// Clearing stockBets stops later comparisons and back2Portrait from carrying the
				// previous stock's bets.
				stockBets = null;
				updatePriceInfo(stockBets);
			}
		});
		request.setParams(params);
		// The tag lets onDestroy cancel every pending request of this activity with
		// cancelAll(this).
		request.setTag(this);
		mRequestQueue.add(request);
	}
	
	/**
	 * A null element dashes all 13 cells; otherwise the variable cells, the four line3 values and
	 * possibly the title are filled.
	 */
	private void updatePriceInfo(ChartDataElement cde) {
		if (cde == null) {
			invalidPriceInfo();
		} else {
			updateVariablePriceInfo(cde);
			checkAndAsign(cde.getTotalPrice(), line3_col1);
			checkAndAsign(cde.getFlowPrice(), line3_col2);
			checkAndAsign(cde.getPeRatioB(), line3_col3);
			checkAndAsign(cde.getPbRatio(), line3_col4);
			setStockName(cde.getStockName());			
		}
	}
	
	/**
	 * Only a positive newest value counts as data; zero or negative dashes the nine variable
	 * cells. The sign of the change value colors the newest value, change and rate, e.g. 0.35
	 * gives upColor and -0.2 downColor.
	 */
	private void updateVariablePriceInfo(ChartDataElement cde) {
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
			
			// Yesterday's price comes from the stockBets field, not from cde, so even a
			// fragment-supplied element is compared against the shown page's bets. If there are no
			// bets it is 0, and every positive price is colored up, e.g. a high of 10.5 against
			// 10.2 is up and a low of 10.0 is down.
			float yesterdayPrice = 0;
			if(stockBets != null) {
				yesterdayPrice = stockBets.getYesterdayPrice();
			}
			compareClosePriceAndAsign(cde.getHeightPrice(), yesterdayPrice, line1_col2);
			compareClosePriceAndAsign(cde.getOpenPrice(), yesterdayPrice, line1_col3);
			compareClosePriceAndAsign(cde.getLowPrice(), yesterdayPrice, line2_col3);
			
			// Printed with String.valueOf, so the float keeps Java's own formatting, e.g. "-1.0",
			// rather than two fixed decimals.
			checkAndAsign(String.valueOf(cde.getChangeValue()), line2_col2);
			String temp = cde.getsChangeRate();
			// A "%" is appended only when missing, e.g. "2.15" becomes "2.15%"; null is passed on
			// unchanged to checkAndAsign.
			if (temp != null && !temp.contains("%")) {
				temp = new StringBuilder(String.valueOf(cde.getsChangeRate())).append("%").toString();
			}
			checkAndAsign(temp, line2_col1);
			
			checkAndAsign(cde.getsVolume(), line1_col4);
			temp = cde.getsTurnOverRate();
			// type 为 1 时 turnoverrate 未拼接单位%
			if (!MyUtil.isInsignificant(cde.getsTurnOverRate())) {
				// Other types, and values already containing "%", keep their text as given.
				if (!cde.getsTurnOverRate().contains("%") && 1 == type) {
					temp = new StringBuilder(String.valueOf(cde.getsTurnOverRate())).append("%").toString();
				} else {
					temp = cde.getsTurnOverRate();
				}
			}
			checkAndAsign(temp, line2_col4);
			checkAndAsign(cde.getsVolumePrice(), line2_col5);
		} else {
			invalidVariablePriceInfo();			
		}
	}
	
	private void invalidPriceInfo() {
		invalidVariablePriceInfo();
		invalidTextView(line3_col1);
		invalidTextView(line3_col2);
		invalidTextView(line3_col3);
		invalidTextView(line3_col4);
	}
	private void invalidVariablePriceInfo() {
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

	/**
	 * Sets text only; callers handle color separately.
	 */
	private void checkAndAsign(String target, TextView tv) {
		if (MyUtil.isInsignificant(target)) {
			tv.setText("--");
		} else {
			tv.setText(target);
		}
	}
	
	/**
	 * A non-positive price leaves the cell's text and color exactly as they were, instead of
	 * dashing it.
	 */
	private void compareClosePriceAndAsign(float aPrice, float closePrice, TextView aTv) {
		if(aPrice > 0) {
			if (aPrice > closePrice) {
				aTv.setTextColor(upColor);
			} else if (aPrice < closePrice) {
				aTv.setTextColor(downColor);
			} else {
				aTv.setTextColor(neutralColor);
			}
			String temp = MyUtil.clipTwoDecimalFillZero(aPrice);
			if (MyUtil.isInsignificant(temp)) {
				aTv.setText("--");
			} else {
				aTv.setText(temp);
			}
		}
	}
	
	private void setView() {
		/*----------last_full row------------*/
		line1_col1 = (TextView) findViewById(R.id.line1_col1);
		line1_col2 = (TextView) findViewById(R.id.line1_col2);
		line1_col3 = (TextView) findViewById(R.id.line1_col3);
		line1_col4 = (TextView) findViewById(R.id.line1_col4);

		line2_col1 = (TextView) findViewById(R.id.line2_col1);
		line2_col2 = (TextView) findViewById(R.id.line2_col2);
		line2_col3 = (TextView) findViewById(R.id.line2_col3);
		line2_col4 = (TextView) findViewById(R.id.line2_col4);
		line2_col5 = (TextView) findViewById(R.id.line2_col5);
		
		/*----------last_small row------------*/
		line3_col1 = (TextView) findViewById(R.id.line3_col1);
		line3_col2 = (TextView) findViewById(R.id.line3_col2);
		line3_col3 = (TextView) findViewById(R.id.line3_col3);
		line3_col4 = (TextView) findViewById(R.id.line3_col4);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title_small = (TextView) findViewById(R.id.tv_title_small);
		left_second_btn = (Button) findViewById(R.id.left_second_btn);
		
		viewPager = (CustomViewPager)findViewById(R.id.vPager);
		// Keeps two pages on each side of the current one alive in the pager.
		viewPager.setOffscreenPageLimit(2);
	}

	/**
	 * The start item is set before the listener is registered, so no onPageSelected fires for it
	 * and refreshPage is called directly.
	 */
	private void initView() {
		FragmentManager fm = this.getSupportFragmentManager();
		mPageAdapter = new MyFragmentPageAdapter(fm);
		viewPager.setAdapter(mPageAdapter);
		viewPager.setCurrentItem(stockPosition);
		refreshPage(stockPosition);
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Copies the stock's id, name and type and checks the database. It binds a new click listener
	 * to this stock; get throws if position is outside the list.
	 */
	private void refreshPage(int position) {
		if (stockTables == null) {
			return;
		}
		if (attachedFragment != null) {
			attachedFragment.setSelectingPagePos(position);
		}
		
		stockTable = stockTables.get(position);
		kId = stockTable.marketId;
		title = stockTable.marketName;
		type = stockTable.type;
		isSelfChoosen = selfStockDBHelper.stockTableIsExists(stockTable);
		stockPosition = position;

		tv_title.setText(title);
		tv_title_small.setText(kId);
		left_second_btn.setBackgroundResource(isSelfChoosen ? R.drawable.subtract_selector : R.drawable.add_selector);
		left_second_btn.setOnClickListener(new SelfChooseBtnOnClick(stockTable));
	}

	/**
	 * Fills the title only while it is empty or "--". It also stores the name in the list entry,
	 * so the add button, which refuses empty names, works and the name travels back to the caller.
	 * Any exception here is printed and ignored.
	 */
	public void setStockName(String stockName) {
		if(TextUtils.isEmpty(title) || "--".equals(title)){
			title = stockName;
			tv_title.setText(title);
			try{
				if(!MyUtil.isInsignificant(stockName) && stockTables != null){
					StockDetailsInfo stockDetailsInfo = stockTables.get(stockPosition);
					if(MyUtil.isInsignificant(stockDetailsInfo.marketName)){
						stockDetailsInfo.marketName = stockName;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes only the variable cells; line3 and the title keep their values until resumePriceInfo
	 * redraws everything from stockBets.
	 */
	public void resetPriceInfo(ChartDataElement cde) {
		updateVariablePriceInfo(cde);
	}
	
	public void resumePriceInfo() {
		updatePriceInfo(stockBets);
	}

	/**
	 * Bound to one stock, but it reads and writes the activity's isSelfChoosen and button.
	 */
	class SelfChooseBtnOnClick implements View.OnClickListener {
		private StockDetailsInfo stockTable;
		public SelfChooseBtnOnClick(StockDetailsInfo stockTable) {
			this.stockTable = stockTable;
		}

		@Override
		public void onClick(View v) {
			// Refuses with a toast while the stock's name is still unknown.
			if (MyUtil.isInsignificant(stockTable.marketName)) {
				Toast.makeText(OptionalDetailActivityLandscape.this, "请稍后再操作，数据未加载完毕", Toast.LENGTH_SHORT).show();
				return;
			}

			if (isSelfChoosen) {
				// State, button and push tags change only when the database reports a successful
				// removal; the tag has the form "stock_<marketId>_<type>".
				if (selfStockDBHelper.removeStockTable(stockTable)) {
					Toast.makeText(OptionalDetailActivityLandscape.this,
							"已将" + stockTable.marketName + "(" + stockTable.marketId + ")从自选股删除", Toast.LENGTH_SHORT).show();
					isSelfChoosen = false;
					left_second_btn.setBackgroundResource(R.drawable.add_selector);
					List<String> delTags = new ArrayList<String>();
					delTags.add("stock_" + stockTable.marketId + "_" + stockTable.type);
					PushManager.delTags(getApplicationContext(), delTags);
				}
			} else {
				// This branch shows the toast and inserts the row, then switches the button to the
				// remove look; it registers no push tag.
				Toast.makeText(OptionalDetailActivityLandscape.this,
						"已将" + stockTable.marketName + "(" + stockTable.marketId + ")加入自选股", Toast.LENGTH_SHORT).show();
				selfStockDBHelper.insert(stockTable);
				isSelfChoosen = true;
				left_second_btn.setBackgroundResource(R.drawable.subtract_selector);
			}
		}
	}
	
	class TurnPageOnClick implements View.OnClickListener {
		private int position;
		public TurnPageOnClick(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// setCurrentItem fires no selection event when the target is already current, so
			// refreshPage is also called directly.
			viewPager.setCurrentItem(position);
			refreshPage(position);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

	@Override
	public void onPageSelected(int position) {
		Logger.d("", "onPageSelected");
		refreshPage(position);
		if(stockBetsArray == null || position < 0 || position >= stockBetsArray.length) {
			return;
		}
		StockBets bets = stockBetsArray[position];
		if(bets == null) {
			requestData();
		} else {
			stockBets = bets;
			initPriceInfo();
		}		
	}

	@Override
	public void switchScreen(StockBets bets, int checkedButtonId) {
	}
	
	/**
	 * The argument is ignored; the checkedButtonId field is what gets returned.
	 */
	@Override
	public void switchScreen(int checkedButtonId) {
		back2Portrait();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the caller gets the result intent instead of a plain finish; other
		// keys behave as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2Portrait();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void back2Portrait() {
		Intent intent = new Intent();
		// These extras mirror the ones read in onCreate ("market", "position", "stockBets",
		// "checkedButtonId"). The caller can then restore the same stock, page and chart button,
		// and it receives SWITCH_SCREEN_RESULT_CODE.
		intent.putExtra("market", stockTables);
		intent.putExtra("position", stockPosition);
		intent.putExtra("stockBets", stockBets);
		intent.putExtra("checkedButtonId", checkedButtonId);
		OptionalDetailActivityLandscape.this.setResult(Constant.SWITCH_SCREEN_RESULT_CODE, intent);
		OptionalDetailActivityLandscape.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Pending responses would otherwise still arrive after destruction and touch this
		// activity's views.
		super.onDestroy();
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Every attached fragment is cast, and the last one attached wins, which may be an
		// offscreen neighbour.
		attachedFragment = (OptionalDetailFragmentLandscape)fragment;
	}

	@Override
	public void turnPage(int turnTo) {
		// Same steps as TurnPageOnClick: move the pager, then refresh the header directly.
		viewPager.setCurrentItem(turnTo);
		refreshPage(turnTo);
	}
	
	public class MyFragmentPageAdapter extends FragmentPagerAdapter {
		public MyFragmentPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One page per stock; zero pages when no list was given.
			return stockTables != null ? stockTables.size() : 0;
		}

		@Override
		public Fragment getItem(int position) {
			StockDetailsInfo stockTable2 = stockTables.get(position);
			// This also overwrites the activity's stockTable with the page being built, which may
			// be a neighbour rather than the shown stock until the next refreshPage.
			stockTable = stockTable2;
			String stockCode = stockTable2.marketId;
			int type = stockTable2.type;
			// Each fragment gets its stock's code and type, its own index and the total page
			// count.
			OptionalDetailFragmentLandscape fragment = OptionalDetailFragmentLandscape.newInstance(stockCode, type, position, this.getCount());
			fragment.setInitData(checkedButtonId);
			fragment.setViewPager(viewPager);
			return fragment;
		}
	}

	private MyFragmentPageAdapter mPageAdapter;

	/**
	 * These callbacks do nothing on this landscape screen, and getOrdersData below always returns
	 * null.
	 */
	@Override
	public void finishUpPartRefresh() {		
	}

	@Override
	public void finishDownPartRefresh() {		
	}

	@Override
	public void finishPriceInfoRefresh() {		
	}

	@Override
	public void showProgress() {		
	}

	@Override
	public void hideProgress() {		
	}

	@Override
	public void notifyTx(boolean isStop, long delayMillis) {		
	}

	@Override
	public void updateOrdersData(TimeChartData timeChartData) {
	}

	@Override
	public TimeChartData getOrdersData() {
		return null;
	}
}
