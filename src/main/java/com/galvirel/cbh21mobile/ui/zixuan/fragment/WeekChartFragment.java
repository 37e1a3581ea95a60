/*
 * Shows a stock's weekly K-line chart with zoom buttons and keeps its newest bar current, building
 * on StockChartFragment for the chart view, request queue and cached data. onCreate sets up a UI
 * handler and a timer task that runs every 60 seconds. If the data has already been refreshed, the
 * task fetches only the latest weekly bar and puts it in the chart's last slot; otherwise it calls
 * reloadData for a full reload. Background work reaches the views only by posting message codes to
 * the handler. onResume and onPause toggle a pause flag and register or unregister a connectivity
 * receiver, and onDestroy stops the timer and saves the cached weekly JSON to the database.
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
 * 周K线图的Fragment
 * 
 */
@SuppressLint("HandlerLeak")
public class WeekChartFragment extends StockChartFragment {

	private static final String tag = "WeekChartFragment";
	/**
	 * Read by the timer task on the timer thread and set by onResume and onPause, so polling does
	 * nothing while the fragment is paused.
	 */
	private boolean isPauseAutoUpdate = false;	//是否暂停自动更新
	/**
	 * Period code passed to every K-line request and scale refresh in this class; "w" asks for
	 * weekly bars.
	 */
	private String kLineType = "w";
	private FrameLayout chartView;
	private LinearLayout part_tips;
	private RelativeLayout part_chart;
	private TextView text_tips;
	private Timer timer;
	private Handler handler;
	/**
	 * Starts at 2; the zoom buttons keep it between 0 and 4, while the count for scale 5 is used
	 * as the largest bar count.
	 */
	private int scale;	// K线缩放因子
	private int defaultKLineCount;	//默认的K线条数
	private UpdateNewestKLine updateNewestKLine;
	
