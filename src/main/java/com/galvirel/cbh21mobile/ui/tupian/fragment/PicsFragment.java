/*
 * Shows a pull-to-refresh, load-more list of picture galleries for one program, with an optional
 * ad banner above it. With a network connection, the ad and the first page are posted through the
 * app's shared Volley queue. Each response becomes a Message on handler, which changes the views
 * on the handler's thread. Without a connection, a background thread reads the saved list from the
 * DAO and the ad JSON cached in SharedPreferences. A fresh first page replaces the list and is
 * written to the database; a load-more page is appended, and the last item's addtime and order
 * become the cursor for the next request.
 */
package com.galvirel.cbh21mobile.ui.tupian.fragment;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.db.PicsListDAO;
import com.galvirel.cbh21mobile.ui.common.xlistview.XListView;
import com.galvirel.cbh21mobile.ui.tupian.adapter.PicturesAdapter;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicturesEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.NewsBaseFragment;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 图集Fragment
 */
public class PicsFragment extends NewsBaseFragment implements XListView.IXListViewListener {

	/**
	 * what values tell the handler which result arrived; for list results, arg1 carries the mode
	 * passed to refreshNews: 0 for local data, 1 for a network first page, 2 for an appended page.
	 */
	public final static int REFRESH_DATA_FINISH = 200;
	public final static int REFRESH_DATA_ERROR = 201;
	public final static int LOAD_DATA_FINISH = 202;
	public final static int LOAD_ADV_FINISH = 203;
	public final static int LOAD_ADV_ERROR = 204;

	/**
	 * Request tags are built as this prefix plus programId plus the method name, so each cancelAll
	 * with the full tag only reaches one program's requests of one kind.
	 */
	private static final String tag = "PicsFragment-->";

	private String programId;
	private String programName;
	private Activity activity;
	private RequestParamsUtil util;
	private SharedPreferencesUtil spu; // 存储广告详细信息SharePreference
	private PicsListDAO dao;

	private ProgressBar progress;
	private TextView news_activity_reload_text; // 重新加载提示View
	private XListView listview; // XListView
	private RelativeLayout advLayout; // 广告部分
	private ImageButton advCloseIB; // 广告关闭视图
	private NetworkImageView advNetView; // 广告图片
	private AdvEntity advEntity; // 广告对象

	private PicturesAdapter picturesAdapter; // 图集适配器

	/**
	 * Stays null until the first non-empty result reaches refreshNews, which either replaces it or
	 * appends to it.
	 */
	private ArrayList<PicturesEntity> picEntityList; // 图集列表

	private LayoutInflater mInflater;
	private View view;
	private BasePostRequest request; // 数据请求
	RequestQueue requestQueue;

	/**
	 * Set when a list request starts; cleared by the handler on a finish, error or load-more
	 * result, so onRefresh and onLoadMore refuse to start an overlapping request.
	 */
	private boolean isLoading = false; // 是否在刷新

	/**
	 * Together with mAddtime, this forms the paging cursor; "0","0" asks for the first page, and
	 * refreshNews moves it only for modes 1 and 2.
	 */
	private String mOrder = "0"; // 记录当前列表最后一项的Order
	private String mAddtime = "0"; // 记录当前列表最后一项的addtime

	/**
	 * The arguments go into a Bundle so that they are restored when the system recreates the
	 * fragment.
	 */
	public static PicsFragment newInstance(String programId, String programName) {
		PicsFragment f = new PicsFragment();
		Bundle args = new Bundle();
		args.putString("programId", programId);
		args.putString("programName", programName);
		f.setArguments(args);
		return f;
	}

	public PicsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreate, so the activity stored here is already available as the
		// Context for the utilities built in onCreate.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		util = new RequestParamsUtil(activity);
		spu = new SharedPreferencesUtil(activity, "picture_sp");
		dao = PicsListDAO.getInstance(activity);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The defaults apply only when a key is missing; if there is no Bundle at all,
			// programId and programName stay null.
			programId = bundle.getString("programId", "1264");
			programName = bundle.getString("programName",
					getResources().getString(R.string.unknow_program));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		view = mInflater.inflate(R.layout.pics_headline_frag, null);
		setView();
		setListener();

