/*
 * Shows one news article. On create it reads the NewsEntity extra, then either sends a Volley
 * request for the article and another for an advert, or, when offline, replays the JSON cached in
 * the "article_sp" preferences under the same keys. Both paths end in the Handler, which builds a
 * NewsDetailEntity, rewrites the article HTML with Jsoup so scripts, styles and images point at
 * local assets and the returned picture URLs, and loads it into the WebView. Links tapped in the
 * page are caught by MyWebViewClient and routed to stock, picture, video, article or reply
 * screens, or to like and dislike scripts. Toolbar clicks, a horizontal fling and the back key
 * handle sharing, collecting, chat, replies and leaving.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.CollectEntity;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.account.sharesdk.OnekeyShare;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.util.LoginUtil;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.AdvEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsDetailEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ShareInfo;
import com.galvirel.cbh21mobile.ui.xinwen.interfaces.WebAppInterface;
import com.galvirel.cbh21mobile.ui.xinwen.view.MyWebView;
import com.galvirel.cbh21mobile.ui.xinwen.view.NewsReplyEditPop;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 新闻详情页
 * 
 * @ClassName: NewsDetailActivity
 */
public class NewsDetailActivity extends BaseActivity implements OnClickListener, OnTouchListener, OnGestureListener {

    // 定义消息类型
    private static final int REQUEST_DATA_FINISH = 300;
    /**
     * The what codes are compared only with one another in the Handler, so their values matter
     * only in staying distinct; the two advert codes are public, so other classes can use them
     * too.
     */
    private static final int REQUEST_DATA_ERROR = 301;
    public static final int LOAD_ADV_FINISH = 302;
    public static final int LOAD_ADV_ERROR = 303;
    /**
     * Posted 800 ms after the collect hint finishes sliding in; its obj is the view to slide back
     * out.
     */
    protected static final int TIME_TO_TRANSLATE = 304;
    /**
     * Intent extra keys for the picture viewer: the image URL array and, when present, the caption
     * list.
     */
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String DESCLIST = "descList";
    /**
     * Also prefixes every preference key: tag+programId+articleId holds the article JSON, the same
     * plus "adv" holds the advert JSON, and the same plus redirectType plus "zan" or "cai" holds
     * the vote flags.
     */
    private static final String tag = "NewsDetailActivity-->";
    // 定义控件
    private ImageView backIV, collectionIV, shareIV;
    private ImageView chatIv;
    private RelativeLayout pingLunLayout;
    private TextView replyCountText;
    private TextView news_activity_reload_text;
    /**
     * Taken from the "NewsEntity" intent extra; onCreate reads it with no null check, so every
     * starter must supply it. Only its article id and program id are used.
     */
    private NewsEntity newsEntity;
    /**
     * Stays null until the first REQUEST_DATA_FINISH; the click handlers test it and show
     * load_data_unfinish until then.
     */
    private NewsDetailEntity newsDetailEntity;
    /**
     * htmlPath and picPath are both set, on loadData's background thread, to the same per-article
     * folder.
     */
    private String articleId, htmlPath, fileName, picPath;
    private String programId;
    /**
     * Holds whichever request was built last, because requestData and requestAdvData both assign
     * it.
     */
    private BasePostRequest request;
    private LinearLayout progress;
    // 数据获取工具类
    private RequestParamsUtil rpu;
    private WebSettings ws;
    /**
     * spu ("article_sp") caches article and advert JSON and the vote flags; sp_common
     * ("common_sp") holds the theme, font size and font-change flag.
     */
    SharedPreferencesUtil spu, sp_common;
    // 判断是否从推送打开
    private boolean isFromPush = false;
    /**
     * Built each time article data arrives; the comment layout shows it, and back and onDestroy
     * dismiss it.
     */
    private PopupWindow edit_pop;
    private MyWebView webview;
    /**
     * Set from CollectDAO in onCreate before setView runs, so the collect icon starts in the right
     * state; the collect button toggles it.
     */
    private boolean isCollected;
    private CollectDAO dao;
    private RelativeLayout pic_hint_layout;
    private TextView pic_hint_text;
    private ImageView pic_hint_iv;
    /**
     * Picture URLs from the response's "picUrls", in order; parseString assigns them to the body's
     * img tags by position.
     */
    private ArrayList<String> urls;
    /**
     * Array copy of urls, rebuilt by parseString and passed to NewsPicsActivity.
     */
    private String[] imgUrls;
    private RelativeLayout advLayout;
    private NetworkImageView advNetView;
    private ImageButton advCloseIB;
    private AdvEntity advEntity;
    InputMethodManager imm;
    /**
     * The "redirectType" intent extra; when it is 1 the chat icon just closes this screen.
     */
    private int redirect = 0;
    /**
     * Captions from "descs"; forwarded to the picture viewer only when the list is not empty.
     */
    private ArrayList<String> descList;
    /**
     * Fetched from the application on first request; onDestroy cancels this screen's requests in
     * it by tag.
     */
    RequestQueue requestQueue;

