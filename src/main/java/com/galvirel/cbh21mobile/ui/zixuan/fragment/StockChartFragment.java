/*
 * Base fragment for the stock chart screens, which loads K-line data and builds a zoomable chart
 * from it. onAttach reads the screen size to set the chart height and colours, and it must run
 * before createView, which uses them. initKLinesData loads K-line data from the network, or from
 * the local database when offline, then adds a KLineChartView and its label overlays to the given
 * FrameLayout. It reports progress to the caller's Handler with the INT_* message codes.
 * refreshScaledKLines later zooms by subsampling the stored data (mKLinesData, dataSize) or by
 * requesting more lines, and every request is tagged with this fragment so that cancelRequest can
 * cancel it.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.DataHolder;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomPullToRefreshScrollView;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomViewPager;
import com.galvirel.cbh21mobile.ui.zixuan.view.FiveDayChartView;
import com.galvirel.cbh21mobile.ui.zixuan.view.HourChartView;
import com.galvirel.cbh21mobile.ui.zixuan.view.KLineChartView;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.List;
import java.util.Map;

public class StockChartFragment extends FontFragment {
	
	/**
	 * Passed as isRestoration to the request parameters and the chart view; addKLineChartView sets
	 * it back to IS_RESTORATION_NO each time it builds a chart.
	 */
	public final static int IS_RESTORATION_NO = 0;
	public final static int IS_RESTORATION_YES = 1;
	
	/**
	 * Added to every requested line count, so a request for 59 lines asks the server for 79.
	 */
	public final static int REQUEST_KLINE_OFFSET_COUNTS = 20;

	/**
	 * Message.what codes sent to the caller's Handler: INT_LOADING when a load starts,
	 * INT_LOAD_SUCCESS or INT_LOAD_FAIL when it ends, and INT_REFRESH after a zoom updates the
	 * existing chart.
	 */
	public static final int INT_REFRESH = 1;
	public static final int INT_LOAD_FAIL = 2;
	public static final int INT_LOAD_SUCCESS = 3;
	public static final int INT_LOADING = 4;
	public static final int INFORM_STOP = 5;
	/**
	 * Intervals in milliseconds, 60 * 1000 = one minute each.
	 */
	public static final int HANDICAP_REFRESH_FREQUENCY = 60 * 1000;
	public static final int HOURCHART_REFRESH_FREQUENCY = 60 * 1000;
	public static final int KLINECHART_REFRESH_FREQUENCY = 60 * 1000; // K线界面刷新频率
	public static final String LOADING = "正在载入，请稍候...";
	public static final String LOAD_FAIL = "载入失败";
	/**
	 * <code>///TimeCharts///</code>
	 *
	 */
	public static final int TIME_CHART_TYPE_STOCK = 0;
	public static final int TIME_CHART_TYPE_INDEX = 1;
	public static final int TIME_CHART_TYPE_INDUSTRY = 2;
	public static final int TIME_CHART_TYPE_HKSTOCK = 3;
	public static final int TIME_CHART_TYPE_GLOBAL = 4;
	/**
	 * <code>///KLineChart///</code><br>
	 *
	 */
	public static final String KLINE_TYPE_DAY = "d";
	public static final String KLINE_TYPE_WEEK = "w";
	public static final String KLINE_TYPE_MONTH = "m";
	/**
	 * With scale 2 on a 1080-pixel-wide screen, computeXPerWidth gives 10.8 + 2 * 2.16 = 15.12
	 * pixels per line.
	 */
	public static final int DEFAULT_SCALE = 2;// “默认2倍”缩放
	/**
	 * Divides the 1% base width into fifths for each scale step; resendKLineRequest also passes it
	 * as the scale when sizing a fresh request.
	 */
	public static final int MOSTZOOM_SCALE_DIVIDE = 5; // 图表最大缩放
	// 即每单位缩放为普通的1/5

	/**
	 * <code>///FivedayAndDetail///</code><br>
	 *
	 */
	public static final int FIVEANDDETAIL_QUERY_CLAZZ_FIVE = 0;
	public static final int FIVEANDDETAIL_QUERY_CLAZZ_DETAIL = 1;
	public static final int FIVEANDDETAIL_QUERY_CLAZZ_HANDICAP = 2;

	private static final String tag = "StockChartFragment-->";
	
	private static final String KLINE_URL = "http://api.stockapp.example/api.php?m=kLineIndex/kLineIndex.smpauth";
	
	// UI元素
	protected TextView topText, middleText;
	protected Button topButton;
	protected HourChartView mHourChart;
	protected FiveDayChartView mFiveDayChart;
	protected KLineChartView mKLineChart;
	
	// ViewPager
	protected CustomViewPager viewPager;
	protected CustomPullToRefreshScrollView scrollView;
	/**
	 * Chart height in pixels, the ceiling of 64% of screen height in landscape or 42% in portrait,
	 * e.g. 1920 * 0.42 = 806.4 becomes 807.
	 */
	protected int yLayoutHeight;
	protected int screenWidth, screenHeight;
	public int color_red, color_green, color_netrul, color_grey;
	protected boolean isRefreshing = false;
	protected int isRestoration = IS_RESTORATION_NO;
	// 其他
	protected boolean isLandscape = false;
    //数据库
	protected MarketDataDBHelper marketDataDBHelper;
	protected RequestQueue mRequestQueue = null;
	/**
	 * Last full data set accepted by initKLinesData; refreshScaledKLines subsamples from it when
	 * zooming.
	 */
	private KLinesData mKLinesData;
	protected boolean isSuspended = false;
	
	/**
	 * Set together with mKLinesData, only just before a chart is built, so a non-zero value means
	 * mKLineChart exists; dataEach is dataSize / 5 with integer division, e.g. 103 lines give 20.
	 */
	private int dataSize;
	// 每20%的比例数据
	private int dataEach;
	protected RadioGroup rgMarketInfo;
	/**
	 * 股票代码或者指数代码，用于后台请求数据使用
	 */
	protected String kId;
	/**
	 * 股票或者指数名称，用于显示
	 */
	protected String kName;
	protected int type;
	/**
	 * Raw response text saved by period type after a successful network load; it stays null until
	 * then.
	 */
	protected String dayKLineJson = null;
	protected String weekKLineJson = null;
	protected String monthKLineJson = null;
	
	protected StockBets mSb;
	
	protected DataTransferCallback mDtc;
	
	protected boolean isDataRefreshed = false;
	
	/**
	 * Pixel gap between neighbouring lines, used in the visible-count formula of
	 * getXPerWidthAndXKLineCount.
	 */
	protected float xPerWidthSpacing = 1.0f; //row spacing/space
	
	@Override
	public void onAttach(Activity activity) {
		// Everything here must be set before createView runs, because createView reads isLandscape
		// and yLayoutHeight.
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();;
		marketDataDBHelper = MarketDataDBHelper.getInstance(activity);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// If the orientation is neither landscape nor portrait, both branches are skipped:
		// yLayoutHeight stays 0 and isLandscape keeps its current value.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			isLandscape = true;
			yLayoutHeight = MyUtil.getCeilIntOfDouble(screenHeight * 0.64);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			isLandscape = false;
			yLayoutHeight = MyUtil.getCeilIntOfDouble(screenHeight * 0.42);
		}
		color_netrul = getResources().getColor(R.color.black);
		color_red = getResources().getColor(R.color.upColor2);
		color_green = getResources().getColor(R.color.downColor);
		color_grey = getResources().getColor(R.color.text_grey2);
		
		super.onAttach(activity);
	}

	/**
	 * Inflates without a parent. In landscape the bottom label is hidden and the tips panel is
	 * exactly yLayoutHeight tall; in portrait it also adds the label's layout height.
	 */
	protected View createView(LayoutInflater inflater) {
		View rootView = inflater.inflate(R.layout.stock_chart_fragment, null);

		RelativeLayout rl_bottomLabel = (RelativeLayout)rootView.findViewById(R.id.rl_bottomLabel);
		RelativeLayout.LayoutParams lp;
		if (isLandscape) {
			// 横屏
			rl_bottomLabel.setVisibility(View.GONE);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, yLayoutHeight);
		} else{
			rl_bottomLabel.setVisibility(View.VISIBLE);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, yLayoutHeight+rl_bottomLabel.getLayoutParams().height);
		}
		
		
		LinearLayout part_tips = (LinearLayout)rootView.findViewById(R.id.part_tips);
		part_tips.setLayoutParams(lp);
		
		Button ib_switchScreen = (Button)rootView.findViewById(R.id.ib_switchScreen);
		// The button only forwards to switchScreen, which does nothing unless a
		// DataTransferCallback was set.
		ib_switchScreen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchScreen();
			}
		});
		
		return rootView;
	}
	
	/**
	 * 从默认的2.0倍缩小，至默认普通缩放的1/5<br>
	 * 1-5
	 */
	public float computeXPerWidth(int scale) {
		// The base width is 1% of the screen width, and each scale step adds a fifth of that base:
		// scale 5 on a 1080-pixel screen gives 10.8 + 10.8 = 21.6, twice the base.
		float widthEach = screenWidth * 0.01f / MOSTZOOM_SCALE_DIVIDE;
		float xPerWidth = screenWidth * 0.01f + (scale) * widthEach; 
		return xPerWidth;
	}

	/**
	 * @param scale	1-5
	 */
	public DataHolder getXPerWidthAndXKLineCount(int scale) {
		DataHolder dh = new DataHolder();

		// The x axis runs from 10% to 99% of the screen width. On a 1080-pixel screen that is 108
		// to 1069.2, a width of 961.2. At scale 2 the count is floor((961.2 - 1) / (1 + 15.12)) =
		// floor(59.57) = 59 lines.
		float xAxisStartPos = screenWidth * 0.1f;
		float xAxisEndPos = screenWidth - screenWidth * 0.01f; 
		float xAxisWidth = xAxisEndPos - xAxisStartPos; 
		float xPerWidth = computeXPerWidth(scale);

		int kLinesCount = (int)Math.floor((xAxisWidth - xPerWidthSpacing) / (xPerWidthSpacing + xPerWidth));
		
		dh.setxPerWidth(xPerWidth);
		dh.setkLinesCount(kLinesCount);
		
		return dh;
	}
	
	protected void findOutLimits(KLinesData data) {
		// lowestPrice starts at Integer.MAX_VALUE and highestPrice at 0, so an empty list leaves
		// those start values in the data rather than real limits.
		float highestPrice = 0f, lowestPrice = Integer.MAX_VALUE, highestVolume = 0f;
		for (KLine kLine : data.getData()) {
			if (kLine.getHeightPrice() > highestPrice) {
				highestPrice = kLine.getHeightPrice();
			}
			if (kLine.getLowPrice() < lowestPrice) {
				lowestPrice = kLine.getLowPrice();
			}
			if (kLine.getVolume() > highestVolume) {
				highestVolume = kLine.getVolume();
			}
		}
		data.setHighestPrice(highestPrice);
		data.setLowestPrice(lowestPrice);
		data.setHighestVolume(highestVolume);
	}
	
	/**
	 * 初始化K线图时，通过网络请求获取K线数据
	 * @param activity
	 * @param kLineType	日K、周K、月K
	 * @param defaultKLineCount
	 * @param defaultXPerWidth
	 * @param requestKLineCount	要请求的K线数量
	 * @param scale
	 * @param chartView
	 * @param handler
	 */
	protected void initKLinesData(final Activity activity, final String kLineType, final int defaultKLineCount, 
			final float defaultXPerWidth, int requestKLineCount, final int scale, 
			final FrameLayout chartView, final Handler handler) {
		// The handler gets INT_LOADING at once. It then gets one INT_LOAD_SUCCESS or
		// INT_LOAD_FAIL, asynchronously on the network path and before return on the offline path,
		// unless the request is cancelled first.
		Message m = Message.obtain();
		m.what = INT_LOADING;
		handler.sendMessage(m);
		// The server is asked for 20 more lines than the caller needs, e.g. 59 + 20 = 79.
		final int requestCount = requestKLineCount + REQUEST_KLINE_OFFSET_COUNTS;// 偏移K线数
		isRefreshing = true;
		if(MyUtil.hasInternet(activity)){
			/*
			 * 从网络获取
			 */
			Map<String, String> params = RequestParamsUtil.getKLineRequestParams(kLineType, kId, requestCount, isRestoration, type);
			@SuppressWarnings("rawtypes")
			BasePostRequest pr = new BasePostRequest(activity, KLINE_URL, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					KLinesData kLinesData = JsonParser.parseKLineData(response);
					// A null or empty list counts as a failure and no chart is built; any
					// non-empty list is accepted, whatever its length.
					if (kLinesData.getData() != null && kLinesData.getData().size() != 0) {
						mKLinesData = kLinesData;
						dataSize = kLinesData.getData().size();
						dataEach = dataSize / 5;
						// The chart is added before INT_LOAD_SUCCESS is sent, so the handler can
						// rely on mKLineChart being set when that message arrives.
						addKLineChartView(kLinesData, defaultXPerWidth, scale, defaultKLineCount, chartView, 
								scrollView, kLineType, handler);
						Message m = Message.obtain();
						m.what = INT_LOAD_SUCCESS;
						handler.sendMessage(m);

						// Only the day, week and month types are saved; any other type still draws
						// a chart but keeps no raw JSON.
						if (KLINE_TYPE_DAY.equals(kLineType)) {
							dayKLineJson = response;
						} else if (KLINE_TYPE_WEEK.equals(kLineType)) {
							weekKLineJson = response;
						} else if (KLINE_TYPE_MONTH.equals(kLineType)) {
							monthKLineJson = response;
						}
					} else { // 数据为空
						Message m = Message.obtain();
						m.what = INT_LOAD_FAIL;
						handler.sendMessage(m);
					}
					isRefreshing = false;
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					Message m = Message.obtain();
					m.what = INT_LOAD_FAIL;
					handler.sendMessage(m);
					isRefreshing = false;
				}
			});
			pr.setParams(params);
			// The tag lets cancelRequest, and so onDestroy, drop every pending request of this
			// fragment with one cancelAll call.
			pr.setTag(this);
			mRequestQueue.add(pr);
		}
		else{
			/*
			 * 从本地数据库获取
			 */
			String column = null;
			// Maps the period type to its database column; an unknown type leaves column null,
			// which ends as INT_LOAD_FAIL.
			if (KLINE_TYPE_DAY.equals(kLineType)) {
				column = "day_kline";
			} else if (KLINE_TYPE_WEEK.equals(kLineType)) {
				column = "week_kline";
			} else if (KLINE_TYPE_MONTH.equals(kLineType)) {
				column = "month_kline";
			}
			boolean isLoaded = false;
			if(column != null){
				String ret = marketDataDBHelper.readSingleStringColumn(column, kId, type);
				if(ret != null){
					KLinesData kLinesData = JsonParser.parseKLineData(ret);
					// Unlike the network path, cached data is only accepted if it holds at least
					// requestCount lines, offset included.
					if (kLinesData.getData() != null && kLinesData.getData().size() >= requestCount) {
						mKLinesData = kLinesData;
						dataSize = kLinesData.getData().size();
						dataEach = dataSize / 5;
						addKLineChartView(kLinesData, defaultXPerWidth, scale, defaultKLineCount, chartView, 
								scrollView, kLineType, handler);
						Message m2 = Message.obtain();
						m2.what = INT_LOAD_SUCCESS;
						handler.sendMessage(m2);
						isLoaded = true;
					}
				}
			}
			// On this path the whole load is synchronous, so isRefreshing is cleared before the
			// method returns.
			isRefreshing = false;
			if(!isLoaded){
				Message m3 = Message.obtain();
				m3.what = INT_LOAD_FAIL;
				handler.sendMessage(m3);
			}
		}
		
	}
	
	protected void addKLineChartView(KLinesData kLinesData, float defultXPerWidth, final int scale, int count, 
			final FrameLayout chartView, CustomPullToRefreshScrollView scrollView, final String kLineType, 
			final Handler handler) {
		// 不复权
		isRestoration = IS_RESTORATION_NO;
		
		// getActivity() supplies the inflater context, so the fragment must be attached when this
		// runs.
		Activity context = getActivity();
		
		View topLabel = LayoutInflater.from(context).inflate(R.layout.kline_chart_top_label, null);
		TextView top1Text = (TextView)topLabel.findViewById(R.id.top1Text);
		TextView top2Text = (TextView)topLabel.findViewById(R.id.top2Text);
		TextView top3Text = (TextView)topLabel.findViewById(R.id.top3Text);
		Button topBtn = (Button)topLabel.findViewById(R.id.top_btn);
		
		View middleLabel = LayoutInflater.from(context).inflate(R.layout.kline_chart_middle_label, null);
		TextView middle1Text = (TextView)middleLabel.findViewById(R.id.middle1Text);
		TextView middle2Text = (TextView)middleLabel.findViewById(R.id.middle2Text);
		TextView middle3Text = (TextView)middleLabel.findViewById(R.id.middle3Text);
		TextView middleBtn = (TextView)middleLabel.findViewById(R.id.middle_btn);
		
		mKLineChart = new KLineChartView(context, kLinesData, mDtc, yLayoutHeight, top1Text, top2Text, 
				top3Text, topBtn, middle1Text, middle2Text, middle3Text, middleBtn, scrollView, viewPager, 
				defultXPerWidth, isRestoration, kLineType, kId, count, type, handler, mRequestQueue);
		
		chartView.setBackgroundColor(Color.TRANSPARENT);
		
		//K线视图
		RelativeLayout.LayoutParams cv_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, MyUtil.getCeilIntOfDouble(mKLineChart.getLayoutHeight()));
		chartView.setLayoutParams(cv_lp);
		chartView.setId(R.id.chartView);
		chartView.addView(mKLineChart);
		
		//透明绑定用户事件View
		View frame = mKLineChart.bindFrame();
		frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		frame.setBackgroundColor(Color.TRANSPARENT);
		frame.setFocusable(true);
		frame.setFocusableInTouchMode(true);
		chartView.addView(frame);
		
		// Each button is 90% of its label band's height, as reported by the chart.
		topBtn.getLayoutParams().height = MyUtil.getCeilIntOfDouble(mKLineChart.getyTopLabelHeight()*0.9);
		
		// The horizontal padding lines the top label up with the chart's x axis start and right
		// edge.
		topLabel.setPadding(
				MyUtil.getCeilIntOfDouble(mKLineChart.getxAxisStartPos()), 
				0, 
				MyUtil.getCeilIntOfDouble(mKLineChart.getRightPadding()), 
				0);
		chartView.addView(topLabel);
		
		middleBtn.getLayoutParams().height = MyUtil.getCeilIntOfDouble(mKLineChart.getyMiddleLabelHeight()*0.9);
		
		// The top padding is the bottom of the K-line area and the bottom padding is the index
		// axis plus the bottom label, which places this row in the band between the candles and
		// the index chart.
		middleLabel.setPadding(
				MyUtil.getCeilIntOfDouble(mKLineChart.getxAxisStartPos()), 
				MyUtil.getCeilIntOfDouble(mKLineChart.getyKLineEndPos()), 
				MyUtil.getCeilIntOfDouble(mKLineChart.getRightPadding()), 
				MyUtil.getCeilIntOfDouble(mKLineChart.getyIndexAxisHeight()+mKLineChart.getyBottomLabelHeight()));
		chartView.addView(middleLabel);
		
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The typeface is stored as the container's tag, so a later call with the same typeface
		// skips walking the view tree again.
		if(chartView != null && chartView.getTag() != typeface){
			FontManager.changeFonts(chartView, typeface);

			chartView.setTag(typeface);
		}
	}
	
	/**
	 * @param activity
	 * @param kLineType	日K、周K、月K
	 * @param scale	该值为1-5
	 * @param chartView
	 * @param handler
	 */
	protected void refreshScaledKLines(final Activity activity, final String kLineType,
			final int scale, final FrameLayout chartView, final Handler handler){
		// Uses the same width and count maths as the initial load, so a given scale gives the same
		// layout whichever path drew the chart.
		DataHolder dh = getXPerWidthAndXKLineCount(scale);
		float xPerWidth = dh.getxPerWidth();
		int kLinesCount = dh.getkLinesCount();
		
		KLinesData data = new KLinesData();
		// The chart is updated locally only when fewer lines fit than are stored. For example,
		// scale 4 on a 1080-pixel screen fits 46 of 79 stored lines. An equal or larger count goes
		// to the server instead.
		if(kLinesCount < dataSize){
			List<KLine> kLines = MyUtil.getScaledKLinesData(mKLinesData.getData(), kLinesCount);
			data.setData(kLines);
			// Limits are recomputed because the subsampled lines may span a narrower price and
			// volume range than the full set.
			findOutLimits(data);
			mKLineChart.setChartData(data);
			mKLineChart.setkLineCount(kLinesCount);
			mKLineChart.setxPerWidth(xPerWidth);
			Message m = Message.obtain();
			m.what = INT_REFRESH;
			handler.sendMessage(m);
		}
		else{
			resendKLineRequest(activity, kLineType, kLinesCount, xPerWidth, scale, chartView, handler);
		}
	}
	
	/**
	 * 重新发起网络请求来拉取K线数据
	 * 
	 */
	@SuppressWarnings("rawtypes")
	protected void resendKLineRequest(final  Activity activity, final String kLineType,
			final int kLinesCount, final float xPerWidth, final int scale, 
			final FrameLayout chartView, final Handler handler) {
		// Same 20-line offset as initKLinesData, e.g. 46 visible lines request 66.
		final int requestCount = kLinesCount + REQUEST_KLINE_OFFSET_COUNTS;// 偏移K线数
		Map<String, String> params = RequestParamsUtil.getKLineRequestParams(kLineType, kId, requestCount, isRestoration, type);
		isRefreshing = true;
		BasePostRequest pr = new BasePostRequest(activity, KLINE_URL, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				KLinesData kLinesData = JsonParser.parseKLineData(response);
				// If no chart exists yet, initKLinesData starts a full load. It builds the chart
				// synchronously only on its offline path, so on the network path mKLineChart is
				// still null at the next check.
				if (mKLineChart == null) {
					int mostKLineCount = getXPerWidthAndXKLineCount(MOSTZOOM_SCALE_DIVIDE).getkLinesCount();
					initKLinesData(activity, kLineType, kLinesCount, xPerWidth, mostKLineCount, scale, 
							chartView, handler);
				}
				if (mKLineChart != null) {
					// This path does not update mKLinesData or dataSize, so later local zooms
					// still subsample the earlier data set.
					mKLineChart.setChartData(kLinesData);
					mKLineChart.setkLineCount(kLinesCount);
					mKLineChart.setxPerWidth(xPerWidth);
					Message m = Message.obtain();
					m.what = INT_REFRESH;
					handler.sendMessage(m);
				}
				// The pull-to-refresh callback is told the load has finished on both success and
				// error.
				finishUpPartRefresh();
				if (KLINE_TYPE_DAY.equals(kLineType)) {
					dayKLineJson = response;
				} else if (KLINE_TYPE_WEEK.equals(kLineType)) {
					weekKLineJson = response;
				} else if (KLINE_TYPE_MONTH.equals(kLineType)) {
					monthKLineJson = response;
				}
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
		pr.setParams(params);
		pr.setTag(this);
		mRequestQueue.add(pr);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// There is no view before onCreateView, so the visibility change only applies once the
		// fragment's view exists.
		if (this.getView() != null)
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending K-line requests are cancelled so that their callbacks do not run against a
		// destroyed fragment.
		cancelRequest();
	}

	public void cancelRequest() {
		// Cancelled Volley requests deliver no callback, so isRefreshing is reset here rather than
		// in the listeners.
		isRefreshing = false;
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
		}
	}
	
	public CustomPullToRefreshScrollView getScrollView() {
		return scrollView;
	}
	
	public void setScrollView(CustomPullToRefreshScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	public void setViewPager(CustomViewPager viewPager) {
		this.viewPager = viewPager;
	}
	
	public String getkId() {
		return kId;
	}
	
	public void setkId(String kId) {
		this.kId = kId;
	}
	
	public String getkName() {
		return kName;
	}
	
	public void setkName(String kName) {
		this.kName = kName;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public StockBets getStockBets() {
		return mSb;
	}
	
	public void setStockBets(StockBets sb) {
		mSb = sb;
	}
	
	public void setRgMarketInfo(RadioGroup rgMarketInfo) {
		this.rgMarketInfo = rgMarketInfo;
	}
	
	public void setDataTransferCallback(DataTransferCallback dtc) {
		mDtc = dtc;
	}
	
	protected void switchScreen() {
		if (mDtc != null) {
			// When no RadioGroup was set, R.id.rb_hour is sent as the selected tab.
			mDtc.switchScreen(mSb, rgMarketInfo == null ? R.id.rb_hour : rgMarketInfo.getCheckedRadioButtonId());
		}
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void reloadData() {
		
	}
	
	protected void finishUpPartRefresh() {
		// Does nothing unless a DataTransferCallback was set.
		if (mDtc != null) {
			mDtc.finishUpPartRefresh();
		}
	}
	
	public boolean isSuspended() {
		return isSuspended;
	}
	
	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}
	
}