		return view;
	}

	/***
	 * 解析广告JSON
	 * 
	 * @param JSONObject
	 *            adv
	 * @return AdvEntity
	 */
	private AdvEntity parseAdv(JSONObject adv) {
		AdvEntity entity = new AdvEntity();
		entity.setAdvId(adv.optString("adId"));
		entity.setAdvPicUrl(adv.optString("picUrl"));
		entity.setAdvUrl(adv.optString("adUrl"));
		entity.setType(adv.optString("type"));
		return entity;
	}

	/***
	 * 加载广告信息并设置视图信息
	 */
	private void initAdvView(AdvEntity advEntity) {
		Logger.d("advEntity", advEntity);
		// The banner is shown only for a non-null entity with a non-empty picture URL; the entity
		// is stored first so that the click handler always has it while the banner is visible. Any
		// other input hides the banner.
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

	@Override
	public void loadData() {
		// Either path ends in handler messages; the offline path never touches the network.
		if (MyUtil.hasInternet(activity)) {
			requestAdvData();
			requestPicListData("0", "0");
		} else {
			loadLocalData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(activity, programName);
		// Redraws the list on return, for example after a gallery detail screen has been shown.
		if (null != picturesAdapter) {
			Logger.d("notifyDataSetChanged", "");
			picturesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(activity, programName);
	}

	// 设置视图
	private void setView() {
		advLayout = (RelativeLayout) view.findViewById(R.id.news_adv_layout);
		advCloseIB = (ImageButton) view.findViewById(R.id.news_adv_close_ib);
		advNetView = (NetworkImageView) view.findViewById(R.id.news_adv_iv);
		// The banner and the list start hidden and appear only when the handler receives an ad or
		// a non-empty list.
		advLayout.setVisibility(View.GONE);

		news_activity_reload_text = (TextView) view
				.findViewById(R.id.pics_activity_reload_text);

		progress = (ProgressBar) view.findViewById(R.id.pics_activity_progress);

		listview = (XListView) view.findViewById(R.id.pics_mei_tu_listview);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listview.setVisibility(View.GONE);

		// The adapter receives whatever picEntityList holds at this point; later data reaches it
		// through setPicturesEntitys in refreshNews.
		picturesAdapter = new PicturesAdapter(activity, picEntityList);
		listview.setAdapter(picturesAdapter);
	}

	// 设置监听器
	private void setListener() {

		// 重新加载按钮点击监听
		news_activity_reload_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload asks for both the ad and the first page, the same as loadData does when
				// online.
				if (MyUtil.hasInternet(activity)) {
					news_activity_reload_text.setVisibility(View.GONE);
					requestAdvData();
					requestPicListData("0", "0");
				} else {
					MyUtil.toastShort(activity,
							getResources()
									.getString(R.string.network_exception));
				}
			}
		});

		// 广告关闭监听
		advCloseIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only hides the banner; the next ad result shows it again.
				advLayout.setVisibility(View.GONE);
			}
		});

		// 广告图片点击监听
		advNetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			// Uses the same tag that requestPicListData sets, so pending list requests for this
			// program are dropped.
			requestQueue.cancelAll(tag + programId + "requestPicListData");
		}
	}

	/**
	 * 请求图集列表数据
	 */
	private void requestPicListData(String order, final String addtime) {
		isLoading = true;
		// The full-screen spinner appears only when nothing is shown yet; when items are already
		// listed, the XListView header or footer indicates progress instead.
		if (picEntityList != null && !picEntityList.isEmpty()) {
			progress.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
		Map<String, String> params = util.getPicsListParams(programId, "",
				order, addtime);

		if (null == requestQueue) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(activity,
				"http://api.news.example/api.php?m=picsList/picsList.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null && !response.equals("")) {
							try {
								progress.setVisibility(View.GONE);
								JSONObject obj = new JSONObject(response);
								if (obj.optString("errno")
										.equals("0")) {
									JSONObject data = obj
											.optJSONObject("data");
									ArrayList<PicturesEntity> picEntityList = JsonParser
											.parserPicturesListJSON(data,
													programId);

									// An addtime of "0" marks a first-page request, so it is
									// handled as a refresh with mode 1; any other cursor produces
									// LOAD_DATA_FINISH with mode 2 and is appended.
									if (addtime.equals("0")) {
										Message _Msg = handler.obtainMessage(
												REFRESH_DATA_FINISH,
												picEntityList);
										_Msg.arg1 = 1;
										handler.sendMessage(_Msg);
									} else {
										Message _Msg = handler.obtainMessage(
												LOAD_DATA_FINISH, picEntityList);
										_Msg.arg1 = 2;
										handler.sendMessage(_Msg);
									}
								} else {
									// A non-zero errno is reported with arg1 1, so the handler
									// falls back to local data when the list is empty.
									Message _Msg = handler
											.obtainMessage(REFRESH_DATA_ERROR);
									_Msg.arg1 = 1;
									handler.sendMessage(_Msg);
								}
							} catch (Exception e) {
								progress.setVisibility(View.GONE);
								MyUtil.writeLog(tag
										+ "requestPicListData: "
										+ e.toString());
								// Parse failures and the error listener use sendEmptyMessage,
								// which leaves arg1 at 0; the handler then shows the reload prompt
								// instead of reading local data.
								requestQueue.cancelAll(tag + programId
										+ "requestPicListData");
								handler.sendEmptyMessage(REFRESH_DATA_ERROR);
							}
						} else {
							MyUtil.writeLog(tag
									+ "response is null or empty");
							handler.sendEmptyMessage(REFRESH_DATA_ERROR);
						}
					}
				}, ResponseErrorListener);
		// The first attempt times out after 5000 ms, and there is one retry; Volley adds the
		// timeout multiplied by 1.0f, so the retry waits up to 10000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		request.setTag(tag + programId + "requestPicListData");
		request.setParams(params);
		requestQueue.add(request);
	}

	/**
	 * 请求广告信息
	 */
	private void requestAdvData() {
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}

		request = new BasePostRequest(activity,
				"http://api.news.example/api.php?m=adBar/adBar.smpauth",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null && !response.equals("")) {
							try {
								JSONObject obj = new JSONObject(response);
								if (obj.optString("errno").equals(
										"0")) {
									JSONObject jsonObject = obj
											.optJSONObject("data");
									// The handler message is sent before the data is cached, so
									// the banner updates even if the cache write fails afterwards.
									if (jsonObject != null) {
										Message msg = handler
												.obtainMessage(
														LOAD_ADV_FINISH,
														parseAdv(jsonObject));
										handler.sendMessage(msg);
										// The key tag + programId + "adv" matches the one that
										// loadLocalData reads, which lets the last ad be shown
										// offline.
										spu.putJSONObject(tag + programId
												+ "adv", obj.optJSONObject(
												"data")
												.toString());
									}
								}
							} catch (Exception e) {
								MyUtil.writeLog(tag + "requestAdvData: "
										+ e.toString());
								requestQueue.cancelAll(tag + programId
										+ "requestAdvData");
								handler.sendEmptyMessage(LOAD_ADV_ERROR);
							}
						} else {
							MyUtil.writeLog(tag
									+ "requestAdvData is null or empty");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(LOAD_ADV_ERROR);
						requestQueue.cancelAll(tag + programId
								+ "requestAdvData");
					}
				});
		// The ad request sets no retry policy, so it keeps the request's default.
		Map<String, String> params = util.getAdvParams(programId, "", "", "1");
		request.setTag(tag + programId + "requestAdvData");
		request.setParams(params);
		requestQueue.add(request);
	}

	/***
	 * 加载离线数据：从数据库读取图集列表，列表不为空时再从SharedPreferences读取广告
	 **/
	private void loadLocalData() {
		// The database read runs off the handler's thread; its results come back only as messages.
		Thread thread = new Thread() {
			@Override
			public void run() {
				ArrayList<PicturesEntity> picEntityList = dao
						.queryPicsList(programId);
				// Both a null and an empty local list give an error with arg1 0, so the handler
				// shows the reload prompt rather than calling loadLocalData again.
				if (picEntityList == null) {
					Message errMsg = handler
							.obtainMessage(REFRESH_DATA_ERROR);
					errMsg.arg1 = 0;
					errMsg.sendToTarget();
				} else if (picEntityList.isEmpty()) {
					Message errMsg = handler
							.obtainMessage(REFRESH_DATA_ERROR);
					errMsg.arg1 = 0;
					errMsg.sendToTarget();
				} else {
					if (picEntityList != null && !picEntityList.isEmpty()) {
						Message msg = handler.obtainMessage(
								REFRESH_DATA_FINISH, picEntityList);
						// Mode 0 replaces the list but does not move the cursor or write back to
						// the database.
						msg.arg1 = 0;
						handler.sendMessage(msg);
					} else {
						Message _Msg = handler
								.obtainMessage(REFRESH_DATA_ERROR);
						handler.sendMessage(_Msg);
					}
					// The cached ad is read only when a local list was found; if there is no
					// cached JSON, the banner is hidden.
					JSONObject adv = spu.getJSON(tag + programId + "adv");
					if (adv != null) {
						Message msg = handler.obtainMessage(LOAD_ADV_FINISH,
								parseAdv(adv));
						handler.sendMessage(msg);

					} else {
						Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
						msg.sendToTarget();
					}
				}

			}
		};
		thread.start();
	}

	/***
	 * 更新图集列表并刷新列表视图。type为2时追加数据，为1时同时存入数据库
	 **/
	private void refreshNews(ArrayList<PicturesEntity> list, int type) {
		// Example: 20 items shown and a page of 20 arrives with mode 2, giving 40 items; mode 0 or
		// 1 replaces the list with the new one.
		if (type == 2) {
			picEntityList.addAll(list);
		} else {
			picEntityList = list;
		}

		// The cursor comes from the last item, so the next onLoadMore asks for the items after it.
		// Until mode 1 or 2 has run, mAddtime stays "0", so a load-more is treated as a first-page
		// refresh.
		if (type != 0) {
			mAddtime = picEntityList.get(picEntityList.size() - 1)
					.getAddtime();
			mOrder = picEntityList.get(picEntityList.size() - 1).getOrder();
			MyUtil.writeLog(tag + "refreshNews+mOrder: " + mOrder
					+ "---addtime: " + mAddtime);
		}

		if (type == 1) {
			// The program's saved rows are deleted and the current list is saved item by item on a
			// background thread, so the offline copy matches the latest first page.
			Thread thread = new Thread() {
				@Override
				public void run() {
					dao.deletePicsList(programId);
					for (int i = 0; i < picEntityList.size(); i++) {
						dao.savePicsList(picEntityList.get(i));
					}
				}
			};
			thread.start();
		}
		picturesAdapter.setPicturesEntitys(picEntityList);
	}

	// Handler信息处理
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新数据完成
			case REFRESH_DATA_FINISH:
				isLoading = false;
				progress.setVisibility(View.GONE);
				ArrayList<PicturesEntity> picturesEntitys = (ArrayList<PicturesEntity>) msg.obj;
				// An empty result keeps the current items; the reload prompt appears only if
				// nothing is listed yet.
				if (picturesEntitys == null || picturesEntitys.isEmpty()) {
					if (picEntityList == null || picEntityList.isEmpty()) {
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
					stopLoad();
				} else {
					refreshNews(picturesEntitys, msg.arg1);
					stopLoad();
					listview.setVisibility(View.VISIBLE);
				}

				break;
			// 刷新数据失败
			case REFRESH_DATA_ERROR:
				isLoading = false;
				progress.setVisibility(View.GONE);
				// Errors matter only when the list is empty: with arg1 other than 0, local data is
				// tried; otherwise the reload prompt appears.
				if (picEntityList == null || picEntityList.isEmpty()) {
					if (msg.arg1 != 0) {
						loadLocalData();
					} else {
						news_activity_reload_text.setVisibility(View.VISIBLE);
					}
				} else {
					news_activity_reload_text.setVisibility(View.GONE);
				}
				stopLoad();
				break;
			// 加载更多
			case LOAD_DATA_FINISH:
				isLoading = false;
				ArrayList<PicturesEntity> newsEntities = (ArrayList<PicturesEntity>) msg.obj;
				// An empty load-more page shows the "no more" toast and leaves the cursor where it
				// was.
				if (newsEntities != null && !newsEntities.isEmpty()) {
					refreshNews(newsEntities, msg.arg1);
					stopLoad();
				} else {
					MyUtil.toastShort(activity,
							getResources().getString(R.string.no_more_load));
					stopLoad();
				}
				break;

			// 设置广告UI
			case LOAD_ADV_FINISH:
				AdvEntity advJson = (AdvEntity) msg.obj;
				initAdvView(advJson);
				break;

			// 请求广告出错
			case LOAD_ADV_ERROR:
				// Checked for null because an error can arrive before onCreateView has found the
				// views.
				if (advLayout != null) {
					advLayout.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	};

	// 联网错误的处理
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			handler.sendEmptyMessage(REFRESH_DATA_ERROR);
			requestQueue.cancelAll(tag + programId + "requestPicListData");
		}
	};

	/**
	 * 停止刷新或加载更多
	 */
	private void stopLoad() {
		// Resets both the pull-down header and the load-more footer, and stamps the header with
		// the current time.
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(MyUtil.getPaserTime(System.currentTimeMillis()));
	}

	@Override
	public void onRefresh() {
		// Every branch that starts no request calls stopLoad, so the pull-down header does not
		// stay spinning.
		if (!MyUtil.hasInternet(activity)) {
			MyUtil.toastShort(activity,
					getResources().getString(R.string.network_exception));
			stopLoad();
		} else if (isLoading) {
			MyUtil.toastShort(activity, activity.getResources().getString(
					R.string.doing_refresh));
			stopLoad();
		} else {
			if (requestQueue != null) {
				requestQueue.cancelAll(tag);
			}
			StatService.onEvent(activity, "news_refresh", programName, 1);
			requestPicListData("0", "0");
			requestAdvData();
		}
	}

	@Override
	public void onLoadMore() {
		if (!MyUtil.hasInternet(activity)) {
			MyUtil.toastShort(activity,
					getResources().getString(R.string.network_exception));
			stopLoad();
		} else if (isLoading) {
			MyUtil.toastShort(activity, activity.getResources().getString(
					R.string.doing_refresh));
			stopLoad();
		} else {
			// Requests the page after the cursor that the last refreshNews stored.
			requestPicListData(mOrder + "", mAddtime + "");
		}
	}

}
