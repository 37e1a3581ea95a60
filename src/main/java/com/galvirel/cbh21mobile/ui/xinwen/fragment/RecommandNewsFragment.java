/*
 * Shows one news column as a pull-to-refresh list with an auto-scrolling header image carousel and
 * a closable ad banner. When online, the ad and header requests go out first, and the header
 * reply, whether it succeeds or fails, starts the news-list request. Offline, or when a list
 * request fails with nothing on screen, the cached list, header and ad are read on a worker thread
 * instead. Every network and worker callback only posts a message to the handler, which does all
 * view updates. Paging cursors, cached JSON and the last request time are kept in
 * SharedPreferences under keys built from tag plus a column id. A Timer posts carousel steps that
 * the handler ignores while RELOAD_DELAY holds the pause value.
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
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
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
 * @类名：RecommandNewsFragment
 * @功能描述：新闻中间推荐页面
 */
public class RecommandNewsFragment extends NewsBaseFragment {
	/**
	 * Prefix for SharedPreferences keys, joined with a column id and a suffix, for example tag +
	 * "1140" + "ADD_NEWS_TIME".
	 */
	private final String tag = "RecommandNewsFragment-->";

	/**
	 * Stored in onAttach and used as the Context for requests, preferences, DAOs and toasts.
	 */
	private Activity activity;
	private BasePostRequest request;// 请求

	/**
	 * Null until the first refreshNews call; it is replaced on a refresh or local load and
	 * appended to on load-more.
	 */
	private ArrayList<NewsEntity> newsList;// 数据列表
	private ArrayList<HeadPicEntity> headPicEntityList;// 头部滚动列表
	private NewsListAdapter newsListadapter;

	private PullAndLoadListView listview;

	private TextView news_activity_reload_text;

	private TextView news_recommand_hint_text;

	private ProgressBar progress;

	// 头部管理器
	private View view;
	private LayoutInflater mInflater;
	private RelativeLayout head_pic_layout;
	private HeadPicViewPager headPicViewPager;
	private HeadPicPagerAdatper mMyLoopViewPagerAdatper;

	// 请求参数工具
	private RequestParamsUtil util;
	/**
	 * Falls back to "1140" only when an arguments bundle exists but has no value; with no bundle
	 * it stays null.
	 */
	private String programId;// 将要加载的栏目id
	/**
	 * Used for the header request and for the cached header key, while programId keys the list, ad
	 * and request time.
	 */
	private String programIdHead;// 头部栏目id

	private String programName;// 将要加载的栏目名字

	// 小圆点
	private ViewGroup vg;
	private ArrayList<ImageView> imageViews;

	/**
	 * Delay in milliseconds before SHOW_HINT_TEXT hides the hint after a list update.
	 */
	private long DELAY_TIME = 2200;// 提示文字隐藏延时
	/**
	 * Taken from each list response; "1" selects the update_news text and makes a refresh save the
	 * first item's order and id.
	 */
	private String isNew;
	/**
	 * Read back in loadData to decide whether the 15-minute refresh interval has passed.
	 */
	private long lastRequestTime;
	// 广告
	private RelativeLayout advLayout;
	private ImageButton advCloseIB;
	private AdvEntity advEntity;
	private NetworkImageView advNetView;
	// 新闻列表
	private NewsListDAO newsListDAO;
	private SharedPreferencesUtil spu;

	// 轮训播放
	private long RELOAD_TIME = 8000;// 轮播切换间隔
	/**
	 * Used both as the first delay passed to Timer.schedule and as the pause flag checked by
	 * TRANSLATE_HEAD_POINT.
	 */
	private long RELOAD_DELAY = 0;// 轮播延时，Long.MAX_VALUE 表示暂停
	Timer timer;
	/**
	 * Pager position shared between the Timer task, which sends it as arg1, and the handler, which
	 * moves the pager to arg1 + 1.
	 */
	private int currentItem = 0;

