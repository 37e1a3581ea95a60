/*
 * Shows a picture set full screen, one swipeable page per image plus a final recommendation page,
 * with a title bar and a bottom bar that slide in and out. Detail JSON comes from a POST request,
 * or from the copy cached in "picture_sp" when there is no network. Either way it reaches
 * initFrags through the Handler's LOAD_DATA_FINISH message, and initFrags fills picUrls, descs and
 * entity and installs the pager adapter. Toolbar clicks do their work only once entity is set:
 * collect, download the current image on a background thread, share, reply, or open chat or login.
 * onCreate must run isCollected, then setView, then setListener and the load, because each step
 * reads fields the previous one sets.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.CollectEntity;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.account.sharesdk.OnekeyShare;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.util.LoginUtil;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.fragment.RecommendFragment;
import com.galvirel.cbh21mobile.ui.xinwen.NewsReplyActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePagerActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Prefix for every log line written by this activity.
	 */
	private final String tag = "ImagePagerActivity-->";
	private static final String STATE_POSITION = "STATE_POSITION";
	/**
	 * Public, like getHandler, so messages with these codes can be built outside this class.
	 */
	public static final int TRANSLATE_LAYOUT = 2000; // 显示或者隐藏布局信号标识
	public static final int LOAD_DATA_FINISH = 2001;
	public static final int LOAD_DATA_ERROR = 2002;
	// 默认显示图片位置
	private int pagerPosition = 0;

	private TextView indicator;
	private HackyViewPager mPager;
	private RelativeLayout pics_title_layout; // 标题布局
	private RelativeLayout pic_hint_layout; // 提示栏布局
	private TextView pic_hint_text; // 提示栏文字
	private ImageView pic_hint_iv; // 提示框图片
	private ImageView pics_back; // 标题栏后退按钮
	private TextView pics_reply_text; // 标题栏评论按钮
	private ImageView pic_collect_iv; // 标题栏 收藏按钮
	private TextView pics_title_text; // 标题栏文字（推荐图集）
	private ImageView pic_share_iv; // 标题栏 分享按钮
	private TextView pic_info_desc_text; // 图组描述文本
	/**
	 * Flipped by each TRANSLATE_LAYOUT message. onPageSelected and the end of TranslateView6 read
	 * it to decide whether the bars stay visible.
	 */
	private boolean isLayoutShow = true; // 当前布局是显示还是隐藏

	private String programId = "";
	/**
	 * Parallel lists: index i holds the image URL and caption of pager page i. initFrags appends
	 * to them and never clears them.
	 */
	ArrayList<String> picUrls = new ArrayList<String>();
	ArrayList<String> descs = new ArrayList<String>();

	/**
	 * Image count from initFrags, stored with a collection entry as its picture count.
	 */
	private int length = 0; // 图组长度
	private String title = "";// 图组标题
	private String follow = "";// 图组评论数
	/**
	 * Starts as the current time in milliseconds and is replaced by the entity's add time. collcet
	 * parses it with Long.valueOf, so it must stay a string of digits or collecting throws
	 * NumberFormatException.
	 */
	private String addtime = System.currentTimeMillis() + "";// 图组添加时间
	private String firstPicUrl = "";
	/**
	 * Set by the download click right before downloadPic. The worker thread reads this field when
	 * it runs, not a copy.
	 */
	private String picUrl; // 下载图片地址

	private String collectTitle; // 收藏标题
	private String collectArticleId; // 收藏图组id
	private boolean isCollected; // 文章是否被收藏
	/**
	 * Read from the "redirectType" extra; a value of 1 makes the chat button simply close this
	 * screen.
	 */
	private int redirect = 0; // 跳转来源类型

	PicsDetailEntity entity;

	private RequestParamsUtil util;

	private BasePostRequest request;

    private RequestQueue requestQueue; // 请求队列
    private SharedPreferencesUtil spu; // SharedPreferences
    private CollectDAO dao; // 数据库
	/**
	 * The ImageDetailFragment most recently made primary by the adapter. Stays null until the
	 * first setPrimaryItem call.
	 */
	private ImageDetailFragment imageDetailFragment;
	// 异步线程handler
	private Handler handler = new Handler() {
		// Runs on the main thread, since the Handler is created with the activity. View changes
		// from the network callbacks are therefore funnelled through here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRANSLATE_LAYOUT:
				if (ImagePagerActivity.this.isLayoutShow) {
					dismissLayout();
					ImagePagerActivity.this.isLayoutShow = false;
				} else {
					showLayout();
					ImagePagerActivity.this.isLayoutShow = true;
				}

				break;
			case LOAD_DATA_FINISH:// 加载数据完毕，存储当前新闻id
				if (msg.obj != null) {
					// The raw data object is cached under the picture set id before parsing, so an
					// offline reopen of the same set can replay it. Any parse or layout failure in
					// initFrags is only logged, leaving the pager without an adapter.
					JSONObject data = (JSONObject) msg.obj;
					try {
						// 当前新闻
						spu.putJSONObject(
								collectArticleId,
								data.toString());
						initFrags(data);
					} catch (Exception e) {
						MyUtil.writeLog(tag + "handler: " + e.toString());
					}
				} else {
					MyUtil.writeLog(tag + "handler: msg.obj=null");
				}
				break;
			// Used for network failures, parse failures and offline opens with no cache: shows a
			// toast and hides the spinner.
			case LOAD_DATA_ERROR:
				MyUtil.toastShort(
						ImagePagerActivity.this,
						getResources().getString(
								R.string.network_exception));
				progress.setVisibility(View.GONE);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatService.setSessionTimeOut(5*60);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_detail_pager);

		util = new RequestParamsUtil(this);
		spu = new SharedPreferencesUtil(getApplicationContext(),
				"picture_sp");
		redirect = getIntent().getIntExtra("redirectType", 0);
		// 是否收藏
		isCollected();
		// Must follow isCollected because setView picks the collect icon from isCollected.
		// setListener and the load both need the views that setView finds.
		setView();
		setListener();
		// Offline, the cached JSON is sent through the same LOAD_DATA_FINISH path a network
		// response uses. With no cached copy, the error path runs instead.
		if(MyUtil.hasInternet(this)){
			requestPicData();
		}else {
			JSONObject obj = spu.getJSON(
					collectArticleId);
			if (null !=obj) {
                Message msg = handler.obtainMessage(ImagePagerActivity.LOAD_DATA_FINISH,obj);
				handler.sendMessage(msg);
			}else {
                handler.sendEmptyMessage(ImagePagerActivity.LOAD_DATA_ERROR);
            }
		}

	}

	/**
	 * 检测该文章是否已被收藏
	 */
	private void isCollected() {
		// Takes the set id and title from the "NewsEntity" extra. The id becomes the cache key and
		// request parameter; the title is the key for the collection table. Without the extra both
		// stay null and programId stays "".
		NewsEntity newsEntity = (NewsEntity) getIntent().getSerializableExtra(
				"NewsEntity");
		dao = CollectDAO.getInstance(this); // 实例化dao
		if (newsEntity != null) {
			collectArticleId = newsEntity.getPicsId();
			collectTitle = newsEntity.getTitle();
			if (newsEntity.getProgramId() != null) {
				programId = newsEntity.getProgramId();
			}
		}
		// Collections are looked up by title, and the delete in onClick uses the same key.
		if (dao.queryCollectPicInfo(collectTitle)) {
			isCollected = true; // 文章已被收藏
		}
		MyUtil.writeLog(tag + "collectTitle: " + collectTitle);
		MyUtil.writeLog(tag + "collectArticleId: " + collectArticleId);
		MyUtil.writeLog(tag + "programId: " + programId);
	}

	private TextView pic_title_desc_text;

	/**
	 * 初始化fragments
	 * 
	 * @throws Exception
	 */
	private void initFrags(JSONObject data)
			throws Exception {
		// Parses the detail object. getPicsList is itself JSON array text, so it is parsed a
		// second time here.
		entity = JsonParser
				.parserPicturesDetailJSON(data);

		JSONArray jsonList = new JSONArray(entity.getPicsList());
		for (int i = 0; i < jsonList.length(); i++) {
			JSONObject obj = jsonList.optJSONObject(i);
			JSONArray urls = obj.optJSONArray("picUrls");
			// Only the first URL of each item's "picUrls" array becomes a page.
			picUrls.add(urls.get(0).toString());
			descs.add(obj.optString("desc"));
		}
		length = picUrls.size();
		// The adapter reports picUrls.size() + 1 pages, the extra one being the recommendation
		// page.
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		// The total shown is getCount() - 1, i.e. images only. With 5 images the count is 6 and
		// the indicator reads page 1 of 5.
		String text = getString(R.string.viewpager_indicator, 1,
				mPager.getAdapter().getCount() - 1);
		indicator.setText(text);
		// With no images, descs.get(0) throws, and the handler's catch logs it.
		pic_info_desc_text.setText(descs.get(0));
		pic_title_desc_text.setText(entity.getTitle());

		pics_reply_text.setText(entity.getFollowNum() + "评");
		title = entity.getTitle(); // 图组标题
		follow = entity.getFollowNum(); // 图组评论数
		addtime = entity.getAddtime();
		if (picUrls != null && !picUrls.isEmpty()) {
			firstPicUrl = picUrls.get(0);
		}
		// 初始页
		mPager.setCurrentItem(pagerPosition);
	}

	private ImageView pic_load_iv; // 下载图片按钮

	private ProgressBar progress;

	/**
	 * 找到布局控件
	 */
	private void setView() {
		// setView looks up every widget; progress and mPager must be found before requestPicData
		// and setListener use them.
		progress = (ProgressBar) findViewById(R.id.ImagePager_progress);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		pic_hint_layout = (RelativeLayout) findViewById(R.id.pic_hint_layout); // 提示框布局
		pic_hint_text = (TextView) findViewById(R.id.pic_hint_text); // 提示框文字
		pic_hint_iv = (ImageView) findViewById(R.id.pic_hint_iv); // 提示框图片
		pics_title_layout = (RelativeLayout) findViewById(R.id.pic_title_layout); // 标题布局
		pics_back = (ImageView) findViewById(R.id.pic_title_back); // 返回按钮
		pics_reply_text = (TextView) findViewById(R.id.pic_title_reply_text); // 标题栏文字
																				// （评论）
		pics_title_text = (TextView) findViewById(R.id.pic_title_text); // 标题栏文字
																			// （推荐图集）
		pics_title_text.setVisibility(View.GONE);
		pic_load_iv = (ImageView) findViewById(R.id.pic_load_iv); // 下载按钮
		pic_share_iv = (ImageView) findViewById(R.id.pic_share_iv); // 分享按钮
		pic_collect_iv = (ImageView) findViewById(R.id.pic_collect_iv); // 收藏按钮
		pic_title_desc_text = (TextView) findViewById(R.id.pic_title_desc_text); // 标题
		pic_info_desc_text = (TextView) findViewById(R.id.pic_info_desc_text); // 描述文本
		indicator = (TextView) findViewById(R.id.pic_indicator);

		// Title bar starts transparent so the image shows behind it.
		pics_title_layout.setBackgroundResource(R.color.transparent);

        // 设置文章是否已收藏
        if (isCollected) {
            // The collected and uncollected icons are selectors chosen once here; TranslateView
            // later swaps them for plain drawables.
            pic_collect_iv.setImageResource(R.drawable.pic_collected_selector);
        } else {
            pic_collect_iv.setImageResource(R.drawable.pic_collect_selector);
        }
	}

	// 设置监听器
	private void setListener() {
		// All toolbar buttons route to onClick, which switches on the view id.
		pics_back.setOnClickListener(this);
		pics_reply_text.setOnClickListener(this);
		pic_load_iv.setOnClickListener(this);
		pic_share_iv.setOnClickListener(this);
		pic_collect_iv.setOnClickListener(this);
		findViewById(R.id.pic_chat_iv).setOnClickListener(this);

		// 监听屏幕滑动
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// pagerPosition tracks the selected page for the download button. On the last page
			// (the recommendations) the title bar is forced visible, the bottom bar hidden, and
			// the reply count swapped for the recommendation title.
			@Override
			public void onPageSelected(int arg0) {
				pagerPosition = arg0;
				if (arg0 == mPager.getAdapter().getCount() - 1) {

					pics_title_layout.setVisibility(View.VISIBLE); // 显示新闻标题布局
					findViewById(R.id.pic_bottom_layout).setVisibility(View.GONE); // 隐藏底部布局
					pics_reply_text.setVisibility(View.GONE);
					pics_title_text.setVisibility(View.VISIBLE);
					pics_title_text.setText(getResources().getString(
							R.string.tuijian_tuji));
				} else {
					pics_reply_text.setVisibility(View.VISIBLE);
					pics_title_text.setVisibility(View.GONE);
					// Image pages restore both bars to match the current show or hide state.
					if (isLayoutShow) {
						pics_title_layout.setVisibility(View.VISIBLE); // 显示新闻标题布局
						findViewById(R.id.pic_bottom_layout).setVisibility(View.VISIBLE); // 显示底部布局
					} else {
						pics_title_layout.setVisibility(View.GONE); // 隐藏新闻标题布局
						findViewById(R.id.pic_bottom_layout).setVisibility(View.GONE);
					}
				}
				// Image pages only: for index 2 of 5 images the indicator reads 3 of 5. If no
				// fragment has become primary yet, setUpdate throws and the exception is logged.
				if (arg0 != mPager.getAdapter().getCount() - 1) {
					try {
						String text = getString(R.string.viewpager_indicator,
								arg0 + 1, mPager.getAdapter().getCount() - 1);
						indicator.setText(text);
						String desc = descs.get(arg0);
						pic_info_desc_text.setText(desc);
						imageDetailFragment.setUpdate();
					} catch (Exception e) {
						MyUtil.writeLog(tag + "pageSelected,"
								+ e.toString());
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	// 移除布局
	public void dismissLayout() {
		// The bottom bar slides down 500 px over 800 ms while the title bar slides up 500 px over
		// 600 ms. Each is set GONE when its animation ends.
		TranslateView5(findViewById(R.id.pic_bottom_layout));
		TranslateView3(pics_title_layout);
	}

	// 显示布局
	public void showLayout() {
		// The reverse of dismissLayout, with the same distances and durations.
		TranslateView4(pics_title_layout);
		TranslateView6(findViewById(R.id.pic_bottom_layout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the current page under STATE_POSITION.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.pic_title_back:
			finish();
			MyUtil.setBackActivityAnimation(ImagePagerActivity.this);
			break;
		case R.id.pic_collect_iv:
			// Collect, download, reply, share and chat are refused with a toast until initFrags
			// has set entity.
			if (entity == null) {
				MyUtil.toastShort(ImagePagerActivity.this, getResources()
						.getString(R.string.load_data_unfinish));
			} else {
				// Collecting also needs the "canCollect" flag in "picture_sp" to be true; when the
				// flag is absent it reads as false.
				boolean flag = spu.getBoolean(
						"canCollect", false);
				if (!flag) {
					MyUtil.toastShort(ImagePagerActivity.this, getResources()
							.getString(R.string.load_data_unfinish));
				} else {
					// A second tap removes the entry by title and shows the cancel hint; a first
					// tap goes to collcet.
					if (isCollected) { // 已经收藏，再次点击取消收藏
						dao.deleteCollectPicInfo(collectTitle);
						isCollected = false;
						pic_hint_text.setText(getResources().getString(
								R.string.collect_cancel));
						pic_hint_iv.setImageResource(R.drawable.pic_hint_collect);
						pic_hint_layout.setVisibility(View.VISIBLE);
						TranslateView(pic_hint_layout);
					} else {
						collcet();
					}
				}
			}
			break;
		case R.id.pic_load_iv:
			if (entity == null) {
				MyUtil.toastShort(ImagePagerActivity.this, getResources()
						.getString(R.string.load_data_unfinish));
			} else {
				// The success hint is set as soon as the download thread starts, not when the file
				// is written.
				if (MyUtil.hasInternet(ImagePagerActivity.this)
						&& picUrls != null && picUrls.size() > 0) {
					picUrl = picUrls.get(pagerPosition);
					MyUtil.writeLog(picUrl);
					downloadPic();
					pic_hint_text.setText(getResources().getString(
							R.string.download_data_finish));
				} else {
					pic_hint_text.setText(getResources().getString(
							R.string.network_exception));
				}
				// Both branches use the same hint icon; only the text differs.
				pic_hint_iv.setImageResource(R.drawable.pic_hint_load_finish);
				pic_hint_layout.setVisibility(View.VISIBLE);
				TranslateView(pic_hint_layout);
			}
			break;
		case R.id.pic_title_reply_text: // 评论
			if (entity == null) {
				MyUtil.toastShort(ImagePagerActivity.this, getResources()
						.getString(R.string.load_data_unfinish));
			} else {
				intent = new Intent(ImagePagerActivity.this,
						NewsReplyActivity.class);
				intent.putExtra("programId", entity.getProgramId());
				intent.putExtra("followListId", entity.getPicsId());
				intent.putExtra("title", entity.getTitle());
				startActivity(intent);
				MyUtil.setActivityAnimation(this);
			}
			break;
		case R.id.pic_share_iv:
			if (entity == null) {
				MyUtil.toastShort(ImagePagerActivity.this, getResources()
						.getString(R.string.load_data_unfinish));
			} else {
				ShareInfo info = new ShareInfo();
				String shareUrl = entity.getShareUrl();
				// Falls back to a fixed site address when the entity has no share URL.
				if (shareUrl == null || shareUrl.equals(""))
					shareUrl = "http://www.newsportal.example";
				info.setShareUrl(shareUrl);
				info.setShareTitle(entity.getTitle());
				String content = "//" + entity.getTitle();
				info.setShareContent(content);
				String picUrl;
				// The local share image is a logo file inside the download directory.
				picUrl = Constant.PATH_PIC_DOWNLOAD
						+ "/logo.png";
				info.setShareLocPic(picUrl);
				info.setShareNetPic(entity.getSharePic());
				new OnekeyShare(ImagePagerActivity.this, info);
			}
			break;
		case R.id.pic_chat_iv: // 启动综合讨论
			// A redirect type of 1 means this screen was opened from a discussion, so the chat
			// button just goes back.
			if (redirect == 1) { // 直接返回
				finish();
				MyUtil.setBackActivityAnimation(ImagePagerActivity.this);
			} else {
				if (entity == null) {
					MyUtil.toastShort(ImagePagerActivity.this, getResources()
							.getString(R.string.load_data_unfinish));
				} else {
					// Builds a chat entity of type "3", using the set's title both as title and as
					// brief.
					NewsEntity entityChat = new NewsEntity();
					entityChat.setTitle(entity.getTitle());
					entityChat.setProgramId(entity.getProgramId());
					entityChat.setBreif(entity.getTitle());
					entityChat.setArticleId(entity.getPicsId());
					entityChat.setType("3");
					entityChat
							.setSharePic(entity.getSharePic());

					CBH21Application app = CBH21Application.getInstance();
					// Logs only whether a token exists, not the token itself.
					MyUtil.writeLog(tag + "token present: "
							+ (null != app.getToken() && !"".equals(app.getToken())));

					// With a token and a phone number, chat opens directly. With a token but no
					// phone number, LoginUtil shows a verify dialog. With no token, login opens
					// with redirectType 2 and the entity.
					if (null != app.getToken()
							&& !"".equals(app.getToken())) {
						Intent it = new Intent(ImagePagerActivity.this,
								ContactsActivity.class);
						if (null != app.getPhoneNum()
								&& !"".equals(app.getPhoneNum())) {
							it.putExtra("NewsEntity", entityChat);
							startActivity(it);
							MyUtil.setActivityAnimation(this);
						} else { // 进行下一步验证
							new LoginUtil(ImagePagerActivity.this, entityChat)
									.showVerifyDialog();
						}
					} else { // 跳到登录页面
						Intent it = new Intent(ImagePagerActivity.this,
								LoginActivity.class);
						it.putExtra("redirectType", 2);
						it.putExtra("NewsEntity", entityChat);
						startActivity(it);
					}
				}
			}
			break;
		}
	}

	/**
	 * 收藏图说
	 */
	private void collcet() {
		// Builds the collection record from the fields initFrags filled: title doubles as body,
		// the first image URL is the cover and length is the picture count. The type "1" is fixed.
		CollectEntity entity = new CollectEntity();
		entity.setCollectProgramId(programId);
		entity.setCollectAddtime(MyUtil.getPaserTime(Long.valueOf(addtime).longValue())); // 保存时间
		entity.setCollectTitle(title); // 标题
		entity.setCollectType("1");
		entity.setCollectBody(title); // 新闻内容
		entity.setCollectArticleId(collectArticleId); // 保存新闻articalID即ID
		entity.setCollectArticType("");
		entity.setCollectArticUrl("");// 保存文章url
		entity.setCollectPicsNum(length + "");
		entity.setCollectPicUrls(firstPicUrl);
		entity.setCollectReplyCount(follow);
		entity.setCollectReplyId("");
		entity.setCollectTemplate("");
		entity.setCollectUserLocation("");
		dao.saveCollectInfo(entity);
		// The state is flipped before the hint animation starts, so TranslateView's start callback
		// shows the collected icon.
		isCollected = true; // 更改收藏状态
		pic_hint_text.setText(getResources().getString(R.string.collect_success));
		pic_hint_iv.setImageResource(R.drawable.pic_hint_collect_finish);
		pic_hint_layout.setVisibility(View.VISIBLE);
		TranslateView(pic_hint_layout);
	}

	/**
	 * 显示即将消失的动画（图标变换动画及动画后渐渐消失）
	 * 
	 * @param view 控制控件
	 */
	private void TranslateView(final View view) {
		// Slides the view in from 800 px to the right over 600 ms, then TranslateView2 slides it
		// back out. The collect icon is refreshed from isCollected when the slide-in starts, for
		// download hints too.
		TranslateAnimation ani = new TranslateAnimation(800, 0, 0, 0);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Holds the hint on screen for 800 ms before it slides out.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 渐渐消失的动画
						TranslateView2(view);
					}
				}, 800);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if (isCollected) {
					pic_collect_iv.setImageResource(R.drawable.pic_collect_finish);
				} else {
					pic_collect_iv.setImageResource(R.drawable.pic_collect);
				}

			}

		});
	}

	/**
	 * 渐渐消失的动画
	 * 
	 * @param view 控制控件
	 */
	private void TranslateView2(final View view) {
		// Slides out 800 px to the right over 600 ms. When it ends, it hides pic_hint_layout
		// whatever view was passed in.
		TranslateAnimation ani = new TranslateAnimation(0, 800, 0, 0);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				pic_hint_layout.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/**
	 * 标题栏上移动画
	 * 
	 * @param view 控制控件
	 */
	private void TranslateView3(final View view) {
		// Moves up 500 px over 600 ms, then hides the title bar; the view must be
		// pics_title_layout for the hide to match.
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, -500);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				pics_title_layout.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/**
	 * 标题栏下移动画
	 * 
	 * @param view 控制控件
	 */
	private void TranslateView4(final View view) {
		// Makes the title bar visible as soon as the animation starts, so it is seen sliding down
		// from 500 px above.
		TranslateAnimation ani = new TranslateAnimation(0, 0, -500, 0);
		ani.setRepeatCount(0);
		ani.setDuration(600);
		view.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				pics_title_layout.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * 底部布局下移动画 渐渐消失
	 * 
	 * @param view1 控制控件
	 */
	private void TranslateView5(final View view1) {
		// Moves down 500 px over 800 ms, then hides the bottom bar.
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, 500);
		ani.setRepeatCount(0);
		ani.setDuration(800);
		view1.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.pic_bottom_layout).setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/**
	 * 底部布局上移动画
	 * 
	 * @param view2 控制控件
	 */
	private void TranslateView6(final View view2) {
		// At the end, the bottom bar's visibility follows isLayoutShow, so a hide requested during
		// the slide wins.
		TranslateAnimation ani = new TranslateAnimation(0, 0, 500, 0);
		ani.setRepeatCount(0);
		ani.setDuration(800);
		view2.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (isLayoutShow) {
					findViewById(R.id.pic_bottom_layout).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.pic_bottom_layout).setVisibility(
							View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/**
	 * 下载图片
	 */
	private void downloadPic() {
		// Writes to external storage only if it is mounted; otherwise a toast. The file name is
		// the current time down to milliseconds plus ".jpg", so downloads seconds apart do not
		// overwrite each other.
		if (FileTools.checkSDcardMounted()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					FileTools
							.updateFile(
									picUrl,
									MyUtil.getPaserTime(
											System.currentTimeMillis(),
											"yyyyMMddHHmmssSSS")
											+ ".jpg",
											Constant.PATH_PIC_DOWNLOAD
											+ "/", null);
				}
			});
			t.start();
		} else {
			MyUtil.toastShort(ImagePagerActivity.this, "未检测到SD卡");
		}

	}

	@Override
	public void onBackPressed() {

		// Plays the back transition after the normal back handling.
		super.onBackPressed();
		MyUtil.setBackActivityAnimation(this);
	}

	/**
	 * 请求图说详情
	 */
	private void requestPicData() {
		// The spinner stays up until the response or error callback. The queue is taken from the
		// application object once and reused.
		progress.setVisibility(View.VISIBLE);
		Map<String, String> params = util.getPicsDetailParams(
				programId, collectArticleId);
		if (requestQueue == null) {
			requestQueue = CBH21Application.getInstance().getRequestQueue();
		}
		request = new BasePostRequest(
				ImagePagerActivity.this,
				"http://api.newsportal.example/api.php?m=picsDetail/picsDetail.smpauth",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progress.setVisibility(View.GONE);
						MyUtil.writeLog(tag
								+ "progerss is gone");
						// An empty response hides the spinner but shows no error.
						if (response == null || response.equals("")) {
							MyUtil.writeLog(tag
									+ "response is null or empty");
						} else {
							try {
								JSONObject obj = new JSONObject(response);
								String errno = obj.optString("errno");

								// errno "0" passes "data" to the handler. errno "2" shows the
								// server's "msg", closes the screen and posts the error message.
								// Any other errno does nothing further.
								if (errno.equals("0")) {
									JSONObject data = obj.optJSONObject("data");
									Message _Msg = handler.obtainMessage(
											LOAD_DATA_FINISH, data);
									handler.sendMessage(_Msg);
								} else if (errno.equals("2")) {
									MyUtil.toastShort(
											ImagePagerActivity.this,
											obj.optString("msg").toString());
									finish();
									MyUtil.setBackActivityAnimation(ImagePagerActivity.this);
									handler.sendEmptyMessage(LOAD_DATA_ERROR);
								}
							} catch (Exception e) {
								MyUtil.writeLog(tag
										+ "requestPicData: "
										+ e.toString());
								requestQueue.cancelAll(tag);
								handler.sendEmptyMessage(LOAD_DATA_ERROR);
							}
						}
					}
				}, ResponseErrorListener);
		// Volley timeout of 5000 ms with one retry and multiplier 1.0: the retry's timeout grows
		// by 5000 × 1.0 to 10000 ms.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1.0f);
		request.setRetryPolicy(policy);
		// Tagged with the activity so that cancelAll(this) in onDestroy and in the error listener
		// removes it.
		request.setTag(this);
		request.setParams(params);
		requestQueue.add(request);
		MyUtil.writeLog(tag + "requestQueue.add(request);");
	}

	/*
	 * 错误监听
	 */
	private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
		// Fires only after requestPicData has added a request, so requestQueue is set by then.
		@Override
		public void onErrorResponse(VolleyError error) {
			MyUtil.writeLog(tag
					+ error.getLocalizedMessage());
			requestQueue.cancelAll(ImagePagerActivity.this);
			handler.sendEmptyMessage(LOAD_DATA_ERROR);
		}

	};

	@Override
	protected void onDestroy() {
		// Drops any request still pending for this activity so no callback runs after the screen
		// is gone.
		super.onDestroy();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	/**
	 * Exposes the Handler so messages with the codes above can be sent from outside this class.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Left empty; this screen shows loading with its own ProgressBar in requestPicData.
	 */
	@Override
	public void showProgress() {
		
	}

	@Override
	public void hideProgress() {
		
	}
	
	/**
	 * Page i below picUrls.size() is an ImageDetailFragment for picUrls[i]; page picUrls.size() is
	 * the recommendation page. That page reads entity, which initFrags sets before installing the
	 * adapter.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return picUrls.size() + 1;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == picUrls.size()) { // 图说推荐
				return RecommendFragment.newInstance(entity.getRcPicsList(), programId);
			} else {
				return ImageDetailFragment.newInstance(picUrls.get(position) );
			}

		}

				@Override
				public void restoreState(Parcelable state, ClassLoader loader) {
				       
				}

				@Override
				public Parcelable saveState() { 
				        return null; 
				}
				
				@Override
				public void setPrimaryItem(ViewGroup container, int position, Object object) {
					super.setPrimaryItem(container, position, object);
					
					if (object != null && object instanceof ImageDetailFragment) {
						ImageDetailFragment fragment = (ImageDetailFragment) object;
						imageDetailFragment = fragment;
					}
				}

	}
}
