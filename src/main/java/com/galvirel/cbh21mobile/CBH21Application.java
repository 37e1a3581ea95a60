/*
 * Application singleton that builds shared services at startup and holds state that many screens
 * share. onCreate starts a background handler thread and creates a Volley request queue, a bitmap
 * cache, two preference stores and the title database. It also seeds the default news channels on
 * first launch and fills the emoticon map. When a token and phone number are stored, it validates
 * the token and may start XMPPService. Screens reach all of this through getInstance and the lazy
 * getters, and setting or clearing the stored user is followed by a local USER_ACTION broadcast.
 */
package com.galvirel.cbh21mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.frontia.FrontiaApplication;
import com.galvirel.cbh21mobile.common.CrashHandler;
import com.galvirel.cbh21mobile.common.download.DownloadManager;
import com.galvirel.cbh21mobile.common.download.components.DownloadService;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.BitmapCache;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.common.entity.AppsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.ContactBean;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends FrontiaApplication, so its onCreate runs the superclass setup and then hands this
 * instance to the static initFrontiaApplication.
 */
public class CBH21Application extends FrontiaApplication {
    /**
     * Action of the local broadcast sent by sendUserBroadcast, so receivers registered for it
     * learn that the stored user changed.
     */
    public static final String USER_ACTION = "com.chb21.chb21mobile.user.action";
    /**
     * Default page count of the emoticon panel, which initFaceMap overwrites with the real count
     * at 20 faces per page.
     */
    public static int NUM_PAGE = 7;
    public static int NUM = 20;
    public static int NUM_COLUMNS = 7;
    /**
     * Default channel names, paired by index with selectedTitlesId and selectedTitlesHeadId in
     * saveNewsTitle, so all three arrays must keep the same length and order.
     */
    private static final String[] selectedTitles = new String[]{" 头条 ", " 推荐 ", " 财经 ", " 金融 ", " 机构 ", " 政经 ", " 科技 "
    };
    private static final String[] selectedTitlesId = new String[]{"1140", "1208", "1156", "1158", "1162", "1154", "1148"};
    private static final String[] selectedTitlesHeadId = new String[]{"1144", "1218", "1178", "1180", "1184", "1176", "1174"
    };
    /**
     * Assigned in onCreate, and getInstance throws rather than hand out null before that.
     */
    private static CBH21Application instance = null;
    private Handler mBackgroundHandler;
    /**
     * Single worker thread behind runOnBackgroundThread, so posted tasks run one at a time in
     * posting order.
     */
    private HandlerThread mThread = new HandlerThread("21cbh_mobile");
    /**
     * Created while the application object is constructed on the main thread, so runnables posted
     * here run on the UI thread.
     */
    private Handler mUIHandler = new Handler();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private DownloadManager mDownloadManager;
    private BitmapCache mBitmapCache;
    /**
     * 用户头像
     */
    private Bitmap mUserIcon;
    /**
     * 保存当前登录用户信息
     */
    private SharedPreferencesUtil mAccountSP;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * 百度推送信息
     */
    private String baiduPushUserId;
    private String baiduPushChannelId;
    /**
     * 附加公共信息的SP
     */
    private SharedPreferencesUtil spu;
    /**
     * 存数据库中字段信息
     */
    private TitleDAO dao;
    /**
     * 字体
     */
    private Typeface typeface1;
    /**
     * 转换表情
     */
    private Map<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();
    /**
     * 用户更改状态
     */
    public boolean isUserChange = true;
    /**
     * 更新下载的ID
     */
    public long versionDownloadId;
    /**
     * 升级状态
     */
    public short versionUpdateStatus = 0;
    /**
     * 保存下载的任务
     */
    public Map<Long, AppsInfo> appsDownloadMap = new HashMap<Long, AppsInfo>();
    /**
     * 存放选择的新闻标题的List
     */
    private ArrayList<TitleEntity> titleEntityList;
    /**
     * Also used as the Volley tag of the checkToken request, which lets ResponseErrorListener
     * cancel those requests by tag.
     */
    private static final String tag = "CBH21Application-->";
    private RequestParamsUtil rpu;