	public static WeekChartFragment getInstance(){
		WeekChartFragment weekChartFg = new WeekChartFragment();
		return weekChartFg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the thread running onCreate, so messages are handled on the UI thread. Codes:
		// 1 redraws the chart, 2 shows the load-failure tip, 3 shows the chart and hides tips, 4
		// shows the loading tip. The handler is passed to the loading and zoom methods.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					mKLineChart.invalidate();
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
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		scale = 2;		//默认缩放因子
		// A daemon timer (argument true), so it does not keep the process alive. The first run
		// comes 60 seconds after creation; the timer is cancelled only in onDestroy.
		timer = new Timer(true);
		updateNewestKLine = new UpdateNewestKLine();
		timer.schedule(updateNewestKLine, 60000, 60000);	//每60秒更新最新的K线
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity context = getActivity();
		
		View view = createView(inflater);
		
		part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
		part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		text_tips = (TextView) view.findViewById(R.id.text_tips);
		
		chartView = (FrameLayout) view.findViewById(R.id.chartView);
		
		// The zoom buttons are made visible and wired only in portrait; in landscape they keep the
		// visibility set by the layout.
		if (!isLandscape) {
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
		
		//获取默认的每单位间隔值和需要统计的K线条数
		float defaultXPerWidth = getXPerWidthAndXKLineCount(scale).getxPerWidth();
		defaultKLineCount = getXPerWidthAndXKLineCount(scale).getkLinesCount();
		
		//获取最大的k线条数，按最大缩放因子计算
		int mostKLineCount = getXPerWidthAndXKLineCount(5).getkLinesCount();
		
		// Both the bar count for the default scale 2 and the count for scale 5 are handed to the
		// loader, along with the handler it uses for tip and redraw messages.
		initKLinesData(context, kLineType, defaultKLineCount, defaultXPerWidth, mostKLineCount, scale, chartView, handler);
		
		return view;
	}
	
	/**
	 * Raises the scale by one and redraws through refreshScaledKLines. Example: from 2, two clicks
	 * give 3 and then 4, where zoom-up is disabled and zoom-down stays enabled.
	 */
	public void zoomUp(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		if (scale<5) {
			scale++;
			if (scale>=4) {
				ib_zoomUp.setEnabled(false);
			}
			if (scale>0) {
				ib_zoomDown.setEnabled(true);
			}
			refreshScaledKLines(getActivity(), kLineType, scale, chartView, handler);
		}
	}
	
	/**
	 * Mirror of zoomUp: from 2, two clicks give 1 and then 0, where zoom-down is disabled and
	 * zoom-up is enabled again.
	 */
	public void zoomDown(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		if (scale>0) {
			scale--;
			if (scale<=0) {
				ib_zoomDown.setEnabled(false);
			}
			if (scale<4) {
				ib_zoomUp.setEnabled(true);
			}
			refreshScaledKLines(getActivity(), kLineType, scale, chartView, handler);
		}
	}
	
	@Override
	public void reloadData() {
		// Skipped while a request is in flight. Otherwise it recomputes bar width and count for
		// the current scale and resends the full weekly request.
		if (!isRefreshing) {
			DataHolder dh = getXPerWidthAndXKLineCount(scale);
			float xPerWidth = dh.getxPerWidth();
			int kLinesCount = dh.getkLinesCount();
			resendKLineRequest(getActivity(), kLineType, kLinesCount, xPerWidth, scale, chartView, handler);
		}
	}
	
	/**
	 * 当应用恢复在前台时，重新开始自动更新
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mKLineChart != null) {
			mKLineChart.setPauseAutoUpdate(false);										//激活自动更新
		}
		
		isPauseAutoUpdate = false;
		
		// Registered on each resume and unregistered on each pause, so the calls stay paired;
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	/**
	 * 当应用退出到后台时，停止自动更新
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (mKLineChart != null) {
			mKLineChart.setPauseAutoUpdate(true);
		}
		
		isPauseAutoUpdate = true;
		
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling both the task and the timer stops any further polling after the fragment is
		// gone.
		if (updateNewestKLine != null) updateNewestKLine.cancel();
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		//销毁Fragment时，将缓存的周K线的json串写入到数据库
		if (!TextUtils.isEmpty(weekKLineJson)) {
			marketDataDBHelper.writeWeekKLineJson(kId, kName, type, weekKLineJson);
		}
	}
	
	/**
	 * 每60秒更新一次最新的K线<br/>
	 * 如果数据还未刷新，则重新加载全部数据<br/>
	 */
	class UpdateNewestKLine extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread and does nothing while paused or before the chart exists.
			if (!isPauseAutoUpdate && mKLineChart != null) {											
				// After a successful full load, only one bar is requested (count 1); before that,
				// the full reload path is used instead.
				if (isDataRefreshed) {
					// Set before sending, so reloadData (for example from the connectivity
					// receiver) skips while this request runs; both callbacks clear it.
					isRefreshing = true;
					
					Map<String, String> params = RequestParamsUtil.getKLineRequestParams(kLineType, kId, 1, isRestoration, type);
					BasePostRequest pr = new BasePostRequest(getActivity(), "http://api.news-app.example/api.php?m=kLineIndex/kLineIndex.smpauth",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									isRefreshing = false;
									if (mKLineChart != null) {
										KLinesData chartData = mKLineChart.getChartData();
										KLine kLine = JsonParser.parseSingleKLine(response);
										if (kLine != null && chartData != null) {
											List<KLine> list = chartData.getData();
											if (list != null && list.size()>0) {
												// The fetched bar replaces the last element instead
												// of being appended, so the series length stays the
												// same: with 60 bars, index 59 is overwritten. MA5,
												// MA10 and MA20 are then recomputed because the last
												// close changed.
												list.set(list.size()-1, kLine);
												
												KLineMAClass ma = new KLineMAClass(list);
												ma.calculate();
												
												mKLineChart.setChartData(chartData);
												// The redraw goes through handler code 1, so
												// invalidate runs on the handler's thread.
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
					// Tagging with the fragment lets the queue cancel these requests by tag.
					pr.setTag(WeekChartFragment.this);
					mRequestQueue.add(pr);
				} else {
					reloadData();
				}
			}
		}
	}
	
	// 监听网络的广播接收器
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Reacts only when a network is available, the earlier load has not succeeded and the
			// chart is not paused; reloadData then also skips if a request is still running.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				if (!isDataRefreshed && mKLineChart != null && !mKLineChart.isPauseAutoUpdate()) {
					reloadData();
				}
			}
		}
	};
}