    /**
     * Created during field initialisation on the main thread, so every message, including those
     * posted from Volley callbacks and TranslateView, is handled on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            // obj is the "data" JSONObject, either from the network or from the cache. loadData
            // must run first, because the reply entity below reads the newsDetailEntity that
            // loadData creates.
            case REQUEST_DATA_FINISH:
                JSONObject obj = (JSONObject) msg.obj;
                loadData(obj);
                ReplyEntity entity = new ReplyEntity();
                entity.setProgramId(newsDetailEntity.getProgramId());
                entity.setArticleId(newsDetailEntity.getArticleId());
                entity.setTitle(newsDetailEntity.getTitle());
                entity.setFollowId("");
                // The reply popup is rebuilt from the freshly loaded article's program id, article
                // id and title.
                edit_pop = new NewsReplyEditPop().getPop(NewsDetailActivity.this, entity);
                progress.setVisibility(View.INVISIBLE);
                // 百度统计开始
                try {
                    StatService.onEventStart(NewsDetailActivity.this, "news_pv", newsDetailEntity.getTitle() + ":"
                            + programId + ":" + articleId);
                } catch (Exception e) {
                    MyUtil.writeLog(tag + "handler: REQUEST_DATA_FINISH: " + e.toString());
                }

                break;
            case REQUEST_DATA_ERROR:
                // Shows the reload text, whose click listener retries both requests.
                news_activity_reload_text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                MyUtil.toastShort(NewsDetailActivity.this, getResources().getString(R.string.load_data_error));

                break;
            case LOAD_ADV_FINISH:
                AdvEntity advJson = (AdvEntity) msg.obj;
                initAdvView(advJson);
                break;
            case LOAD_ADV_ERROR:
                // Hides the layout only if an advert with a picture was shown earlier; otherwise
                // it is already GONE from setView or initAdvView.
                if (advLayout != null && advEntity != null
                        && !TextUtils.isEmpty(advEntity.getAdvPicUrl())) {
                    advLayout.setVisibility(View.GONE);
                }
                break;
            case TIME_TO_TRANSLATE:
                View view = (View) msg.obj;
                TranslateView2(view);
                break;

            default:
                break;
            }
            // Returning false lets Handler.handleMessage run as well; it does nothing here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news_detail_activity);
        // 处理推送消息
        MyUtil.handPushMsg(this, getIntent());
        rpu = new RequestParamsUtil(this);
        spu = new SharedPreferencesUtil(this, "article_sp");
        sp_common = new SharedPreferencesUtil(this, "common_sp");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A push launch changes where back, the title back button and a right fling lead: to
        // MainActivity instead of the previous screen.
        isFromPush = this.getIntent().getBooleanExtra("FROM_PUSH", false);
        redirect = this.getIntent().getIntExtra("redirectType", 0);
        urls = new ArrayList<String>();
        dao = CollectDAO.getInstance(this);
        newsEntity = (NewsEntity) this.getIntent().getSerializableExtra("NewsEntity");
        articleId = newsEntity.getArticleId();
        programId = newsEntity.getProgramId();

        // Collection state comes from the local database, keyed by article id only.
        if (dao.queryCollectArticleInfo(articleId)) {
            isCollected = true;
        }
        // 判断字体是否改变
        needDeleteTemplate();
        // setView must come first because setListener and initWebview use the views it binds.
        setView();
        setListener();
        initWebview();
        // Online, both requests run at once and each reports through the Handler. Offline, the
        // cached JSON for this program and article is queued through the same Handler messages, so
        // both paths share one display route.
        if (MyUtil.hasInternet(this)) {
            requestData();
            requestAdvData();
        } else {
            // 广告，无网络，从缓存中读取广告，如果为null 则隐藏广告页
            JSONObject adv = spu.getJSON(tag + programId
                    + articleId + "adv");
            if (adv != null) {
                // Queued rather than handled inline, so the advert view is set up after onCreate
                // returns.
                Message msg2 = handler.obtainMessage(LOAD_ADV_FINISH, parseAdv(adv));
                handler.sendMessage(msg2);
            } else {
                Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
                msg.sendToTarget();
            }
            // 无网络读取缓存
            JSONObject data = spu.getJSON(tag + programId
                    + articleId);
            if (data != null) {
                Message msg = handler.obtainMessage(REQUEST_DATA_FINISH, data);
                handler.sendMessage(msg);
            } else {
                // With no cached article only the reload text appears; the page stays blank until
                // a retry succeeds.
                news_activity_reload_text.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @Description: 字体已改变时删除缓存的文章模板
     * 
     * @return void
     */
    private void needDeleteTemplate() {
        // The flag is only read here. When it is set and storage is mounted, the folder
        // external-files/article/<programId><articleId> is cleared, for example article/12345 for
        // program "12" and article "345".
        boolean changed = sp_common.getBoolean("PREFERENCE_FONT_SIZE_CHANGED",
                false);
        if (changed && FileTools.checkSDcardMounted()) {
            String path = this.getExternalFilesDir("com.galvirel.cbh21mobile")
                    + "/article/" + programId
                    + articleId;
            File filePath = new File(path);
            if (filePath.exists()) {
                FileTools.clearCacheFolder(filePath, System.currentTimeMillis());
            }
        }
    }

