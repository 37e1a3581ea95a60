/*
 * Shows one news channel as a pull-to-refresh, load-more list topped by an auto-rotating headline
 * picture pager and an optional banner ad. Network callbacks, the cache-reading thread and the
 * rotation timer never touch views; they post numbered messages to the handler, which updates the
 * list, header, dots and ad on the main thread. A refresh requests the ad and the headlines, and
 * the network headline reply then starts the list request. Offline, the news DAO and JSON cached
 * in shared preferences are replayed through the same messages. Preferences also hold the
 * load-more cursor and the last request time that gates refresh on resume.
 */
package com.galvirel.cbh21mobile.ui.xinwen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.db.NewsListDAO;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.HeadPicPagerAdatper;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.NewsListAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.HeadPicEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.DiscoverMViewPager;
import com.galvirel.cbh21mobile.ui.xinwen.view.HeadPicViewPager;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页界面
 * 
 */
public class HeadLineFragment extends NewsBaseFragment {
	
	/**
	 * Prefix for most preference keys built here, combined with a channel id, e.g. tag + programId
	 * + "adv"; the last-request-time key is built without it.
	 */
	private final String tag = "HeadLineFragment-->";
	private LayoutInflater mInflater;
	private View view;
	private Activity activity;
	/**
	 * Null until the first data arrives; a refresh or cache replay replaces it, a load-more
	 * appends to it.
	 */
	private ArrayList<NewsEntity> newsList;
	private NewsListAdapter newsListadapter;
	private PullAndLoadListView listview;
	private TextView news_activity_reload_text;
	private ProgressBar progress;
	private SharedPreferencesUtil spu;
	private NewsListDAO newsListDAO;
	private BasePostRequest request;
	private RequestParamsUtil util;
	private RelativeLayout advLayout;
	private ImageButton advCloseIB;
	private NetworkImageView advNetView;
	private AdvEntity advEntity;
	private RelativeLayout head_pic_layout;
	private HeadPicViewPager headPicViewPager;
	private ViewGroup vg;
	private ArrayList<ImageView> imageViews;
	/**
	 * Period of the headline rotation timer: 8 * 1000 = 8000 ms.
	 */
	private long RELOAD_TIME = 8 * 1000;
	/**
	 * 0 means rotation is active and is also the timer's first delay; Long.MAX_VALUE marks it
	 * paused, and TRANSLATE_HEAD_POINT ticks are then ignored.
	 */
	private long RELOAD_DELAY = 0;
	/**
	 * Pager position, not a headline index; it lives in the looping adapter's very large range, so
	 * a dot index is position % count.
	 */
	private int currentItem = 0;
	private ArrayList<HeadPicEntity> headPicEntityList;

	/**
	 * 15 * 60 * 1000 = 900000 ms; loadData refreshes only when more time than this has passed
	 * since requestHeadData last stored its timestamp.
	 */
	private long requestInterval = 15 * 60 * 1000; // 首页界面刷新状态的时间间隔
	private long lastRequestTime; // 上次刷新状态时间
	private String programId;
	private String programIdHead;
	private String programName;
	Timer timer;
	/**
	 * Set by requestHeadData and loadLocalData, cleared when a list result or list error reaches
	 * the handler; while true, pull-to-refresh, load-more and the resume check do not start
	 * another request.
	 */
	private boolean isLoading;
	private HeadPicPagerAdatper mMyLoopViewPagerAdatper;
	public final int REFRESH_DATA_FINISH = 100;// 刷新频道数据完成
	public final int REFRESH_DATA_ERROR = 101;// 刷新频道数据失败
	public final int LOAD_DATA_FINISH = 102;// 加载更多数据完成
	public final int LOAD_ADV_FINISH = 103;// 加载广告数据完成
	public final int LOAD_ADV_ERROR = 104;// 加载广告数据失败
	public final int LOAD_HEAD_FINISH = 105;// 加载所有头条数据完成
	public final int LOAD_HEAD_ERROR = 106;// 加载所有头条数据错误
	public final int RELOAD_HEAD = 107;
	public final int TRANSLATE_HEAD_POINT = 108;// 切换头条图片
	public final int HEAD_ACTION_DOWN = 109;// 停止自动切换头条图片
	public final int HEAD_ACTION_UP = 110;// 开启自动切换头条图片
	
