/*
 * Shows an intraday minute chart for one security, loading it from the network or, with no
 * connection, from JSON cached in a local database, and keeps it current while the page is
 * visible. initHourChartData fetches the first data set and addHourChartView builds the chart. For
 * type 1 it also adds a side panel that switches between a five-level quote table and a trade
 * list, filled by refreshFive and refreshDetail. A daemon Timer runs UpdateTimePoint every minute
 * to update the chart in place, and a Handler runnable refreshes the selected side table, by
 * default every 30 seconds; both skip their requests while onPause has set isPauseAutoUpdate.
 * Visible state changes go through numbered Handler messages, and onDestroy cancels every request
 * tagged with this fragment, stops both schedules and writes the latest responses back to the
 * cache.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TransactionDetail;
import com.galvirel.cbh21mobile.ui.zixuan.view.HourChartView;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on inherited state such as type, kId, mRequestQueue, isRefreshing and isDataRefreshed;
 * type 1 is the only value that gets the side panel and the periodic table refresh.
 */
public class HourChartFragment extends StockChartFragment {
	private static final String tag = "HourChartFragment";
	/** 更新当前分时数据请求 **/
	private BasePostRequest chartRequest;
	/**
	 * Container for the chart and its overlays, kept so reloadData can still build the chart later
	 * when the first load produced nothing.
	 */
	private FrameLayout chartView;
	/**
	 * Both arrows are loaded once in onCreate and reused by refreshDetail for every row's
	 * price-direction icon.
	 */
	private Drawable down_arrow;
	private Drawable up_arrow;
	private LinearLayout ll_fivestep;
	/**
	 * part_chart and part_tips are shown alternately by handler messages 2, 3 and 4: the chart
	 * part on success, and the tips part with text_tips while loading or after a failure.
	 */
	private RelativeLayout part_chart;
	private LinearLayout part_tips;
	private RadioButton rb_detail;
	private RadioButton rb_fivestep;
	private RadioGroup rg_timechart_button;
	private TextView text_tips;
	/**
	 * refreshDetail writes this table's rows from child 1 onward, so child 0 is never changed by
	 * it.
	 */
	private TableLayout tl_detail;
	/**
	 * refreshFive fills the two section tables as one sequence: section 1's rows take the first
	 * entries and section 2 continues where section 1 stopped.
	 */
	private TableLayout tl_section1;
	private TableLayout tl_section2;
	/** 分时图自动更新定时器 **/
	private Timer timer;
	/** 分时图定时更新任务 **/
	private UpdateTimePoint updateTimePoint;
	/** 0:五档，1:交易明细 **/
	private int queryClazz = 0;
	/** 该股票是否已经收市或未开盘 **/
	private boolean isStop = false;
	/** 距开盘的时间（毫秒数） **/
	private long nextOpenRemains = 0;
	/** 交易明细和五档行情刷新频率，默认30秒 **/
	private long FIVEANDDETAIL_REFRESH_FREQUENCY = 30 * 1000;

	/**
	 * Created in onCreate without an explicit Looper, so it runs on the thread that calls
	 * onCreate. Its what codes are 1 redraw, 2 failure tip, 3 chart shown, 4 loading tip, and 5
	 * market stopped, with obj holding the delay until the next open.
	 */
	private Handler handler;
	/**
	 * Replaced on every tab refresh; it is cancelled only through the shared fragment tag, not
	 * through this field.
	 */
	private BasePostRequest txRequest;
	/** 缓存的json数据 **/
	private String hourChartJson = null;
	/**
	 * Together with hourChartJson, these hold the latest successful responses. onDestroy writes
	 * them to marketDataDBHelper, and the offline paths read them back as hour_chart, hour_five
	 * and hour_detail; a null value means nothing is written for that kind.
	 */
	private String hourFiveJson = null;
	private String hourDetailJson = null;

