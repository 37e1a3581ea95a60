/*
 * Shows one program's news feed: an optional banner ad, a looping carousel of head pictures placed
 * as the list header, and a pull-to-refresh, load-more news list. Network callbacks and a
 * background cache reader never touch views directly; they post coded messages to handler, which
 * updates the UI on the main thread. A full load requests the ad and the head pictures together,
 * and the first news page is requested only once the head result arrives or fails. Successful
 * responses are cached in shared preferences and through NewsListDAO, and loadLocalData replays
 * that cache when offline or when the network list fails. isLoading guards refresh and reload, and
 * a stored request time throttles reloads on resume.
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
 * 其他节目将单和头条信息FRAGMENT
 */
public class CommonNewsFragment extends NewsBaseFragment {
	/**
	 * Prefix for most shared-preferences keys written here (the request-time key is the
	 * exception); it is combined with a program id so each program keeps its own cache and paging
	 * cursor.
	 */
	private final String tag = "CommonNewsFragment-->";
	private Activity activity;
	private BasePostRequest request;
	private View view;
	private LayoutInflater mInflater;
	/**
	 * Used for the news list, the ad, the local database and most cache keys; programIdHead is
	 * sent only to the head-picture endpoint and keys its cached JSON.
	 */
	private String programId;
	private String programIdHead;
	private String programName;
	/**
	 * Null until the first list result is shown; refreshNews replaces it on a refresh or cache
	 * load and appends to it on load more.
	 */
	private ArrayList<NewsEntity> newsList;
	private PullAndLoadListView listview;
	private NewsListAdapter newsListadapter;
	private RequestParamsUtil util;
	private TextView news_activity_reload_text;
	private NetworkImageView advNetView;
	private ProgressBar progress;
	private SharedPreferencesUtil spu;
	private RelativeLayout advLayout;
	private ImageButton advCloseIB;
	private long lastRequestTime;
	/**
	 * Set when a head request or cache load starts and cleared only when a news-list result
	 * (finish or error) is handled, so it spans the whole head-then-list sequence; onResume,
	 * pull-to-refresh and load more skip their work while it is set.
	 */
	private boolean isLoading;
	private NewsListDAO newsListDAO;
	/**
	 * Last ad that had a picture URL; read by the banner click handler and by LOAD_ADV_ERROR.
	 */
	private AdvEntity advEntity;
	String openTime;

	// 图片
	private HeadPicViewPager headPicViewPager;
	private HeadPicPagerAdatper mMyLoopViewPagerAdatper;
	private ViewGroup vg;
	private ArrayList<HeadPicEntity> headPicEntityList;
	private RelativeLayout head_pic_layout;
	private ArrayList<ImageView> imageViews;

	// 轮播时间
	private long RELOAD_TIME = 8000;// 刷新定时器
	/**
	 * Start delay of the carousel timer; onPause sets it to Long.MAX_VALUE, which
	 * TRANSLATE_HEAD_POINT treats as a paused flag, and onResume sets it back to 0.
	 */
	private long RELOAD_DELAY = 0;// 首次运行延时
	Timer timer;
	/**
	 * Pager position last selected or set; the timer task sends it as arg1, so the carousel
	 * advances one page from where the user left it.
	 */
	private int currentItem = 0;

	/**
	 * Message codes for handler. For list results arg1 marks the source: 0 for the local cache, 1
	 * for a first-page network request, 2 for a load-more page.
	 */
	public final int REFRESH_DATA_FINISH = 100;
	public final int REFRESH_DATA_ERROR = 101;
	public final int LOAD_DATA_FINISH = 102;
	public final int LOAD_ADV_FINISH = 103;
	public final int LOAD_ADV_ERROR = 104;
	public final int LOAD_HEAD_FINISH = 105;
	public final int LOAD_HEAD_ERROR = 106;
	public final int RELOAD_HEAD = 107;
	public final int TRANSLATE_HEAD_POINT = 108;