	/**
	 * 创建并返回实例
	 */
	public static HeadLineFragment newInstance(String programId, String programIdHead, String programName){
		// Arguments go through a Bundle so they survive fragment re-creation; onCreate reads them
		// back and fills defaults for empty values.
		HeadLineFragment fragment = new HeadLineFragment();
        Bundle args = new Bundle();
        args.putString("programId", programId);
        args.putString("programIdHead", programIdHead);
        args.putString("programName", programName);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Kept as the context for preferences, the DAO, toasts and requests, which onCreate
		// already needs before any view exists.
		this.activity = activity;
		super.onAttach(activity);
	}
	
	/**
	 * 刷新新闻列表数据
	 * @param newsEntitys 服务器拉取下来的新闻列表数据
	 * @param refreshType 刷新类型 (0:本地数据, 1:刷新, 2:加载更多)
	 */
	@SuppressWarnings("unchecked")
	private void refreshNews(ArrayList<NewsEntity> newsEntitys , final int refreshType) {
		
		// refreshType 2 appends the page; 0 and 1 adopt the given list object itself. The handler
		// calls this only with a non-empty list, so the last element read below exists.
		if (refreshType == 2){ // 加载更多服务器返回特殊处理直接添加
			newsList.addAll(newsEntitys);
		} else {
			newsList = newsEntitys;
		}
		
		if (refreshType != 0){
			// The last item's add time and order become the cursor for the next load-more. Cache
			// replays (type 0) skip this, so the cursor from the last network load stays.
			spu.putLong(tag + programId + "ADD_NEWS_TIME", Long.valueOf(newsList.get(newsList.size() - 1).getAddtime()));
			spu.putLong(tag + programId + "ADD_NEWS_ORDER", Long.valueOf(newsList.get(newsList.size() - 1).getOrder()));
		}

		// 本地存储相关
		if (refreshType == 1){
			// Only a network refresh (type 1) rewrites the cache: the channel's rows are deleted,
			// then every item is saved, on a worker thread so the database work stays off the main
			// thread.
			new Thread(){ // 之前存储在本地的和现在下载的不同,需重新在本地存储下载信息
				public void run() {
					newsListDAO.deleteNewsList(programId); // 清除该频道存储本地的数据
					// 重新存储数据
					for (int i = 0 ; i < newsList.size() ; i++){
						newsListDAO.saveNewsList(newsList.get(i));
					}
				}
			}.start();
		}
		
		newsListadapter.setNewsEntitys(newsList);
	}
	