	/**
	 * Attaches an empty arguments Bundle; type and kId are inherited fields and are not set here.
	 */
	public static HourChartFragment getInstance() {
		HourChartFragment fragment = new HourChartFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * The Handler is created before the timer starts because the timer task and every load path
	 * post to it; the first timed chart refresh comes 60 s after onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Posted after the timer's refresh has called setTimeChartData, so the redraw runs
				// on the Handler's thread.
				case 1:
					/** 刷新当前图 **/
					if (mHourChart != null) {
						mHourChart.invalidate();
					}
					break;
				case 2:
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("载入失败");
					break;
				case 3:
					part_chart.setVisibility(View.VISIBLE);
					part_tips.setVisibility(View.GONE);
					break;
				case 4:
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("正在载入，请稍候...");
					break;
				// Sent only from UpdateTimePoint when the data says trading has stopped;
				// nextOpenRemains then decides when initFiveAndDetail schedules the next table
				// refresh.
				case 5:
					/** 标记已收市 **/
					isStop = true;
					/** 距下个开盘剩余时间，控制请求数据 **/
					if (msg.obj != null) {
						// obj is the autoboxed long that UpdateTimePoint stores, so the Long cast
						// matches it; a null obj keeps the previous value.
						nextOpenRemains = (Long) msg.obj;
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		up_arrow = getResources().getDrawable(R.drawable.up_arrow);
		down_arrow = getResources().getDrawable(R.drawable.down_arrow);
		/** 分时自动更新定时器初始化，一分钟 **/
		timer = new Timer(true);
		// Timer(true) runs on a daemon thread, so it does not keep the process alive; the 60000 ms
		// delay gives runs at one, two, three minutes and so on.
		startTimerTask(60 * 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Activity context = getActivity();
		View view = createView(inflater);

		// The tip and chart parts are looked up before initHourChartData sends its loading
		// message, because handler cases 2 to 4 dereference them.
		part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
		part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		text_tips = (TextView) view.findViewById(R.id.text_tips);

		chartView = (FrameLayout) view.findViewById(R.id.chartView);
		/** 初始化分时图数据 **/
		initHourChartData(context, chartView);

		return view;
	}

	/**
	 * 初始化分时图数据
	 * 
	 * @param context
	 * @param chart
	 */
	protected void initHourChartData(Activity context, final FrameLayout chart) {
		/** 开始加载 **/
		Message m = Message.obtain();
		// Shows the loading tip, then either posts the chart request or, with no connection,
		// builds the chart from cached hour_chart JSON. isRefreshing stays true until a result
		// arrives, so reloadData does not start a second load meanwhile.
		m.what = 4;
		handler.sendMessage(m);

		isRefreshing = true;
		if (MyUtil.hasInternet(context)) {
			Map<String, String> params = RequestParamsUtil
					.getHourChartRequestParams(type, kId);

			chartRequest = new BasePostRequest(
					context,
					"http://api.market-data.example/api.php?m=timeShareChart/timeShareChart.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							/** 获取分时图数据 **/
							TimeChartData timeChartData = JsonParser
									.parseTimeChartData(response, 1, type);
							// Missing or empty points count as a failure: the failure tip appears
							// and isDataRefreshed stays false, so the timer and the connectivity
							// receiver will try reloadData again.
							if (timeChartData.getData() == null
									|| timeChartData.getData().size() == 0) {
								Message m = Message.obtain();
								m.what = 2;
								handler.sendMessage(m);
							} else {
								// The chart is built before isStop is taken from this response, so
								// initFiveAndDetail, reached from addHourChartView for type 1,
								// still sees the earlier isStop value.
								if (mDtc != null) {
									mDtc.updateOrdersData(timeChartData);
								}
								/** 添加分时图 **/
								addHourChartView(timeChartData, chart);
								/** 是否已收市 **/
								isStop = (timeChartData.getIsStop() == 1);
								/** 载入成功 **/
								Message m = Message.obtain();
								m.what = 3;
								handler.sendMessage(m);
								/** 更新缓存json数据 **/
								hourChartJson = response;
								/** 分时数据已刷新 **/
								isDataRefreshed = true;
							}
							// Cleared on both the success and error paths so later reloadData
							// calls are not blocked.
							isRefreshing = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							/** 载入失败 **/
							Message m = Message.obtain();
							m.what = 2;
							handler.sendMessage(m);
							isRefreshing = false;
						}
					});
			chartRequest.setParams(params);
			// Every request carries this fragment as its tag, so cancelRequest can drop them all
			// with one cancelAll call.
			chartRequest.setTag(this);
			mRequestQueue.add(chartRequest);
		} else { /** 无网络连接 **/
			// Falls back to the JSON onDestroy stored for this kId and type. isDataRefreshed is
			// not set on this path, so a later timer tick or connectivity broadcast still fetches
			// fresh data.
			String ret = marketDataDBHelper.readSingleStringColumn(
					"hour_chart", kId, type);
			if (ret != null) {
				TimeChartData timeChartData = JsonParser.parseTimeChartData(
						ret, 1, type);
				if (timeChartData.getData() != null
						&& timeChartData.getData().size() != 0) {
					addHourChartView(timeChartData, chart);
					/** 载入成功 **/
					Message m2 = Message.obtain();
					m2.what = 3;
					handler.sendMessage(m2);
				} else {
					Message m2 = Message.obtain();
					m2.what = 2;
					handler.sendMessage(m2);
				}
			} else {
				Message m2 = Message.obtain();
				m2.what = 2;
				handler.sendMessage(m2);
			}
			isRefreshing = false;
		}
	}