    /**
     * @Description: 加载数据
     * 
     * @param obj
     * 
     * @return void
     */
    private void loadData(JSONObject obj) {
        try {
            // The theme is read from "common_sp" and handed to parseString.
            SharedPreferencesUtil spu2 = new SharedPreferencesUtil(this, "common_sp");
            String theme = spu2.getString("preferences_theme", "0");
            // The raw body is used twice: rewritten for display, and written unchanged to
            // index.html by the thread below.
            String data = obj.optString("body");
            JSONArray array = obj.optJSONArray("picUrls");
            newsDetailEntity = new NewsDetailEntity();
            newsDetailEntity.setAddtime(obj.optString("addtime"));
            newsDetailEntity.setArticleId(obj.optString("articleId"));
            newsDetailEntity.setArticUrl(obj.optString("articUrl"));
            newsDetailEntity.setBody(obj.optString("body"));
            newsDetailEntity.setFollowNum(obj.optString("followNum"));
            newsDetailEntity.setProgramId(programId);
            newsDetailEntity.setTemplate(obj.optString("template"));
            newsDetailEntity.setTitle(obj.optString("title"));
            newsDetailEntity.setType(obj.optString("type"));
            newsDetailEntity.setSharePic(obj.optString("sharePic"));
            newsDetailEntity.setBreif(obj.optString("breif"));

            // The reply count label is the server's followNum followed by the character 评, for
            // example "18评".
            replyCountText.setText(obj.optString("followNum") + "评");
            // The raw JSON array text is also kept on the entity; the URLs are appended to urls,
            // which parseString needs before it runs.
            if (array != null) {
                newsDetailEntity.setPicUrls(array.toString());
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            }
            final String tempdata = parseString(data, theme);

            webview.loadDataWithBaseURL("", tempdata, "text/html", "UTF-8", "");
            // Writes the raw body to <article folder>/index.html off the UI thread, only when
            // external storage is mounted; failures are just printed.
            new Thread() {
                @Override
                public void run() {
                    if (FileTools.checkSDcardMounted()) {
                        try {
                            picPath = NewsDetailActivity.this.getExternalFilesDir("com.galvirel.cbh21mobile")
                                    + "/article/"
                                    + programId
                                    + articleId;
                            htmlPath = picPath;
                            fileName = "index.html";
                            FileTools.creatFile(htmlPath, fileName);
                            FileTools.writeByFileOutputStream(htmlPath + "/" + fileName, data);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

        } catch (Exception e) {
            MyUtil.writeLog(tag + "loadData: " + e.toString());
        }
        // Handled outside the try, so captions are still collected when earlier parsing throws.
        JSONArray descs = obj.optJSONArray("descs");
        descList = new ArrayList<String>();
        if (descs != null) {
            for (int i = 0; i < descs.length(); i++) {
                String desc = descs.optString(i);
                descList.add(desc);
            }
        }
    }

    /**
     * @Description: 初始化
     * 
     * @param
     * 
     * @return void
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        webview.requestFocus();
        ws = webview.getSettings();
        // Images stay off until onPageFinished turns them on, so the text renders first; the
        // WebView stays hidden until then.
        ws.setDefaultTextEncodingName("UTF-8");
        // 当webview中有js
        ws.setJavaScriptEnabled(true);
        // 页面加载完成后再加载图片
        ws.setLoadsImagesAutomatically(false);
        MyWebViewClient webViewClient = new MyWebViewClient();
        webview.setWebViewClient(webViewClient);
        // Page scripts can call WebAppInterface methods through the JavaScript name "Android".
        webview.addJavascriptInterface(new WebAppInterface(this), "Android");
        // 软件渲染
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webview.requestFocus();

        // The activity is its own OnGestureListener, and touches on the WebView reach the detector
        // through onTouch.
        mGestureDetector = new GestureDetector(this);
        webview.setOnTouchListener(this);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the spinner for each page start; onPageFinished hides it, turns image loading
            // on and reveals the WebView that setView left INVISIBLE.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ws.setLoadsImagesAutomatically(true);
            progress.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with a fixed "Page not find" document; exceptions
            // while loading it are ignored.
            try {
                String errorHtml = "<html><body><h1>Page not find！</h1></body></html>";
                webview.loadData(errorHtml, "text/html", "UTF-8");
            } catch (Exception e2) {

            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates by itself: app-info links open
            // screens or run scripts, and every other URL goes to an external ACTION_VIEW handler.
            Logger.d("url", url);
            if (url.contains("http://21appinfo")) {
                try {
                    // The prefix is removed and then every '/' as well, so a remainder such as
                    // 5:12:345 splits into ["5","12","345"]: type 5, program 12, article 345.
                    String temp = url.replaceAll("http://21appinfo:", "");
                    temp = temp.replace("/", "");
                    Logger.d("temp", temp);
                    String[] urls = temp.split(":");
                    String redirectType = urls[0];
                    NewsEntity news = new NewsEntity();
                    Intent intent = new Intent();
                    // A non-numeric type or a missing segment throws, and the catch below only
                    // logs it, so no screen opens.
                    switch (Integer.valueOf(redirectType)) {
                    // Stock link: segment 1 is the market id, segment 2 a numeric type, and
                    // optional segment 3 a Unicode-escaped name that is decoded before being
                    // passed on as "kName".
                    case 0:
                        intent.setClass(NewsDetailActivity.this, OptionalDetailActivity.class);
                        ArrayList<StockDetailsInfo> list = new ArrayList<StockDetailsInfo>();
                        StockDetailsInfo sdi = new StockDetailsInfo();
                        sdi.marketId = urls[1];
                        sdi.type = Integer.valueOf(urls[2]);
                        // getArrayElement yields "" when the name segment is absent, so a stock
                        // link with only three segments still works.
                        String kName = getArrayElement(urls, 3);
                        if (!TextUtils.isEmpty(kName)) {
                            kName = MyUtil.decodeUnicode(kName);
                        }
                        MyUtil.writeLog(tag + kName);

                        list.add(sdi);
                        intent.putExtra("kName", kName);
                        intent.putExtra("market", list);
                        intent.putExtra("position", 0);
                        break;
                    case 2:
                        // 判断图片Url 是否可用
                        intent.setClass(NewsDetailActivity.this, NewsPicsActivity.class);
                        // The gallery opens only when the first parsed image URL is absolute http
                        // or https; segment 1 becomes the integer start index "redirectID".
                        if (imgUrls != null && (imgUrls[0].startsWith("http://") || imgUrls[0].startsWith("https://"))) {
                            String redirectID = urls[1];
                            intent.putExtra(EXTRA_IMAGE_URLS, imgUrls);
                            intent.putExtra("redirectID", Integer.valueOf(redirectID));
                            if (descList != null && !descList.isEmpty()) {
                                intent.putExtra(DESCLIST, descList);
                            }

                        } else {
                            MyUtil.toastShort(NewsDetailActivity.this, getResources().getString(R.string.img_error));
                            // Returning here skips startActivityForResult, so a bad gallery link
                            // only shows the toast.
                            return true;
                        }

                        break;
                    // Types 3, 4 and 5 pass segment 1 as program id and segment 2 as picture-set
                    // id or article id; type 5 opens a new instance of this activity.
                    case 3:
                        intent.setClass(NewsDetailActivity.this, ImagePagerActivity.class);
                        news.setProgramId(urls[1]);
                        news.setPicsId(urls[2]);
                        intent.putExtra("NewsEntity", news);
                        break;
                    case 4:
                        intent.setClass(NewsDetailActivity.this, NewsVieoActivity.class);
                        news.setProgramId(urls[1]);
                        news.setPicsId(urls[2]);
                        intent.putExtra("NewsEntity", news);
                        break;
                    case 5:
                        intent.setClass(NewsDetailActivity.this, NewsDetailActivity.class);
                        news.setProgramId(urls[1]);
                        news.setArticleId(urls[2]);
                        intent.putExtra("NewsEntity", news);
                        break;
                    case 6:
                        // Vote link: segment 1 "1" is a like, "0" a dislike. Each is accepted once
                        // per article through a preference flag, then the page script do_up or
                        // do_down updates the page; any other value does nothing.
                        String actionType = urls[1];
                        boolean zan = spu.getBoolean(tag
                                + programId + articleId + redirectType + "zan", false);
                        boolean cai = spu.getBoolean(tag
                                + programId + articleId + redirectType + "cai", false);
                        // 说明点赞
                        if ("1".equals(actionType)) {
                            if (zan) {
                                MyUtil.toastShort(NewsDetailActivity.this,
                                        getResources().getString(R.string.zan_guo));
                                return true;
                            } else {
                                view.loadUrl("javascript:do_up()");
                                spu.putBoolean(tag + programId
                                        + articleId + redirectType + "zan", true);
                                return true;
                            }
                        } else if ("0".equals(actionType)) {
                            if (cai) {
                                MyUtil.toastShort(NewsDetailActivity.this,
                                        getResources().getString(R.string.cai_guo));
                                return true;
                            } else {
                                view.loadUrl("javascript:do_down()");
                                spu.putBoolean(tag + programId
                                        + articleId + redirectType + "cai", true);
                            }
                        }

                        // Votes never start an activity, which is why this case returns instead of
                        // breaking.
                        return true;
                    case 7:
                        intent.setClass(NewsDetailActivity.this, NewsReplyActivity.class);
                        // Reply-list link: when the article has loaded, its program id, article id
                        // and title go to the reply screen.
                        if (newsDetailEntity != null) {

                            intent.putExtra("programId", newsDetailEntity.getProgramId());
                            intent.putExtra("followListId", newsDetailEntity.getArticleId());
                            intent.putExtra("title", newsDetailEntity.getTitle());
                        } else {
                            MyUtil.toastShort(NewsDetailActivity.this, getResources()
                                    .getString(R.string.load_data_unfinish));
                        }
                        break;

                    default:
                        break;
                    }
                    // Request code 100 lets onActivityResult scroll the page back to the position
                    // the child screen returns.
                    NewsDetailActivity.this.startActivityForResult(intent, 100);
                    MyUtil.setActivityAnimation(NewsDetailActivity.this);
                } catch (Exception e) {
                    MyUtil.writeLog(tag + "shouldOverrideUrlLoading:" + e.toString());
                }

            }
            else {
                // 指定点击链接使用系统浏览器打开
                Intent in = new Intent("android.intent.action.VIEW", Uri.parse(url));
                NewsDetailActivity.this.startActivity(in);
                MyUtil.setActivityAnimation(NewsDetailActivity.this);
            }

            return true;
        }
    }

    /**
     * Key under which a child started with request code 100 returns a scroll position.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * 绑定控件
     */
    private void setView() {
        news_activity_reload_text = (TextView) findViewById(R.id.news_detail_reload_text);
        progress = (LinearLayout) findViewById(R.id.news_detail_progress);
        advLayout = (RelativeLayout) findViewById(R.id.news_adv_layout);
        advCloseIB = (ImageButton) findViewById(R.id.news_adv_close_ib);
        advNetView = (NetworkImageView) findViewById(R.id.news_adv_iv);
        // The advert stays hidden until initAdvView gets an entity with a picture URL.
        advLayout.setVisibility(View.GONE);
        pic_hint_layout = (RelativeLayout) findViewById(R.id.pic_hint_layout);
        pic_hint_text = (TextView) findViewById(R.id.pic_hint_text);
        pic_hint_iv = (ImageView) findViewById(R.id.pic_hint_iv);
        backIV = (ImageView) findViewById(R.id.title_back);
        webview = (MyWebView) findViewById(R.id.news_detail_webView);
        shareIV = (ImageView) findViewById(R.id.news_detail_share_iv);
        collectionIV = (ImageView) findViewById(R.id.news_detail_collcetion_iv);
        chatIv = (ImageView) findViewById(R.id.news_detail_chat_iv);
        pingLunLayout = (RelativeLayout) findViewById(R.id.news_detail_pinglun_layout);
        replyCountText = (TextView) findViewById(R.id.title_reply_text);
        // isCollected must already be set here, so onCreate queries the DAO before calling
        // setView.
        if (isCollected) {
            collectionIV.setImageResource(R.drawable.collected_press);
        } else {
            collectionIV.setImageResource(R.drawable.collect_selector);
        }
        webview.setVisibility(View.INVISIBLE);

    }

    /**
     * 设置字体大小
     * 
     * @param view
     * 
     * @return void
     */
    private void setTypefaceSize(WebView view) {

        // Maps the saved font size 0, 1 or 2 to the page's smallFont, middleFont or largeFont
        // script; any other value falls back to middleFont.
        int size = new SharedPreferencesUtil(this, "common_sp").getInt("PREFERENCE_FONT_SIZE",
                1);

        switch (size) {
        case 0:
            view.loadUrl("javascript:smallFont()");
            break;
        case 1:
            view.loadUrl("javascript:middleFont()");
            break;
        case 2:
            view.loadUrl("javascript:largeFont()");
            break;
        default:
            view.loadUrl("javascript:middleFont()");
            break;
        }

    }

    private String getArrayElement(String[] urls, int index) {
        // Bounds check instead of an exception: with three segments, index 3 returns "".
        if (index < 0 || index > urls.length - 1) {
            return "";
        } else {
            return urls[index];
        }
    }

    /**
     * 接收相关Activity返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent throws inside the try and is ignored, leaving the scroll unchanged;
        // otherwise the page script scrollToPosition gets the returned position, defaulting to 0.
        if (requestCode == 100) {
            try {
                int position = data.getIntExtra(STATE_POSITION, 0);
                webview.loadUrl("javascript:scrollToPosition(" + position + ")");
            } catch (Exception e) {
            }
        }
    }

    /**
     * 实现内容接收后的解析（DOM元素替换）
     * 
     * @param data
     * @param theme
     * @return
     */
    public String parseString(String data, String theme) {
        // Jsoup returns "" for a missing attribute, so the equals checks below are safe on tags
        // that lack src or href.
        Document doc = Jsoup.parse(data);

        Elements heads = doc.head().getAllElements();
        for (int i = 0; i < heads.size(); i++) {
            Element e = heads.get(i);
            // 获取JS
            if (e.tagName().equals("script")) {
                // Relative script paths from the server are pointed at copies bundled in the app's
                // assets, because the page is loaded with no base URL.
                if (e.attributes().get("src").equals("js/webctrl.js")) {
                    e.attr("src", "file:///android_asset/js/webctrl.js");
                }
                if (e.attributes().get("src").equals("js/jquery.js")) {
                    e.attr("src", "file:///android_asset/js/jquery.js");
                }
            }
            // 修改CSS
            if (e.tagName().equals("link")) {
                if (e.attributes().get("href").equals("css/article.css")) {
                    // The article stylesheet follows the font-size preference: 0 small, 1 normal,
                    // 2 large, anything else normal, all taken from the white asset folder.
                    int size = sp_common.getInt("PREFERENCE_FONT_SIZE",
                            1);

                    switch (size) {
                    case 0:
                        e.attr("href", "file:///android_asset/css/white/warticle_s.css");
                        break;
                    case 1:
                        e.attr("href", "file:///android_asset/css/white/warticle.css");
                        break;
                    case 2:
                        e.attr("href", "file:///android_asset/css/white/warticle_b.css");
                        break;
                    default:
                        e.attr("href", "file:///android_asset/css/white/warticle.css");
                        break;
                    }

                } else if (e.attributes().get("href").equals("css/mobile web reset.css")) {
                    e.attr("href", "file:///android_asset/css/mobile_web_reset.css");
                }
            }
        }

        // Collects img tags in document order, so the j-th picture URL replaces the src of the
        // j-th img.
        Elements es = doc.body().getAllElements();
        Elements tempEs = new Elements();
        for (int i = 0; i < es.size(); i++) {
            Element e = es.get(i);
            if (e.tagName().equals("img")) {
                tempEs.add(e);
            }
        }

        // The body must have at least as many img tags as there are URLs, or get throws and
        // loadData's catch logs it before the page is loaded. With 3 URLs and 4 tags, the fourth
        // tag keeps its own src.
        for (int j = 0; j < urls.size(); j++) {

            tempEs.get(j).attr("src", urls.get(j));

        }
        // Rebuilt on every parse, so the gallery link always sees the URLs of the last loaded
        // article.
        imgUrls = new String[urls.size()];
        for (int i = 0; i < imgUrls.length; i++) {
            imgUrls[i] = urls.get(i);

        }
        return doc.toString();

    }

    /**
     * 处理返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first and falls through to the activity only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @Description: 设置监听事件
     * 
     * @param
     * 
     * @return void
     */
    public void setListener() {
        backIV.setOnClickListener(this);
        shareIV.setOnClickListener(this);
        collectionIV.setOnClickListener(this);
        chatIv.setOnClickListener(this);
        pingLunLayout.setOnClickListener(this);
        replyCountText.setOnClickListener(this);
        news_activity_reload_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the reload text and repeats both requests, but only when a network
                // is available.
                if (MyUtil.hasInternet(NewsDetailActivity.this)) {
                    news_activity_reload_text.setVisibility(View.GONE);
                    requestData();
                    requestAdvData();
                } else {
                    MyUtil.toastShort(NewsDetailActivity.this, getResources().getString(R.string.network_exception));
                }
            }
        });
        advCloseIB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                advLayout.setVisibility(View.GONE);
            }
        });
        advNetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AdvActivity only for an advert that initAdvView stored with a non-empty
                // id, passing its id, URL and type in a NewsEntity and the URL again as "url".
                if (advEntity != null && !TextUtils.isEmpty(advEntity.getAdvId())) {
                    Intent intent = new Intent(NewsDetailActivity.this, AdvActivity.class);
                    AdvEntity e = advEntity;
                    NewsEntity news = new NewsEntity();
                    news.setAdId(e.getAdvId());
                    news.setAdUrl(e.getAdvUrl());
                    news.setType(e.getType());
                    intent.putExtra("NewsEntity", news);
                    intent.putExtra("url", e.getAdvUrl());
                    startActivity(intent);
                    MyUtil.setActivityAnimation(NewsDetailActivity.this);
                }
            }
        });

    }

    /**
     * 实现listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 返回
        case R.id.title_back:
            // From a push the screen opens MainActivity before finishing, so the user lands in the
            // app instead of leaving it; otherwise it sets the 200 result and finishes.
            if (isFromPush) {
                Intent it = new Intent(NewsDetailActivity.this, MainActivity.class);
                startActivity(it);
                finish();
                MyUtil.setBackActivityAnimation(this);
            }
            else {
                setResultForCollectActivity();
                finish();
                MyUtil.setBackActivityAnimation(this);
            }
            break;
        // 分享
        case R.id.news_detail_share_iv:

            if (newsDetailEntity != null) {
                ShareInfo info = new ShareInfo();
                String articUrl = newsDetailEntity.getArticUrl();
                // An empty article URL is replaced by a fixed site address before sharing; the
                // title serves as both share title and text.
                if (articUrl.equals("") || articUrl == null) {
                    articUrl = "http://www.newsapp.example";
                }
                info.setShareUrl(articUrl);
                info.setShareTitle(newsDetailEntity.getTitle());
                info.setShareContent(newsDetailEntity.getTitle());
                info.setShareLocPic(Constant.PATH_PIC_DOWNLOAD + "/logo.png");
                info.setShareNetPic(newsDetailEntity.getSharePic());
                MyUtil.writeLog(info.toString());
                new OnekeyShare(NewsDetailActivity.this, info);
            } else {
                MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
            }
            break;
        // 启动登录页面
        case R.id.news_detail_chat_iv:
            // Chat requires a loaded article. With no token it goes to login with redirectType 2
            // and the article; with no phone number it shows the verify dialog; only then does
            // ContactsActivity open.
            if (redirect == 1) {
                finish();
                MyUtil.setBackActivityAnimation(this);
            }
            else {
                if (newsDetailEntity == null) {
                    MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
                    return;
                }
                NewsEntity news = new NewsEntity();
                news.setTitle(newsDetailEntity.getTitle());
                news.setProgramId(newsDetailEntity.getProgramId());
                news.setBreif(newsDetailEntity.getBreif());
                news.setArticleId(newsDetailEntity.getArticleId());
                news.setType(newsDetailEntity.getType());
                news.setSharePic(newsDetailEntity.getSharePic());
                CBH21Application app = CBH21Application.getInstance();
                if ("".equals(app.getToken()) || app.getToken() == null) {
                    Intent it = new Intent(NewsDetailActivity.this, LoginActivity.class);
                    it.putExtra("redirectType", 2);
                    it.putExtra("NewsEntity", news);
                    startActivity(it);
                    MyUtil.setActivityAnimation(this);
                    return;
                }
                Intent it = new Intent(NewsDetailActivity.this, ContactsActivity.class);
                if ("".equals(app.getPhoneNum()) || app.getPhoneNum() == null) {
                    new LoginUtil(this, news).showVerifyDialog();
                    return;
                }

                it.putExtra("NewsEntity", news);

                startActivity(it);
                MyUtil.setActivityAnimation(this);
            }
            break;

        case R.id.news_detail_collcetion_iv:
            if (newsDetailEntity == null) {
                MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
                return;
            }
            // The hint is made visible before sliding in; the collect icon itself changes in
            // TranslateView's onAnimationStart, after isCollected has been flipped here.
            pic_hint_layout.setVisibility(View.VISIBLE);
            setMouseClick();
            if (isCollected) {
                isCollected = false;
                pic_hint_text.setText(getResources().getString(R.string.collect_cancel));
                pic_hint_iv.setImageResource(R.drawable.pic_hint_collect);
                TranslateView(pic_hint_layout);
                // Uncollecting deletes by article id; collecting stores a full CollectEntity built
                // from the loaded article.
                dao.deleteCollectArticleInfo(articleId);
            } else {
                isCollected = true;
                pic_hint_text.setText(getResources().getString(R.string.collect_success));
                pic_hint_iv.setImageResource(R.drawable.pic_hint_collect_finish);
                TranslateView(pic_hint_layout);
                saveCollectEntity();
            }
            break;
        case R.id.news_detail_pinglun_layout:
            if (newsDetailEntity == null) {
                MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
                return;
            }
            // The comment popup needs both loaded data and a network connection.
            if (!MyUtil.hasInternet(NewsDetailActivity.this)) {
                MyUtil.toastShort(this, getResources().getString(R.string.network_exception));
                return;
            }
            edit_pop.showAtLocation((View) this.findViewById(R.id.news_detail_pinglun_layout), Gravity.BOTTOM, 0, 0);
            Timer timer = new Timer();
            // The keyboard toggle runs 100 ms later on the Timer's thread, after the popup is
            // showing, so it opens for the popup's input.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 调用系统输入法
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 100);
            break;
        // 跳转评论
        case R.id.title_reply_text:
            // Tapping the reply count opens the reply list with the same extras as the fling and
            // reply links.
            Intent intent = new Intent(this, NewsReplyActivity.class);
            if (newsDetailEntity != null) {

                intent.putExtra("programId", newsDetailEntity.getProgramId());
                intent.putExtra("followListId", newsDetailEntity.getArticleId());
                intent.putExtra("title", newsDetailEntity.getTitle());
                startActivity(intent);
                MyUtil.setActivityAnimation(this);
            } else {
                MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * @Description: 收藏该文章
     * 
     * @param
     * 
     * @return void
     */

    private void saveCollectEntity() {
        CollectEntity collectEntity = new CollectEntity();
        collectEntity.setCollectProgramId(programId);
        // addtime is in seconds, so appending "000" gives milliseconds: "1400000000" becomes
        // 1400000000000 before formatting.
        collectEntity.setCollectAddtime(MyUtil.getPaserTime(Long.valueOf(newsDetailEntity.getAddtime() + "000")));
        collectEntity.setCollectTitle(newsDetailEntity.getTitle());
        collectEntity.setCollectType("0");
        // The stored body is the title, and type "0" is fixed for every article collected here.
        collectEntity.setCollectBody(newsDetailEntity.getTitle());
        collectEntity.setCollectArticleId(articleId);
        collectEntity.setCollectArticType(newsDetailEntity.getType());
        collectEntity.setCollectArticUrl(newsDetailEntity.getArticUrl());
        collectEntity.setCollectReplyCount(newsDetailEntity.getFollowNum());
        collectEntity.setCollectTemplate(newsDetailEntity.getTemplate());
        dao.saveCollectInfo(collectEntity);
    }

    /**
     * @Description: 模拟点击
     * 
     * @param
     * 
     * @return void
     */
    public void setMouseClick() {
        webview.requestFocus();
        // Scrolls the WebView up one pixel, then dispatches a synthetic down at (top, top) of the
        // advert layout and an up 50 pixels further, both stamped 100 ms after now. The events are
        // recycled once dispatched.
        webview.scrollBy(0, -1);
        long downTime = System.currentTimeMillis();
        MotionEvent evenDownt = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_DOWN, advLayout.getTop(),
                advLayout.getTop(), 0);
        dispatchTouchEvent(evenDownt);
        MotionEvent eventUp = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, advLayout.getTop() + 50,
                advLayout.getTop() + 50, 0);
        dispatchTouchEvent(eventUp);
        evenDownt.recycle();
        eventUp.recycle();
    }

    /**
     * @Description: 设置收藏提示Layout动画
     * 
     * @param
     * 
     * @return void
     */
    private void TranslateView(final View view) {
        // Slides the view in from 1000 px to the right over one second. When it ends,
        // TIME_TO_TRANSLATE is posted 800 ms later and TranslateView2 slides it out, so the hint
        // lasts about 2.8 s in all.
        Animation ani = new TranslateAnimation(1000.0f, 0.0f, 0.0f, 0.0f);
        ani.setRepeatCount(0);
        ani.setDuration(1000L);
        view.startAnimation(ani);
        ani.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Updates the collect icon from isCollected, which the click handler has already
                // toggled.
                if (isCollected) {
                    collectionIV.setImageResource(R.drawable.collected_press);
                } else {
                    collectionIV.setImageResource(R.drawable.collect);
                }
                MyUtil.writeLog(tag + "start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Message msg = handler.obtainMessage(TIME_TO_TRANSLATE, pic_hint_layout);
                handler.sendMessageDelayed(msg, 800);
                MyUtil.writeLog(tag + "end");
            }
        });
    }

    /**
     * @Description: 设置收藏提示Layout动画
     * 
     * @param
     * 
     * @return void
     */
    private void TranslateView2(View view) {
        // Slides the view 1000 px to the right over one second and then sets the hint layout GONE,
        // ready for the next collect click.
        Animation ani = new TranslateAnimation(0.0f, 1000.0f, 0.0f, 0.0f);
        ani.setRepeatCount(0);
        ani.setDuration(1000L);
        view.startAnimation(ani);
        ani.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pic_hint_layout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * activity的生命周期调用onPause()时结束百度统计事件
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Before the article loads, newsDetailEntity is null and this throws; the catch only logs
        // it, so pausing early never crashes.
        try {
            // 百度统计结束
            StatService.onEventEnd(this, "news_pv", newsDetailEntity.getTitle() + ":" + programId + ":" + articleId);
        } catch (Exception e) {
            MyUtil.writeLog(tag + "onPause: " + e.toString());
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Dismissing the popup before the window goes keeps it from outliving the activity.
        if (edit_pop != null) {
            edit_pop.dismiss();
        }

        // Cancelling by tag stops Volley from delivering this screen's responses after it is
        // destroyed.
        if (requestQueue != null) {
            requestQueue.cancelAll("NewsDetailActivity-->requestData");
            requestQueue.cancelAll("NewsDetailActivity-->requestAdvData");
        }

    }

    @Override
    public void onBackPressed() {
        if (edit_pop != null) {
            edit_pop.dismiss();
        }
        // Mirrors the title back button: a push launch opens MainActivity, and otherwise result
        // 200 is set before the normal back handling.
        if (isFromPush) {
            Intent it = new Intent(NewsDetailActivity.this, MainActivity.class);
            startActivity(it);
            finish();
            MyUtil.setBackActivityAnimation(this);
        }
        else {
            setResultForCollectActivity();
            super.onBackPressed();
            MyUtil.setBackActivityAnimation(this);
        }
    }

    /**
     * Sets result code 200 with an empty intent for whichever screen started this one for a
     * result.
     */
    private void setResultForCollectActivity() {
        Intent it = new Intent();
        setResult(200, it);
    }

    /**
     * 啟動一個異步線程
     */
    private void requestData() {
        // Both attempts share the spinner. DefaultRetryPolicy(5000, 1, 1.0f) allows one retry, and
        // its timeout grows by the multiplier, so the first attempt waits 5 s and the second 10 s.
        progress.setVisibility(View.VISIBLE);
        if (requestQueue == null) {
            requestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        request = new BasePostRequest(this, "https://api.newsapp.example/api.php?m=newsDetail/newsDetail.smpauth",
                ResponseListener, ResponseErrorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        Map<String, String> params = rpu.getNewsDetailParams(programId, articleId);
        // This tag is what onDestroy and the error paths cancel by.
        request.setTag("NewsDetailActivity-->requestData");
        request.setParams(params);
        requestQueue.add(request);
    }

    private ErrorListener ResponseErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any network failure posts REQUEST_DATA_ERROR, which offers the reload text.
            MyUtil.writeLog(tag + "ResponseErrorListener: " + error.getLocalizedMessage());
            Message msg = handler.obtainMessage(REQUEST_DATA_ERROR);
            handler.sendMessage(msg);
            requestQueue.cancelAll("NewsDetailActivity-->requestData");
        }
    };

    private Listener<String> ResponseListener = new Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!response.equals("") && response != null) {
                try {
                    JSONObject obj;
                    obj = new JSONObject(response);
                    // errno "0" caches the data JSON for offline opens and posts it; "2" toasts
                    // the server message and posts an error; any other errno posts nothing. An
                    // empty response is only logged.
                    if (obj.optString("errno").equals("0")) {
                        JSONObject data = obj.optJSONObject("data");
                        // Cached before posting, so the offline branch of onCreate finds the same
                        // JSON next time.
                        spu.putJSONObject(tag + programId + articleId, data.toString());
                        Message msg = handler.obtainMessage(REQUEST_DATA_FINISH, data);
                        handler.sendMessage(msg);
                    } else if (obj.optString("errno").equals("2")) {
                        MyUtil.toastShort(NewsDetailActivity.this, obj.optString("msg").toString());
                        Message msg = handler.obtainMessage(REQUEST_DATA_ERROR);
                        handler.sendMessage(msg);
                        // Cancelling by tag drops any other pending request for this article.
                        requestQueue.cancelAll("NewsDetailActivity-->requestData");
                    }
                } catch (Exception e) {
                    MyUtil.writeLog(tag + "ResponseListener: " + e.toString());
                    Message msg = handler.obtainMessage(REQUEST_DATA_ERROR);
                    handler.sendMessage(msg);
                    requestQueue.cancelAll("NewsDetailActivity-->requestData");
                }
            } else {
                MyUtil.writeLog(tag + "ResponseListener: response is null or empty");
            }
        }
    };

    /**
     * @Description: 请求广告数据
     * 
     * @param
     * 
     * @return void
     */
    private void requestAdvData() {
        if (requestQueue == null) {
            requestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        // Uses the same POST and retry setup as requestData, under its own tag so the two can be
        // cancelled separately.
        request = new BasePostRequest(this, "http://api.newsapp.example/api.php?m=adBar/adBar.smpauth",
                new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
                    msg.sendToTarget();
                } else {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response);
                        // Only errno "0" with a data object shows an advert; every other reply,
                        // and any parsing exception, posts LOAD_ADV_ERROR.
                        if (obj.optString("errno").equals("0")) {
                            JSONObject jsonObject = obj.optJSONObject("data");
                            if (jsonObject != null) {
                                // Posted before caching. The return skips the error message below;
                                // an exception thrown after the post leaves the shown advert in
                                // place but still posts an error.
                                Message msg2 = handler.obtainMessage(LOAD_ADV_FINISH, parseAdv(jsonObject));
                                handler.sendMessage(msg2);
                                // 缓存广告Json
                                spu.putJSONObject(tag + programId
                                        + articleId + "adv",
                                        obj.optJSONObject("data").toString());
                                return;
                            }
                        }
                        Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
                        msg.sendToTarget();
                    } catch (Exception e) {
                        Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
                        msg.sendToTarget();
                        requestQueue.cancelAll("NewsDetailActivity-->requestAdvData");
                    }
                }
            }

        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = handler.obtainMessage(LOAD_ADV_ERROR);
                msg.sendToTarget();
                requestQueue.cancelAll("NewsDetailActivity-->requestAdvData");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Sends the program id, article id, "" and "0" to RequestParamsUtil's advert parameters.
        Map<String, String> params = rpu.getAdvParams(programId, articleId, "", "0");
        request.setTag("NewsDetailActivity-->requestAdvData");
        request.setParams(params);
        requestQueue.add(request);
    }

    /**
     * @Description: 初始化广告页面
     * 
     * @param
     * 
     * @return void
     */
    private void initAdvView(AdvEntity advEntity) {
        Logger.d("advEntity", advEntity);
        // The entity is kept for the click handler only when it has a picture URL; otherwise the
        // layout is hidden and the previous entity stays.
        if (advEntity != null) {
            String advPicUrl = advEntity.getAdvPicUrl();
            if (!TextUtils.isEmpty(advPicUrl)) {
                this.advEntity = advEntity;
                advNetView.setImageUrl(advPicUrl, CBH21Application.getInstance().getImageLoader());
                advLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        advLayout.setVisibility(View.GONE);
    }

    /**
     * @Description: 解析广告Json
     * 
     * @param adv
     * 
     * @return AdvEntity
     */
    private AdvEntity parseAdv(JSONObject adv) {
        // optString gives "" for missing keys, so none of these fields is ever null.
        AdvEntity entity = new AdvEntity();
        entity.setAdvId(adv.optString("adId"));
        entity.setAdvPicUrl(adv.optString("picUrl"));
        entity.setAdvUrl(adv.optString("adUrl"));
        entity.setType(adv.optString("type"));
        return entity;
    }

    /**
     * 定义手势事件器,并且覆写手势动作
     */
    private GestureDetector mGestureDetector;
    /**
     * Thresholds for onFling: a swipe must move more than 350 px horizontally and faster than 5 px
     * per second.
     */
    private int verticalMinDistance = 350;
    private int minVelocity = 5;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A leftward swipe from x=800 to x=300 covers 500 px, above 350, and opens the reply list;
        // the reverse direction leaves the screen like back.
        if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
            // 从右向左滑动
            Intent intent = new Intent(this, NewsReplyActivity.class);
            if (newsDetailEntity != null) {

                intent.putExtra("programId", newsDetailEntity.getProgramId());
                intent.putExtra("followListId", newsDetailEntity.getArticleId());
                intent.putExtra("title", newsDetailEntity.getTitle());
                startActivity(intent);
                MyUtil.setActivityAnimation(this);
            } else {
                MyUtil.toastShort(this, getResources().getString(R.string.load_data_unfinish));
                return false;
            }
        } else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
            // 从左向右滑动
            if (isFromPush) {
                Intent it = new Intent(NewsDetailActivity.this, MainActivity.class);
                startActivity(it);
                finish();
                MyUtil.setBackActivityAnimation(this);
            }
            else {
                setResultForCollectActivity();
                super.onBackPressed();
                MyUtil.setBackActivityAnimation(this);
            }
        }
        // Returning false means onTouch reports the touch as unhandled, so the WebView still
        // scrolls and clicks normally.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every WebView touch, and its result is returned to the view.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The remaining gesture callbacks consume nothing, so only flings act on top of the WebView's
     * own handling.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