	/**
	 * 消息处理
	 */
	@SuppressWarnings("unchecked")
	public Handler handler = new Handler(){
		// The Handler is built without an explicit Looper, so it runs on the thread that creates
		// the fragment; every view change from background work goes through here.
		public void handleMessage(Message msg){
			switch (msg.what) {
			// The network head response always triggers the news list request, whether or not it had
			// pictures. Head data is fetched first and the list follows, so the two requests never
			// run in parallel. A head replayed from the cache (arg1 1) requests no list.
			case LOAD_HEAD_FINISH: // 头条数据加载完成后请求新闻列表数据
				ArrayList<HeadPicEntity> headPicEntities = (ArrayList<HeadPicEntity>) msg.obj;
				// A null or empty headline list leaves the header untouched; the header count
				// check keeps the same header from being added twice.
				if (headPicEntities != null && !headPicEntities.isEmpty()){
					if (listview.getHeaderViewsCount() < 1){
						listview.addHeaderView(head_pic_layout);
					}
					initHeadView(headPicEntities);
					initPointsView();
				}
				if (msg.arg1 == 0){
					requestNewsListData("0", "0");
				}
				break;
			case LOAD_HEAD_ERROR:// 头条数据请求失败
				// After a failed headline request the header is removed only if no headlines were
				// ever shown, so a failed refresh keeps the old pictures.
				if (headPicEntityList == null || headPicEntityList.isEmpty()){
					listview.removeHeaderView(head_pic_layout);
				}
				requestNewsListData("0", "0");
				break;
			// arg1 is 1 for network data and 0 for a cache replay, and is passed on as the
			// refreshType of refreshNews.
			case REFRESH_DATA_FINISH: // 刷新频道数据完成
				isLoading = false;
				progress.setVisibility(View.GONE);
				ArrayList<NewsEntity> newsEntitys = (ArrayList<NewsEntity>)msg.obj;
				// An empty result shows the reload prompt only when nothing is on screen yet;
				// existing items stay visible.
				if (newsEntitys == null || newsEntitys.isEmpty()){
					if (newsList == null || newsList.isEmpty()){
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
					listview.onRefreshComplete();
				} else {
					refreshNews(newsEntitys,msg.arg1);
					listview.onRefreshComplete();
					listview.setVisibility(View.VISIBLE);
				}
				break;
			case LOAD_DATA_FINISH: // 加载更多
				isLoading = false;
				ArrayList<NewsEntity> newsEntities = (ArrayList<NewsEntity>)msg.obj;
				// An empty load-more page means the server has nothing older, so only a toast is
				// shown and the list is kept.
				if (newsEntities == null || newsEntities.isEmpty()){
					MyUtil.toastShort(activity, getResources().getString(R.string.no_more_load));
					listview.onLoadMoreComplete();
				} else {
					refreshNews(newsEntities,msg.arg1);
					listview.onLoadMoreComplete();
				}
				break;
			case REFRESH_DATA_ERROR: // 刷新频道数据失败
				isLoading = false;
				progress.setVisibility(View.GONE);
				// Network failures carry arg1 1 and, with an empty list, fall back to the cache.
				// loadLocalData reports an empty cache with arg1 0, which shows the reload prompt
				// instead of reading the cache again in a loop.
				if (newsList == null || newsList.isEmpty()){
					if(msg.arg1!=0){
						// 加载本地数据
						loadLocalData();
					}else{
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
				} else {
					news_activity_reload_text.setVisibility(View.GONE);
				}
				listview.onRefreshComplete();
				// Both completions are called because this one code reports failures of both
				// refresh and load-more.
				listview.onLoadMoreComplete();
				break;
			case LOAD_ADV_FINISH:
				AdvEntity advJson = (AdvEntity)msg.obj;
				initAdvView(advJson);
				break;
			case LOAD_ADV_ERROR:
				// The banner is hidden only if an ad with a picture was shown before; otherwise it
				// is already hidden from setView or initAdvView.
				if (advLayout!=null && advEntity!=null && !TextUtils.isEmpty(advEntity.getAdvPicUrl())){
					advLayout.setVisibility(View.GONE);
				}
				break;
			case TRANSLATE_HEAD_POINT: // 切换头条图片
				// arg1 carries currentItem as read on the timer thread; the pager moves one page
				// forward with animation, unless rotation is paused or the pager has no children.
				if (headPicViewPager.getChildCount() > 0 && RELOAD_DELAY != Long.MAX_VALUE){
					currentItem = msg.arg1 + 1;
					headPicViewPager.setCurrentItem(currentItem, true);
				}
				break;
			case HEAD_ACTION_DOWN: // 停止自动切换
				// Only the flag changes; the timer keeps firing, but its ticks are dropped until
				// HEAD_ACTION_UP sets the delay back to 0.
				RELOAD_DELAY = Long.MAX_VALUE;
				break;
			case HEAD_ACTION_UP: // 开启自动切换
				RELOAD_DELAY = 0;
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the application-wide Volley queue when none is set yet.
		if (requestQueue == null){
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		util = new RequestParamsUtil(activity);
		spu = new SharedPreferencesUtil(activity, "common_sp");
		newsListDAO = NewsListDAO.getInstance(activity);
		Bundle bundle = getArguments();
		if(bundle != null){
			programId = bundle.getString("programId");
			// Empty or missing ids are replaced by fixed default channel ids.
			if(TextUtils.isEmpty(programId)){
				programId = "1140";
			}
			programIdHead = bundle.getString("programIdHead");
			if(TextUtils.isEmpty(programIdHead)){
				programIdHead = "1144";
			}
			programName = bundle.getString("programName");
			if(TextUtils.isEmpty(programName)){
				programName = getResources().getString(R.string.unknow_program);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.mInflater = inflater;
		view = mInflater.inflate(R.layout.news_headline_frag, null);
		
		setView(); // 加载页面UI
		setListener(); // 设置监听事件
	
		// Online, the ad and headline requests start, and the headline reply starts the list
		// request. Offline, cached data is replayed instead.
		if (MyUtil.hasInternet(activity)){
			requestAdvData();
			requestHeadData();
		} else {
			loadLocalData();
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService
		.onPageStart(activity, programName); //手动统计页面(“Activity”为页面名称，可自定义)
		/**
		 * 首页则当出现在前台时开始请求
		 */
		if (isAdded()) {
			RELOAD_DELAY = 0;
			if (MyUtil.hasInternet(activity)){
				translatePoint(); // 开始自动切换头条
			}
			// If a load is already running, the 15-minute check is skipped so no second request
			// overlaps it.
			if (!isLoading){
				loadData(); // 检测是否超过刷新事件间隔
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService
		.onPageEnd(activity, programName); //统计页终端
		// A cancelled java.util.Timer cannot schedule again, so it is dropped here and onResume
		// creates a fresh one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		RELOAD_DELAY = Long.MAX_VALUE;
	}
	
	/**
	 * 设置View
	 */
	private void setView() {
		news_activity_reload_text = (TextView) view.findViewById(R.id.news_activity_reload_text);
		progress = (ProgressBar) view.findViewById(R.id.news_activity_progress);
		// The progress bar shows and the list stays hidden until the first REFRESH_DATA_FINISH
		// with items makes the list visible.
		progress.setVisibility(View.VISIBLE);
		listview = (PullAndLoadListView) view.findViewById(R.id.news_headline_listview);
		listview.setVisibility(View.GONE);
		newsListadapter = new NewsListAdapter(activity,newsList);
		setHeadView();
		// The header is added before setAdapter so it exists from the start; LOAD_HEAD_ERROR may
		// remove it later and LOAD_HEAD_FINISH adds it back.
		if (head_pic_layout != null){
			listview.addHeaderView(head_pic_layout);
		}
		listview.setAdapter(newsListadapter);
		advLayout = (RelativeLayout) view.findViewById(R.id.news_adv_layout);
		advCloseIB = (ImageButton) view.findViewById(R.id.news_adv_close_ib);
		advNetView = (NetworkImageView) view.findViewById(R.id.news_adv_iv);
		// The banner stays hidden until initAdvView receives an ad with a picture URL.
		advLayout.setVisibility(View.GONE);
	}
	/**
	 * 设置头条View
	 */
	private void setHeadView() {
		// The header views are inflated once and kept even while detached from the list, so
		// re-adding the header reuses the same pager and dots.
		headPicEntityList = new ArrayList<HeadPicEntity>();
		head_pic_layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.head_pic, null);
		headPicViewPager = (HeadPicViewPager) head_pic_layout.findViewById(R.id.vpAdv);
		vg = (ViewGroup) head_pic_layout.findViewById(R.id.viewGroup);
		imageViews = new ArrayList<ImageView>();
	}
	
	/**
	 * 初始化广告信息
	 * @param advEntity
	 */
	private void initAdvView(AdvEntity advEntity) {
		Logger.d("advEntity", advEntity);
		if (advEntity != null){
			String advPicUrl = advEntity.getAdvPicUrl();
			if (!TextUtils.isEmpty(advPicUrl)){
				// The ad is stored only when it has a picture; the click handler and
				// LOAD_ADV_ERROR read this field.
				this.advEntity = advEntity;
				advNetView.setImageUrl(advPicUrl, CBH21Application.getInstance().getImageLoader());
				advLayout.setVisibility(View.VISIBLE);
			} else {
				advLayout.setVisibility(View.GONE);
			}
		} else {
			advLayout.setVisibility(View.GONE);
		}
	}
	/***
	 * 解析头条
	 */
	private ArrayList<HeadPicEntity> parseHead(JSONObject obj) {
		// Returns null when "headList" is absent, which the handler treats like an empty list;
		// optString turns missing keys into empty strings.
		JSONArray headList = obj.optJSONArray("headList");
		ArrayList<HeadPicEntity> headPicEntities = null;
		if (headList != null) {
			headPicEntities = new ArrayList<HeadPicEntity>();
			for (int i = 0; i < headList.length(); i++) {
				HeadPicEntity head = new HeadPicEntity();
				head.setPicUrl(headList.optJSONObject(i).optString("picUrl"));
				head.setType(headList.optJSONObject(i).optString("type"));
				head.setDesc(headList.optJSONObject(i).optString("desc"));
				head.setArticleId(headList.optJSONObject(i).optString("articleId"));
				head.setSpecialId(headList.optJSONObject(i).optString("specialId"));
				head.setPicsId(headList.optJSONObject(i).optString("picsId"));
				head.setVideoId(headList.optJSONObject(i).optString("videoId"));
				head.setAdId(headList.optJSONObject(i).optString("adId"));
				head.setAdUrl(headList.optJSONObject(i).optString("adUrl"));
				head.setVideoUrl(headList.optJSONObject(i).optString("videoUrl"));
				head.setAddtime(headList.optJSONObject(i).optString("addtime"));
				head.setProgramId(programId);
				headPicEntities.add(head);
			}
		}
		return headPicEntities;
	}
	/***
	 * 初始化头条
	 * 
	 * @param headPicEntities
	 */
	private void initHeadView(ArrayList<HeadPicEntity> headPicEntities) {
		// The adapter is created once with Integer.MAX_VALUE pages for endless swiping, and later
		// refreshes only swap its data. With 3 headlines and the pager at 0, it jumps to 30, and
		// 30 % 3 = 0 shows the first picture with room to swipe backwards. From 31 it moves to 31
		// + 31 % 3 = 32.
		headPicEntityList = headPicEntities;
		if(mMyLoopViewPagerAdatper==null){
			 mMyLoopViewPagerAdatper = new HeadPicPagerAdatper(activity, Integer.MAX_VALUE,
					headPicEntities,handler);
			headPicViewPager.setInfinateAdapter(handler, mMyLoopViewPagerAdatper);
		}else{
			mMyLoopViewPagerAdatper.setHeadPicEntitys(headPicEntities);
		}
		currentItem = headPicViewPager.getCurrentItem();
		if (currentItem == 0) {
			headPicViewPager.setCurrentItem(headPicEntityList.size() * 10, true);
		} else {
			headPicViewPager.setCurrentItem(currentItem + currentItem % headPicEntityList.size(),
					true);
		}
	}

	/***
	 * 初始化头条相关圆点
	 */
	private void initPointsView() {
		// Builds one dot per headline, 11 x 11 pixels with equal weight, with the first dot
		// selected.
		if (activity == null || headPicEntityList.isEmpty()) {
			return;
		}
		// Old dots are removed before rebuilding, so a refresh with a different headline count
		// shows the right number of dots.
		if (!imageViews.isEmpty() && imageViews != null) {
			imageViews.clear();
			vg.removeAllViews();
		}
		// 初始化引导页的小圆点
		for (int i = 0; i < headPicEntityList.size(); i++) {
			ImageView imageView = new ImageView(activity);
			// 设置图片的layout（） 宽，高，权重
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(11, 11, 1.0f);
			imageView.setLayoutParams(layoutParams);
			imageViews.add(imageView);
		}
		// 设置圆点图片并添加到布局中
		for (int i = 0; i < imageViews.size(); i++) {
			if (i == 0) {
				// 默认第一个page被选中
				imageViews.get(0).setImageResource(R.drawable.circle_selected);
			} else {
				imageViews.get(i).setImageResource(R.drawable.circle_unselected);
			}
			vg.addView(imageViews.get(i));
		}
		// A single headline needs no page indicator, so the dot row is hidden.
		if(imageViews.size()<2){
			vg.setVisibility(View.GONE);
		}else{
			vg.setVisibility(View.VISIBLE);
		}
	}
	/***
	 * 设置监听事件
	 */
	private void setListener() {
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!MyUtil.hasInternet(activity)){
					MyUtil.toastShort(activity, getResources().getString(R.string.network_exception));
					listview.onRefreshComplete();
				} else if (isLoading){
					MyUtil.toastShort(activity, activity.getResources().getString(R.string.doing_refresh));
					listview.onRefreshComplete();
				} else {
					// Requests still in flight are dropped before new ones start, so their late
					// replies cannot overwrite the fresh data.
					requestQueue.cancelAll(object);
					requestHeadData();
					requestAdvData();
					/*************** 统计 刷新按钮点击 ***************/
					StatService.onEvent(activity, "news_refresh", programName, 1);
					// A manual refresh also resumes headline rotation if a touch had paused it.
					handler.sendEmptyMessage(HEAD_ACTION_UP);
				}
			}
		});

		listview.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!MyUtil.hasInternet(activity)){
					MyUtil.toastShort(activity, getResources().getString(R.string.network_exception));
					listview.onLoadMoreComplete();
				} else if (isLoading){
					MyUtil.toastShort(activity, activity.getResources().getString(R.string.doing_refresh));
					listview.onLoadMoreComplete();
				} else {
					// The cursor is written by refreshNews and defaults to 0. An addtime of "0"
					// makes requestNewsListData treat the reply as a refresh (arg1 1), so the
					// reply then replaces the list instead of appending.
					long addtime = spu.getLong(tag + programId + "ADD_NEWS_TIME", 0);
					long order = spu.getLong(tag + programId + "ADD_NEWS_ORDER", 0);
					// Arguments go in order first, then add time, matching the parameter order of
					// requestNewsListData.
					requestNewsListData(order + "", addtime + "");
				}
			}
		});

		/***
		 * 重新加载事件
		 */
		news_activity_reload_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyUtil.hasInternet(activity)) {
					news_activity_reload_text.setVisibility(View.GONE);
					// Any pending requests are cancelled, then the same ad-and-headline sequence
					// as the first load restarts.
					if (requestQueue != null && object != null){
						requestQueue.cancelAll(object);
					}
					progress.setVisibility(View.VISIBLE);
					requestAdvData();
					requestHeadData();
				} else {
					MyUtil.toastShort(activity, getResources().getString(R.string.network_exception));
				}
			}
		});
		
		advCloseIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advLayout.setVisibility(View.GONE);
			}
		});
		
		advNetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the ad page only when the ad has an id; the ad fields are copied into a
				// NewsEntity, and the ad URL is also passed as its own extra.
				if (advEntity != null && !TextUtils.isEmpty(advEntity.getAdvId())) {
					Intent intent = new Intent(activity, AdvActivity.class);
					NewsEntity news = new NewsEntity();
					news.setAdId(advEntity.getAdvId());
					news.setAdUrl(advEntity.getAdvUrl());
					news.setType(advEntity.getType());
					intent.putExtra("NewsEntity", news);
					intent.putExtra("url", advEntity.getAdvUrl());
					startActivity(intent);
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
		setPageChangeListener();
	}
	
	/**
	 * 给ViewPager设置页面切换的监听器
	 */
	private void setPageChangeListener() {
		headPicViewPager.setOnPageChangeListener(new DiscoverMViewPager.OnPageChangeListener() {
			/**
			 * 当页面切换完毕，切换图片集合
			 */
			@Override
			public void onPageSelected(int position) {
				// The dot is chosen by position % dot count; with 3 dots, page 32 selects dot 2.
				currentItem = headPicViewPager.getCurrentItem();
				for (int i = 0; i < imageViews.size(); i++) {
					if (i == position % imageViews.size()) {
						// 动态设置position 位置点为选中状态
						imageViews.get(i).setImageResource(R.drawable.circle_selected);
					} else {
						imageViews.get(i).setImageResource(R.drawable.circle_unselected);
					}
				}
				// Every page change resumes rotation, undoing a pause set by HEAD_ACTION_DOWN.
				handler.sendEmptyMessage(HEAD_ACTION_UP);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			/**
			 * 当页面控件开始滑动的时候，禁止上下滑动，解决listview和viewpager的事件冲突
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				listview.requestDisallowInterceptTouchEvent(true);
			}
		});
	}

	/**
	 * 请求拉取新闻列表数据
	 * @param addtime
	 * @param order
	 */
	private void requestNewsListData(String order , String addtime){
		
		// 刷新列表时如果有数据不显示进度
		if (newsList == null || newsList.isEmpty()){
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		
		// The list request carries the channel id, a fixed "0", and the order/add-time cursor;
		// "0", "0" asks for the newest page.
		Map<String, String> params = util.getNewsListParams(programId, "0", order, addtime);
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=newsList/newsList.smpauth", 
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					// An empty body sends arg1 0, so the handler shows the reload prompt rather
					// than falling back to the cache.
					Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
					handler.sendMessage(_Msg);
				} else {
					try {
						JSONObject obj = new JSONObject(response);
						// errno "0" marks success; any other value or a parse exception is
						// reported as a list error with arg1 1.
						if (obj.optString("errno").equals("0")) {
							JSONObject data = obj.optJSONObject("data");
							ArrayList<NewsEntity> newsLists = JsonParser.parserNewsListJSON(data);
							// An add time of "0" marks a refresh (arg1 1 replaces the list); any
							// other value is a load-more (arg1 2 appends).
							if (addtime.equals("0")){
								Message _Msg = handler.obtainMessage(REFRESH_DATA_FINISH,newsLists);
								_Msg.arg1 = 1;
								handler.sendMessage(_Msg);
							} else {
								Message _Msg = handler.obtainMessage(LOAD_DATA_FINISH,newsLists);
								_Msg.arg1 = 2;
								handler.sendMessage(_Msg);
							}
						} else {
							Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
							_Msg.arg1 = 1;
							handler.sendMessage(_Msg);
						}
					} catch (Exception e) {
						Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
						_Msg.arg1 = 1;
						handler.sendMessage(_Msg);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
				_Msg.arg1 = 1;
				handler.sendMessage(_Msg);
			}
		});
		// 5 second timeout with one retry, using Volley's default backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The shared tag lets cancelAll in the refresh and reload handlers drop this request.
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}
	
	/**
	 * 请求广告数据
	 */
	private void requestAdvData() {

		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=adBar/adBar.smpauth", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
					msg.sendToTarget();
				} else {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.optString("errno").equals("0")) {
							JSONObject jsonObject = obj.optJSONObject("data");
							if (jsonObject != null){
								// The parsed ad is posted first, then the raw data is cached per
								// channel so loadLocalData can show the same ad offline.
								Message msg = handler.obtainMessage(LOAD_ADV_FINISH , parseAdv(jsonObject));
								handler.sendMessage(msg); // 发送广告数据消息
								spu.putJSONObject(tag + programId + "adv", obj.optJSONObject("data").toString());
							} else {
								Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
								msg.sendToTarget();
							}
						} else {
							Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
							msg.sendToTarget();
						}
					} catch (Exception e) {
						Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
				msg.sendToTarget();
			}
		});
		request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Ad parameters are the channel id, two empty values and "1".
		Map<String, String> params = util.getAdvParams(programId,"", "" , "1"); // 获取广告参数
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}
	
	 /**
	  * Headline callbacks are fields so each requestHeadData call reuses the same listener
	  * objects.
	  */
	 private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Message msg =handler.obtainMessage(LOAD_HEAD_ERROR);
			handler.sendMessage(msg);
		}
	 };

	 private Response.Listener<String> ResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if (TextUtils.isEmpty(response)) {
				Message msg =handler.obtainMessage(LOAD_HEAD_ERROR);
				handler.sendMessage(msg);
			} else {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.optString("errno").equals("0")) {
						JSONObject data = obj.optJSONObject("data");
						// The raw data is cached under programIdHead before posting, and the
						// message's default arg1 of 0 makes the handler go on to request the list.
						// Every failure branch sends LOAD_HEAD_ERROR, which also requests the
						// list.
						if (data != null && !data.isNull("headList")) {
							spu.putJSONObject(tag + programIdHead + "head", data.toString());
							Message msg = handler.obtainMessage(LOAD_HEAD_FINISH, parseHead(data));
							handler.sendMessage(msg);
						} else {
							Message msg =handler.obtainMessage(LOAD_HEAD_ERROR);
							handler.sendMessage(msg);
						}
					} else {
						Message msg =handler.obtainMessage(LOAD_HEAD_ERROR);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg =handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(msg);
				}
			}
		}
	};
	
	/**
	 * 请求头条数据
	 */
	private void requestHeadData() {
		// The timestamp feeds the 15-minute check in loadData. isLoading is set here at the start
		// of the head-then-list sequence and is cleared only when the list result or error is
		// handled.
		spu.putLong("LAST_REQUEST_TIME" + programId, System.currentTimeMillis());	
		isLoading = true;
		Map<String, String> params = util.getHeadPicParams(programIdHead); // 获取头条参数
		// No retry policy is set here, so Volley's default timeout and retry apply to the headline
		// request.
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=head/head.smpauth",ResponseListener, ResponseErrorListener);
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}
	
	/**
	 * Maps the server's ad keys onto AdvEntity; missing keys become empty strings.
	 */
	private AdvEntity parseAdv(JSONObject adv){
		
		AdvEntity entity = new AdvEntity();
		entity.setAdvId(adv.optString("adId"));
		entity.setAdvPicUrl(adv.optString("picUrl"));
		entity.setAdvUrl(adv.optString("adUrl"));
		entity.setType(adv.optString("type"));
		return entity;
	}
	
	/**
	 * 加载数据
	 */
	@Override
	public void loadData() {
		// If no time has been stored, the default is now, so the difference is about 0 and nothing
		// refreshes. A stored time 20 minutes old gives 1200000 > 900000 and triggers a refresh.
		lastRequestTime = spu.getLong("LAST_REQUEST_TIME" + programId,System.currentTimeMillis());	
		if (System.currentTimeMillis() - lastRequestTime > requestInterval) {
			if (MyUtil.hasInternet(activity)) {
				listview.onRefresh();
			} else {
				loadLocalData();
			}
		}
	}

	/**
	 * 加载本地数据
	 */
	private void loadLocalData() {
		// Reads the DAO and preferences on a worker thread and posts the headlines, then the list,
		// then the ad. When both list and headlines are missing, it sends only one error with arg1
		// 0 and stops.
		isLoading = true;
		new Thread(){
			public void run() {
				ArrayList<NewsEntity> newsLists = newsListDAO.queryNewsList(programId);
				JSONObject head = spu.getJSON(tag + programIdHead + "head");
				if (newsLists == null || newsLists.isEmpty()){
					if(head == null){
						Message errMsg = handler.obtainMessage(REFRESH_DATA_ERROR);
						errMsg.arg1 = 0;
						errMsg.sendToTarget();
						return;
					}
				}
				
				if (head != null){
					Message msg1 = handler.obtainMessage(LOAD_HEAD_FINISH, parseHead(head));
					// arg1 1 tells the handler this headline list came from the cache, so no
					// network list request follows.
					msg1.arg1 = 1;
					handler.sendMessage(msg1);
				} else {
					Message msg = handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(msg);
				}
				
				if (newsLists == null || newsLists.isEmpty()){
					// arg1 stays at its default of 0 here, so the handler shows the reload prompt
					// instead of calling loadLocalData again.
					Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
					handler.sendMessage(_Msg);
				} else {
					Message msg = handler.obtainMessage(REFRESH_DATA_FINISH,newsLists);
					msg.arg1 = 0;
					handler.sendMessage(msg);
				}
				
				JSONObject adv = spu.getJSON(tag + programId + "adv");
				if (adv != null){
					Message msg = handler.obtainMessage(LOAD_ADV_FINISH , parseAdv(adv));
					handler.sendMessage(msg); // 发送广告数据消息
				} else {
					Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
					msg.sendToTarget();
				}
			}
		}.start();
	}
	
	private void translatePoint() {
		if (timer == null) {
			timer = new Timer();
		}
		// Schedules a repeating task every RELOAD_TIME ms after RELOAD_DELAY; the task runs on the
		// Timer thread and only posts currentItem to the handler, which moves the pager on the
		// main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(TRANSLATE_HEAD_POINT,currentItem, 0);
				handler.sendMessage(msg);
			}
		}, RELOAD_DELAY, RELOAD_TIME);
	}

}
