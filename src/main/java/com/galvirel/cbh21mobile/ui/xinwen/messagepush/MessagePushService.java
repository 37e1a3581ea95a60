/*
 * Each start command runs a background thread that posts the last seen push ID, parses the reply
 * into a news item and shows one notification that opens the news detail screen. The reply's push
 * ID is saved in the "common_sp" preferences, so the next request sends it. A reply with an empty
 * title, or whose push ID equals the one sent, shows nothing. The notification object and manager
 * are built once in onCreate and reused by every response callback.
 */
package com.galvirel.cbh21mobile.ui.xinwen.messagepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePushService extends Service {
    private static final String tag = "MessagePushService-->";
    public static final String ACTION = "com.galvirel.cbh21mobile.ui.xinwen.messagepush.MessagePushService";
    private SharedPreferencesUtil spu;
    /**
     * Every notify call uses this one ID, so a new message replaces the one already shown instead
     * of adding a second.
     */
    private int messageNotificationID = 1000;
    private Notification messageNotification = null;
    private NotificationManager messageNotificationManager = null;
    public static final int QUERY_MESSAGE_INTERVAL = 5 * 60 ;
    public static final int QUERY_MESSAGE_DELAY = 1;

    public boolean isPush = true;
    /**
     * Incremented on each use so every PendingIntent gets its own request code, and
     * FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one.
     */
    private int requestCode = 2000;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // The same "common_sp" file that QueryMessage reads and writes PUSH_ID in.
        spu = new SharedPreferencesUtil(this, "common_sp");
        messageNotification = new Notification();
        messageNotification.icon = R.drawable.logo;
        messageNotification.defaults = Notification.DEFAULT_SOUND;
        // Auto-cancel removes the notification from the shade once the user taps it.
        messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        messageNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One query per start command: each call spawns a fresh thread. START_STICKY asks the
        // system to recreate the service after it is killed.
        new QueryMessage().start();
        return Service.START_STICKY;
    }

    /**
     * 查询信息
     */
    class QueryMessage extends Thread {
        public void run() {
                // Guard in case the thread runs before onCreate has set spu.
                if (spu == null) {
                    spu = new SharedPreferencesUtil(MessagePushService.this, "common_sp");
                }
                // Empty when no push has been stored yet; the request then carries an empty ID.
                final String msgId = spu.getString("PUSH_ID", "");


                Map<String, String> params = RequestParamsUtil.getMessagePushRequestParams(msgId);
                BasePostRequest request = new BasePostRequest(MessagePushService.this,
                        "http://api.newsapp.example/api.php?m=push/push.smpauth", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            boolean isRepeat = false;
                            JSONObject jsonObj = new JSONObject(response);
                            NewsEntity ne = JsonParser.parseNewsEntityWrap(jsonObj);
                            Intent intent = new Intent(MessagePushService.this, NewsDetailActivity.class);
                            intent.putExtra("NewsEntity", ne);
                            intent.putExtra("FROM_PUSH", true);
                            String tickerText = "";
                            String titleStr = "";
                            String desc = "";
                            // With no title there is nothing to show, so the item is treated like
                            // a repeat.
                            if (TextUtils.isEmpty(ne.getTitle())) {
                                isRepeat = true;
                            } else {
                                tickerText = ne.getTitle();
                                titleStr = ne.getTitle();
                            }
                            if (!TextUtils.isEmpty(ne.getDesc())) {
                                desc = ne.getDesc();
                            }
                            // Compared with the ID read before the request. If "17" was stored and
                            // the reply carries "17", nothing is shown; if it carries "18", it is
                            // shown and "18" is stored.
                            if (!TextUtils.isEmpty(ne.getPushId())) {
                                if (msgId.equals(ne.getPushId())) {
                                    isRepeat = true;
                                }
                                // Saved even for repeats, so the preference always holds the
                                // latest ID the server returned.
                                spu.putString("PUSH_ID", ne.getPushId());
                            }


                            if (!isRepeat) {

                                PendingIntent pendingIntent = PendingIntent.getActivity(MessagePushService.this,
                                        requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The shared notification object is changed in place before each
                                // notify.
                                messageNotification.tickerText = tickerText;
                                messageNotification.setLatestEventInfo(MessagePushService.this, titleStr, desc,
                                        pendingIntent);
                                messageNotificationManager.notify(messageNotificationID, messageNotification);
                            }
                        } catch (JSONException e1) {
                            // A malformed reply is only logged and shows nothing.
                            e1.printStackTrace();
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
                // Once the request is queued this thread ends; the listeners above run later, when
                // Volley delivers the response.
                RequestQueue mRequestQueue = CBH21Application.getInstance().getRequestQueue();
                mRequestQueue.add(request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
