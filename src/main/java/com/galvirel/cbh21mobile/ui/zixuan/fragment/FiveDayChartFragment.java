/*
 * Shows a five-day price chart for the security named by the inherited type and kId fields. The
 * data comes from the network, or from a copy saved in the local database when there is no
 * connection. All visibility changes go through the handler, which runs on the main thread.
 * onCreate starts a daemon Timer whose UpdateTimePoint task fires every minute. Until one network
 * load succeeds (isDataRefreshed), that task calls reloadData; after that it refreshes the
 * existing chart in place. The connectivity receiver also calls reloadData while no load has
 * succeeded and updates are not paused, and isRefreshing blocks overlapping reloadData calls.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.view.FiveDayChartView;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 五日走势图
 */
public class FiveDayChartFragment extends StockChartFragment {

	private final static String tag = "FiveDayChartFragment";
	private Handler handler;
	/**
	 * Written on the main thread in onPause and onResume, and read by the timer task and the
	 * connectivity receiver.
	 */
	private boolean isPauseAutoUpdate = false;// 标记：fragment是否需要自动更新数据，当onpause时，取消；当onresume时，恢复
	
	private TextView text_tips;
	private LinearLayout part_tips;
	private RelativeLayout part_chart;
	private Timer timer;
	private BasePostRequest chartRequest;
	private UpdateTimePoint updateTimePoint;
	private FrameLayout chartView;
	/**
	 * Holds the last response that had a non-empty data list and stays null until then; onDestroy
	 * saves it to the database.
	 */
	private String fivedayChartJson = null;

