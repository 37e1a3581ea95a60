/*
 * Stock-alert service for a logged-in user. Without a token it stops at once. Otherwise it may
 * first sync the user's watchlist into the local database, then poll an alert endpoint once a
 * minute. A poll can return market entries, news items and notices. Market entries are shown when
 * isRefresh is "1". News and notices are filtered against the stored watchlist on a background
 * task, and each is shown only once. A per-user preferences file records which programId#articleId
 * pairs were already shown and keeps an unread counter, "cache_count"; handPushMsg lowers it for
 * an intent flagged stock_push.
 */
package com.galvirel.cbh21mobile.ui.zixuan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecInterface;
import com.galvirel.cbh21mobile.common.executor.AsyncTaskExecManager;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockWaringInfo;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WaringService extends Service {
    private Timer timer;
    /**
     * One minute in milliseconds, used both as the delay before the first poll and as the polling
     * period.
     */
    private final static long REPETITION_TIME = 60000;
    private NotificationManager messageNotificationManager = null;
    /**
     * requestCode and noti_id both grow by one per notification. Each alert therefore gets its own
     * notification ID and PendingIntent, so alerts stack instead of replacing each other.
     */
    private int requestCode = 1001;
    private SharedPreferencesUtil sp;
    private String title;
    private RequestQueue mRequestQueue;
    private AsyncTaskExecInterface mAsyncTaskExecInterface;
    private SelfStockDBHelper mDbHelper;
    private String mToken = "";
    /**
     * Watchlist sync attempts since the last success. It caps retries in loadDataStock and is
     * reset to 0 when a sync succeeds.
     */
    private int count = 0;
    /**
     * Polls since the last reply that carried data. The timer task stops the service once this
     * exceeds 10.
     */
    private int refreshCount = 0;
    private int noti_id = 1001;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("WaringService", "启动报警Service");

        mToken = ((CBH21Application) getApplication()).getToken();
        Logger.d("mToken", mToken);
        // With no token the service stops before any other field is set. onDestroy then runs
        // stopPush, which checks the timer and queue for null.
        if (TextUtils.isEmpty(mToken)) {
            stopSelf();
            Logger.d("关闭报警", "");
            return;
        }
        // Per-user file named userId + "cache_push_news". handPushMsg builds the same name to
        // decrement the counter.
        sp = new SharedPreferencesUtil(this, CBH21Application.getInstance().getUserInfo().userId + "cache_push_news");
        mRequestQueue = CBH21Application.getInstance().getRequestQueue();
        messageNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        title = getResources().getString(R.string.app_name);
        mDbHelper = SelfStockDBHelper.getInstance(getApplicationContext());
        // The watchlist is synced only when the application flags a user change. The flag is
        // cleared at the end of onCreate, so later creations skip the sync.
        if (((CBH21Application) getApplication()).isUserChange) {
            loadDataStock();
        }
        if (timer == null) {
            timer = new Timer();
        }

        // Built before the timer starts, because the poll callback submits MyAsyncTask through it.
        AsyncTaskExecManager taskExecManager = new AsyncTaskExecManager();
        mAsyncTaskExecInterface = taskExecManager.build();
        // The task runs on the Timer's own thread, first after one minute and then every minute.
        timer.schedule(task, REPETITION_TIME, REPETITION_TIME);
        ((CBH21Application) getApplication()).isUserChange = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPush();
        Logger.d("报警服务关闭", "");

    }


    /**
     * Both the sync and the poll requests are tagged with this service, so cancelAll(this) drops
     * any still in flight. Setting timer to null makes a second call harmless.
     */
    private void stopPush() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
        }
    }

    /**
     * Posts the token and stores the returned watchlist. Every failure path calls this method
     * again, and count limits the retries. Count goes 0→1 on the first call and 4→5 on the fifth;
     * a sixth call returns at once. So at most five requests run before a success resets count.
     */
    private void loadDataStock() {
        if (count <= 4) {
            count++;
        } else {
            return;
        }
        BasePostRequest mRequest = new BasePostRequest(this,
                "https://api.newsapp.example/api.php?m=selfMarketIndexList/selfMarketIndexList.smpauth",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
                Logger.d("同步自选baseResult", baseResult);
                // An unparseable reply counts as a failure and triggers another attempt.
                if (baseResult == null) {
                    loadDataStock();
                    return;
                }
                // Here errno must be exactly "0" and data non-empty; anything else retries.
                if (!TextUtils.isEmpty(baseResult.errno) && baseResult.errno.equals("0") && !TextUtils.isEmpty(baseResult.data)) {
                    Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
                    clzMap.put("list", StockDetailsInfo[].class);
                    Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data, clzMap);
                    StockDetailsInfo[] tables = (StockDetailsInfo[]) retMap.get("list");
                    // An empty or missing list is treated as a failure and retried.
                    if (tables == null || tables.length < 1) {
                        loadDataStock();
                        return;
                    }
                    // Values are rounded or unit-converted to two decimals by MyUtil before
                    // storage. "%" is appended to changeRate and handoff.
                    for (StockDetailsInfo table : tables) {
                        table.newestValue = MyUtil.roundDecimal(table.newestValue, 2);
                        table.changeRate = MyUtil.roundDecimal(table.changeRate, 2) + "%";
                        table.changeValue = MyUtil.roundDecimal(table.changeValue, 2);
                        table.total = MyUtil.convertDigitFenToUnitString(table.total, 2);
                        table.amount = MyUtil.convertDigitYuanToUnitString(table.amount, 2);
                        table.highest = MyUtil.roundDecimal(table.highest, 2);
                        table.lowest = MyUtil.roundDecimal(table.lowest, 2);
                        table.handoff = MyUtil.roundDecimal(table.handoff, 2) + "%";
                        table.priceEarning = MyUtil.roundDecimal(table.priceEarning, 2);
                        table.totalValue = MyUtil.convertDigitWanToUnitString(table.totalValue, 2);
                        table.circulatedStockValue = MyUtil.convertDigitWanToUnitString(table.circulatedStockValue, 2);
                    }
                    // The database write runs on its own thread. The retry counter resets only
                    // after a non-empty list is handed off.
                    updateTable(tables);
                    count = 0;
                    try {
                        JSONObject json = new JSONObject(baseResult.data);
                        String isRefresh;
                        if (json.isNull("isRefresh")) {
                            isRefresh = "0";
                        } else {
                            isRefresh = json.getString("isRefresh");
                        }
                        if (!TextUtils.isEmpty(isRefresh)) {
                            if ("0".equals(isRefresh)) {

                            } else {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    loadDataStock();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors retry too, under the same five-attempt cap.
                loadDataStock();
                volleyError.printStackTrace();
            }
        });
        Map<String, String> params = new HashMap<String, String>();
        params.put("_tk", mToken);
        mRequest.setParams(params);
        mRequest.setTag(this);
        mRequestQueue.add(mRequest);

    }

    /**
     * Shows one notification per entry that has a marketId; these are not deduplicated. Each opens
     * OptionalDetailActivity with a one-element list at position 0. Each notification adds one to
     * cache_count.
     */
    private void showStocks(StockDetailsInfo[] infos) {
        for (StockDetailsInfo info : infos) {
            if (!TextUtils.isEmpty(info.marketId)) {
                ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
                tables.add(info);
                Intent intent = new Intent(this, OptionalDetailActivity.class);
                intent.putExtra("market", tables);
                intent.putExtra("position", 0);
                intent.putExtra("stock_push", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification messageNotification = new Notification();
                messageNotification.icon = R.drawable.logo;
                messageNotification.defaults = Notification.DEFAULT_SOUND;
                messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                messageNotification.tickerText = info.desc;
                messageNotification.setLatestEventInfo(this, title, info.desc, pendingIntent);
                messageNotificationManager.notify(noti_id++, messageNotification);
                sp.putInt("cache_count", sp.getInt("cache_count", 0) + 1);
            }
        }
    }

    /**
     * An item is skipped when the watchlist holds a stock with the same marketId and type whose
     * isNews is not "1". For example, an item for market "600000", type "1", is dropped if the
     * stored entry has isNews "0" and kept if it has "1". Items for stocks not in the watchlist
     * are kept.
     */
    private void showNews(StockWaringInfo[] newsEntities, List<StockDetailsInfo> infos) {
        if (newsEntities == null || newsEntities.length <= 0) {
            return;
        }
        int length = newsEntities.length;
        items:
        for (int i = 0; i < length; i++) {
            StockWaringInfo stockWaringInfo = newsEntities[i];
            for (StockDetailsInfo info : infos) {
                if (stockWaringInfo.marketId.equals(info.marketId)) {
                    if (stockWaringInfo.type.equals(String.valueOf(info.type)) && !info.isNews.equals("1")) {
                        continue items;
                    }
                }
            }
            // The cache key stops the same article from being notified on later polls.
            String cacehKey = getCacheKey(stockWaringInfo);
            if (sp.getBoolean(cacehKey, false)) {
                continue;
            }
            // The article is marked as seen before its notification is built.
            sp.putBoolean(cacehKey, true);
            Intent intent = new Intent(this, NewsDetailActivity.class);
            // The entity carries only the program and article IDs for NewsDetailActivity to load
            // from.
            NewsEntity newsEntity = new NewsEntity();
            newsEntity.setProgramId(stockWaringInfo.programId);
            newsEntity.setArticleId(stockWaringInfo.articleId);
            intent.putExtra("NewsEntity", newsEntity);
            intent.putExtra("FROM_PUSH", true);
            intent.putExtra("stock_push", true);
            Notification messageNotification = new Notification();
            messageNotification.when = System.currentTimeMillis();
            messageNotification.icon = R.drawable.logo;
            messageNotification.defaults = Notification.DEFAULT_SOUND;
            messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            messageNotification.tickerText = stockWaringInfo.desc;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            messageNotification.setLatestEventInfo(this, title, stockWaringInfo.desc, pendingIntent);
            messageNotificationManager.notify(noti_id++, messageNotification);
            sp.putInt("cache_count", sp.getInt("cache_count", 0) + 1);
        }
    }

    /**
     * Same filter as showNews but using isNotice. A notice opens AdvActivity with a detail URL
     * rather than NewsDetailActivity.
     */
    private void showNotice(StockWaringInfo[] notices, List<StockDetailsInfo> infos) {
        if (notices == null || notices.length <= 0) {
            return;
        }

        int length = notices.length;
        items:
        for (int i = 0; i < length; i++) {
            StockWaringInfo stockWaringInfo = notices[i];
            for (StockDetailsInfo info : infos) {
                if (stockWaringInfo.marketId.equals(info.marketId)) {
                    if (stockWaringInfo.type.equals(String.valueOf(info.type)) && !info.isNotice.equals("1")) {
                        continue items;
                    }
                }
            }
            String cacehKey = getCacheKey(stockWaringInfo);
            if (sp.getBoolean(cacehKey, false)) {
                continue;
            }
            sp.putBoolean(cacehKey, true);
            // The detail URL carries the notice's type, market and article IDs, column fixed at 2,
            // the app's current version as clientType, and version "3".
            StringBuilder sb = new StringBuilder("http://api.newsapp.example/api.php?m=kNewsDetail/kNewsDetail.smpauth");
            sb.append("&type=").append(stockWaringInfo.type);
            sb.append("&kId=").append(stockWaringInfo.marketId);
            sb.append("&column=").append(2);
            sb.append("&articleId=").append(stockWaringInfo.articleId);
            sb.append("&clientType=").append(MyUtil.getCurrentVersion(getApplicationContext()));
            sb.append("&version=").append("3");

            Intent intent = new Intent(this, AdvActivity.class);
            NewsEntity newsEntity = new NewsEntity();

            newsEntity.setAdUrl(sb.toString());
            intent.putExtra("NewsEntity", newsEntity);
            intent.putExtra("FROM_PUSH", true);
            intent.putExtra("stock_push", true);
            Notification messageNotification = new Notification();
            messageNotification.when = System.currentTimeMillis();
            messageNotification.icon = R.drawable.logo;
            messageNotification.defaults = Notification.DEFAULT_SOUND;
            messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            messageNotification.tickerText = stockWaringInfo.desc;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            messageNotification.setLatestEventInfo(this, title, stockWaringInfo.desc, pendingIntent);
            messageNotificationManager.notify(noti_id++, messageNotification);
            sp.putInt("cache_count", sp.getInt("cache_count", 0) + 1);
        }
    }


    /**
     * Key is programId + "#" + articleId; for example, programId "12" and articleId "345" give
     * "12#345". News and notices share these keys, so a pair seen in either list is shown once.
     */
    private String getCacheKey(StockWaringInfo newsEntity) {
        StringBuffer sb = new StringBuffer(newsEntity.programId);
        sb.append("#").append(newsEntity.articleId);
        return sb.toString();
    }

    /**
     * The database update runs on a new thread, off the Volley callback. A null array is written
     * as an empty list.
     */
    private void updateTable(final StockDetailsInfo[] infos) {
        new Thread() {
            @Override
            public void run() {
                List<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
                if (infos != null) {
                    Collections.addAll(tables, infos);
                }
                mDbHelper.update(tables, true);
            }
        }.start();
    }


    /**
     * Reads the stored watchlist in the background, then shows news and notices filtered against
     * it. With no watchlist nothing is shown, even for items that would pass the filter.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, List<StockDetailsInfo>> {

        private StockWaringInfo[] newsEntities;
        private StockWaringInfo[] noticeList;

        MyAsyncTask(StockWaringInfo[] newsEntities, StockWaringInfo[] noticeList) {
            this.newsEntities = newsEntities;
            this.noticeList = noticeList;
        }

        @Override
        protected List<StockDetailsInfo> doInBackground(Void... params) {
            return mDbHelper == null ? null : mDbHelper.querySelf();
        }

        @Override
        protected void onPostExecute(List<StockDetailsInfo> result) {
            if (result == null || result.isEmpty()) {
                return;
            }
            showNews(newsEntities, result);
            showNotice(noticeList, result);
        }
    }

    /**
     * Each tick first checks the failure limit; otherwise it posts the token to the alert
     * endpoint. The listener decides what to show.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            // Reached on the twelfth tick after eleven polls in a row without a reply carrying
            // data. Error responses never reset the counter.
            if(refreshCount > 10) {
                stopPush();
                stopSelf();
            } else {
                refreshCount++;
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Logger.d("response", response);
                            BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
                            Logger.d("报警baseResult", baseResult);
                            if (baseResult == null) {
                                return;
                            }
                            // An empty errno is accepted here as well as "0", unlike the stricter
                            // check in loadDataStock.
                            if ((TextUtils.isEmpty(baseResult.errno) || baseResult.errno.equals("0")) && !TextUtils.isEmpty(baseResult.data)) {
                                refreshCount = 0;
                                Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
                                clzMap.put("marketList", StockDetailsInfo[].class);
                                clzMap.put("newsList", StockWaringInfo[].class);
                                clzMap.put("noticeList", StockWaringInfo[].class);
                                Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data, clzMap);
                                StockDetailsInfo[] infos = (StockDetailsInfo[]) retMap.get("marketList");
                                StockWaringInfo[] newsEntities = (StockWaringInfo[]) retMap.get("newsList");
                                StockWaringInfo[] noticeList = (StockWaringInfo[]) retMap.get("noticeList");
                                boolean isWarning = false;
                                // A JSONException here is caught by the outer catch, and nothing
                                // from this reply is shown.
                                JSONObject json = new JSONObject(baseResult.data);

                                String isRefresh;
                                // A missing isRefresh counts as "0", so market entries are not
                                // shown.
                                if (json.isNull("isRefresh")) {
                                    isRefresh = "0";
                                } else {
                                    isRefresh = json.getString("isRefresh");
                                }
                                if ((newsEntities != null && newsEntities.length > 0) || (noticeList != null && noticeList.length > 0)) {
                                    isWarning = true;
                                }
                                if (!TextUtils.isEmpty(isRefresh)) {
                                    if ("1".equals(isRefresh)) {
                                        if (infos != null && infos.length > 0) {
                                            showStocks(infos);
                                        }
                                    }
                                }

                                if (isWarning) {
                                    // Filtering needs a database query, so it runs in MyAsyncTask
                                    // rather than in this callback.
                                    mAsyncTaskExecInterface.execute(new MyAsyncTask(newsEntities, noticeList));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                    }
                };
                BasePostRequest request = new BasePostRequest(WaringService.this,
                        "https://api.newsapp.example/api.php?m=selfWarningPush/selfWarningPush.smpauth", listener, errorListener);
                Map<String, String> params = new HashMap<String, String>();
                params.put("_tk", mToken);
                request.setParams(params);
                request.setTag(WaringService.this);
                mRequestQueue.add(request);
            }
        }
    };

    /**
     * For an intent flagged stock_push, and with a user who has a userId, it lowers that user's
     * cache_count by one, stopping at zero: 3 becomes 2, and 0 stays 0.
     */
    public static void handPushMsg(Context context, Intent intent) {
        boolean isStock = intent.getBooleanExtra("stock_push", false);
        if (isStock) {
            UserInfo info = CBH21Application.getInstance().getUserInfo();
            if (info != null && !TextUtils.isEmpty(info.userId)) {
                SharedPreferencesUtil spPreferencesUtil = new SharedPreferencesUtil(context, info.userId + "cache_push_news");
                int count = spPreferencesUtil.getInt("cache_count", 0);
                if (count > 0) {
                    count--;
                } else {
                    count = 0;
                }
                spPreferencesUtil.putInt("cache_count", count);
            }
        }
    }


}