	/**
	 * 添加分时图
	 * 
	 * @param tcd
	 * @param chart
	 */
	@SuppressWarnings("deprecation")
	protected void addHourChartView(TimeChartData tcd, FrameLayout chart) {
		// Each call adds new child views to chart, which is why reloadData calls it only while
		// mHourChart is null.
		final Activity context = getActivity();
		chart.setBackgroundColor(Color.TRANSPARENT);
		mHourChart = new HourChartView(context, tcd, yLayoutHeight, mDtc,
				scrollView, viewPager, handler, type, kId, mRequestQueue);
		// The integer height is reused for the side panel, so the chart and the panel have the
		// same height.
		int layoutHeight = MyUtil.getCeilIntOfDouble(mHourChart
				.getLayoutHeight());
		mHourChart.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, layoutHeight));

		chart.addView(mHourChart);

		int frameWdith = LayoutParams.MATCH_PARENT;
		if (1 == type) { /** 仅当type为1时显示五档和交易明细 **/
			/** 右侧五档、交易明细段布局 **/
			View segment = LayoutInflater.from(context).inflate(
					R.layout.timechart_right_segment, null);

			ll_fivestep = (LinearLayout) segment.findViewById(R.id.ll_fivestep);
			// Tapping the visible table switches to the other tab: ll_fivestep leads to the trade
			// list and tl_detail back to the five-level view.
			ll_fivestep.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/** 切换按钮到交易明细 **/
					rg_timechart_button.check(R.id.rb_detail);
				}
			});
			tl_detail = (TableLayout) segment.findViewById(R.id.tl_detail);
			tl_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					/** 切换按钮到五档行情 **/
					rg_timechart_button.check(R.id.rb_fivestep);
				}
			});
			/** tab切换按钮组 **/
			rg_timechart_button = (RadioGroup) segment
					.findViewById(R.id.rg_timechart_button);
			tl_section1 = (TableLayout) segment.findViewById(R.id.tl_section1);
			tl_section2 = (TableLayout) segment.findViewById(R.id.tl_section2);

			// Each tab change swaps which table is visible, records the choice in queryClazz for
			// the periodic runnable and requests that tab's data at once.
			rg_timechart_button
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.rb_fivestep) {
								ll_fivestep.setVisibility(View.VISIBLE);
								tl_detail.setVisibility(View.GONE);
								queryClazz = 0;
							} else if (checkedId == R.id.rb_detail) {
								ll_fivestep.setVisibility(View.GONE);
								tl_detail.setVisibility(View.VISIBLE);
								queryClazz = 1;
							}
							/** 请求数据 **/
							requestFiveAndDetail(context, queryClazz);
						}
					});
			rb_fivestep = (RadioButton) rg_timechart_button
					.findViewById(R.id.rb_fivestep);
			rb_detail = (RadioButton) rg_timechart_button
					.findViewById(R.id.rb_detail);

			// The listener is attached first, so if this call changes the checked state it runs,
			// setting queryClazz to 0 and showing the five-level table.
			rb_fivestep.setChecked(true);

			/** 动态调整五档、交易明细tab按钮，段布局的高度和宽度 **/
			if (rg_timechart_button.getLayoutParams() != null) {
				// Heights come from the chart's own layout metrics; a view whose layout params are
				// null keeps its inflated size.
				rg_timechart_button.getLayoutParams().height = MyUtil
						.getCeilIntOfDouble(mHourChart.getyRightTabHeight());
			}
			if (tl_section1.getLayoutParams() != null) {
				tl_section1.getLayoutParams().height = MyUtil
						.getCeilIntOfDouble(mHourChart.getyRightSectionHeight());
			}
			if (tl_section2.getLayoutParams() != null) {
				tl_section2.getLayoutParams().height = MyUtil
						.getCeilIntOfDouble(mHourChart.getyRightSectionHeight());
			}

			/** 初始化五档和交易明细数据 **/
			initFiveAndDetail(context);

			// The panel is as wide as the chart's right section, pinned to the right edge and
			// inset by the chart's right padding.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					MyUtil.getCeilIntOfDouble(mHourChart
							.getxRightSectionWidth()), layoutHeight);
			lp.gravity = Gravity.RIGHT;
			lp.rightMargin = MyUtil.getCeilIntOfDouble(mHourChart
					.getRightPadding());
			chart.addView(segment, lp);

			// With the panel present, the floating frame's width stops at the chart's middle line
			// position instead of spanning the full width.
			frameWdith = MyUtil.getCeilIntOfDouble(mHourChart
					.getxMiddleLinePos());
		}

		/** 浮窗布局填充 **/
		View frame = mHourChart.bindFrame();
		FrameLayout.LayoutParams f_lp = new FrameLayout.LayoutParams(
				frameWdith, LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(f_lp);
		frame.setBackgroundColor(Color.TRANSPARENT);
		frame.setFocusable(true);
		frame.setFocusableInTouchMode(true);
		/** 加入分时图浮窗 **/
		chart.addView(frame);

		/** 更改字体 **/
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The tag remembers the Typeface last applied to this container, and the reference
		// comparison skips changeFonts when the same object is applied again.
		if (chart != null && chart.getTag() != typeface) {
			FontManager.changeFonts(chart, typeface);
			chart.setTag(typeface);
		}
	}

	/**
	 * 刷新五档行情
	 * 
	 * @param tds
	 */
	private void refreshFive(List<TransactionDetail> tds) {
		// Uses one running index across both tables, so with five rows in each and ten entries,
		// section 1 shows entries 0 to 4 and section 2 shows entries 5 to 9. Rows without an
		// entry, or every row while isSuspended, get "-" and "0". Prices above mSb's yesterday
		// price are red, below it green, and equal or without mSb neutral.
		int index = 0;
		for (int i = 0; i < tl_section1.getChildCount(); i++) {
			TableRow tr = (TableRow) tl_section1.getChildAt(i);
			TextView tv_two = (TextView) tr.getChildAt(1);
			TextView tv_three = (TextView) tr.getChildAt(2);
			String two = "-";
			String three = "0";
			int textColor = color_netrul;
			if (index >= 0 && index < tds.size() && !isSuspended) {
				TransactionDetail td = tds.get(index);
				float thisPrice = td.getTwo();
				if (mSb != null) {
					if (thisPrice > mSb.getYesterdayPrice()) {
						textColor = color_red;
					} else if (thisPrice < mSb.getYesterdayPrice()) {
						textColor = color_green;
					}
				}
				two = td.getsTwo();
				three = String.valueOf(td.getThree());
			}
			/** 无意义价格置为"-" **/
			if (MyUtil.isInsignificant(two)) {
				// invalidTextView also resets a colour left over from an earlier refresh.
				invalidTextView(tv_two);
			} else {
				tv_two.setText(two);
				tv_two.setTextColor(textColor);
			}
			tv_three.setText(three);
			index++;
		}
		// index is not reset, so this table continues after the last entry that section 1 used.
		for (int i = 0; i < tl_section2.getChildCount(); i++) {
			TableRow tr = (TableRow) tl_section2.getChildAt(i);
			TextView tv_two = (TextView) tr.getChildAt(1);
			TextView tv_three = (TextView) tr.getChildAt(2);
			String two = "-";
			String three = "0";
			int textColor = color_netrul;
			if (index >= 0 && index < tds.size() && !isSuspended) {
				TransactionDetail td = tds.get(index);
				float thisPrice = td.getTwo();
				if (mSb != null) {
					if (thisPrice > mSb.getYesterdayPrice()) {
						textColor = color_red;
					} else if (thisPrice < mSb.getYesterdayPrice()) {
						textColor = color_green;
					}
				}
				two = td.getsTwo();
				three = String.valueOf(td.getThree());
			}
			/** 无意义价格置为"-" **/
			if (MyUtil.isInsignificant(two)) {
				invalidTextView(tv_two);
			} else {
				tv_two.setText(two);
				tv_two.setTextColor(textColor);
			}
			tv_three.setText(three);
			index++;
		}
	}

	/**
	 * Resets both colour and text so that a reused cell shows a neutral "-".
	 */
	private void invalidTextView(TextView textView) {
		textView.setTextColor(color_netrul);
		textView.setText("-");
	}

	/**
	 * 刷新交易明细
	 * 
	 * @param tds
	 */
	private void refreshDetail(List<TransactionDetail> tds) {
		// Leaves the whole table unchanged while isSuspended is set. Otherwise the row at child i
		// gets list entry i-1, and rows beyond the list get "-" in every text with the arrow
		// hidden, because both prices stay 0.
		if (!isSuspended) {
			int index = 0;
			for (int i = 1; i < tl_detail.getChildCount(); i++) {
				TableRow tr = (TableRow) tl_detail.getChildAt(i);
				TextView tv_one = (TextView) tr.getChildAt(0);
				TextView tv_two = (TextView) tr.getChildAt(1);
				TextView tv_three = (TextView) tr.getChildAt(2);
				ImageView iv_img = (ImageView) tr.getChildAt(3);
				String one = "-";
				String two = "-";
				String three = "-";
				float thisPrice = 0;
				float prePrice = 0;
				if (index >= 0 && index < tds.size()) {
					TransactionDetail td = tds.get(index);
					one = td.getOne();
					thisPrice = td.getTwo();
					// The arrow compares each trade with the entry before it in the list, and the
					// first entry with 0, so any positive first price shows the up arrow; for
					// prices 10.00, 10.02 and 10.02 the rows show up, up and no arrow.
					if (index > 0) {
						prePrice = tds.get(index - 1).getTwo();
					}
					two = td.getsTwo();
					three = MyUtil.convertDigitFenToUnitString(
							String.valueOf(td.getThree()), 0);

					// Without mSb the price colour from an earlier refresh stays on the cell.
					if (mSb != null) {
						if (thisPrice > mSb.getYesterdayPrice()) {
							tv_two.setTextColor(color_red);
						} else if (thisPrice < mSb.getYesterdayPrice()) {
							tv_two.setTextColor(color_green);
						} else {
							tv_two.setTextColor(color_netrul);
						}
					}

					/** 根据现手颜色变化 **/
					if (td.getPriceType() > 0) {
						tv_three.setTextColor(color_red);
					} else if (td.getPriceType() < 0) {
						tv_three.setTextColor(color_green);
					} else {
						tv_three.setTextColor(color_netrul);
					}
				}
				tv_one.setText(one);
				tv_two.setText(two);
				tv_three.setText(three);
				/** 比较当前时刻成交价和之前一个价格的大小 **/
				if (thisPrice > prePrice) {
					iv_img.setVisibility(View.VISIBLE);
					iv_img.setImageDrawable(up_arrow);
				} else if (thisPrice < prePrice) {
					iv_img.setVisibility(View.VISIBLE);
					iv_img.setImageDrawable(down_arrow);
				} else {/** 前后价格一样，不显示图标 **/
					iv_img.setVisibility(View.INVISIBLE);
					iv_img.setImageDrawable(null);
				}
				index++;
			}
		}
	}

	/**
	 * 初始化五档行情和交易明细
	 * 
	 * @param context
	 */
	private void initFiveAndDetail(Activity context) {
		// Online, requests both tabs at once with clazz 0 and 1 so both tables are filled when
		// first shown, then for type 1 schedules the periodic runnable again. Offline, it fills
		// only the tables that have cached JSON and schedules nothing.
		if (MyUtil.hasInternet(context)) {
			/** 获取五档行情 **/
			Map<String, String> params = RequestParamsUtil
					.getFiveAndDetailRequestParams(kId, 0);
			BasePostRequest pr = new BasePostRequest(
					context,
					"http://api.market-data.example/api.php?m=fiveAndDetail/fiveAndDetail.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							List<TransactionDetail> tds = JsonParser
									.parseTransactionDetail(response);
							/** 刷新五档 **/
							refreshFive(tds);
							hourFiveJson = response;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
						}
					});
			pr.setParams(params);
			pr.setTag(this);
			mRequestQueue.add(pr);

			/** 获取交易明细 **/
			Map<String, String> params2 = RequestParamsUtil
					.getFiveAndDetailRequestParams(kId, 1);
			BasePostRequest pr2 = new BasePostRequest(
					context,
					"http://api.market-data.example/api.php?m=fiveAndDetail/fiveAndDetail.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							List<TransactionDetail> tds = JsonParser
									.parseTransactionDetail(response);
							/** 刷新交易明细 **/
							refreshDetail(tds);
							hourDetailJson = response;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
						}
					});
			pr2.setParams(params2);
			pr2.setTag(this);
			mRequestQueue.add(pr2);

			/** 交易明细、五档行情定时刷新任务 **/
			if (1 == type) {
				// Removing first keeps at most one pending copy of the runnable, since this runs
				// each time a chart view is built. When stopped, the first refresh waits
				// nextOpenRemains ms and is not scheduled at all when that is 0; otherwise it runs
				// after 30 s.
				handler.removeCallbacks(requestFiveAndDetailRunnable);
				if (isStop) {
					if (nextOpenRemains > 0) {
						handler.postDelayed(requestFiveAndDetailRunnable,
								nextOpenRemains);
					}
				} else {
					handler.postDelayed(requestFiveAndDetailRunnable,
							FIVEANDDETAIL_REFRESH_FREQUENCY);
				}
			}
		} else { /** 无网络连接 **/
			// A missing cache entry leaves that table with whatever it showed before.
			String fiveRet = marketDataDBHelper.readSingleStringColumn(
					"hour_five", kId, type);
			if (fiveRet != null) {
				List<TransactionDetail> tds = JsonParser
						.parseTransactionDetail(fiveRet);
				refreshFive(tds);
			}
			String detailRet = marketDataDBHelper.readSingleStringColumn(
					"hour_detail", kId, type);
			if (detailRet != null) {
				List<TransactionDetail> tds = JsonParser
						.parseTransactionDetail(detailRet);
				refreshDetail(tds);
			}
		}
	}

	/**
	 * Set in onPause and cleared in onResume; the timer task, the tab runnable and the
	 * connectivity receiver each check it before requesting data.
	 */
	private boolean isPauseAutoUpdate = false;

	/** 五档或交易明细定时更新请求 **/
	private Runnable requestFiveAndDetailRunnable = new Runnable() {
		// Reposts itself after every run even while paused, so the cycle continues until
		// removeCallbacks in initFiveAndDetail or onDestroy; a pause only skips the request.
		@Override
		public void run() {
			/** 只有在页面可见状态下才请求数据 **/
			if (!isPauseAutoUpdate) {
				requestFiveAndDetail(getActivity(), queryClazz);
			}
			handler.postDelayed(this, FIVEANDDETAIL_REFRESH_FREQUENCY);
		}
	};

	/**
	 * 请求五档行情、明细
	 * 
	 * @param a
	 * @param clazz
	 */
	private void requestFiveAndDetail(Activity a, final int clazz) {
		// Fetches only the tab given by clazz and routes the parsed list to the matching table and
		// cache field; any other clazz parses the response but updates nothing. Errors are only
		// printed, and the table keeps its last content.
		final Activity context = a;
		Map<String, String> params = RequestParamsUtil
				.getFiveAndDetailRequestParams(kId, clazz);
		/** 请求五档和交易明细 **/
		txRequest = new BasePostRequest(context,
				"http://api.market-data.example/api.php?m=fiveAndDetail/fiveAndDetail.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(tag, kName + "-->" + "requestFiveAndDetail");
						/** 交易明细、五档行情 **/
						List<TransactionDetail> tds = JsonParser
								.parseTransactionDetail(response);
						if (clazz == 0) {
							/** 刷新五档 **/
							refreshFive(tds);
							hourFiveJson = response;
						} else if (1 == clazz) {
							/** 刷新交易明细 **/
							refreshDetail(tds);
							hourDetailJson = response;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
		txRequest.setParams(params);
		txRequest.setTag(this);
		mRequestQueue.add(txRequest);
	}

	/** 自动更新分时图 **/
	public void startTimerTask(long delay) {
		// Cancels the old task before scheduling because a cancelled TimerTask cannot be scheduled
		// again; the new task first runs after delay ms, then every 60 s. Does nothing once
		// onDestroy has set timer to null.
		if (this.timer != null) {
			if (updateTimePoint != null) {
				updateTimePoint.cancel();
			}
			updateTimePoint = new UpdateTimePoint();
			timer.schedule(updateTimePoint, delay, 60 * 1000);
		}
	}

	/**
	 * Runs on the Timer's own thread. Until one full chart load has succeeded it defers to
	 * reloadData; after that it fetches new points and updates the existing chart in place.
	 */
	class UpdateTimePoint extends TimerTask {
		@Override
		public void run() {
			/** 只有在页面可见状态下才请求数据 **/
			if (!isPauseAutoUpdate) {
				if (!isDataRefreshed) { /** 如果数据未刷新，则重新加载 **/
					reloadData();
				} else {
					isRefreshing = true;
					/** 进行请求当前分时图数据 **/
					Map<String, String> params = RequestParamsUtil
							.getHourChartRequestParams(type, kId);
					BasePostRequest pr = new BasePostRequest(
							getActivity(),
							"http://api.market-data.example/api.php?m=timeShareChart/timeShareChart.smpauth",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									/** 刷新分时图 **/
									TimeChartData tcd = JsonParser
											.parseTimeChartData(response, 1,
													type);
									// An empty response changes nothing, including the cached
									// JSON.
									if (tcd.getData() != null
											&& tcd.getData().size() > 0) {
										if (mHourChart != null) {
											mHourChart.setTimeChartData(tcd);
										}
										Message m = Message.obtain();
										m.what = 1;
										handler.sendMessage(m);

										// A stopped market moves the next timer run to the
										// reported time until the next open, e.g. 3,600,000 ms
										// puts it one hour ahead, then every minute again. Message
										// 5 stores the same delay for the table runnable.
										if (tcd.getIsStop() == 1) {
											long s = tcd.getNextOpenRemains();
											startTimerTask(s);

											Message m2 = Message.obtain();
											m2.what = 5;
											m2.obj = s;
											handler.sendMessage(m2);

											if (mDtc != null) {
												mDtc.notifyTx(true, s);
											}
										} else {
											// While trading, mDtc is given the 60 s timer period
											// and the new orders data.
											if (mDtc != null) {
												mDtc.notifyTx(false,
														60 * 1000);
												mDtc.updateOrdersData(tcd);
											}
										}
										/** 更新缓存json数据 **/
										hourChartJson = response;
									}
									isRefreshing = false;
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
									isRefreshing = false;
								}
							});
					pr.setParams(params);
					// Qualified with the outer class because a plain this here would be the
					// TimerTask, and cancelRequest cancels by the fragment tag.
					pr.setTag(HourChartFragment.this);
					mRequestQueue.add(pr);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops network, runnable and timer activity first, then writes each cached response that
		// exists so the offline paths can show it next time.
		super.onDestroy();
		/** 取消所有网络请求 **/
		cancelRequest();
		/** 移除五档和交易明细刷新任务 **/
		handler.removeCallbacks(requestFiveAndDetailRunnable);
		if (updateTimePoint != null) {
			updateTimePoint.cancel();
		}
		if (timer != null) {
			// Setting timer to null makes a later startTimerTask call do nothing, since scheduling
			// on a cancelled Timer throws IllegalStateException.
			timer.cancel();
			timer = null;
		}
		/** 缓存最新分时图 **/
		if (!TextUtils.isEmpty(hourChartJson)) {
			marketDataDBHelper.writeHourChartJson(kId, kName, type,
					hourChartJson);
		}
		/** 缓存最新五档行情 **/
		if (!TextUtils.isEmpty(hourFiveJson)) {
			marketDataDBHelper.writeHourFiveJson(kId, kName, type, hourFiveJson);
		}
		/** 缓存最新交易明细 **/
		if (!TextUtils.isEmpty(hourDetailJson)) {
			marketDataDBHelper.writeHourDetailJson(kId, kName, type,
					hourDetailJson);
		}
	}

	@Override
	public void cancelRequest() {
		// isRefreshing is reset here because cancelled Volley requests never reach the listeners
		// that would clear it.
		isRefreshing = false;
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(HourChartFragment.this);
		}
	}

	/**
	 * isStop is also set by the first chart response and by handler message 5.
	 */
	public boolean getIsStop() {
		return this.isStop;
	}

	public void setIsStop(boolean isStop) {
		this.isStop = isStop;
	}

	@Override
	public void reloadData() {
		// Skipped while another chart load is in flight. On success it builds the chart if no
		// earlier load did, which also fetches both tables, or else updates the existing chart and
		// refreshes only the selected tab for type 1. finishUpPartRefresh runs on success, empty
		// data and error alike.
		if (!isRefreshing) {
			final Activity context = getActivity();
			Map<String, String> params = RequestParamsUtil
					.getHourChartRequestParams(type, kId);

			isRefreshing = true;
			chartRequest = new BasePostRequest(
					context,
					"http://api.market-data.example/api.php?m=timeShareChart/timeShareChart.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							/** 获取分时图数据 **/
							TimeChartData timeChartData = JsonParser
									.parseTimeChartData(response, 1, type);
							if (timeChartData.getData() != null
									&& timeChartData.getData().size() > 0) {
								if (mDtc != null) {
									mDtc.updateOrdersData(timeChartData);
								}
								/** 添加分时图 **/
								if (mHourChart == null) {
									addHourChartView(timeChartData, chartView);
								} else {
									mHourChart.setTimeChartData(timeChartData);
									mHourChart.invalidate();
									/** 请求五档和交易明细数据 **/
									if (1 == type) {
										requestFiveAndDetail(context,
												queryClazz);
									}
								}
								/** 载入成功 **/
								Message m = Message.obtain();
								m.what = 3;
								handler.sendMessage(m);
								/** 更新缓存json数据 **/
								hourChartJson = response;
								/** 分时数据已刷新 **/
								isDataRefreshed = true;
							}
							finishUpPartRefresh();
							isRefreshing = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							finishUpPartRefresh();
							isRefreshing = false;
						}
					});
			chartRequest.setParams(params);
			chartRequest.setTag(this);
			mRequestQueue.add(chartRequest);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause undoes exactly what this method does, so the two must stay paired; unregistering
		// a receiver that is not registered throws.
		if (mHourChart != null) {
			mHourChart.setPauseAutoUpdate(false);
		}
		isPauseAutoUpdate = false;

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mHourChart != null) {
			mHourChart.setPauseAutoUpdate(true);
		}
		isPauseAutoUpdate = true;

		getActivity().unregisterReceiver(mReceiver);
	};

	/** 网络是否可用广播 **/
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Triggers a reload only when a network is available, no full chart load has succeeded yet
		// and the page is not paused; once isDataRefreshed is true, this receiver does nothing and
		// the timer keeps the chart updated.
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				// 当网络可用，数据未刷新，且当前页面可见
				if (!isDataRefreshed && !isPauseAutoUpdate) {
					reloadData();
				}
			}
		}
	};

}