	/**
	 * No arguments bundle is attached; requests use the type and kId fields held by the parent
	 * class.
	 */
	public static FiveDayChartFragment getInstance() {
		FiveDayChartFragment fivedayChartFragment = new FiveDayChartFragment();
		return fivedayChartFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on the main thread's looper, so all view changes go through it. what: 1 redraws
		// mFiveDayChart, 2 shows the load-failed tip, 3 shows the chart, 4 shows the loading tip.
		// Message 5, sent by UpdateTimePoint, has no case here and is dropped.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 实时更新最后一条数据
					if(mFiveDayChart != null){
						mFiveDayChart.invalidate();
					}
					break;
				case 2:// 数据加载失败
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("载入失败");
					break;
				case 3:// 显示五日图
					part_chart.setVisibility(View.VISIBLE);
					part_tips.setVisibility(View.GONE);
					break;
				case 4:// 正在加载
					part_chart.setVisibility(View.GONE);
					part_tips.setVisibility(View.VISIBLE);
					text_tips.setText("正在载入，请稍候...");
					break;
				}
				super.handleMessage(msg);
			}
			
		};
		
		// Passing true makes the timer thread a daemon. The first task runs after 60 000 ms and
		// then every 60 000 ms.
		timer = new Timer(true);
		startTimerTask(60*1000);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Activity context = getActivity();
		
		View view = createView(inflater);
		this.part_tips = (LinearLayout) view.findViewById(R.id.part_tips);
		this.part_chart = (RelativeLayout) view.findViewById(R.id.part_chart);
		this.text_tips = (TextView) view.findViewById(R.id.text_tips);
		this.chartView = (FrameLayout) view.findViewById(R.id.chartView);
		
		// Loading starts as soon as the views are found, because addFiveDayChartView adds the
		// chart into chartView.
		initFiveDayChartData(context,chartView);
		
		return view;
	}

	/**
	 * Sends the loading tip first, then either posts a network request or reads the cached JSON
	 * from the fiveday_chart column. Every path ends with message 3 (chart) or message 2 (failure)
	 * and clears isRefreshing. The offline path never sets isDataRefreshed, so the timer and the
	 * receiver keep retrying over the network.
	 */
	protected void initFiveDayChartData(final Activity activity,final FrameLayout chart) {
		Message m = Message.obtain();
		m.what =4;
		handler.sendMessage(m);
		isRefreshing = true;
		if(MyUtil.hasInternet(activity)){
			Map<String, String> params = RequestParamsUtil.getFiveDayChartRequestParams(type, kId, 5);// 获取五日图的请求参数
			chartRequest = new BasePostRequest(activity,"http://api.newsapp.example/api.php?m=timeShareChart/timeShareChart.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// 初始化数据
							TimeChartData timeChartData = JsonParser
									.parseTimeChartData(response, 5, type);
							// A null or empty data list is treated the same as a failed request.
							if(timeChartData.getData() != null && timeChartData.getData().size() != 0){// 有数据，显示五日图
								addFiveDayChartView(timeChartData, chart);
								Message m = Message.obtain();
								m.what =3;
								handler.sendMessage(m);
								fivedayChartJson = response;
								isDataRefreshed = true;
							}else{// 数据请求失败，显示错误信息
								Message m = Message.obtain();
								m.what =2;
								handler.sendMessage(m);
							}
							isRefreshing = false;
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							Message m = Message.obtain();
							m.what =2;
							handler.sendMessage(m);
							isRefreshing = false;
						}
					});
			chartRequest.setParams(params);
			// The tag lets onDestroy drop this request with cancelAll(this).
			chartRequest.setTag(this);
			mRequestQueue.add(chartRequest);
		}else{
			String ret = marketDataDBHelper.readSingleStringColumn("fiveday_chart",kId,type);
			if(ret != null){
				TimeChartData timeChartData = JsonParser.parseTimeChartData(ret, 5, type);
				if(timeChartData.getData() != null && timeChartData.getData().size() != 0){// 有数据，显示五日图
					addFiveDayChartView(timeChartData, chart);
					Message m2 = Message.obtain();
					m2.what =3;
					handler.sendMessage(m2);
				}else{// 数据请求失败，显示错误信息
					Message m2 = Message.obtain();
					m2.what =2;
					handler.sendMessage(m2);
				}
			}else{
				Message m2 = Message.obtain();
				m2.what =2;
				handler.sendMessage(m2);
			}
			isRefreshing = false;
		}
	}

	/**
	 * Builds a new chart view on every call. The chart reports its height as a double, which is
	 * rounded up, so 310.2 becomes 311.
	 */
	protected void addFiveDayChartView(TimeChartData tcd, FrameLayout chart) {
		Activity context = getActivity();
		chart.setBackgroundColor(Color.TRANSPARENT);
		mFiveDayChart = new FiveDayChartView(context, tcd, this.mDtc,yLayoutHeight,scrollView,viewPager,handler,type,kId,mRequestQueue);// 实例化五日图
		int layoutHeight = MyUtil.getCeilIntOfDouble(mFiveDayChart.getLayoutHeight());// 获取图表高度
		mFiveDayChart.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, layoutHeight));// 设置图表的布局
		chart.addView(mFiveDayChart);// 添加五日图到容器中
		
		// bindFrame()绑定一个空view到当前的view上，使空View与Chart一样大，用来监听Touch事件
		View frame = mFiveDayChart.bindFrame();// 添加Touch事件的监听view
		FrameLayout.LayoutParams f_lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(f_lp);
		frame.setBackgroundColor(Color.TRANSPARENT);
		frame.setFocusable(true);
		frame.setFocusableInTouchMode(true);
		// Adding the overlay last places it above the chart in the FrameLayout, so it receives
		// touch events first.
		chart.addView(frame);// 添加到顶层容器，其实就是用来监听Touch事件
	}

	@Override
	public void reloadData() {
		// Skips the call while a load is in flight. Unlike the first load, it shows no loading
		// tip, and an empty result or an error leaves the current views as they are; only the
		// refresh indicator is finished.
		if(!isRefreshing){
			// 重新请求最新数据
			Activity context = getActivity();
			Map<String, String> params = RequestParamsUtil.getFiveDayChartRequestParams(type, kId, 5);// 获取五日图的请求参数
			isRefreshing = true;
			chartRequest = new BasePostRequest(context,"http://api.newsapp.example/api.php?m=timeShareChart/timeShareChart.smpauth",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// 初始化数据
							TimeChartData timeChartData = JsonParser
									.parseTimeChartData(response, 5, type);
							if(timeChartData.getData() != null && timeChartData.getData().size()>0){// 有数据，显示五日图
								// The chart can still be missing if the first load failed, so it
								// is built here instead of updated.
								if(mFiveDayChart == null){// 新建五日图
									addFiveDayChartView(timeChartData, chartView);
								}else{
									mFiveDayChart.setTimeChartData(timeChartData);// 重新设置五日H图的数据
									mFiveDayChart.invalidate();
								}
								// 修改正在加载的提示信息
								Message m = Message.obtain();
								m.what =3;
								FiveDayChartFragment.this.handler.sendMessage(m);
								// 有新的数据，就标记已经更新过数据了
								FiveDayChartFragment.this.fivedayChartJson = response;
								FiveDayChartFragment.this.isDataRefreshed = true;
							}
							
							// Runs on every outcome, including an empty data list, so the refresh
							// indicator is always finished.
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
	public void onResume() {// 更改自动停止标记
		super.onResume();
		if(mFiveDayChart != null){
			mFiveDayChart.setPauseAutoUpdate(false);
		}
		isPauseAutoUpdate = false;
		//注册广播
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause() {// 更改自动停止标记
		super.onPause();
		if(mFiveDayChart != null){
			mFiveDayChart.setPauseAutoUpdate(true);
		}
		isPauseAutoUpdate = true;
		//取消广播注册
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			// Reloads only when a network is available, no network load has succeeded yet and
			// updates are not paused.
			if(info != null && info.isAvailable() && !isDataRefreshed && !isPauseAutoUpdate){
				reloadData();
			}
		}
		
	};
	
	@Override
	public void onDestroy() {// 停止timer计时器
		super.onDestroy();
		if(updateTimePoint != null){
			updateTimePoint.cancel();
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(mRequestQueue != null){
			mRequestQueue.cancelAll(this);
		}
		if(!TextUtils.isEmpty(fivedayChartJson)){// 将最后一次更新的五日图数据保存到数据库，以便没有网的时候使用
			marketDataDBHelper.writeFiveDayChartJson(kId,kName, type, fivedayChartJson);
		}
	}
	
	/**
	 * Runs on the timer thread and does nothing while paused. After the first success it posts its
	 * own request, which does not check isRefreshing. On non-empty data it swaps the chart data
	 * and sends message 1, so the redraw happens on the main thread.
	 */
	class UpdateTimePoint extends TimerTask{

		@Override
		public void run() {
			if(!isPauseAutoUpdate){
				if(!isDataRefreshed){// 第一次请求数据
					reloadData();
				}else{
					// Setting this makes reloadData calls from elsewhere skip while this request
					// is pending.
					isRefreshing = true;
					Map<String,String> params = RequestParamsUtil.getFiveDayChartRequestParams(type, kId, 5);// 获取五日图的请求参数
					BasePostRequest pr = new BasePostRequest(getActivity(),"http://api.newsapp.example/api.php?m=timeShareChart/timeShareChart.smpauth",
							new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// 初始化数据
							TimeChartData tcd = JsonParser.parseTimeChartData(response, 5, type);
							if(tcd.getData()!=null && tcd.getData().size()>0){// 有数据，重新设置数据并重绘
								if(mFiveDayChart != null){
									mFiveDayChart.setTimeChartData(tcd);
								}
								// 实时更新时间点
								Message m = Message.obtain();
								m.what = 1;
								FiveDayChartFragment.this.handler.sendMessage(m);
								// While trading is stopped, the schedule is moved so the next run
								// waits nextOpenRemains ms and then repeats every minute. For
								// example, 3 600 000 remaining means the next run comes in one
								// hour. startTimerTask cancels the current task, which is this
								// one.
								if(tcd.getIsStop() == 1){// 停盘状态更改更新时间
									long nextOpenRemains = tcd.getNextOpenRemains();// 获取开盘前的剩余时间（单位：毫秒）
									startTimerTask(nextOpenRemains);
									
									Message m2 = Message.obtain();
									m2.what = 5;
									m2.obj = nextOpenRemains;
									FiveDayChartFragment.this.handler.sendMessage(m2);
								}else if(mDtc != null){
									mDtc.notifyTx(false, 60*1000);// 如果一直开盘，则一直1分钟后执行
								}
								// 更新五日图数据，用来写入数据库
								FiveDayChartFragment.this.fivedayChartJson = response;
							}
							// isDataRefreshed is not changed here; it is already true on this
							// path.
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
					pr.setTag(FiveDayChartFragment.this);
					mRequestQueue.add(pr);
				}
			}
		}
		
	}
	
	/**
	 * Cancels any scheduled task and creates a new one, because a cancelled TimerTask cannot be
	 * scheduled again. Does nothing once onDestroy has set timer to null. Timer.schedule throws
	 * IllegalArgumentException for a negative delay.
	 */
	public void startTimerTask(long delay){// 开始计时器
		if(timer != null){
			if(updateTimePoint != null){
				updateTimePoint.cancel();
			}
			updateTimePoint = new UpdateTimePoint();
			timer.schedule(updateTimePoint, delay, 60*1000);
		}
	}

}
