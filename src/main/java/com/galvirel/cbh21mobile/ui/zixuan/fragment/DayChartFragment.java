/*
 * Shows a stock's daily K-line chart through helpers inherited from StockChartFragment. A Handler
 * maps message codes 1 to 4 onto the chart and tip panels. A daemon Timer runs every 60 seconds.
 * Once the chart has loaded, each run fetches the newest candle, replaces the last entry and
 * recalculates the moving averages; otherwise it calls reloadData. Zoom buttons move scale between
 * 0 and 4 and redraw at that density. Pause flags and a connectivity receiver control automatic
 * reloads, and onDestroy stops the timer and saves the day K-line JSON.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.zixuan.entity.DataHolder;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.ui.zixuan.indexcalculate.KLineMAClass;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 个股日K线图Fragment
 */
@SuppressLint("HandlerLeak")
public class DayChartFragment extends StockChartFragment {

	private static final String tag = "DayChartFragment";
	// UI控件
	private FrameLayout chartView;
	
	private LinearLayout part_tips;
	private RelativeLayout part_chart;
	private TextView text_tips;
	/**Handler机制*/
	private Handler handler;
	/**日K线缩放比例,越大就缩小x轴，从0到5*/
	private int scale;
	/**默认的K线数目*/
	private int defaultKLineCount;
	/**日k线类型*/
	private String kLineType = "d";
	/**定时更新当日k线给用户看*/
	private Timer timer;
	private UpdateNewestKLine updateNewestKLine;
	