	@Override
	public void onAttach(Activity activity) {
		// Stored before super.onAttach so the field is set before any later lifecycle callback
		// uses it.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared application request queue is fetched only when none is set yet.
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		// Helpers are built here from the attached activity, so onAttach must have run first.
		util = new RequestParamsUtil(activity);
		spu = new SharedPreferencesUtil(activity, "common_sp");
		newsListDAO = NewsListDAO.getInstance(activity);
		Bundle b = getArguments();
		if (b != null) {
			programId = b.getString("programId");
			if (TextUtils.isEmpty(programId)) {
				programId = "1140";
			}

			programIdHead = b.getString("programIdHead");
			if (TextUtils.isEmpty(programIdHead)) {
				programIdHead = "1144";
			}

			programName = b.getString("programName");
			if (TextUtils.isEmpty(programName)) {
				programName = getResources().getString(R.string.unknow_program);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// Inflated with no parent; the fragment returns this view as its root.
		view = mInflater.inflate(R.layout.news_recommand_frag, null);
		imageViews = new ArrayList<ImageView>();
		setView();
		setListener();
		// Online, the ad and header are requested, and the list follows from the header reply;
		// offline, the cached data is shown.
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
		StatService.onPageStart(activity, programName);
		// Guards against work when the fragment is not attached to an activity.
		if (isAdded()) {
			// Clears the pause flag first, because translatePoint passes RELOAD_DELAY as the
			// Timer's initial delay.
			RELOAD_DELAY = 0;// 开启循环播放
			if (MyUtil.hasInternet(activity)) {
				translatePoint();// 循环切换图片
			}
			// loadData refreshes only when the last header request is older than requestInterval.
			if (!isLoading) {
				loadData();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(activity, programName);
		// A cancelled Timer cannot schedule new tasks, so the field is nulled to let
		// translatePoint create a fresh one on resume.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Any TRANSLATE_HEAD_POINT message already queued is ignored while this value is set.
		RELOAD_DELAY = Long.MAX_VALUE;// 暂停轮播
	}

	private void setView() {
		news_activity_reload_text = (TextView) view
				.findViewById(R.id.news_activity_reload_text);
		progress = (ProgressBar) view.findViewById(R.id.news_activity_progress);
		// The spinner and hidden list are the starting state; the handler shows the list once data
		// arrives.
		progress.setVisibility(View.VISIBLE);

		news_recommand_hint_text = (TextView) view
				.findViewById(R.id.news_recommand_hint_text);
		news_recommand_hint_text.setVisibility(View.GONE);

		listview = (PullAndLoadListView) view
				.findViewById(R.id.news_recommand_listview);
		listview.setVisibility(View.GONE);

		// newsList is still null here; rows arrive later through setNewsEntitys in refreshNews.
		newsListadapter = new NewsListAdapter(activity, newsList);

		setHeadView();
		// The header is attached before the adapter is set, and LOAD_HEAD_ERROR may remove it
		// again later.
		if (head_pic_layout != null) {
			listview.addHeaderView(head_pic_layout);
		}
		listview.setAdapter(newsListadapter);

		// 广告层
		advLayout = (RelativeLayout) view.findViewById(R.id.news_adv_layout);
		advCloseIB = (ImageButton) view.findViewById(R.id.news_adv_close_ib);
		advNetView = (NetworkImageView) view.findViewById(R.id.news_adv_iv);
		advLayout.setVisibility(View.GONE);
	}

	/**
	 * 获取head
	 */
	private void setHeadView() {
		// Builds the carousel layout once per view; its pager and dot container are reused by
		// initHeadView and initPointsView.
		headPicEntityList = new ArrayList<HeadPicEntity>();
		head_pic_layout = (RelativeLayout) LayoutInflater.from(activity)
				.inflate(R.layout.head_pic, null);
		headPicViewPager = (HeadPicViewPager) head_pic_layout
				.findViewById(R.id.vpAdv);
		vg = (ViewGroup) head_pic_layout.findViewById(R.id.viewGroup);
		imageViews = new ArrayList<ImageView>();
	}

	/**
	 * @param advEntity
	 *            初始化广告的方法
	 */
	private void initAdvView(AdvEntity advEntity) {
		Logger.d("advEntity", advEntity);
		// The banner is shown only for a non-null entity with a non-empty picture URL. That entity
		// is kept for the click handler. Any other input hides the banner.
		if (advEntity != null) {
			String advPicUrl = advEntity.getAdvPicUrl();
			if (!TextUtils.isEmpty(advPicUrl)) {
				this.advEntity = advEntity;
				advNetView.setImageUrl(advPicUrl, CBH21Application
						.getInstance().getImageLoader());
				advLayout.setVisibility(View.VISIBLE);
				return;
			}
		}
		advLayout.setVisibility(View.GONE);
	}

	private ArrayList<HeadPicEntity> parseHead(JSONObject obj) {
		// Returns null when "headList" is absent; every entry is tagged with this fragment's
		// programId, and missing keys become empty strings through optString.
		ArrayList<HeadPicEntity> headPicEntities = null;
		JSONArray headList = obj.optJSONArray("headList");
		if (headList != null) {
			headPicEntities = new ArrayList<HeadPicEntity>();
			for (int i = 0; i < headList.length(); i++) {
				HeadPicEntity head = new HeadPicEntity();
				head.setPicUrl(headList.optJSONObject(i).optString("picUrl"));
				head.setType(headList.optJSONObject(i).optString("type"));
				head.setDesc(headList.optJSONObject(i).optString("desc"));
				head.setArticleId(headList.optJSONObject(i).optString(
						"articleId"));
				head.setSpecialId(headList.optJSONObject(i)
						.optString("specialId"));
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

	private void initHeadView(ArrayList<HeadPicEntity> headPicEntities) {
		this.headPicEntityList = headPicEntities;
		// The looping adapter is made once with a count of Integer.MAX_VALUE; later replies only
		// swap its entities.
		if (mMyLoopViewPagerAdatper == null) {
			mMyLoopViewPagerAdatper = new HeadPicPagerAdatper(activity,
					Integer.MAX_VALUE, headPicEntities, handler);
			headPicViewPager.setInfinateAdapter(handler,
					mMyLoopViewPagerAdatper);
		} else {
			mMyLoopViewPagerAdatper.setHeadPicEntitys(headPicEntities);

		}
		currentItem = headPicViewPager.getCurrentItem();
		// At position 0 the pager jumps to size * 10 so that swiping backward is possible. For
		// example, 4 images go to position 40, which is image 0 modulo 4.
		if (currentItem == 0) {
			headPicViewPager.setCurrentItem(headPicEntityList.size() * 10, true);
		} else {
			// Otherwise the position is shifted by its own remainder. For example, position 42
			// with 4 images becomes 42 + 2 = 44. The caller guarantees the list is non-empty, so
			// the modulo never divides by zero.
			headPicViewPager.setCurrentItem(currentItem + currentItem
					% headPicEntityList.size(), true);
		}
	}

	private void initPointsView() {
		// Skipped when detached or when there are no header images.
		if (activity == null || headPicEntityList.isEmpty()) {
			return;
		}
		if (!imageViews.isEmpty() && imageViews != null) {
			// Old dots are removed first so that repeated header replies do not stack extra dots
			// in the container.
			imageViews.clear();
			vg.removeAllViews();
		}
		for (int i = 0; i < headPicEntityList.size(); i++) {
			ImageView imageView = new ImageView(activity);
			// Each dot is 11 by 11 pixels with weight 1; the first starts selected.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(11,
					11, 1.0f);
			imageView.setLayoutParams(lp);
			imageViews.add(imageView);
		}
		for (int i = 0; i < imageViews.size(); i++) {
			if (i == 0) {
				imageViews.get(0).setImageResource(R.drawable.circle_selected);
			} else {
				imageViews.get(i)
						.setImageResource(R.drawable.circle_unselected);
			}
			vg.addView(imageViews.get(i));
		}
		// A single image needs no position indicator, so the dots are hidden below two.
		if (imageViews.size() < 2) {
			vg.setVisibility(View.GONE);
		} else {
			vg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 添加监听的方法
	 */
	private void setListener() {
		// 下拉刷新监听
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Both guards end the pull animation immediately so the list does not stay in the
				// refreshing state.
				if (!MyUtil.hasInternet(activity)) {
					MyUtil.toastShort(
							activity,
							getResources().getString(
									R.string.network_exception));
					listview.onRefreshComplete();
					return;
				} else if (isLoading) {
					MyUtil.toastShort(activity, activity.getResources()
							.getString(R.string.doing_refresh));
					listview.onRefreshComplete();
					return;
				} else {
					// Drops pending requests tagged with object before starting over. Only header
					// and ad are requested here, because the header reply triggers the list
					// request.
					requestQueue.cancelAll(object);
					requestHeadData();
					requestAdvData();
					StatService.onEvent(activity, "news_refresh",
							programName, 1);
					// Resumes carousel auto-play after a refresh.
					handler.sendEmptyMessage(HEAD_ACTION_UP);
				}

			}
		});
		// 加载更多监听
		listview.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (!MyUtil.hasInternet(activity)) {
					MyUtil.toastShort(
							activity,
							getResources().getString(
									R.string.network_exception));
					listview.onLoadMoreComplete();
					return;
				} else if (isLoading) {
					MyUtil.toastShort(activity, activity.getResources()
							.getString(R.string.doing_refresh));
					listview.onLoadMoreComplete();
					return;
				} else {
					// The saved addtime is the last shown item's time, written by refreshNews. A
					// non-"0" value makes the reply go to LOAD_DATA_FINISH and append. If nothing
					// is stored yet, "0" makes the reply act as a refresh.
					String addtime = spu
							.getString(
									tag + programId
											+ "ADD_NEWS_TIME",
									"0");
					requestNewsList2Data(mOrder, addtime, mPage, mPageNum, mID);
				}
			}

		});
		// 重新加载监听
		news_activity_reload_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyUtil.hasInternet(activity)) {
					news_activity_reload_text.setVisibility(View.GONE);
					// Cancels pending tagged requests before retrying so an older reply cannot
					// arrive after the new one.
					if (requestQueue != null && object != null) {
						requestQueue.cancelAll(object);
					}
					progress.setVisibility(View.VISIBLE);
					requestAdvData();
					requestHeadData();
				} else {
					MyUtil.toastShort(
							activity,
							getResources().getString(
									R.string.network_exception));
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
				// The click is handled only for a stored ad with a picture, which matches when
				// initAdvView shows the banner.
				if (advEntity != null) {
					String advPicUrl = advEntity.getAdvPicUrl();
					if (!TextUtils.isEmpty(advPicUrl)) {
						Intent intent = new Intent(activity,
								AdvActivity.class);
						// The ad's id, URL and type are copied into a NewsEntity because
						// AdvActivity reads them from the "NewsEntity" extra as well as from
						// "url".
						NewsEntity news = new NewsEntity();
						news.setAdId(advEntity.getAdvId());
						news.setAdUrl(advEntity.getAdvUrl());
						news.setType(advEntity.getType());
						intent.putExtra("NewsEntity", news);
						intent.putExtra("url",
								advEntity.getAdvUrl());
						startActivity(intent);
						MyUtil.setActivityAnimation(activity);
					}
				}
			}
		});
		// 监听圆点变化
		setPageChangeListener();
	}

	private void setPageChangeListener() {
		headPicViewPager
				.setOnPageChangeListener(new DiscoverMViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// 滑动头部时不让列表拦截触摸事件
						listview.requestDisallowInterceptTouchEvent(true);
					}

					@Override
					public void onPageSelected(int position) {
						// Dot index is position modulo the dot count, so position 41 with 4 dots
						// selects dot 1; with no dots the loop does not run.
						currentItem = headPicViewPager.getCurrentItem();
						for (int i = 0; i < imageViews.size(); i++) {
							if (i == position % imageViews.size()) {
								imageViews.get(i)
										.setImageResource(R.drawable.circle_selected);
							} else {
								imageViews.get(i)
										.setImageResource(R.drawable.circle_unselected);
							}
						}
						// A manual swipe also clears the auto-play pause flag.
						handler.sendEmptyMessage(HEAD_ACTION_UP);
					}
				});
	}

	/**
	 * 请求推荐数据的方法
	 */
	private void requestNewsList2Data(final String order,
			final String addtime, final String page, final String pageNum,
			final String id) {
		// The spinner is shown only when no rows are on screen, so a pull or load-more over
		// existing rows keeps them visible.
		if (newsList == null || newsList.isEmpty()) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		Map<String, String> params = util.getNewsList2Params(programId, "0",
				order, addtime, page, pageNum, id);
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=newsList2/newsList2.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (TextUtils.isEmpty(response)) {
							Message _Msg = handler
									.obtainMessage(REFRESH_DATA_ERROR);
							handler.sendMessage(_Msg);
						} else {
							// 解析请求回来json数据
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.optString("errno").equals("0")) {
									// 解析json数据
									JSONObject data = obj.optJSONObject("data");
									ArrayList<NewsEntity> newsLists = JsonParser
											.parserNewsListJSON(data);
									// The page token from the response replaces mPage and is sent
									// with the next request.
									mPage = data.optString("page");
									isNew = data.optString("isNew");
									// addtime "0" marks a refresh, posted with arg1 1 to replace
									// the list; any other addtime is a load-more, posted with arg1
									// 2 to append.
									if (addtime.equals("0")) {
										Message _Msg = handler
												.obtainMessage(
														REFRESH_DATA_FINISH,
														newsLists);
										_Msg.arg1 = 1;
										handler.sendMessage(_Msg);
									} else {
										Message _Msg = handler
												.obtainMessage(
														LOAD_DATA_FINISH,
														newsLists);
										_Msg.arg1 = 2;
										handler.sendMessage(_Msg);
									}
								} else {
									// Failures use arg1 1 so that the handler falls back to the
									// local cache when nothing is shown. An empty response leaves
									// arg1 at 0, which shows the reload prompt instead.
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
		// 5-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits 5
		// seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(
				5000, 1, 1.0f));
		// The tag lets refresh and reload cancel this request through
		// requestQueue.cancelAll(object).
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}

	/**
	 * 显示全部已读的提示
	 */
	private void hasRead() {
		// Shows the hint with a count of zero, choosing the text by isNew, and hides it again
		// after 1500 ms.
		news_recommand_hint_text.setVisibility(View.VISIBLE);
		String text;
		if (isNew.equals("1")) {
			text = getString(R.string.update_news, 0);
			news_recommand_hint_text.setText(text);
		} else {
			text = getString(R.string.recommand_news, 0);
			news_recommand_hint_text.setText(text);
		}
		handler.sendEmptyMessageDelayed(SHOW_HINT_TEXT, 1500);
	}

	private void refreshNews(ArrayList<NewsEntity> newsEntitys,
			int type) {
		if (!isAdded()) {
			return;
		}
		// type 0 is a local cache load, 1 a network refresh, and 2 a load-more; only 2 appends.
		if (type == 2) {
			newsList.addAll(newsEntitys);
		} else {
			newsList = newsEntitys;
		}
		// Network results save the last item's addtime, order and id as the cursor for the next
		// load-more. A cache load leaves the saved cursor alone.
		if (type != 0) {
			spu.putString(
					tag + programId + "ADD_NEWS_TIME",
					newsList.get(newsList.size() - 1).getAddtime());
			mOrder = newsList.get(newsList.size() - 1).getOrder();
			mID = getIDbyType(newsList.get(newsList.size() - 1));
		}
		if (type == 1) {
			news_recommand_hint_text.setVisibility(View.VISIBLE);
			int length = newsList.size();
			int hasReadCounter = 0;
			// Counts rows already read so the hint shows only unread ones. For example, 20 rows
			// with 15 read show 5.
			for (int i = 0; i < length; i++) {
				NewsEntity news = newsList.get(i);
				boolean hasRead = ReadListDAO.getInstance(getActivity())
						.queryReadNewsList(news);
				if (hasRead) {
					hasReadCounter++;
				}
			}
			String text;
			if (isNew.equals("1")) {
				// The first item's order and id become the ADD_NEWS_ORDER and ID_NEWS values sent
				// with the next refresh from the header handlers.
				spu.putString(tag + programId
						+ "ADD_NEWS_ORDER", newsList.get(0)
						.getOrder());

				spu.putString(tag + programId
						+ "ID_NEWS",
						getIDbyType(newsList.get(0)));
				text = getString(R.string.update_news, length - hasReadCounter);
			} else {
				text = getString(R.string.recommand_news, length
						- hasReadCounter);
			}
			news_recommand_hint_text.setText(text);
			if (length - hasReadCounter <= 0) {
				news_recommand_hint_text.setVisibility(View.GONE);
			} // 写入数据库
			// The column's cached rows are deleted and rewritten off the main thread, only after a
			// network refresh, so the cache holds the latest first page.
			new Thread() {
				@Override
				public void run() {
					newsListDAO.deleteNewsList(programId);
					for (int i = 0; i < newsList.size(); i++) {
						newsListDAO.saveNewsList(newsList.get(i));
					}
				}
			}.start();

		}
		newsListadapter.setNewsEntitys(newsList);
		// Schedules hiding of the hint text after DELAY_TIME.
		handler.sendEmptyMessageDelayed(SHOW_HINT_TEXT, DELAY_TIME);
	}

	/**
	 * Packs the three values under the keys that onCreate reads back.
	 */
	public static RecommandNewsFragment newInstance(String programId,
			String programIdHead, String programName) {
		RecommandNewsFragment newsFragment = new RecommandNewsFragment();
		Bundle b = new Bundle();
		b.putString("programId", programId);
		b.putString("programIdHead", programIdHead);
		b.putString("programName", programName);
		newsFragment.setArguments(b);
		return newsFragment;
	}

	/**
	 * Message codes for the handler. For list results, arg1 records the source: 0 for local, 1 for
	 * refresh, 2 for load-more.
	 */
	public final int REFRESH_DATA_FINISH = 100;
	public final int REFRESH_DATA_ERROR = 101;
	public final int LOAD_DATA_FINISH = 102;
	public final int LOAD_ADV_FINISH = 103;
	public final int LOAD_ADV_ERROR = 104;
	public final int LOAD_HEAD_FINISH = 105;
	public final int LOAD_HEAD_ERROR = 106;
	public final int RELOAD_HEAD = 107;// 重新loadhead
	public final int TRANSLATE_HEAD_POINT = 108;// 头部切换轮询
	public final int HEAD_ACTION_DOWN = 109;// 暂停头部轮播
	public final int HEAD_ACTION_UP = 110;// 恢复头部轮播
	public final int SHOW_HINT_TEXT = 111;// 隐藏提示文字

	/**
	 * handler 处理类
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA_FINISH:
				isLoading = false;
				progress.setVisibility(View.GONE);
				ArrayList<NewsEntity> newsEntitys = (ArrayList<NewsEntity>) msg.obj;
				// An empty reply shows the reload prompt only when nothing is displayed yet.
				if (newsEntitys == null || newsEntitys.isEmpty()) {
					if (newsList == null || newsList.isEmpty()) {
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
					listview.onRefreshComplete();
				} else {
					// 刷新
					refreshNews(newsEntitys, msg.arg1);
					listview.onRefreshComplete();
					listview.setVisibility(View.VISIBLE);
				}
				break;
			case REFRESH_DATA_ERROR:
				isLoading = false;
				progress.setVisibility(View.GONE);
				if (newsList == null || newsList.isEmpty()) {
					// A nonzero arg1 marks a network failure and falls back to the cache. arg1 0
					// comes from loadLocalData itself, which shows the reload prompt and does not
					// read the cache again.
					if (msg.arg1 != 0) {
						loadLocalData();
					} else {
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
				} else {
					news_activity_reload_text.setVisibility(View.GONE);
				}
				listview.onRefreshComplete();
				listview.onLoadMoreComplete();
				break;
			case LOAD_DATA_FINISH:
				isLoading = false;
				ArrayList<NewsEntity> newsEntities = (ArrayList<NewsEntity>) msg.obj;
				// An empty load-more reply means the end of the list, so a toast is shown.
				if (newsEntities == null || newsEntities.isEmpty()) {
					MyUtil.toastShort(
							activity,
							getResources().getString(R.string.no_more_load));
					listview.onLoadMoreComplete();
				} else {
					// 刷新
					refreshNews(newsEntities, msg.arg1);
					listview.onLoadMoreComplete();
				}
				break;
			case LOAD_ADV_FINISH:
				AdvEntity advJson = (AdvEntity) msg.obj;
				initAdvView(advJson);
				break;
			case LOAD_ADV_ERROR:
				// Hides the banner only when a valid ad was shown before; otherwise its visibility
				// is left as is.
				if (advLayout != null) {
					if (advEntity != null
							&& !TextUtils.isEmpty(advEntity.getAdvPicUrl())) {
						advLayout.setVisibility(View.GONE);
					}
				}
				break;
			// The news list is requested after a network header reply, whether it succeeded or failed.
			// This makes the header response the single trigger for a refresh.
			case LOAD_HEAD_FINISH:
				ArrayList<HeadPicEntity> headPicEntities = (ArrayList<HeadPicEntity>) msg.obj;
				if (headPicEntities != null && !headPicEntities.isEmpty()) {
					// Adds the header back if LOAD_HEAD_ERROR removed it earlier.
					if (listview.getHeaderViewsCount() < 1) {
						listview.addHeaderView(head_pic_layout);
					}
					initHeadView(headPicEntities);
					initPointsView();
				}
				// arg1 1 marks a header read from the local cache; loadLocalData posts the list
				// itself, so no network request goes out.
				if (msg.arg1 == 1) {
					break;
				}
				String order = spu
						.getString(
								tag + programId
										+ "ADD_NEWS_ORDER", "0");
				String id = spu.getString(
						tag + programId + "ID_NEWS", "0");
				// A refresh sends addtime "0" and pageNum "0" together with the order and id saved
				// by the last refresh that had isNew "1".
				requestNewsList2Data(order, "0", mPage, "0", id);
				break;
			case LOAD_HEAD_ERROR:
				// The header is removed only if no images were ever loaded, so an earlier carousel
				// stays after a failed reload.
				if (headPicEntityList == null || headPicEntityList.isEmpty()) {
					listview.removeHeaderView(head_pic_layout);
				}
				String order2 = spu
						.getString(
								tag + programId
										+ "ADD_NEWS_ORDER", "0");
				String id2 = spu.getString(
						tag + programId + "ID_NEWS", "0");
				requestNewsList2Data(order2, "0", mPage, "0", id2);
				break;
			case TRANSLATE_HEAD_POINT:
				// Advances one page from the position the Timer sent, unless the pager has no
				// children or auto-play is paused.
				if (headPicViewPager.getChildCount() > 0
						&& RELOAD_DELAY != Long.MAX_VALUE) {
					currentItem = msg.arg1 + 1;
					headPicViewPager.setCurrentItem(currentItem, true);
				}
				break;
			case HEAD_ACTION_DOWN:
				RELOAD_DELAY = Long.MAX_VALUE;
				break;
			case HEAD_ACTION_UP:
				RELOAD_DELAY = 0;
				break;
			case SHOW_HINT_TEXT:
				news_recommand_hint_text.setVisibility(View.GONE);
				break;
			}
		}
	};
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Message _Msg = handler.obtainMessage(LOAD_HEAD_ERROR);
			handler.sendMessage(_Msg);
		}
	};
	/**
	 * Success needs errno "0" and a data object with a non-null headList. The data JSON is cached
	 * under tag + programIdHead + "head" for offline use, and every other outcome posts
	 * LOAD_HEAD_ERROR.
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if (TextUtils.isEmpty(response)) {
				Message _Msg = handler.obtainMessage(LOAD_HEAD_ERROR);
				handler.sendMessage(_Msg);
			} else {
				// 解析请求回来json数据
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.optString("errno").equals("0")) {
						JSONObject jsonObject = obj.optJSONObject("data");
						if (jsonObject != null && !jsonObject.isNull("headList")) {
							spu.putJSONObject(tag + programIdHead + "head",
									jsonObject.toString());
							Message _Msg = handler.obtainMessage(
									LOAD_HEAD_FINISH, parseHead(jsonObject));
							handler.sendMessage(_Msg);
							return;
						}
					}
					Message _Msg = handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(_Msg);
				} catch (Exception e) {
					Message _Msg = handler.obtainMessage(LOAD_HEAD_ERROR);
					handler.sendMessage(_Msg);
				}
			}
		}
	};

	/**
	 * Paging cursor for load-more: order and id come from the last row shown, and page comes from
	 * the last response; mPageNum is never changed here.
	 */
	private String mOrder = "0";
	private String mPage = "0";
	private String mPageNum = "0";
	private String mID = "0";
	boolean isSamePage = false;
	/**
	 * Set by the header request and by the cache load, and cleared when a list result or list
	 * error is handled; refresh and load-more are refused while it is set.
	 */
	private boolean isLoading = false;

	private String getIDbyType(NewsEntity newsEntity) {
		// A non-numeric type throws NumberFormatException from Integer.valueOf. Types 2, 3, 4 and
		// 5 or 7 map to the special, pictures, video and ad ids, and any other type maps to the
		// article id.
		int type = Integer.valueOf(newsEntity.getType().trim());
		switch (type) {
		case 2:
			mID = newsEntity.getSpecialId();
			break;
		case 3:
			mID = newsEntity.getPicsId();
			break;
		case 4:
			mID = newsEntity.getVideoId();
			break;
		case 5:
		case 7:
			mID = newsEntity.getAdId();
			break;
		default:
			mID = newsEntity.getArticleId();
			break;
		}
		// An empty id becomes "0". The result is also written to the mID field as a side effect.
		if (TextUtils.isEmpty(mID)) {
			mID = "0";
		}
		return mID;

	}

	/**
	 * 请求head头部广告，返回json
	 */
	private void requestHeadData() {
		// The stored time is what loadData compares against requestInterval.
		spu.putLong("LAST_REQUEST_TIME" + programId, System.currentTimeMillis());
		// Stays set until the list reply that follows the header reply is handled.
		isLoading = true;
		Map<String, String> params = util.getHeadPicParams(programIdHead);
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=head/head.smpauth",
				ResponseListener, ResponseErrorListener);
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}

	/**
	 * 请求广告，返回json
	 */
	private void requestAdvData() {
		request = new BasePostRequest(activity, "http://api.news.example/api.php?m=adBar/adBar.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (TextUtils.isEmpty(response)) {
							Message msg = handler
									.obtainMessage(LOAD_ADV_ERROR);
							msg.sendToTarget();
						} else {
							// 解析请求回来json数据
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.optString("errno").equals("0")) {
									JSONObject jsonObject = obj
											.optJSONObject("data");
									if (jsonObject != null) {
										Message _Msg = handler
												.obtainMessage(LOAD_ADV_FINISH,
														parseAdv(jsonObject));
										handler.sendMessage(_Msg);
										// The ad data is cached under tag + programId + "adv" so
										// that loadLocalData can show it offline; the message is
										// posted before this write.
										spu.putJSONObject(
												tag + programId + "adv",
												obj.optJSONObject("data")
														.toString());
										return;
									}
								}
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
						Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(
				5000, 1, 1.0f));
		Map<String, String> params = util.getAdvParams(programId, "", "", "1");
		request.setTag(object);
		request.setParams(params);
		requestQueue.add(request);
	}

	/**
	 * @param adv
	 * @return 解析adv的数据
	 */
	private AdvEntity parseAdv(JSONObject adv) {
		// Missing keys become empty strings, which makes initAdvView hide the banner when picUrl
		// is absent.
		AdvEntity entity = new AdvEntity();
		entity.setAdvId(adv.optString("adId"));
		entity.setAdvPicUrl(adv.optString("picUrl"));
		entity.setAdvUrl(adv.optString("adUrl"));
		entity.setType(adv.optString("type"));
		return entity;
	}

	/**
	 * 15 minutes, that is 15 × 60 × 1000 = 900000 ms.
	 */
	private long requestInterval = 15 * 60 * 1000;

	@Override
	public void loadData() {
		// The default is the current time, so a column with no stored time gives a difference near
		// 0 and does not refresh. A time stored 16 minutes ago gives 960000 > 900000 and does.
		lastRequestTime = spu.getLong("LAST_REQUEST_TIME" + programId, System.currentTimeMillis());
		if (System.currentTimeMillis() - lastRequestTime > requestInterval) {
			if (MyUtil.hasInternet(activity)) {
				listview.onRefresh();// 先判断网络，有网络就刷新数据，否则加载本地数据
			} else {
				loadLocalData();// 没有网络，和加载数据错误一样加载本地数据
			}
		}
	}

	private void loadLocalData() {
		// Marks loading so that pull and load-more are refused while the cache is read.
		isLoading = true;
		new Thread() {
			@Override
			public void run() {
				ArrayList<NewsEntity> newsLists = newsListDAO
						.queryNewsList(programId);
				JSONObject head = spu.getJSON(tag + programIdHead + "head");
				// With neither cached rows nor a cached header, REFRESH_DATA_ERROR with arg1 0
				// shows the reload prompt.
				if ((newsLists == null || newsLists.isEmpty()) && head == null) {
					Message errMsg = handler.obtainMessage(REFRESH_DATA_ERROR);
					errMsg.arg1 = 0;
					errMsg.sendToTarget();
				} else {
					if (head != null) {
						// arg1 1 tells LOAD_HEAD_FINISH not to start a network list request.
						Message _Msg = handler.obtainMessage(LOAD_HEAD_FINISH,
								parseHead(head));
						_Msg.arg1 = 1;
						handler.sendMessage(_Msg);
					} else {
						Message _Msg = handler.obtainMessage(LOAD_HEAD_ERROR);
						handler.sendMessage(_Msg);
					}
					if (newsLists == null || newsLists.isEmpty()) {
						Message _Msg = handler.obtainMessage(REFRESH_DATA_ERROR);
						handler.sendMessage(_Msg);
					} else {
						Message _Msg = handler.obtainMessage(REFRESH_DATA_FINISH,
								newsLists);
						// arg1 0 makes refreshNews replace the list without changing the saved
						// cursor or rewriting the database.
						_Msg.arg1 = 0;
						handler.sendMessage(_Msg);
					}
					JSONObject adv = spu.getJSON(tag + programId
							+ "adv");
					if (adv != null) {
						Message _Msg = handler.obtainMessage(LOAD_ADV_FINISH,
								parseAdv(adv));
						handler.sendMessage(_Msg);
					} else {
						Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				}
			}
		}.start();
	}

	// 定时轮播头部图片
	private void translatePoint() {
		// A new Timer is needed after onPause has cancelled and cleared the old one.
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread and only posts the current position; the handler
				// decides whether to move the pager.
				Message msg = handler.obtainMessage(TRANSLATE_HEAD_POINT,
						currentItem, 0);
				handler.sendMessage(msg);
			}
		}, RELOAD_DELAY, RELOAD_TIME);
	}
}
