/*
 * Base Android service that keeps running and turns incoming chat messages into one status-bar
 * notification. It relies on onCreate having obtained the vibrator, a partial wake lock and the
 * notification manager, and having built the shared intent that opens ContactsActivity.
 * notifyClient picks a display body, has setNotification rebuild the notification from per-sender
 * message counts, adds the LED settings and limits how often sound and vibration play.
 * resetNotificationCounter and clearNotification drop those counts.
 */
package com.galvirel.cbh21mobile.ui.im.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public abstract class BaseService extends Service {
    private static final String APP_NAME = "xx";
    /**
     * Kept distinct from NOTIFICATIONID, so a notification posted under this ID and the message
     * notification do not replace each other.
     */
    protected static int SERVICE_NOTIFICATION = 1;// service通知ID
    private static final int NOTIFICATIONID = 2; // 新消息通知ID
    private static final int MAX_TICKER_MSG_LEN = 50; // 通知显示长度
    /**
     * Maps sender JID to messages notified since its last reset; the map's size is the number of
     * distinct senders pending.
     */
    private Map<String, Integer> mNotificationCount = new HashMap<String, Integer>();// 通知集合
    private NotificationManager mNotificationManager;// 通知管理
    private Notification mNotification;// 通知
    protected PowerManager.WakeLock mWakeLock;// WakeLock
    private Vibrator mVibrator;// 震动
    private Intent mNotificationIntent;// intent
    /**
     * Time of the last sound and vibration alert; starting at 0 makes the first message always
     * alert.
     */
    private long mLastDate = 0;//消息返回时间
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override public void onCreate() {
        super.onCreate();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME);
        addNotificationMGR();
    }

    /**
     * 添加通知管理
     */
    private void addNotificationMGR() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationIntent = new Intent(this, ContactsActivity.class);
        mNotificationIntent.putExtra("come_from", 1);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent, which
     * may then be null, is ignored here.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * 发出新消息通知
     *
     * @param userName  用户jid
     * @param alias     用户别名
     * @param msgObject 消息实体
     */
    protected void notifyClient(String userName, String alias, MessageInfo msgObject) {
        // The text is first tried as a JSON BaseMessage; when that yields null the raw text is
        // shown, and either way a null or empty body becomes an empty string.
        BaseMessage messageData = JsonUtil.parseJSonObject(BaseMessage.class, msgObject.message);
        String body;
        if (messageData != null) {
            if (TextUtils.isEmpty(alias)) {
                alias = messageData.invite;
            }
            if (TextUtils.isEmpty(messageData.content)) {
                body = "";
            } else {
                body = messageData.content;
            }
        } else {
            if (TextUtils.isEmpty(msgObject.message)) {
                body = "";
            } else {
                body = msgObject.message;
            }
        }
        mWakeLock.acquire();
        // setNotification replaces mNotification, so the LED and sound settings below must follow
        // it or they would land on the previous object and be lost.
        setNotification(userName, alias, body, msgObject.type);
        setLEDNotification();
        // Alerts at most once per 5 seconds, measured from the last alert: messages at 0 s, 3 s
        // and 7 s alert at 0 s and 7 s, and the 3 s one stays silent.
        if ((System.currentTimeMillis() - mLastDate) > 5 * 1000) {
            mVibrator.vibrate(400);
            mNotification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mLastDate = System.currentTimeMillis();
        } else {
            mNotification.sound = null;
        }
        mWakeLock.release();
        // The fixed ID makes each new message replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATIONID, mNotification);
    }

    /**
     * 设置LED
     */
    private void setLEDNotification() {
        // Always true, so every message notification blinks magenta, 300 ms on and 1000 ms off.
        boolean isLEDNotify = true;
        if (isLEDNotify) {
            mNotification.ledARGB = Color.MAGENTA;
            mNotification.ledOnMS = 300;
            mNotification.ledOffMS = 1000;
            // OR-ing keeps the FLAG_AUTO_CANCEL set by setNotification.
            mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }

    /**
     * 设置消息通知
     *
     * @param fromJid  名称
     * @param fromUser 用户名
     * @param body     消息体
     * @param type     消息类型
     */
    private void setNotification(String fromJid, String fromUser, String body, int type) {
        int icon = R.drawable.logo;
        int number = 0;
        if (mNotificationCount.containsKey(fromJid)) {
            number = mNotificationCount.get(fromJid);
        }
        number++;
        mNotificationCount.put(fromJid, number);
        String tickerText;
        String title;
        int count = mNotificationCount.size();
        // With several senders pending, only the sender count is shown and the intent data is
        // cleared, so no single sender is passed on.
        if (count > 1) {
            title = getString(R.string.notification_news_message);
            tickerText = getString(R.string.notification_news_count, count);
            mNotificationIntent.setData(null);
        } else {
            // With one sender, the title uses the alias, or the user part of the JID when the
            // alias is empty, plus that sender's count.
            title = getString(R.string.notification_message, TextUtils.isEmpty(fromUser) ? StringUtils.parseName(fromJid) : fromUser, number);
            // The ticker is cut at the first newline, or at 50 characters when the body is longer:
            // "hi\nthere" gives "hi [...]", an 80-character line gives its first 50 characters
            // plus " [...]", and "hi" stays whole.
            int index = body.indexOf('\n');
            if (index < 0) {
                index = 0;
            }
            if ((index > MAX_TICKER_MSG_LEN) || (body.length() > MAX_TICKER_MSG_LEN)) {
                index = MAX_TICKER_MSG_LEN;
            }
            tickerText = (index > 0) ? body.substring(0, index) + " [...]" : body;
            mNotificationIntent.setData(Uri.parse(fromJid));
            mNotificationIntent.putExtra("alias", fromUser);
            mNotificationIntent.putExtra("type", type);
        }
        mNotification = new Notification(icon, tickerText, System.currentTimeMillis());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(this, title, tickerText, pendingIntent);
        // Plain assignment drops earlier flags; the notification is dismissed when tapped.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

    }

    /**
     * 重置消息通知数目
     *
     * @param userJid 用户jid
     */
    public void resetNotificationCounter(String userJid) {
        // The next message from this sender counts from 1 again; the notification already shown is
        // left as it is.
        mNotificationCount.remove(userJid);
    }

    /**
     * 清除消息通知
     */
    public void clearNotification() {
        // Cancels the shown notification and forgets all counts, so the next message starts a
        // fresh single-sender notification.
        mNotificationManager.cancel(NOTIFICATIONID);
        mNotificationCount.clear();
    }
}
