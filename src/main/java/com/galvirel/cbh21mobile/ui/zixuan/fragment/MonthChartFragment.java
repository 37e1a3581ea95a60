/*
 * Shows a zoomable K-line chart of type "m" and keeps its newest bar up to date. onCreate sets up
 * the message Handler and a daemon Timer whose UpdateNewestKLine task runs every minute. onResume
 * and onPause toggle isPauseAutoUpdate and register or unregister a connectivity receiver, so
 * neither the timer nor the receiver starts loads while the fragment is paused. reloadData fetches
 * the full data again through the base class unless isRefreshing is set, while the timer task
 * fetches a single bar and replaces the last one. onDestroy stops the timer and stores
 * monthKLineJson through marketDataDBHelper.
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

@SuppressLint("HandlerLeak")
public class MonthChartFragment extends StockChartFragment {

	private static final String tag = "MonthChartFragment";
	private Handler handler;
	private LinearLayout part_tips;
	private RelativeLayout part_chart;
	private TextView text_tips;

	private int defaultKLineCount;
	private int scale;
	private Timer timer;
	private UpdateNewestKLine updateNewestKLine;
	private FrameLayout chartView;
	private boolean isPauseAutoUpdate = false;

	/**
	 * Returns a new fragment on each call, so no state is shared between callers.
	 */
	public static MonthChartFragment getInstance() {
		MonthChartFragment fragment = new MonthChartFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 1 shows and redraws the chart and is sent by the timer task after
				// it replaces the newest bar, 2 shows the load-failed text, 3 shows the chart, and
				// 4 shows the loading text.
				switch (msg.what){
					case 1:
						part_chart.setVisibility(View.VISIBLE);
						part_tips.setVisibility(View.GONE);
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

		scale = 2;
		// Daemon timer whose first run comes 60000 ms after onCreate and then every 60000 ms until
		// onDestroy cancels it. The task runs on the timer's thread, so it redraws the chart
		// through handler, which was created on the thread that ran onCreate.
		timer = new Timer(true);
		updateNewestKLine = new UpdateNewestKLine();
		timer.schedule(updateNewestKLine,60000,60000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity context = getActivity();
        View view = createView(inflater);

        part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
		part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		text_tips = (TextView) view.findViewById(R.id.text_tips);
		chartView = (FrameLayout) view.findViewById(R.id.chartView);
		// Zoom buttons are wired only in portrait, so in landscape scale stays at the value
		// onCreate set.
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

		// The default width and count follow the current scale, and the count for scale 5 is
		// passed as mostKLineCount.
		float defaultXPerWidth = getXPerWidthAndXKLineCount(scale).getxPerWidth();
		defaultKLineCount = getXPerWidthAndXKLineCount(scale).getkLinesCount();
		int mostKLineCount = getXPerWidthAndXKLineCount(5).getkLinesCount();

        initKLinesData(context, kLineType,defaultKLineCount,defaultXPerWidth,
				mostKLineCount,scale, chartView, handler);

		return view;
	}

	/**
	 * Steps scale up and refreshes the chart at the new width and count. For example, clicks take
	 * 2 to 3 to 4, and zoom-in is disabled at 4.
	 */
	public void zoomUp(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		if (scale < 5) {
			scale++;
			if (scale >= 4) {
				ib_zoomUp.setEnabled(false);
			}
			if (scale > 0) {
				ib_zoomDown.setEnabled(true);
			}
			refreshScaledKLines(getActivity(),kLineType,scale,chartView, handler);
		}
	}

	/**
	 * Steps scale down. Reaching 0 disables zoom-out, and any value below 4 re-enables zoom-in, as
	 * when going from 4 to 3.
	 */
	public void zoomDown(ImageButton ib_zoomUp, ImageButton ib_zoomDown) {
		if (scale > 0) {
			scale--;
			if (scale <= 0) {
				ib_zoomDown.setEnabled(false);
			}
			if (scale < 4) {
				ib_zoomUp.setEnabled(true);
			}
			refreshScaledKLines(getActivity(),kLineType,scale,chartView, handler);
		}
	}

	@Override
	public void reloadData() {
		// Skips while a request is in flight; otherwise it requests the full data again at the
		// width and count for the current scale.
		if (!isRefreshing){
			DataHolder dh = getXPerWidthAndXKLineCount(scale);
			float xPerWidth = dh.getxPerWidth();
			int kLinesCount = dh.getkLinesCount();
			resendKLineRequest(getActivity(), kLineType, kLinesCount, xPerWidth, scale, chartView, handler);
		}
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// 获取手机的连接服务管理器，这里是连接管理器类
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// 网络可用且数据尚未刷新时，重新加载K线数据
			if (networkInfo != null && networkInfo.isAvailable()) {
				// A network change triggers a reload only while isDataRefreshed is false and the
				// chart is not paused.
				if (!isDataRefreshed && mKLineChart != null && !mKLineChart.isPauseAutoUpdate()){
					reloadData();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (mKLineChart != null){
			mKLineChart.setPauseAutoUpdate(false);
		}
		isPauseAutoUpdate = false;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// fragment is resumed. The two calls must stay paired, because unregisterReceiver throws
		// for a receiver that is not registered.
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mKLineChart != null){
			mKLineChart.setPauseAutoUpdate(true);
		}
		// The timer task reads this flag, so no minute update is sent while the fragment is
		// paused.
		isPauseAutoUpdate = true;
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels both the task and the timer so that no more minute requests are sent after
		// destruction.
		if (updateNewestKLine!=null){
			updateNewestKLine.cancel();
		}
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		// TextUtils.isEmpty is true for null as well as an empty string, so the JSON is saved only
		// when it has content.
		if (!TextUtils.isEmpty(monthKLineJson)){
			marketDataDBHelper.writeMonthKLineJson(kId,kName,type,monthKLineJson);
		}
	}

	/**
	 * Field initializers run at construction, before onCreate, so this is set by the time
	 * onCreateView and the timer task use it.
	 */
	private String kLineType = "m";

	class UpdateNewestKLine extends TimerTask{

		@Override
		public void run() {
			if (!isPauseAutoUpdate && mKLineChart != null){
				// Until the data has been refreshed once, the task falls back to the full
				// reloadData instead of a single-bar update.
				if (!isDataRefreshed){
					reloadData();
				} else {
					// Set before sending so that reloadData skips while this request is in flight;
					// both the success and error listeners clear it.
					isRefreshing = true;
					// Asks for just 1 bar of kLineType for kId.
					Map<String,String> params = RequestParamsUtil.getKLineRequestParams(kLineType,kId,1,
							isRestoration,type);
					BasePostRequest pr = new BasePostRequest(getActivity(),
							"http://api.finance.example/api.php?m=kLineIndex/kLineIndex.smpauth", new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							isRefreshing = false;
							if (mKLineChart != null){
								KLinesData chartData = mKLineChart.getChartData();
								KLine kLine = JsonParser.parseSingleKLine(response);
								List<KLine> list;
								// If the response does not parse or the chart has no data, nothing
								// changes except that isRefreshing is cleared.
								if (kLine !=null && chartData != null){
									list = chartData.getData();
									if (list != null && list.size() > 0){
										// Overwrites the last bar instead of appending; in a
										// 60-bar list, index 59 is replaced. KLineMAClass then
										// recalculates over the whole list, and message 1 triggers
										// the redraw.
										int newestPos = list.size() - 1;
										list.set(newestPos,kLine);
										new KLineMAClass(list).calculate();
										mKLineChart.setChartData(chartData);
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
					// Tags the request with the fragment, the tag that cancelRequest cancels.
					pr.setTag(MonthChartFragment.this);
					mRequestQueue.add(pr);
				}
			}
		}
	}
}
