package com.galvirel.cbh21mobile.ui.common;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.download.DownloadManager;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.entity.UpdateVersion;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.view.CustomMenu;
import com.galvirel.cbh21mobile.ui.hangqing.MarketActivity;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.util.LoginUtil;
import com.galvirel.cbh21mobile.ui.livebroadcast.LiveBroadcastActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsFlashEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.ViewFlip;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalActivity;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends TabActivity implements View.OnClickListener {
    private static final String tag = "MainActivity-->";
    private static Boolean isExit = false;
    public static int currentIndex = 0;

    private MainDaemonService mainDaemonService;
    private List<String> menuIdList = new ArrayList<String>();
    private ImageView main_close_news_flash_img, btn0, btn1, btn2, btn3, btn4, unread_chat, unread_live, unread_news, unread_market, unread_optional;
    private Timer timer;
    private CBH21Application application;
    private boolean isTabShow, timerStart;
    private TabHost tab;
    private LinearLayout main_page_linerlayout;
    private PopupWindow pop;
    private RequestQueue requestQueue;
    private BasePostRequest request;
    private long period = 5 * 60 * 1000;
    private ViewFlip viewFlip;
    private MyBroadcastReceiver receiver = null;
    private NetWorkReceiver netWoekReceiver = null;
    private MainDaemonReceiver mainDaemonReceiver = null;
    private boolean isServiceBinded = false;
    private RequestParamsUtil rpu;
    private SharedPreferencesUtil im_sharePreferencesUtil;
    private TextView tx0, tx1, tx2, tx3, tx4;
    private DownloadManager mDownloadManager;

    public Handler getHandler() {
        return handler;
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.REQUEST_CHECK_TOKEN_KEY:
                    break;
                case Constant.REQUEST_NEWS_FLASH_KEY:
                    JSONObject newsFlashListJson = (JSONObject) msg.obj;
                    List<NewsFlashEntity> newsFlashList = new ArrayList<>();
                    JSONArray array = newsFlashListJson.optJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        NewsFlashEntity entity = new NewsFlashEntity();
                        entity.setArticleId(obj.optString("articleId"));
                        entity.setProgramId(obj.optString("programId"));
                        entity.setTitle(obj.optString("title"));
                        newsFlashList.add(entity);
                    }
                    try{
                        if(null!=newsFlashList && null!=viewFlip){
                            viewFlip.removeAllViews();
                            viewFlip.addFlip(newsFlashList);
                        }
                    }catch (Exception e){
                        MyUtil.writeLog(tag+"handler: "+e.toString());
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatService.setSessionTimeOut(300);
        rpu = new RequestParamsUtil(this);
        ShareSDK.initSDK(this);
        im_sharePreferencesUtil = new SharedPreferencesUtil(this, "im_unread_msg");
        application = CBH21Application.getInstance();
        mDownloadManager = application.getDownloadManager();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        isTabShow = true;

        currentIndex = getIntent().getIntExtra("currentIndex", 0);
        setView();
        pop = new CustomMenu().getMenu(this, null, touchListener, keyListener);
        initTab();
        setListener();
        registerReceivers();
        if (MyUtil.hasInternet(this)) {
            timerStart = true;
            startTimer();
            try {
                queryVersion();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            timerStart = false;
        }

        Intent intent = new Intent(this, MainDaemonService.class);
        this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentIndex = intent.getIntExtra("currentIndex", 0);
        choseView(currentIndex);
        tab.setCurrentTabByTag(menuIdList.get(currentIndex));
    }

    private void queryVersion() {
        if (null == requestQueue)
            requestQueue = CBH21Application.getInstance().getRequestQueue();
        Map<String, String> params = RequestParamsUtil.getCommonRequestParams();
        BasePostRequest request = new BasePostRequest(this, "https://api.newsapp.example/api.php?m=update/update.smpauth", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final UpdateVersion uv = JsonParser.parseUpdateVersion(response);
                int updateFlag = uv.getUpdateFlag();
                if (updateFlag == 1) {
                    // 当前版本可更新
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("升级提示");
                    String message = "发现新版本：" + uv.getVersion() + "\n更新内容：\n" + uv.getUpdateContent() + "\n现在就下载新版本吗？";
                    builder.setMessage(message);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(uv.getAppUrl());
                            if ("0".equals(uv.getUpdateType())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else {
                                String filePathString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                boolean isCreate = FileTools.createDirIfNotExists(filePathString);
                                if (isCreate) {
                                    DownloadManager.Request downloadReq = new DownloadManager.Request(uri);
                                    downloadReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "");
                                    mDownloadManager.enqueue(downloadReq, true);
                                } else {
                                    Toast.makeText(MainActivity.this, "下载失败，请到'设置'->'版本'重试下载更新。", Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (updateFlag == 2) {
                    // 当前版本已过时
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("升级提示");
                    String message = "此版本已过时。点击'确定'下载最新版本，点击'取消'退出应用。";
                    builder.setMessage(message);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(uv.getAppUrl());
                            if ("0".equals(uv.getUpdateType())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                finish();
                                System.exit(0);
                            } else {
                                String filePathString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                boolean isCreate = FileTools.createDirIfNotExists(filePathString);
                                if (isCreate) {
                                    DownloadManager.Request downloadReq = new DownloadManager.Request(uri);
                                    downloadReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "");
                                    mDownloadManager.enqueue(downloadReq, true);
                                } else {
                                    Toast.makeText(MainActivity.this, "下载失败，请重试！", Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                            System.exit(0);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.setParams(params);
        request.setTag(this);
        requestQueue.add(request);
    }

    private void registerReceivers() {
        netWoekReceiver = new NetWorkReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWoekReceiver, mIntentFilter);
        receiver = new MyBroadcastReceiver();
        IntentFilter mIntentFilter1 = new IntentFilter();
        mIntentFilter1.addAction("com.chb21.chb21mobile.im.unread.action");
        mIntentFilter1.addAction("com.chb21.chb21mobile.user.action");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, mIntentFilter1);
        mainDaemonReceiver = new MainDaemonReceiver();
        IntentFilter mIntentFilter2 = new IntentFilter();
        mIntentFilter2.addAction("com.galvirel.cbh21mobile.ui.livebroadcast.refresh");
        mIntentFilter2.addAction("com.galvirel.cbh21mobile.ui.livebroadcast.remove.unread");
        mIntentFilter2.setPriority(200);
        registerReceiver(mainDaemonReceiver, mIntentFilter2);


    }

    private void startTimer() {
        if (null == timer) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestNewsFlash();
            }
        }, 0, period);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        if (pop.isShowing() && null != pop) {
            pop.dismiss();
        }
        UserInfo userInfo = CBH21Application.getInstance().getUserInfo();
        if(null != userInfo) {
            boolean flag = im_sharePreferencesUtil.getBoolean(userInfo.uuid, false);
            if (flag) {
                unread_chat.setVisibility(View.VISIBLE);
            }else {
                unread_chat.setVisibility(View.GONE);
            }
        }else{
            unread_chat.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initTab() {
        tab = getTabHost();
        String s0 = "xinwen";
        String s1 = "zhibo";
        String s2 = "zixuan";
        String s3 = "hangqing";
        String s4 = "fenxishi";
        menuIdList.add(s0);
        menuIdList.add(s1);
        menuIdList.add(s2);
        menuIdList.add(s3);
        menuIdList.add(s4);
        setTabName(s0, s1, s2, s3, s4);
        choseView(currentIndex);
        tab.setCurrentTabByTag(menuIdList.get(currentIndex));
    }

    private void setTabName(String s0, String s1, String s2, String s3, String s4) {
        TabHost.TabSpec tabSpec = tab.newTabSpec(s0).setIndicator(s0).setContent(getTabItemIntent(0));
        tab.addTab(tabSpec);
        tab.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.light_news_normal);
        TabHost.TabSpec tabSpec1 = tab.newTabSpec(s1).setIndicator(s1).setContent(getTabItemIntent(1));
        tab.addTab(tabSpec1);
        tab.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.light_live);
        TabHost.TabSpec tabSpec2 = tab.newTabSpec(s2).setIndicator(s2).setContent(getTabItemIntent(2));
        tab.addTab(tabSpec2);
        tab.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.light_optional_normal);
        TabHost.TabSpec tabSpec3 = tab.newTabSpec(s3).setIndicator(s3).setContent(getTabItemIntent(3));
        tab.addTab(tabSpec3);
        tab.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.light_market_normal);
        TabHost.TabSpec tabSpec4 = tab.newTabSpec(s4).setIndicator(s4).setContent(getTabItemIntent(4));
        tab.addTab(tabSpec4);
        tab.getTabWidget().getChildAt(4).setBackgroundResource(R.drawable.light_chat_normal);
    }

    private void setView() {

        viewFlip = (ViewFlip) findViewById(R.id.viewflip);
        main_close_news_flash_img = (ImageView) findViewById(R.id.main_close_news_flash_img);
        main_page_linerlayout = (LinearLayout) findViewById(R.id.main_page_linerlayout);
        btn0 = (ImageView) findViewById(R.id.main_news_iv);
        btn1 = (ImageView) findViewById(R.id.main_live_iv);
        btn2 = (ImageView) findViewById(R.id.main_optional_iv);
        btn3 = (ImageView) findViewById(R.id.main_market_iv);
        btn4 = (ImageView) findViewById(R.id.main_chat_iv);
        unread_chat = (ImageView) findViewById(R.id.main_chat_unread_iv);
        unread_live = (ImageView) findViewById(R.id.main_live_unread_iv);
        unread_market = (ImageView) findViewById(R.id.main_market_unread_iv);
        unread_news = (ImageView) findViewById(R.id.main_news_unread_iv);
        unread_optional = (ImageView) findViewById(R.id.main_optional_unread_iv);
        tx0 = (TextView) findViewById(R.id.main_news_text);
        tx1 = (TextView) findViewById(R.id.main_live_text);
        tx2 = (TextView) findViewById(R.id.main_optional_text);
        tx3 = (TextView) findViewById(R.id.main_market_text);
        tx4 = (TextView) findViewById(R.id.main_chat_text);
    }

    private Intent getTabItemIntent(int iIndex) {
        Intent intent = new Intent();
        switch (iIndex) {
            case 0:
                intent.setClass(this, NewsActivity.class);
                break;
            case 1:
                intent.setClass(this, LiveBroadcastActivity.class);
                break;
            case 2:
                intent.setClass(this, OptionalActivity.class);
                break;
            case 3:
                intent.setClass(this, MarketActivity.class);
                break;
            case 4:
                intent.setClass(this, ContactsActivity.class);
                break;
        }
        return intent;
    }

    private void setBgActivate(boolean bool0, boolean bool1, boolean bool2, boolean bool3, boolean bool4) {
        if (bool0) {
            tx0.setTextColor(getResources().getColor(R.color.orange_light));
            btn0.setImageDrawable(getResources().getDrawable(R.drawable.light_news_press));
        } else {
            tx0.setTextColor(getResources().getColor(R.color.text_disable));
            btn0.setImageDrawable(getResources().getDrawable(R.drawable.light_news_normal));
        }
        if (bool1) {
            tx1.setTextColor(getResources().getColor(R.color.orange_light));
            btn1.setImageDrawable(getResources().getDrawable(R.drawable.light_live_press));
        } else {
            tx1.setTextColor(getResources().getColor(R.color.text_disable));
            btn1.setImageDrawable(getResources().getDrawable(R.drawable.live));
        }
        if (bool2) {
            tx2.setTextColor(getResources().getColor(R.color.orange_light));
            btn2.setImageDrawable(getResources().getDrawable(R.drawable.light_optional_press));
        } else {
            tx2.setTextColor(getResources().getColor(R.color.text_disable));
            btn2.setImageDrawable(getResources().getDrawable(R.drawable.light_optional_normal));
        }
        if (bool3) {
            tx3.setTextColor(getResources().getColor(R.color.orange_light));
            btn3.setImageDrawable(getResources().getDrawable(R.drawable.light_market_press));
        } else {
            tx3.setTextColor(getResources().getColor(R.color.text_disable));
            btn3.setImageDrawable(getResources().getDrawable(R.drawable.light_market_normal));
        }

    }

    private void choseView(int index) {
        switch (index) {
            case 0:
                setBgActivate(true, false, false, false, false);
                break;
            case 1:
                setBgActivate(false, true, false, false, false);
                break;
            case 2:
                setBgActivate(false, false, true, false, false);
                break;
            case 3:
                setBgActivate(false, false, false, true, false);
                break;
            case 4:
                setBgActivate(false, false, false, false, true);
                break;
        }
    }

    private void TranslateView(View view) {
        Animation ani;
        if (isTabShow) {
            ani = new TranslateAnimation(0, 0, 0, 700);
            main_close_news_flash_img.setBackgroundResource(R.drawable.news_flash_close_up);
            isTabShow = false;
        } else {
            ani = new TranslateAnimation(0, 0, 700, 0);
            isTabShow = true;
            main_close_news_flash_img.setBackgroundResource(R.drawable.news_flash_close_down);
        }
        ani.setFillAfter(false);
        ani.setDuration(500);
        view.startAnimation(ani);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if (!isTabShow)
                    main_page_linerlayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (isTabShow) {
                    findViewById(R.id.main_page_linerlayout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.main_page_linerlayout).setVisibility(View.GONE);
                }
            }
        });
    }

    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次返回退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.main_news_layout:
                currentIndex = 0;
                setBgActivate(true, false, false, false, false);
                tab.setCurrentTabByTag(menuIdList.get(0));
                break;

            case R.id.main_live_layout:
                unread_live.setVisibility(View.GONE);
                currentIndex = 1;
                setBgActivate(false, true, false, false, false);
                tab.setCurrentTabByTag(menuIdList.get(1));
                break;

            case R.id.main_optional_layout:
                currentIndex = 2;
                setBgActivate(false, false, true, false, false);
                tab.setCurrentTabByTag(menuIdList.get(2));
                break;
            case R.id.main_market_layout:
                currentIndex = 3;
                setBgActivate(false, false, false, true, false);
                tab.setCurrentTabByTag(menuIdList.get(3));
                break;
            case R.id.main_chat_layout:
                if ("".equals(application.getToken()) || null == application.getToken()) {
                    Intent it = new Intent(this, LoginActivity.class);
                    it.putExtra("redirectType", 1);
                    startActivity(it);
                } else {
                    if ("".equals(application.getPhoneNum()) || null == application.getPhoneNum()) {
                        // 判断token身份验证
                        new LoginUtil(this).showVerifyDialog();
                    } else {
                        Intent it = new Intent(this, ContactsActivity.class);
                        startActivity(it);
                        MyUtil.setActivityAnimation(this);
                    }
                }
                break;
        }
    }

    private void setListener() {

        findViewById(R.id.main_news_layout).setOnClickListener(this);
        findViewById(R.id.main_optional_layout).setOnClickListener(this);
        findViewById(R.id.main_market_layout).setOnClickListener(this);
        findViewById(R.id.main_live_layout).setOnClickListener(this);
        findViewById(R.id.main_chat_layout).setOnClickListener(this);
        findViewById(R.id.main_news_flash_close_layout).setOnTouchListener(closeTouch);
    }

    private View.OnTouchListener closeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.main_news_flash_close_layout:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            TranslateView(main_page_linerlayout);
                            break;
                    }
                    break;
            }
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                pop.dismiss();
                return true;
            }
            return false;
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                pop.dismiss();
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                pop.dismiss();
                return true;
            }
            return false;
        }
    };

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (pop.isShowing() && null != pop) {
                pop.dismiss();
                return result;
            } else {
                exitBy2Click();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (pop.isShowing() && null != pop) {
                pop.dismiss();
                return result;
            } else {
                pop.showAtLocation((View) findViewById(R.id.main_close_news_flash_img), Gravity.BOTTOM, 0, 0);
                return result;
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    private Response.Listener<String> ResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!response.equals("") && null != response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String errno = obj.optString("errno");
                    if (errno.equals("0")) {
                        JSONObject data = obj.optJSONObject("data");
                        Message msg = handler.obtainMessage(Constant.REQUEST_NEWS_FLASH_KEY, data);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    MyUtil.writeLog("MainActivity-->response: "+e.toString());
                }
            } else {
                MyUtil.writeLog("MainActivity-->response is null or empty");
            }
        }
    };

    private void requestNewsFlash() {
        if (MyUtil.hasInternet(this)) {
            if (null == requestQueue)
                requestQueue = CBH21Application.getInstance().getRequestQueue();
            request = new BasePostRequest(this, "http://api.newsapp.example/api.php?m=newsFlash/newsFlash.smpauth", ResponseListener, ResponseErrorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
            Map<String, String> params = rpu.getNewsFlashParams();
            request.setTag(tag);
            request.setParams(params);
            requestQueue.add(request);
        }
    }

    private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            MyUtil.writeLog(tag + error.getLocalizedMessage());
            requestQueue.cancelAll(tag);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pop.isShowing() && null != pop)
            pop.dismiss();
        if (isServiceBinded) {
            unbindService(mConnection);
            isServiceBinded = false;
        }
        ShareSDK.stopSDK(getApplicationContext());
        if (null != netWoekReceiver)
            unregisterReceiver(netWoekReceiver);
        if (null != receiver)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        if (null != mainDaemonReceiver)
            unregisterReceiver(mainDaemonReceiver);
        if (null != requestQueue)
            requestQueue.cancelAll(tag);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyUtil.writeLog(tag + action);
            if ("com.chb21.chb21mobile.im.unread.action".equals(action)) {
                unread_chat.setVisibility(View.VISIBLE);
            }else if ("com.chb21.chb21mobile.user.action".equals(action)) {
                UserInfo userInfo = application.getUserInfo();
                if(null == userInfo)
                    unread_chat.setVisibility(View.GONE);
                MyUtil.writeLog(tag+"stop xmppservice");
            }
        }
    }

    class NetWorkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyUtil.writeLog(tag+action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isConnected = MyUtil.hasInternet(context);
                if (isConnected) {
                    startTimer();
                }
            }
        }
    }

    class MainDaemonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galvirel.cbh21mobile.ui.livebroadcast.refresh".equals(action)) {
                boolean updateIndicator = intent.getBooleanExtra("updateIndicator", false);
                if (updateIndicator) {
                    unread_live.setVisibility(View.VISIBLE);
                }
            } else if ("com.galvirel.cbh21mobile.ui.livebroadcast.remove.unread".equals(action)) {
                unread_live.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBinded = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainDaemonService.MyBinder binder = (MainDaemonService.MyBinder) service;
            mainDaemonService = binder.getService();
            mainDaemonService.startRefreshTask();
            isServiceBinded = true;
        }
    };
}