    public static CBH21Application getInstance() {
        if (instance == null) {
            throw new RuntimeException("没有初始化");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(getApplicationContext());
        FrontiaApplication.initFrontiaApplication(this);
        rpu = new RequestParamsUtil(CBH21Application.this);
        instance = this;
        // The thread must be started before getLooper is read on the next line, because a thread
        // that isn't running has no looper to hand back.
        mThread.start();
        mBackgroundHandler = new Handler(mThread.getLooper());
        mRequestQueue = Volley.newRequestQueue(this);
        mBitmapCache = new BitmapCache(this);
        // Login data lives in "account_info", apart from the general "common_sp" store, so
        // clearUser can wipe the account without touching first-run flags or settings.
        mAccountSP = new SharedPreferencesUtil(this, "account_info");
        spu = new SharedPreferencesUtil(this, "common_sp");
        dao = TitleDAO.getInstance(this);
        dao.getSelectedTitle("TYPE_SELECTED");
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The steps from here on read spu, dao and mAccountSP, so they must stay after those
        // fields are created above.
        initTypeface();
        startDownloadService();
        registerScreenActionReceiver();
        isUserChange = true;
        initFaceMap();
        isFirst();
        autoLoginOpenFire();
    }

    public void runOnBackgroundThread(Runnable r) {
        mBackgroundHandler.post(r);
    }

    public void removeOnBackgroundThread(Runnable r) {
        mBackgroundHandler.removeCallbacks(r);
    }

    public void runOnUiThread(Runnable r) {
        mUIHandler.post(r);
    }

    public void removeOnUiThread(Runnable r) {
        mUIHandler.removeCallbacks(r);
    }

    /**
     * 获取Bitmap缓存
     */
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    private void isFirst() {
        // The flag defaults to true, so only the very first launch seeds the titles, and it is set
        // to false afterwards.
        if (spu.getBoolean("IS_FIRST", true)) {
            saveNewsTitle();
            spu.putBoolean("IS_FIRST", false);
        }

    }

    /**
     * 获取数据代理句柄
     */
    public RequestQueue getRequestQueue() {
        // Lazily rebuilt if absent, so callers get a queue even before onCreate has assigned one.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
        }
        return mDownloadManager;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Shares the bitmap cache created in onCreate, so images decoded here are reused by
            // getBitmapCache callers.
            mImageLoader = new ImageLoader(getRequestQueue(), mBitmapCache);
        }
        return mImageLoader;
    }

    /**
     * 获取用户的 Token
     *
     * @return 用户的token
     */
    public String getToken() {
        // Every read and write of the account store is guarded by this same monitor, so a logout
        // clearing it can't interleave with a read.
        synchronized (mAccountSP) {
            return mAccountSP.getString("user_token", "");
        }
    }

    /**
     * 获取用户 userId
     */
    public String getUserId_2() {

        synchronized (mAccountSP) {
            return mAccountSP.getString("user_id", "");
        }
    }

    public String getPhoneNum() {
        synchronized (mAccountSP) {
            // The phone number is stored under the user's id as its key, and the nested lock in
            // getUserId_2 is reentrant on the same monitor.
            return mAccountSP.getString(getUserId_2(), "");
        }
    }


    /**
     * Tears down the session in order: it closes the activities, stops the chat service, sends a
     * logout request, then wipes the account data and notifies listeners.
     */
    public void clearUser() {

        //先关掉所有整个应用的所有activity
        XMPPService.finishAllActivity();
        //关闭服务
        Intent xmppservice = new Intent(CBH21Application.this, XMPPService.class);
        stopService(xmppservice);
        MyUtil.writeLog(tag + "stop xmppservice");
        UserInfo userInfo = getUserInfo();
        // The logout request is sent only when stored user info parses to an object, while the
        // local wipe below happens either way.
        if (userInfo != null) {
            String userId = userInfo.userId;
            RequestQueue requestQueue = getRequestQueue();
            BasePostRequest request = new BasePostRequest(
                    this,
                    "https://api.newsdesk.example/api.php?m=loginOut/loginOut.smpauth",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Logger.d(tag, response);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(
                                VolleyError error) {
                            Logger.d(tag, error);
                        }
                    });
            //设置post请求需要传入的参数
            Map<String, String> map = new HashMap<String, String>();
            // The token is read here, before mAccountSP.clear() below, so the request still
            // carries it after the local data is gone.
            map.put("_tk", getToken());
            map.put("backUserId", userId);
            map.put("type", "0");

            request.setParams(map);
            // Tagged with the application rather than with tag, so ResponseErrorListener's
            // cancelAll(tag) does not cancel a pending logout.
            request.setTag(this);
            requestQueue.add(request);
        }

        synchronized (mAccountSP) {
            mAccountSP.clear();
        }
        // Dropping the cached icon makes getUserIcon fall back to the default picture for the next
        // user.
        mUserIcon = null;
        isUserChange = true;
        sendUserBroadcast();
    }


    private void sendUserBroadcast() {
        Intent intent = new Intent(USER_ACTION);
        mBroadcastManager.sendBroadcast(intent);
    }

    public UserInfo getUserInfo() {
        synchronized (mAccountSP) {
            String str = mAccountSP.getString("user_info", "");
            // Reads back the JSON string written by setUserInfo and maps it to UserInfo.
            return JsonUtil.parseJson(str, UserInfo.class);
        }
    }

    public void setUserInfo(String json) {
        // A null argument is ignored entirely, with no write and no broadcast.
        if (json != null) {
            synchronized (mAccountSP) {
                mAccountSP.putString("user_info", json);
            }
            // The broadcast is sent after the write so receivers that call getUserInfo see the new
            // value.
            sendUserBroadcast();
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            JSONObject json = JsonUtil.buildJson(userInfo);
            // If the object can't be turned into JSON, nothing is stored or broadcast.
            if (json != null) {
                setUserInfo(json.toString());
            }
        }
    }

    public Bitmap getUserIcon() {

        // Decoded lazily from the bundled default picture when no icon was set or after clearUser.
        if (mUserIcon == null) {
            mUserIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.photo_default);
        }

        return mUserIcon;
    }

    public void setUserIcon(Bitmap bitmap) {
        mUserIcon = bitmap;
    }

    public void startDownloadService() {
        Intent intent = new Intent();
        intent.setClass(this, DownloadService.class);
        startService(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Unregisters the receiver registered by registerScreenActionReceiver during onCreate.
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void registerScreenActionReceiver() {
        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                "android.intent.action.DOWNLOAD_COMPLETE"));
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                // Falls back to -1 when the extra is missing.
                long completeDownLoadId = intent.getLongExtra(
                        "extra_download_id", -1);
                // Only the download whose id was stored in versionDownloadId, the app update, is
                // handled, and other downloads are ignored.
                if (completeDownLoadId == versionDownloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(completeDownLoadId);
                    DownloadManager dm = getDownloadManager();
                    Cursor curosr = dm.query(query);
                    // An empty cursor means the download isn't known, so the fields are left
                    // unchanged.
                    if (curosr.moveToFirst()) {
                        int columnIndex = curosr
                                .getColumnIndex("status");
                        switch (curosr.getInt(columnIndex)) {
                            // 下载成功
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // Resetting both fields marks that no update download is in
                                // progress.
                                versionUpdateStatus = 0;
                                versionDownloadId = 0;
                                break;
                            // 下载失败
                            case DownloadManager.STATUS_FAILED:
                                versionUpdateStatus = 0;
                                versionDownloadId = 0;
                                // A failed download is also removed from the download manager.
                                dm.remove(completeDownLoadId);
                                break;
                            // Other statuses keep versionDownloadId, so a later completion
                            // broadcast for the same id can still reset the fields.
                            default:
                                break;
                        }
                    }
                }
            }

        }
    };

    /**
     * 初始化字体
     */
    public void initTypeface() {

        // Loads the font file bundled in assets once, and getTypeface hands it out.
        typeface1 = Typeface.createFromAsset(getAssets(), "fangzheng.TTF");

    }

    public Typeface getTypeface() {
        int i = spu.getInt("TYPEFACE", 1);
        return (i == 1) ? typeface1 : typeface1;
    }

    /**
     * 默认标题信息存入数据库
     */
    public void saveNewsTitle() {
        // Builds one entry per default channel, taking name, id and head id from the three arrays
        // at the same index.
        titleEntityList = new ArrayList<TitleEntity>();
        for (int i = 0; i < selectedTitles.length; i++) {
            TitleEntity titleEntity = new TitleEntity();
            // The index is stored as text, for example i = 2 gives "2".
            titleEntity.setTitleIndex(new StringBuilder(String.valueOf(i)).toString());
            titleEntity.setTitleId(selectedTitlesId[i]);
            titleEntity.setTitleName(selectedTitles[i]);
            titleEntity.setTitleType("TYPE_SELECTED");
            titleEntity.setTitleHeadId(selectedTitlesHeadId[i]);
            titleEntityList.add(titleEntity);
        }

        ArrayList<TitleEntity> selectedTitles = dao.getSelectedTitle("TYPE_SELECTED");
        // Saves the defaults only when the database holds no selected titles, so an existing
        // user's channel choice is kept.
        if (selectedTitles == null || selectedTitles.isEmpty()) {
            dao.saveSelectedTitle(titleEntityList);
            // Records the number of saved titles, 7 with the current arrays.
            spu.putInt("TitleCount", titleEntityList.size());
            titleEntityList = null;
        }
    }

    /**
     * 获取baidu push 的 userId
     */
    public String getBaiduPushUserId() {
        return baiduPushUserId;
    }

    /**
     * 设置 baidu push 的 userId
     */
    public void setBaiduPushUserId(String baiduPushUserId) {
        this.baiduPushUserId = baiduPushUserId;
    }

    /**
     * 获取baidu push 的 channelId
     *
     * @return channelId
     */
    public String getBaiduPushChannelId() {
        return baiduPushChannelId;
    }

    /**
     * 设置baidu push的 channelId
     */
    public void setBaiduPushChannelId(String baiduPushChannelId) {
        this.baiduPushChannelId = baiduPushChannelId;
    }


    /**
     * 获取表情Map
     *
     * @return mFaceMap表情Map
     */
    public Map<String, Integer> getFaceMap() {
        // Returns null rather than an empty map, so callers must check for null before using it.
        return !mFaceMap.isEmpty() ? mFaceMap : null;
    }

    private void initFaceMap() {
        // The LinkedHashMap keeps insertion order, so faces appear in the panel in the order they
        // are added here.
        mFaceMap.put("[不说话]", R.drawable.e_bushuohua);
        mFaceMap.put("[不相信]", R.drawable.e_buxiangxin);
        mFaceMap.put("[吃惊]", R.drawable.e_chijing);
        mFaceMap.put("[大汗]", R.drawable.e_dahan);
        mFaceMap.put("[呆]", R.drawable.e_dai);
        mFaceMap.put("[大哭]", R.drawable.e_daku);
        mFaceMap.put("[飞吻]", R.drawable.e_feiwen);
        mFaceMap.put("[鬼脸]", R.drawable.e_guilian);
        mFaceMap.put("[害怕]", R.drawable.e_haipa);
        mFaceMap.put("[可爱]", R.drawable.e_keai);
        mFaceMap.put("[咧嘴笑]", R.drawable.e_liezuixiao);
        mFaceMap.put("[流汗]", R.drawable.e_liuhan);
        mFaceMap.put("[难过]", R.drawable.e_nanguo);
        mFaceMap.put("[怒]", R.drawable.e_nu);
        mFaceMap.put("[亲]", R.drawable.e_qin);
        mFaceMap.put("[微笑]", R.drawable.e_weixiao);
        mFaceMap.put("[眨眼]", R.drawable.e_zhayan);
        mFaceMap.put("[自负]", R.drawable.e_zifu);
        mFaceMap.put("[ok]", R.drawable.e_ok);
        mFaceMap.put("[赞]", R.drawable.e_zan);
        mFaceMap.put("[触底反弹]", R.drawable.jj_chujifantan2);
        mFaceMap.put("[打老虎]", R.drawable.jj_dalaohu);
        mFaceMap.put("[大涨]", R.drawable.jj_dazhang);
        mFaceMap.put("[跌了]", R.drawable.jj_diele2);
        mFaceMap.put("[地命海心]", R.drawable.jj_diminghaixin);
        mFaceMap.put("[高大上]", R.drawable.jj_gaodashang);
        mFaceMap.put("[高级黑]", R.drawable.jj_gaojihei);
        mFaceMap.put("[够神秘]", R.drawable.jj_goushenmi);
        mFaceMap.put("[老鼠仓]", R.drawable.jj_laoshucang2);
        mFaceMap.put("[利益链条]", R.drawable.jj_liyiliantiao);
        mFaceMap.put("[你懂的]", R.drawable.jj_nidongde);
        mFaceMap.put("[乔布斯]", R.drawable.jj_qiaobusi2);
        mFaceMap.put("[关联交易]", R.drawable.jj_guanlianjiaoyi);
        mFaceMap.put("[天雷滚滚]", R.drawable.jj_tianleigungun);
        mFaceMap.put("[网络思维]", R.drawable.jj_wangluosiwei);
        mFaceMap.put("[又要刺激]", R.drawable.jj_youyaociji2);
        mFaceMap.put("[又要涨价]", R.drawable.jj_youyaozhangjia);
        mFaceMap.put("[中南海心]", R.drawable.jj_zhongnanhaixin);
        mFaceMap.put("[资金紧张]", R.drawable.jj_zijinjinzhang);
        // Rounds the face count up to whole pages of 20, so 39 entries give 39 / 20 = 1 with a
        // remainder of 19, plus one, which is 2 pages.
        NUM_PAGE = mFaceMap.size() % 20 > 0 ? mFaceMap.size() / 20 + 1
                : mFaceMap.size() / 20;
    }

    /**
     * 本地保存的联系人，用于恢复
     */
    private LinkedHashMap<String, ContactBean> contactsRestore = null;
    /**
     * Holds the most recent checkToken request.
     */
    private BasePostRequest request;

    public LinkedHashMap<String, ContactBean> getContactsRestore() {
        return contactsRestore;
    }

    public void setContactsRestore(LinkedHashMap<String, ContactBean> contactsRestore) {
        this.contactsRestore = contactsRestore;
    }

    /**
     * 自动登录聊天系统
     */
    public void autoLoginOpenFire() {
        // Token validation runs only when both a token and a phone number are stored.
        if (getToken() != null && !"".equals(getToken()) && getPhoneNum() != null && !"".equals(getPhoneNum())) {
            checkToken();
        }
    }

    /**
     * 验证token
     */
    public void checkToken() {
        // Without a connection nothing is sent, and the chat service is not started.
        if (MyUtil.hasInternet(this)) {
            if (mRequestQueue == null) {
                mRequestQueue = getRequestQueue();
            }
            request = new BasePostRequest(
                    this,
                    "https://api.newsdesk.example/api.php?m=checkToken/checkToken.smpauth",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null && !response.equals("")) {
                                try {
                                    //解析外层数据
                                    JSONObject jsonObject = new JSONObject(response);
                                    // If the response has no "data" object, json is null, and the
                                    // exception that follows is caught and logged below.
                                    JSONObject json = jsonObject.optJSONObject("data");
                                    String isValid = json.optString("isValid");
                                    // Only an isValid of "1" starts XMPPService, with redirectType
                                    // 1, and any other value leaves the service stopped.
                                    if ("1".equals(isValid)) {
                                        Intent intent = new Intent(CBH21Application.this.getApplicationContext(), XMPPService.class);
                                        intent.putExtra("redirectType", 1);
                                        CBH21Application.this.startService(intent);
                                    }
                                } catch (Exception e) {
                                    MyUtil.writeLog(tag + "response: " + e.toString());
                                }
                            } else {
                                MyUtil.writeLog(tag + "response is null or empty");
                            }
                        }
                    }, ResponseErrorListener);
            //把超时时间设为5秒,重试次数为1次
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
            //设置post请求需要传入的参数
            Map<String, String> map = rpu.getCheckTokenParams(getUserInfo().userId, getToken());
            // Tagging with tag lets ResponseErrorListener cancel this request and others carrying
            // the same tag.
            request.setTag(tag);
            request.setParams(map);
            mRequestQueue.add(request);
        }
    }

    /**
     * On any error it logs the message and cancels every queued request tagged with tag, not just
     * the one that failed.
     */
    private Response.ErrorListener ResponseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MyUtil.writeLog(tag + volleyError.getLocalizedMessage());
            mRequestQueue.cancelAll(tag);
        }
    };
}