	public static DayChartFragment getInstance() {
		DayChartFragment fragment = new DayChartFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs on the main thread, so chart redraws and panel changes
		// requested elsewhere happen on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes: 1 shows and redraws the chart, 2 shows the load-failure text, 3 shows the
				// chart, and 4 shows the loading text.
				switch (msg.what) {
				case 1: // 更新图表
					part_chart.setVisibility(View.VISIBLE);
					part_tips.setVisibility(View.GONE);
					mKLineChart.invalidate();
					break;
				case 2: // 加载失败
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("载入失败");
					break;
				case 3: // 加载成功
					part_chart.setVisibility(View.VISIBLE);
					part_tips.setVisibility(View.GONE);
					break;
				case 4: // 正在加载...
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("正在载入，请稍候...");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Starting scale: the first load and reloadData use the widths and counts for this level.
		scale = 2;// 默认日K线缩放比例
		// A daemon timer; the task first runs 60 seconds after onCreate and then every 60 seconds.
		timer = new Timer(true);
		updateNewestKLine = new UpdateNewestKLine();
		timer.schedule(updateNewestKLine, 60000, 60000);
	}

	class UpdateNewestKLine extends TimerTask {
		@Override
		public void run() {
			// Skips the run while paused or before the chart exists.
			if (isPauseAutoUpdate || mKLineChart == null){
				return;
			}
			//强迫用户刷新数据
			if (! isDataRefreshed) {
				// Until the first full load has completed, a run retries the full load instead of
				// patching one candle.
				reloadData();
			} else {
				// The flag is set here and cleared by this request's listeners.
				isRefreshing = true;
				
				// Asks for a single K-line of type "d" with the current restoration setting.
				Map<String, String> params = RequestParamsUtil.getKLineRequestParams(kLineType, kId, 1, isRestoration, type);
				BasePostRequest pr = new BasePostRequest(getActivity(),
						"http://api.stockinfo.example/api.php?m=kLineIndex/kLineIndex.smpauth", 
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								isRefreshing = false;
								if (mKLineChart!=null){
									
									KLinesData chartData = mKLineChart.getChartData();
									KLine kline = JsonParser.parseSingleKLine(response);
									if (kline!=null&&chartData!=null){
										List<KLine> listData = chartData.getData();
										if (listData != null&&listData.size()>0){
											
											// Overwrites the last candle, today's, instead of
											// appending one. With 60 lines, index 59 is replaced
											// and the count stays 60.
											listData.set(listData.size()-1, kline);
											
											// The moving averages are recalculated over the whole
											// list because the latest close may have changed.
											new KLineMAClass(listData).calculate();
	
											mKLineChart.setChartData(chartData);
											
											// Redraws through handler case 1, which also makes the
											// chart panel visible.
											Message m = Message.obtain();
											m.what = 1;
											handler.sendMessage(m);
										}
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								isRefreshing = false;
								error.printStackTrace();
							}
						});
				pr.setParams(params);
				pr.setTag(DayChartFragment.this);
				mRequestQueue.add(pr);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity context = getActivity();
		View view = createView(inflater);
		
		chartView = (FrameLayout) view.findViewById(R.id.chartView);
		
		part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
		part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		text_tips = (TextView) view.findViewById(R.id.text_tips);
		
		// Zoom buttons are shown and wired only in portrait.
		if (! isLandscape) {// 不是横屏状态时，才初始化缩放控件
			final ImageButton ib_zoomUp = (ImageButton) view.findViewById(R.id.ib_zoomUp);
			final ImageButton ib_zoomDown = (ImageButton) view.findViewById(R.id.ib_zoomDown);
			ib_zoomUp.setVisibility(View.VISIBLE);
			ib_zoomDown.setVisibility(View.VISIBLE);
			ib_zoomUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomUp(ib_zoomUp, ib_zoomDown);
				}
			});
			ib_zoomDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomDown(ib_zoomUp, ib_zoomDown);
				}
			});
		}
		
		// 获取K线图每个X的像素长度
		float xPerWidth = getXPerWidthAndXKLineCount(scale).getxPerWidth();
		// 获取K线图默认加载的K线数目
		defaultKLineCount = getXPerWidthAndXKLineCount(scale).getkLinesCount();
		// 获取K线图的最多K线数目
		int mostKLineCount = getXPerWidthAndXKLineCount(5).getkLinesCount();
		
		// 初始化日K线
		initKLinesData(context, kLineType, defaultKLineCount, xPerWidth, mostKLineCount, 
				scale, chartView, handler);
		
		return view;
	}

	/**
	 * 日K线缩放级别加强，X轴变得更“密集”
	 * @param ib_zoomUp
	 * @param ib_zoomDown
	 */
	public void zoomUp(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		// The guard allows up to 5, but the button is disabled at 4, so clicks stop at 4. From the
		// default 2, two clicks give 3 and then 4, which disables zoomUp; zoomDown is re-enabled
		// after each increase.
		if (scale < 5) {
			scale++;
			if (scale >= 4) {
				ib_zoomUp.setEnabled(false);
			}
			if (scale > 0) {
				ib_zoomDown.setEnabled(true);
			}
			refreshScaledKLines(getActivity(), kLineType, scale, chartView, handler);
		}
	}
	
	/**
	 * 日K线缩放级别减弱，X轴变得更舒展
	 * @param ib_zoomUp
	 * @param ib_zoomDown
	 */
	public void zoomDown(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		// Going from 1 to 0 disables zoomDown; any level below 4 re-enables zoomUp.
		if (scale > 0) {
			scale--;
			if (scale <= 0) {
				ib_zoomDown.setEnabled(false);
			}
			if (scale < 4) {
				ib_zoomUp.setEnabled(true);
			}
			refreshScaledKLines(getActivity(), kLineType, scale, chartView, handler);
		}
	}

	@Override
	public void reloadData() {
		// Skipped while a request is in flight. It reloads at the current scale, so a reload keeps
		// the user's zoom.
		if (! isRefreshing) {// 没有正在刷新
			// 没有请求数据，再次请求，获取默认K线图数据
			DataHolder dh = getXPerWidthAndXKLineCount(scale);
			float xPerWidth = dh.getxPerWidth();
			int kLinesCount = dh.getkLinesCount();
			resendKLineRequest(getActivity(), kLineType, kLinesCount, 
					xPerWidth, scale, chartView, handler);
		}
	}
	private boolean isPauseAutoUpdate = false;
	
	/**
	 * Clears the pause on both the chart and this fragment; the receiver registered here is
	 * removed in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (mKLineChart != null) {
			mKLineChart.setPauseAutoUpdate(false);
		}
		isPauseAutoUpdate = false;
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}
	@Override
	public void onPause() {
		super.onPause();
		
		if (mKLineChart != null) {
			mKLineChart.setPauseAutoUpdate(true);
		}
		isPauseAutoUpdate = true;
		
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Unlike the timer, the receiver checks the chart's own pause flag, and it does
			// nothing before the chart exists.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				// networks is ok,刷新
				if (!isDataRefreshed && mKLineChart != null 
						&& !mKLineChart.isPauseAutoUpdate()) {
					// 数据没有加载完成，再次请求; 且不是暂停状态
					reloadData();
				}
			}
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the task and the timer so no run fires after destroy; the timer is nulled so it
		// is cancelled once.
		if (updateNewestKLine != null){
			updateNewestKLine.cancel();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// A non-empty dayKLineJson is saved through marketDataDBHelper under kId, kName and type.
		if (!TextUtils.isEmpty(dayKLineJson)) {
			// 保存日K线图
			marketDataDBHelper.writeDayKLineJson(kId, kName, type, dayKLineJson);
		}
	}
}
