/*
 * Shows a news topic screen: a header with picture, title and guide text above a pull-to-refresh
 * list of topic items, plus an optional ad banner. Online, the ad request and the topic request go
 * to the shared Volley queue. Their listeners parse the JSON, cache the data object in
 * SharedPreferences under keys built from tag, programId and specialId, and post messages to the
 * handler, which builds the banner or the list. Offline, the same cached objects are read back and
 * sent through the same handler messages, so both paths render the same way. Item taps open a
 * detail or image pager screen and record the read in ReadListDAO.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.account.sharesdk.OnekeyShare;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.SpecialAdapter;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.ui.xinwen.entity.SpecialEntity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class NewsSpecialActivity extends BaseActivity implements View.OnClickListener{
	private static final String 				tag = "SpecialActivity-->";
	/**
	 * Codes for handler messages: the first two come from the topic request, the last two from the
	 * ad request.
	 */
	public static final int 					LOAD_DATA_FINISH = 501;
	public static final int 					LOAD_DATA_ERROR = 502;
	public static final int 					LOAD_ADV_FINISH = 503;
	public static final int 					LOAD_ADV_ERROR = 504;
	private static boolean 						adv_show = true;
	private SpecialAdapter 						adapter;
	private  LinearLayout 						news_special_head_layout;
	private  TextView 							title_reply_text , news_special_title, news_special_desc;
	private  TextView 							title_text, news_special_reload_text;
	private PullToRefreshListView 				mPullToRefreshListView;
	private  ListView 							listview;
	private  NetworkImageView 					news_special_iv , advNetView ;
	private  ImageView 							title_back;
	private  ImageButton 						advCloseIB ;
	private BasePostRequest 					request ;
	private BasePostRequest 					advRequest ;
	private SharedPreferencesUtil 				spu;
	private RelativeLayout 						advLayout ;
	/**
	 * Holds the adapter's item list after each successful parse; item clicks index into it.
	 */
	ArrayList 									contents ; 
	private String 								advId, advUrl;
	private String 								specialId = "" ,programId = "";
	RequestQueue 								requestQueue;
	/**
	 * Becomes true after the first topic JSON renders; from then on, errors and refreshes no
	 * longer show the full-screen progress bar or the reload text, because content is already on
	 * screen.
	 */
	private boolean isLoadFinish ;
	private ProgressBar 						progress;
	private RequestParamsUtil 					util;
	PushNewsEnity 								push ;
	ShareInfo 									info; 
	private String 								type;
	AdvEntity advEntity;
	ReadListDAO 								dao;
	/**
	 * Created while the activity is constructed, so it runs on the main thread; every view update
	 * from the network listeners and the offline cache goes through it.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_FINISH:
				JSONObject specialJson = (JSONObject) msg.obj;
				try {
					// isLoadFinish is set only when parsing completes, while the finally block
					// stops the refresh and hides progress and reload text in every case.
					initSpecialList(specialJson);
					isLoadFinish = true;
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					mPullToRefreshListView.onRefreshComplete();
					progress.setVisibility(View.GONE);
					news_special_reload_text.setVisibility(View.GONE);
				}
				break;
			case LOAD_DATA_ERROR:
				// The reload text appears only when nothing has loaded yet; on a failed refresh
				// the old list stays visible.
				if (isLoadFinish) {
					news_special_reload_text.setVisibility(View.GONE);
				}else{
					news_special_reload_text.setVisibility(View.VISIBLE);
				}
				progress.setVisibility(View.GONE);
				mPullToRefreshListView.onRefreshComplete();
				// Both requests carry tag, so this also cancels a pending ad request.
				requestQueue.cancelAll(tag);
				break;
			case LOAD_ADV_FINISH:
				AdvEntity advJson = (AdvEntity) msg.obj;
				initAdvView(advJson);
				break;
			case LOAD_ADV_ERROR:
				mPullToRefreshListView.onRefreshComplete();
				advRequest.cancel();
				// The banner is hidden on any ad failure, so a previous banner does not linger.
				if (advLayout!=null) {
					advLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Only pull-down is enabled (mode PULL_FROM_START), so pull-up does nothing; pull-down reloads
	 * the topic but not the ad.
	 */
	private PullToRefreshBase.OnRefreshListener2  <ListView>mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					if (!MyUtil.hasInternet(NewsSpecialActivity.this)) {
						MyUtil.toastShort(NewsSpecialActivity.this, getResources().getString(R.string.network_exception));
						mPullToRefreshListView.onRefreshComplete();
						return;
					}
					requestSpecialData();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				}
			};
	/**
	 * Ad responses count as success only when errno is "0" and a data object is present; empty
	 * text, another errno, a missing data object or a parse exception all post LOAD_ADV_ERROR,
	 * which hides the banner.
	 */
	private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			if (TextUtils.isEmpty(response)) {
				Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
				msg.sendToTarget();
				return ;
			}
			try {
				JSONObject obj = new JSONObject(response);
				String erroCode = obj.optString("errno");
				if (erroCode.equals("0")) {
					JSONObject jsonObject = obj.optJSONObject("data");
					if (jsonObject!=null) {
						// The cache key matches the one onCreate reads offline; for example,
						// programId "3" and specialId "12" give "SpecialActivity-->312adv".
						Message msg = handler.obtainMessage(LOAD_ADV_FINISH , parseAdv(jsonObject));
						handler.sendMessage(msg);
						// cache the ad for offline use
						spu.putJSONObject(tag + programId+specialId+"adv", obj.optJSONObject("data").toString());
						return ;
					}
				}
					Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
					msg.sendToTarget();
			} catch (Exception e) {
				Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
				msg.sendToTarget();
				// No request is ever tagged tag + "requestAdvData", so this call matches nothing.
				// The ad request is cancelled by LOAD_ADV_ERROR instead.
				requestQueue.cancelAll(tag + "requestAdvData");
			}
		}
	};
	/**
	 * The banner is shown only when the entity has a non-empty picture URL, and advEntity is
	 * replaced only in that case, so a banner tap uses the entity whose image is on screen.
	 */
	private void initAdvView(AdvEntity advJson) {
		Logger.d("advEntity", advJson);
		String advPicUrl = "";
		if (advJson!=null) {
			advPicUrl = advJson.getAdvPicUrl();
			if (!TextUtils.isEmpty(advPicUrl)) {
				advEntity = advJson;
				advNetView.setImageUrl(advPicUrl, CBH21Application.getInstance().getImageLoader());
				advLayout.setVisibility(View.VISIBLE);
				return;
			}
		}
		advLayout.setVisibility(View.GONE);
	}
	/**
	 * Error listener for the topic request only; the ad request has its own inline listener.
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag + error.getLocalizedMessage());
			handler.sendEmptyMessage(LOAD_DATA_ERROR);
		};
	};
	/**
	 * setView must run before setListener, and both before any handler message is handled, because
	 * they assign the views those steps use. Without a NewsEntity extra, specialId and programId
	 * stay empty strings and the requests and cache keys use them as they are.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_special_activity);
		util  = new RequestParamsUtil(NewsSpecialActivity.this);
		spu = new SharedPreferencesUtil(NewsSpecialActivity.this , "special_sp");
		dao = ReadListDAO.getInstance(this);
		info = new ShareInfo();
		setView();
		setListener();
		NewsEntity news = (NewsEntity) getIntent().getSerializableExtra("NewsEntity");
		
		if (news != null) {
			specialId = news.getSpecialId();
			programId = news.getProgramId();
			MyUtil.writeLog(tag + "specialId: " + specialId);
			MyUtil.writeLog(tag +"programId: " + programId);
		}
		if (MyUtil.hasInternet(NewsSpecialActivity.this)) {
			requestAdv();
			requestSpecialData();
		}else{  
			// Offline: cached JSON is replayed through the same handler messages, which are
			// handled after onCreate returns. If there is no cached topic, the reload text is
			// shown instead.
			JSONObject adv = spu.getJSON(tag+programId+specialId +"adv");
			if (adv!=null) {
				Message msg = handler.obtainMessage(LOAD_ADV_FINISH, parseAdv(adv));
				handler.sendMessage(msg);
			}
			JSONObject data = spu.getJSON(tag+ programId+specialId);
			if (data!=null) {
				Message msg = handler.obtainMessage(LOAD_DATA_FINISH, data);
				handler.sendMessage(msg);
			}else{
				news_special_reload_text.setVisibility(View.VISIBLE);
			}
		}
	}
	private void setView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.news_special_list);
		// Only pull from the top is allowed, which matches the empty pull-up callback.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setShowIndicator(false);
		mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);
		listview = mPullToRefreshListView.getRefreshableView();
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_reply_text.setBackgroundResource(R.drawable.share_selector);
		title_back = (ImageView) findViewById(R.id.title_back);
		title_text.setText("示例资讯专题");
		advLayout = (RelativeLayout) findViewById(R.id.news_special_adv_layout);
		advCloseIB = (ImageButton) findViewById(R.id.news_adv_close_ib);
		advNetView = (NetworkImageView) findViewById(R.id.news_adv_iv);
		advLayout.setVisibility(View.GONE);
		
		news_special_reload_text = (TextView) findViewById(R.id.news_special_reload_text);
		progress = (ProgressBar) findViewById(R.id.news_special_progress);
		// Inflated without a parent; initSpecialList attaches it as a list header on the first
		// load.
		news_special_head_layout = (LinearLayout) LayoutInflater.from(NewsSpecialActivity.this).inflate(R.layout.news_special_head_layout, null);
		news_special_iv = (NetworkImageView) news_special_head_layout.findViewById(R.id.news_special_iv);
		news_special_title = (TextView) news_special_head_layout.findViewById(R.id.news_special_title);
		news_special_desc = (TextView)news_special_head_layout. findViewById(R.id.news_special_desc);
	}
	/**
	 * Fills the header from the topic JSON, updates share info, parses items through
	 * JsonParser.parseSpecialList and swaps in a fresh adapter. optString returns "" for missing
	 * keys, so an empty title or guide leaves the previous header text in place.
	 */
	private void initSpecialList(JSONObject data) {
		news_special_iv.setImageUrl(data.optString("specialPicUrl"), CBH21Application.getInstance().getImageLoader());
		String title = data.optString("specialTitle");
		String guide = data.optString("specialGuide");
		String specialUrl = data.optString("specialUrl");
		String sharePic = data.optString("sharePic");
		if (!TextUtils.isEmpty(title)) {
			news_special_title.setText(title);
		}
		if (!TextUtils.isEmpty(guide)) {
			news_special_desc.setText(guide);
		}
		if (specialUrl.equals("") || specialUrl == null) {
			// An empty specialUrl falls back to the site address, so sharing still has a link.
			specialUrl = "http://www.news.example";
		}
		setShareInfo(title, guide, specialUrl,sharePic);
		push = JsonParser.parseSpecialList(data, programId);
		// The header is added once. Each load builds a new adapter for the newly parsed push
		// object.
		if (adapter==null) {
			listview.addHeaderView(news_special_head_layout);
		}
		adapter = new SpecialAdapter(NewsSpecialActivity.this, push);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (push != null) {
			// contents is updated only when parsing returned an object; otherwise it keeps its
			// earlier value, which is null before the first success.
			contents = adapter.mContents;
		}
	}
	/**
	 * Fills the shared ShareInfo used by the share button; until a topic loads, info holds
	 * whatever a new ShareInfo starts with. A fixed suffix is appended to the URL, and the local
	 * picture points to logo.png in the download directory.
	 */
	private void setShareInfo(String title, String guide, String specialUrl,String sharePic) {
		if (specialUrl==null) {
			specialUrl="";
		}
		if (sharePic!=null) {
			info.setShareNetPic(sharePic);
		}
		info.setShareUrl(specialUrl+" @示例资讯");
		info.setShareTitle(title);
		info.setShareContent(guide);
		info.setShareLocPic(Constant.PATH_PIC_DOWNLOAD +"/logo.png");
		MyUtil.writeLog(info.toString());
	}
	/**
	 * Queues the ad request; its success goes to ResponseListener and its failure to
	 * LOAD_ADV_ERROR.
	 */
	private void requestAdv() {
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(NewsSpecialActivity.this, "http://api.news.example/api.php?m=adBar/adBar.smpauth", ResponseListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(LOAD_ADV_ERROR);
			}
		});
		//超时5秒，重试1次
		request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1.0f));
		// getAdvParams receives programId, an empty string, specialId and "0" in that order.
		Map<String, String> params = util.getAdvParams(programId, "", specialId, "0");
		// Both requests share tag, so onDestroy and the topic error path cancel them together.
		request.setTag(tag); 
		request.setParams(params);
		requestQueue.add(request);
		// advRequest keeps this request because requestSpecialData reassigns request right after;
		// LOAD_ADV_ERROR cancels through advRequest.
		advRequest = request;
	}
	/**
	 * Cancelling by tag stops both requests, so their listeners do not post to the handler once
	 * the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}
	/**
	 * Shows the full-screen progress only before the first load; afterwards the pull-to-refresh
	 * indicator is the only feedback.
	 */
	private void requestSpecialData() {
		if (isLoadFinish) {
			progress.setVisibility(View.GONE);
		}else{
			progress.setVisibility(View.VISIBLE);
		}
		Map<String, String> params = util.getSpecialParams(specialId);
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(NewsSpecialActivity.this, "http://api.news.example/api.php?m=special/special.smpauth",
				new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				if (response.equals("") || response==null) {
					MyUtil.writeLog(tag + "response is null or empty");
					return;
				}
				try {
					JSONObject obj = new JSONObject(response);
					String erroCode = obj.optString("errno");
					if (erroCode.equals("0")) {
						JSONObject data = obj.optJSONObject("data");
						// The topic is cached before the message is posted, so the offline path in
						// onCreate finds the latest copy.
						spu.putJSONObject(tag + programId+specialId, data.toString());
						Message msg  = handler.obtainMessage(LOAD_DATA_FINISH ,data);
						handler.sendMessage(msg);
					}else{
						// A non-zero errno follows the same path as a network failure.
						handler.sendEmptyMessage(LOAD_DATA_ERROR);
					}
			} catch (Exception e) {
				MyUtil.writeLog(tag + "requestSpecialData,response: " + e.toString());
				handler.sendEmptyMessage(LOAD_DATA_ERROR);
			}
			}
		},
		ResponseErrorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(5000,1,1.0f));
		request.setTag(tag); 
		request.setParams(params);
		requestQueue.add(request);
	}
	 /**
	  * optString turns missing keys into empty strings; an empty picUrl makes initAdvView hide the
	  * banner.
	  */
	 private AdvEntity parseAdv(JSONObject adv) {
		 AdvEntity ae = new AdvEntity();
		 ae.setAdvId(adv.optString("adId"));
		 ae.setAdvPicUrl(adv.optString("picUrl"));
		 ae.setAdvUrl(adv.optString("adUrl"));
		 ae.setType(adv.optString("type"));
		 return ae;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			MyUtil.setBackActivityAnimation(this);
			break;
		case R.id.title_reply_text:
			new OnekeyShare(NewsSpecialActivity.this, info);
			break;
		
		default:
			break;
		}
		
	}
	private void setListener(){
		title_back.setOnClickListener(this);
		title_reply_text.setOnClickListener(this);
		news_special_reload_text.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Reload fetches both the ad and the topic, unlike pull-down, which fetches only
				// the topic.
				if (MyUtil.hasInternet(NewsSpecialActivity.this)) {
					news_special_reload_text.setVisibility(View.GONE);
					requestAdv();
					requestSpecialData();
				}else{
					MyUtil.toastShort(NewsSpecialActivity.this, getResources().getString(R.string.network_exception));
				}
			}
		});
		advCloseIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advLayout.setVisibility(View.GONE);
				// adv_show is static, so its value lasts across instances of this activity within
				// the process.
				adv_show = false;
			}
		});
		advNetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A banner tap does nothing until an ad with a non-empty id has been shown.
				if (advEntity != null) {
					String advId = advEntity.getAdvId();
					if (!TextUtils.isEmpty(advId)) {
						Intent intent = new Intent(NewsSpecialActivity.this , AdvActivity.class);
						NewsEntity ne = new NewsEntity();
						ne.setAdId(advId);
						ne.setAdUrl(advEntity.getAdvUrl());
						ne.setType(advEntity.getType());
						intent.putExtra("NewsEntity", ne);
						intent.putExtra("url" , advEntity.getAdvUrl());
						MyUtil.writeLog(tag + advEntity.getAdvUrl());
						startActivity(intent);
						MyUtil.setActivityAnimation(NewsSpecialActivity.this);
					}
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if (position == 0 ) {
					return;
				}
				int    intentID = 100;
				// The header takes position 0, so list positions shift down by one; for example, a
				// tap at position 3 reads contents index 2.
				Object obj  = contents.get(position -1);
				if (obj instanceof SpecialEntity) {
					SpecialEntity specialEntity = (SpecialEntity) obj;
					specialEntity.setNewsReadtime(System.currentTimeMillis() + "");
					String newsType = specialEntity.getType();
					// specialType 0 opens the article detail; any other value opens the image
					// pager with newsType forced to "3".
					int specialType = Integer.valueOf(specialEntity.getSpecialType());
					NewsEntity newsEntity = new NewsEntity();
					newsEntity.setProgramId(specialEntity.getProgramId());
					newsEntity.setTitle(specialEntity.getTitle());
					Intent it = new Intent();
						switch (specialType) {
						case 0:
							newsEntity.setArticleId(specialEntity.getArticleId());
							it.setClass(NewsSpecialActivity.this,NewsDetailActivity.class);
							break;

						default:
							newsEntity.setPicsId(specialEntity.getPicsId());
							it.setClass(NewsSpecialActivity.this, ImagePagerActivity.class);
							newsType = "3";
							break;
						}
					newsEntity.setType(newsType);
					it.putExtra("NewsEntity", newsEntity);
					// Request code 100 comes back through onActivityResult, which redraws the
					// list.
					startActivityForResult(it, intentID);
					MyUtil.setActivityAnimation(NewsSpecialActivity.this);
					
					// Read history: an entry already present gets a new read time, matched by
					// title; otherwise the item is saved as new.
					boolean hasRead = dao.queryReadNewsList(newsEntity);
					if (hasRead) {
						dao.updateReadTime(System.currentTimeMillis(), specialEntity.getTitle());
					}else{
						dao.saveReadSpecialList(specialEntity);
					}
					String pgm = MyUtil.getProgramName(NewsSpecialActivity.this, newsEntity.getProgramId());
					String tp = MyUtil.getTypeName(NewsSpecialActivity.this,Integer.valueOf(newsType));
					StatService.onEvent(NewsSpecialActivity.this, "news_click", pgm+":"+getResources().getString(R.string.zhuan_ti_lie_biao)+ ":" +position +1);
					// Analytics events record the program name and the type name resolved from
					// newsType.
					StatService.onEvent(NewsSpecialActivity.this, "news_newstype", pgm+":"+tp);
					MyUtil.writeLog(tag + pgm + ":" +tp );
				}
			} 
		 });
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyUtil.writeLog(tag + "requestCode: " + requestCode);
			if (adapter!=null) {
				adapter.notifyDataSetChanged();
			}
	}
}