	/**
	 * Packs the three ids into the arguments bundle, which survives fragment re-creation; onCreate
	 * reads them back under the same keys.
	 */
	public static CommonNewsFragment newInstance(String programId,
			String programIdHead, String programName) {
		final CommonNewsFragment f = new CommonNewsFragment();
		Bundle args = new Bundle();
		args.putString("programId", programId);
		args.putString("programIdHead", programIdHead);
		args.putString("programName", programName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// Kept as the Context for requests, preferences, the DAO and views, so it is set before
		// any of the later lifecycle steps use it.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestQueue is an inherited field; the application-wide queue is used only when it is
		// still null.
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		util = new RequestParamsUtil(activity);
		spu = new SharedPreferencesUtil(activity, "common_sp");
		newsListDAO = NewsListDAO.getInstance(activity);

		// Empty or absent ids fall back to fixed defaults and an empty name to a resource string;
		// with no arguments bundle at all, the three fields stay null.
		Bundle bundle = getArguments();
		if (null != bundle) {
			programId = bundle.getString("programId");
			if (TextUtils.isEmpty(programId)) {
				programId = "1140";
			}
			programIdHead = bundle.getString("programIdHead");
			if (TextUtils.isEmpty(programIdHead)) {
				programIdHead = "1144"; 
			}
			programName = bundle.getString("programName");
			if (TextUtils.isEmpty(programName)) {
				programName = getResources().getString(R.string.unknow_program);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		view = mInflater.inflate(R.layout.news_headline_frag, null);
		setView();
		setListener();
		// With a connection, the ad and head requests start together and the news list follows the
		// head result; offline, everything is replayed from the cache.
		if (MyUtil.hasInternet(activity)) {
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
		// Page start and end are reported under programName, paired here and in onPause.
		StatService.onPageStart(activity, programName);
		if(isAdded()){
			// Re-enables the carousel advances that onPause turned off.
			RELOAD_DELAY = 0;
			// loadData reloads only when the last head request is more than 15 minutes old.
			if (!isLoading) {
				loadData();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(activity, programName);
		// A cancelled Timer accepts no more tasks, so the field is nulled and translatePoint
		// builds a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Makes TRANSLATE_HEAD_POINT ignore any message the timer had already queued.
		RELOAD_DELAY = Long.MAX_VALUE;
	}

	/**
	 * 定义组件
	 */
	private void setView() {
		news_activity_reload_text = (TextView) view
				.findViewById(R.id.news_activity_reload_text);
		progress = (ProgressBar) view.findViewById(R.id.news_activity_progress);
		// The spinner shows and the list stays hidden until the first list result arrives;
		// REFRESH_DATA_FINISH makes the list visible.
		progress.setVisibility(View.VISIBLE);
		listview = (PullAndLoadListView) view
				.findViewById(R.id.news_headline_listview);
		listview.setVisibility(View.GONE);
		// newsList is still null here; the adapter receives its data later through setNewsEntitys.
		newsListadapter = new NewsListAdapter(activity, newsList);
		// The head layout becomes a header before setAdapter, which older ListView versions
		// require; LOAD_HEAD_ERROR may remove it and LOAD_HEAD_FINISH adds it back.
		setHeadView();
		if (head_pic_layout != null) {
			listview.addHeaderView(head_pic_layout);
		}
		listview.setAdapter(newsListadapter);
		advLayout = (RelativeLayout) view.findViewById(R.id.news_adv_layout);
		advCloseIB = (ImageButton) view.findViewById(R.id.news_adv_close_ib);
		advNetView = (NetworkImageView) view.findViewById(R.id.news_adv_iv);
		advLayout.setVisibility(View.GONE);
	}

	/**
	 * Head头图初始化
	 */
	private void setHeadView() {
		// Starts with an empty picture list and no dots; initHeadView and initPointsView fill them
		// once head data arrives.
		headPicEntityList = new ArrayList<HeadPicEntity>();
		head_pic_layout = (RelativeLayout) LayoutInflater.from(activity)
				.inflate(R.layout.head_pic, null);
		headPicViewPager = (HeadPicViewPager) head_pic_layout
				.findViewById(R.id.vpAdv);
		vg = (ViewGroup) head_pic_layout.findViewById(R.id.viewGroup);
		imageViews = new ArrayList<ImageView>();
	}

	/**
	 * Shows the banner only for an entity with a non-empty picture URL and remembers that entity
	 * for the click handler; a null entity or a blank URL hides the banner but keeps the
	 * previously remembered entity.
	 */
	private void initAdvView(AdvEntity advEntity) {
		Logger.d("advEntity", advEntity);
		if (advEntity != null) {
			String advPicUrl = advEntity.getAdvPicUrl();
			if (!TextUtils.isEmpty(advPicUrl)) {
				this.advEntity = advEntity;
				advNetView.setImageUrl(advPicUrl, CBH21Application.getInstance()
						.getImageLoader());
				advLayout.setVisibility(View.VISIBLE);
				return;
			}
		}
		advLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns null when the JSON has no headList array, and otherwise one entity per element, each
	 * tagged with programId; keys missing from an element become empty strings, as optString
	 * returns "" for them.
	 */
	private ArrayList<HeadPicEntity> parseHead(JSONObject obj) {
		ArrayList<HeadPicEntity> headPicEntities = null;
		JSONArray headList = obj.optJSONArray("headList");
		if (headList == null) {
			return null;
		}
		headPicEntities = new ArrayList<HeadPicEntity>();
		for (int i = 0; i < headList.length(); i++) {
			HeadPicEntity head = new HeadPicEntity();
			head.setPicUrl(headList.optJSONObject(i).optString(
					"picUrl"));
			head.setType(headList.optJSONObject(i).optString(
					"type"));
			head.setDesc(headList.optJSONObject(i).optString(
					"desc"));
			head.setArticleId(headList.optJSONObject(i).optString(
					"articleId"));
			head.setSpecialId(headList.optJSONObject(i).optString(
					"specialId"));
			head.setPicsId(headList.optJSONObject(i).optString(
					"picsId"));
			head.setVideoId(headList.optJSONObject(i).optString(
					"videoId"));
			head.setAdId(headList.optJSONObject(i).optString(
					"adId"));
			head.setAdUrl(headList.optJSONObject(i).optString(
					"adUrl"));
			head.setVideoUrl(headList.optJSONObject(i).optString(
					"videoUrl"));
			head.setAddtime(headList.optJSONObject(i).optString(
					"addtime"));
			head.setProgramId(programId);
			headPicEntities.add(head);
		}
		return headPicEntities;
	}

	/**
	 * Builds the looping adapter on first use and afterwards only swaps its data. The only caller
	 * passes a non-empty list, so the modulo below never divides by zero.
	 */
	private void initHeadView(ArrayList<HeadPicEntity> headPicEntities) {
		headPicEntityList = headPicEntities;
		if (mMyLoopViewPagerAdatper == null) {
			mMyLoopViewPagerAdatper = new HeadPicPagerAdatper(activity, 1,
					headPicEntities, handler);
			headPicViewPager.setInfinateAdapter(handler,
					mMyLoopViewPagerAdatper);
		} else {
			mMyLoopViewPagerAdatper.setHeadPicEntitys(headPicEntities);
		}
		currentItem = headPicViewPager.getCurrentItem();
		// On first use the pager jumps to size × 10: for example, 4 pictures give item 40, which
		// maps to picture 40 % 4 = 0 and leaves pages to swipe back through. Otherwise the
		// position moves by currentItem % size, so item 41 with 4 pictures goes to 42.
		if (currentItem == 0) {
			headPicViewPager.setCurrentItem(headPicEntityList.size() * 10,
					true);
		} else {
			headPicViewPager.setCurrentItem(
					currentItem + currentItem % headPicEntityList.size(), true);
		}
	}

	/**
	 * Rebuilds one 11 × 11 pixel dot per head picture inside vg, with the first dot selected; the
	 * dot row is hidden for fewer than two pictures. It returns early when detached or when no
	 * pictures are loaded, leaving any old dots in place.
	 */
	private void initPointsView() {
		if (activity == null || headPicEntityList.isEmpty()) {
			return;
		}
		if (!imageViews.isEmpty() && imageViews != null) {
			imageViews.clear();
			vg.removeAllViews();
		}
		for (int i = 0; i < headPicEntityList.size(); i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(11, 11, 1.f));
			imageViews.add(imageView);
		}
		for (int i = 0; i < imageViews.size(); i++) {
			if (i == 0) {
				imageViews.get(0).setImageResource(R.drawable.circle_selected);
			} else {
				imageViews.get(i).setImageResource(
						R.drawable.circle_unselected);
			}
			vg.addView(imageViews.get(i));
		}
		if (imageViews.size() < 2) {
			vg.setVisibility(View.GONE);
		} else {
			vg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 事件监听器
	 */
	private void setListener() {
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!MyUtil.hasInternet(activity)) {
					MyUtil.toastShort(activity, getResources().getString(
							R.string.network_exception));
					// onRefreshComplete has to run on every early return so the pull header
					// closes.
					listview.onRefreshComplete();
					return;
				}
				if (isLoading) {
					MyUtil.toastShort(activity, activity.getResources()
							.getString(R.string.doing_refresh));
					listview.onRefreshComplete();
					return;
				}
				// A refresh re-runs the full sequence: requests tagged with object are dropped,
				// then head and ad are requested, and the first list page follows the head result
				// through handler.
				requestQueue.cancelAll(object);
				requestHeadData();
				requestAdvData();
				StatService.onEvent(activity, "news_refresh",
						programName, 1);
			}
		});
		listview.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (!MyUtil.hasInternet(activity)) {
					MyUtil.toastShort(activity, getResources().getString(
							R.string.network_exception));
					listview.onLoadMoreComplete();
					return;
				}
				if (isLoading) {
					MyUtil.toastShort(activity, activity.getResources()
							.getString(R.string.doing_refresh));
					listview.onLoadMoreComplete();
					return;
				}
				// Load more resumes from the addtime and order of the last shown item, which
				// refreshNews saves. With nothing saved both default to 0, and an addtime of "0"
				// makes requestNewsListData treat the result as a first page that replaces the
				// list.
				long addtime = spu.getLong(tag + programId + "ADD_NEWS_TIME", 0);
				long order = spu.getLong(tag + programId + "ADD_NEWS_ORDER", 0);
				requestNewsListData(new StringBuilder().append(order).toString(), new StringBuilder().append(addtime).toString());
			}
		});
		news_activity_reload_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the reload prompt and repeats the initial network load; offline, it only
				// shows a toast and leaves the prompt visible.
				if (MyUtil.hasInternet(activity)) {
					news_activity_reload_text.setVisibility(View.GONE);
					if (requestQueue != null && object != null) {
						requestQueue.cancelAll(object);
					}
					progress.setVisibility(View.VISIBLE);
					requestAdvData();
					requestHeadData();
				} else {
					MyUtil.toastShort(activity, getResources().getString(
							R.string.network_exception));
				}

			}
		});
		advCloseIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the banner only until the next ad result, which can show it again.
				advLayout.setVisibility(View.GONE);
			}
		});
		advNetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the ad only when the remembered entity has an ad id, passing its fields
				// both in a NewsEntity extra and as the url extra.
				if (advEntity != null && !TextUtils.isEmpty(advEntity.getAdvId())) {
					Intent intent = new Intent(activity,AdvActivity.class);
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

	private void setPageChangeListener() {

		headPicViewPager
				.setOnPageChangeListener(new DiscoverMViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Keeps the raw pager position so the timer advances from this page;
						// position % dot count maps the looping position to a dot, so position 42
						// with 4 dots selects dot 2. With no dots the loop body never runs.
						CommonNewsFragment.this.currentItem = headPicViewPager
								.getCurrentItem();
						for (int i = 0; i < imageViews.size(); i++) {
							if (i == position % imageViews.size()) {
								imageViews.get(i)
										.setImageResource(R.drawable.circle_selected);
							} else {
								imageViews.get(i)
										.setImageResource(R.drawable.circle_unselected);
							}
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						// Stops the list view from taking over the touch stream while a head
						// picture is being dragged, so horizontal swipes stay with the pager.
						listview.requestDisallowInterceptTouchEvent(true);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	/**
	 * 请求新闻列表数据
	 * 
	 * @param order
	 * @param addtime
	 */
	private void requestNewsListData(String order, String addtime) {
		// The spinner covers only an empty screen; when items are already shown, the list's own
		// refresh or load-more indicator is the feedback.
		if (newsList == null || newsList.isEmpty()) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		Map<String, String> params = util.getNewsListParams(programId, "0",
				order, addtime);
		request = new BasePostRequest(activity, "http://api.newsportal.example/api.php?m=newsList/newsList.smpauth",
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// An empty body sends REFRESH_DATA_ERROR with arg1 left at 0, which the handler
				// answers with the reload prompt when nothing is shown; the other failures below
				// set arg1 to 1, so the handler falls back to the local cache.
				if (TextUtils.isEmpty(response)) {
					Message _Msg = handler
							.obtainMessage(REFRESH_DATA_ERROR);
					handler.sendMessage(_Msg);
				} else {
					try {
						JSONObject obj = new JSONObject(response);
						if (obj.optString("errno").equals("0")) {
							JSONObject data = obj
									.optJSONObject("data");
							ArrayList<NewsEntity> newsLists = JsonParser
									.parserNewsListJSON(data);
							// An addtime of "0" marks a first page (refresh, arg1 1); any other
							// value marks a next page (load more, arg1 2).
							if (addtime.equals("0")) {
								Message _Msg = handler.obtainMessage(
										REFRESH_DATA_FINISH,
										newsLists);
								_Msg.arg1 = 1;
								handler.sendMessage(_Msg);
							} else {
								Message _Msg = handler.obtainMessage(
										LOAD_DATA_FINISH, newsLists);
								_Msg.arg1 = 2;
								handler.sendMessage(_Msg);
							}
						} else {
							Message _Msg = handler
									.obtainMessage(REFRESH_DATA_ERROR);
							_Msg.arg1 = 1;
							handler.sendMessage(_Msg);
						}
					} catch (Exception e) {
						Message _Msg = handler
								.obtainMessage(REFRESH_DATA_ERROR);
						_Msg.arg1 = 1;
						handler.sendMessage(_Msg);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Message _Msg = handler
						.obtainMessage(REFRESH_DATA_ERROR);
				_Msg.arg1 = 1;
				handler.sendMessage(_Msg);
			}
		});
		// 5-second timeout and one retry; the backoff multiplier of 1.0 keeps the retry at 5
		// seconds too.
		request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));
		// Every request here carries the inherited object as its tag, so cancelAll(object) drops
		// them all at once.
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}

	private void requestAdvData() {
		request = new BasePostRequest(activity,
				"http://api.newsportal.example/api.php?m=adBar/adBar.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (TextUtils.isEmpty(response)) {
							Message msg = handler
									.obtainMessage(LOAD_ADV_ERROR);
							msg.sendToTarget();
						} else {
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.optString("errno").equals("0")) {
									JSONObject jsonObject = obj
											.optJSONObject("data");
									if (jsonObject != null) {
										Message msg = handler
												.obtainMessage(LOAD_ADV_FINISH,parseAdv(jsonObject));
										handler.sendMessage(msg);
										spu.putJSONObject(tag + programId + "adv", obj.optJSONObject("data").toString());
										return;
									}
								} 
								// Reached when errno is not "0" or when data is missing.
								Message msg = handler
										.obtainMessage(LOAD_ADV_ERROR);
								msg.sendToTarget();
							} catch (Exception e) {
								Message msg = handler
										.obtainMessage(LOAD_ADV_ERROR);
								msg.sendToTarget();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Message msg = handler
								.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0f));

		Map<String, String> params = util.getAdvParams(programId, "", "", "1");
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}
	

	/**
	 * Minimum age of the last head request, 900000 ms or 15 minutes, before loadData reloads.
	 */
	private long requestInterval = 900000L;
	private void requestHeadData() {
		// The timestamp is written when the request starts, not when it succeeds, so a failed load
		// also holds off loadData for 15 minutes.
		spu.putLong("LAST_REQUEST_TIME"+programId, System.currentTimeMillis());
		isLoading = true;
		Map<String, String> params = util.getHeadPicParams(programIdHead);
		request = new BasePostRequest(activity, "http://api.newsportal.example/api.php?m=head/head.smpauth",
				ResponseListener, ResponseErrorListener);
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}
	
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Message msg = handler
					.obtainMessage(LOAD_HEAD_ERROR);
			handler.sendMessage(msg);
		}
	};
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			if (TextUtils.isEmpty(response)) {
				Message msg = handler.obtainMessage(LOAD_HEAD_ERROR);
				handler.sendMessage(msg);
			} else {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.optString("errno").equals("0")) {
						JSONObject data = obj.optJSONObject(
									"data");
						// A response without a headList counts as an error, so the cached head
						// JSON is replaced only by data that carries one.
						if (data != null && !data.isNull("headList")) {
							spu.putJSONObject(tag + programIdHead + "head", data.toString());
							Message msg = handler.obtainMessage(LOAD_HEAD_FINISH, parseHead(data));
							handler.sendMessage(msg);
							return;
						} 
					}
					Message msg = handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(msg);
								
				} catch (Exception e) {
					Message msg = handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(msg);
				}
			}
		}
	};
	
	/**
	 * Maps ad JSON, from the network or from the cached copy, to an AdvEntity; missing keys become
	 * empty strings, which initAdvView and the click handler treat as no ad.
	 */
	private AdvEntity parseAdv(JSONObject adv) {
		AdvEntity entity = new AdvEntity();
		entity.setAdvId(adv.optString("adId"));
		entity.setAdvPicUrl(adv.optString("picUrl"));
		entity.setAdvUrl(adv.optString("adUrl"));
		entity.setType(adv.optString("type"));
		return entity;
	}

	@Override
	public void loadData() {
		// A missing timestamp defaults to now, which gives an elapsed time near 0, so nothing
		// reloads until a request has been recorded. For example, a head request 20 minutes ago
		// gives 1200000 ms, which is above 900000, so a reload starts.
		lastRequestTime = spu.getLong("LAST_REQUEST_TIME"+programId, System.currentTimeMillis());
		if((System.currentTimeMillis() - lastRequestTime) > requestInterval){
			if (MyUtil.hasInternet(activity)) {
				requestAdvData();
				requestHeadData();
			} else {
				loadLocalData();
			}
		}
	}

	/**
	 * Reads the database and preferences on a worker thread and posts the results to handler in
	 * order: head, then list, then ad.
	 */
	private void loadLocalData() {
		isLoading = true;
		new Thread() {
			public void run() {
				ArrayList<NewsEntity> newsLists = newsListDAO
						.queryNewsList(programId);
				JSONObject head = spu.getJSON(tag + programIdHead + "head");
				// Anything cached counts here: a cached head with no list still shows the head,
				// the ad and the reload prompt. A missing head goes through LOAD_HEAD_ERROR, whose
				// handler requests the first list page from the network.
				if (newsLists != null && !newsLists.isEmpty() || head != null) {
					if (head != null) {
						Message msg1 = handler.obtainMessage(LOAD_HEAD_FINISH, parseHead(head));
						// arg1 1 tells LOAD_HEAD_FINISH not to request the list, because the
						// cached list follows in the next message.
						msg1.arg1 = 1;
						handler.sendMessage(msg1);
					} else {
						Message msg = handler.obtainMessage(LOAD_HEAD_ERROR);
						handler.sendMessage(msg);
					}
					if (newsLists != null && !newsLists.isEmpty()) {
						Message msg = handler.obtainMessage(REFRESH_DATA_FINISH, newsLists);
						// arg1 0 makes refreshNews show the list without saving a cursor or
						// rewriting the database.
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} else {
						Message _Msg = handler
								.obtainMessage(REFRESH_DATA_ERROR);
						handler.sendMessage(_Msg);
					}
					JSONObject adv = spu.getJSON(tag+programId+ "adv");
					if (adv != null) {
						Message msg2 = handler.obtainMessage(LOAD_ADV_FINISH,
								parseAdv(adv));
						handler.sendMessage(msg2);
					} else {
						Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				} else {
					// Nothing is cached at all; arg1 0 makes the handler show the reload prompt
					// instead of calling loadLocalData again, which would only reach this branch
					// again.
					Message errMsg = handler
							.obtainMessage(REFRESH_DATA_ERROR);
					errMsg.arg1 = 0;
					errMsg.sendToTarget();
				}
			};
		}.start();
	}

	/**
	 * Built with the no-argument constructor on the thread that creates the fragment, so it is
	 * bound to that Looper and handleMessage runs there; the network listeners and the cache
	 * thread post here so views are touched only on that thread.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_DATA_FINISH:
				isLoading = false;
				progress.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				ArrayList<NewsEntity> newsEntitys = (ArrayList<NewsEntity>) msg.obj;

				// An empty result completes the refresh and returns, and the list view stays hidden
				// if it had no data before; the reload text is shown only when nothing is
				// displayed at all.
				if (newsEntitys == null || newsEntitys.isEmpty()) {
					if (newsList == null || newsList.isEmpty()) {
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
					listview.onRefreshComplete();
					return;
				}
				refreshNews(newsEntitys, msg.arg1);
				listview.onRefreshComplete();
				listview.setVisibility(View.VISIBLE);
				break;
			case REFRESH_DATA_ERROR:
				isLoading = false;
				progress.setVisibility(View.GONE);
				// With nothing shown, a network failure (arg1 non-zero) falls back to the cache,
				// while a cache failure or empty body shows the reload prompt; with items on
				// screen, they stay and the prompt is hidden. Both list indicators are closed,
				// since either gesture can end here.
				if (newsList == null || newsList.isEmpty()) {
					if(msg.arg1 != 0){
						loadLocalData();
					}else{
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
				}else{
					news_activity_reload_text.setVisibility(View.GONE);
				}
				listview.onRefreshComplete();
				listview.onLoadMoreComplete();
				break;
			case LOAD_DATA_FINISH:
				isLoading = false;
				@SuppressWarnings("unchecked")
				ArrayList<NewsEntity> newsEntities = (ArrayList<NewsEntity>) msg.obj;
				// An empty next page ends paging with a toast; the list and the saved cursor stay
				// unchanged.
				if (newsEntities == null || newsEntities.isEmpty()) {
					MyUtil.toastShort(activity, getResources().getString(
							R.string.no_more_load));
					listview.onLoadMoreComplete();
					return;
				}
				refreshNews(newsEntities, msg.arg1);
				listview.onLoadMoreComplete();
				break;
			case LOAD_ADV_FINISH:
				AdvEntity advJson = (AdvEntity) msg.obj;
				initAdvView(advJson);
				break;
			case LOAD_ADV_ERROR:
				// The banner is hidden only when an ad with a picture was shown earlier; otherwise
				// it is already hidden.
				if (advLayout != null && advEntity != null
						&& !TextUtils.isEmpty(advEntity.getAdvPicUrl())) {
					advLayout.setVisibility(View.GONE);
				}
				break;
			case LOAD_HEAD_FINISH:
				@SuppressWarnings("unchecked")
				ArrayList<HeadPicEntity> headPicEntities = (ArrayList<HeadPicEntity>) msg.obj;
				if (headPicEntities != null && !headPicEntities.isEmpty()) {
					// Re-adds the header that LOAD_HEAD_ERROR may have removed, without adding it
					// twice.
					if (listview.getHeaderViewsCount() < 1) {
						listview.addHeaderView(head_pic_layout);
					}
					initHeadView(headPicEntities);
					initPointsView();
				}
				// The news list is requested only after the head result arrives, whether it
				// succeeded or not, so the head and the list are loaded in sequence rather than in
				// parallel. A head replayed from the cache (arg1 1) requests no list.
				if (msg.arg1 == 0) {
					requestNewsListData("0", "0");
				}
				break;
			case LOAD_HEAD_ERROR:
				// The carousel header is dropped only when no pictures have been loaded; after an
				// earlier success the old pictures stay. The list is requested in both cases.
				if (headPicEntityList == null || headPicEntityList.isEmpty()) {
					listview.removeHeaderView(head_pic_layout);
				}
				requestNewsListData("0", "0");
				break;
			case TRANSLATE_HEAD_POINT:
				// Ignored while the pager has no pages or the fragment is paused. arg1 is the
				// position captured when the timer fired, so 40 moves to 41.
				if (headPicViewPager.getChildCount() > 0
						&& RELOAD_DELAY != Long.MAX_VALUE) {
					currentItem  = msg.arg1 + 1;
					headPicViewPager.setCurrentItem(currentItem, true);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Schedules a repeating task that posts TRANSLATE_HEAD_POINT with the current pager position,
	 * first after RELOAD_DELAY and then every RELOAD_TIME (8000 ms); the task runs on the Timer
	 * thread, so it only posts a message and the handler moves the pager.
	 */
	private void translatePoint() {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(
						TRANSLATE_HEAD_POINT, currentItem, 0);
				handler.sendMessage(msg);
			}
		}, RELOAD_DELAY, RELOAD_TIME);
	}

	/**
	 * type 2 appends a next page, and any other type replaces the list. For types 1 and 2, the
	 * addtime and order of the new last item, parsed with Long.valueOf, become the load-more
	 * cursor; for example, 20 shown items plus a 10-item page save item 30's values. Only type 1,
	 * a fresh first page, rewrites the program's database rows on a worker thread, deleting before
	 * saving so the table mirrors the list; a cache replay (type 0) changes neither.
	 */
	private void refreshNews(ArrayList<NewsEntity> newsEntitys, int type) {

		if (type == 2) {
			newsList.addAll(newsEntitys);
		} else {
			newsList = newsEntitys;
		}
		if(type != 0){
			spu.putLong(tag+programId+"ADD_NEWS_TIME", Long.valueOf(newsList.get(newsList.size() - 1).getAddtime()));
			spu.putLong(tag+programId+"ADD_NEWS_ORDER", Long.valueOf(newsList.get(newsList.size() - 1).getOrder()));
		}
		if(type == 1){
			new Thread(){
				public void run() {
					newsListDAO.deleteNewsList(programId);
					for(int i =0;i<newsList.size();i++){
						newsListDAO.saveNewsList(newsList.get(i));
					}
				};
			}.start();
		}
		newsListadapter.setNewsEntitys(newsList);
	}

}
