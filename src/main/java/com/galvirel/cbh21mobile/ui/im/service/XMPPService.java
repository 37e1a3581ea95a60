/*
 * Runs the chat connection as an Android service. onCreate builds a SmackableImpl from the stored
 * token and uuid and registers itself as its callback; onStartCommand and the bound
 * XMPPInterfaceImpl ask it to go online. State, message and roster callbacks from the connection
 * thread fan out to listener lists that screens register through the binder. On DISCONNECTED,
 * handleDisconnected runs on the main thread and does one of three things: it flags the login as
 * invalid, waits for the network broadcast, or schedules mReconnectRunnable with a doubling delay.
 */
package com.galvirel.cbh21mobile.ui.im.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.account.entity.UserInfo;
import com.galvirel.cbh21mobile.ui.im.DialogActivity;
import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.interfaces.ActivityHandler;
import com.galvirel.cbh21mobile.ui.im.interfaces.IConnectionStatusCallback;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.RosterChangerListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.Smackable;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPServiceCallback;
import com.galvirel.cbh21mobile.ui.im.smack.SmackableImpl;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 聊天服务：持有SmackableImpl（XMPP连接），用户名为账号的uuid、密码为登录token。
 * 界面通过bindService取得XMPPBider.getImpl()；连接、消息、好友变化通知给注册的监听。
 * 断线后按网络情况自动重连；账号在别处登录或认证失败时弹出DialogActivity让用户重新登录。
 */
public class XMPPService extends BaseService implements XMPPServiceCallback {
    private static final String tag = "XMPPService-->";
    /** 第一次重连等待的秒数，之后每次加倍 */
    private static final int RECONNECT_AFTER = 5;
    /** 重连等待的最大秒数 */
    private static final int RECONNECT_MAXIMUM = 10 * 60;

    /** 聊天相关的界面，退出登录时全部关闭 */
    private static final List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * 界面onResume/onPause时通知服务；服务存在时才不为null
     */
    public static ActivityHandler mActivityHandler;

    /**
     * Created in onCreate and never replaced, so every method here assumes onCreate has run.
     */
    private Smackable mSmackable;
    private String mToken;
    private XMPPBider mBinder = new XMPPBider();
    private XMPPInterfaceImpl mXMPPInterface = new XMPPInterfaceImpl();
    /**
     * Main-thread handler for the delayed reconnect and for handling a disconnect away from the
     * connection thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write lists let the connection thread iterate while screens register or unregister
     * from the UI thread, with no lock; the register methods skip nulls and duplicates.
     */
    private List<IConnectionStatusCallback> mConnectionStatusCallbacks = new CopyOnWriteArrayList<IConnectionStatusCallback>();
    private List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<MessageListener>();
    private List<RosterChangerListener> mRosterChangerListeners = new CopyOnWriteArrayList<RosterChangerListener>();

    /** 处于前台的界面数，大于0时不发新消息通知 */
    private int mForegroundCount = 0;
    /**
     * Current reconnect delay in seconds. It is reset to RECONNECT_AFTER when the connection comes
     * online or when the network returns.
     */
    private int mReconnectTimeout = RECONNECT_AFTER;
    /** 已提示过重新登录，不再自动重连 */
    private boolean mLoginInvalid = false;

    /**
     * Each activity is stored once; the lock guards the static list shared by all screens.
     */
    public static void addActivity(Activity activity) {
        synchronized (mActivities) {
            if (!mActivities.contains(activity)) {
                mActivities.add(activity);
            }
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (mActivities) {
            mActivities.remove(activity);
        }
    }

    /**
     * 关闭所有聊天相关的界面
     */
    public static void finishAllActivity() {
        List<Activity> activities;
        synchronized (mActivities) {
            // The list is copied and cleared under the lock, and the activities are finished
            // outside it, so a screen that calls removeActivity while finishing does not change
            // the list being iterated.
            activities = new ArrayList<Activity>(mActivities);
            mActivities.clear();
        }
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public class XMPPBider extends Binder {
        public XMPPInterface getImpl() {
            return mXMPPInterface;
        }
    }

    /**
     * The token and uuid are read only here, so the connection keeps the credentials that existed
     * when the service was created. The connectivity receiver stays registered until onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CBH21Application app = CBH21Application.getInstance();
        mToken = app.getToken();
        String uuid = getUUID(app);
        Logger.d(tag + "onCreate uuid", uuid);
        mSmackable = new SmackableImpl(this, uuid, mToken);
        mSmackable.registerCallback(this);
        mActivityHandler = mForegroundHandler;
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * XMPP用户名：登录信息里的uuid，没有时用注册时保存的uuid
     */
    private String getUUID(CBH21Application app) {
        // A blank uuid falls through to the saved one, and a missing saved value gives an empty
        // string.
        UserInfo userInfo = app.getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.uuid)) {
            return userInfo.uuid.trim();
        }
        return new SharedPreferencesUtil(this, "account_info").getString("uuid", "");
    }

    /**
     * 每次startService都尝试连接。redirectType为1表示应用启动时token已校验有效（CBH21Application.checkToken）。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int redirectType = intent == null ? 0 : intent.getIntExtra("redirectType", 0);
        Logger.d(tag + "onStartCommand redirectType", redirectType);
        // This is the only place mLoginInvalid is cleared, so connect() works again after a
        // login-invalid prompt only when a start carries redirectType 1.
        if (redirectType == 1) {
            mLoginInvalid = false;
        }
        connect();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 返回true，下次绑定时走onRebind
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(tag, "onDestroy");
        // Pending reconnects are dropped first, so none of them runs after the service is
        // destroyed.
        mMainHandler.removeCallbacks(mReconnectRunnable);
        // Cleared only if it still holds this instance's handler, so a handler set by a newer
        // service instance is kept.
        if (mActivityHandler == mForegroundHandler) {
            mActivityHandler = null;
        }
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is caught
            // and printed.
            unregisterReceiver(mNetworkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSmackable.unRegisterCallback();
        clearNotification();
        super.onDestroy();
    }

    private void connect() {
        // With no token, or after a login-invalid prompt, nothing connects.
        if (TextUtils.isEmpty(mToken) || mLoginInvalid) {
            return;
        }
        ConnectionState state = mSmackable.getConnectionState();
        // ONLINE or CONNECTING means a connection is up or in progress, so no second request is
        // made. Otherwise any pending delayed reconnect is cancelled and replaced by this
        // immediate one.
        if (state != ConnectionState.ONLINE && state != ConnectionState.CONNECTING) {
            mMainHandler.removeCallbacks(mReconnectRunnable);
            mSmackable.requestConnectionState(ConnectionState.ONLINE);
        }
    }

    private ActivityHandler mForegroundHandler = new ActivityHandler() {
        @Override
        public void activityOnResume() {
            // A counter rather than a flag, so if several screens report resume, notifications
            // resume only after as many pauses.
            mForegroundCount++;
            // 回到应用里，通知栏的新消息提示已无必要
            clearNotification();
        }

        @Override
        public void activityOnPause() {
            // Never goes below 0, so an unmatched pause does not leave a negative count.
            if (mForegroundCount > 0) {
                mForegroundCount--;
            }
        }
    };

    /**
     * 网络恢复时，立即重连等待网络或等待重连的连接
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionState state = mSmackable.getConnectionState();
            // OFFLINE and DISCONNECTED states are left alone, so a network change does not undo an
            // explicit disconnect.
            if (MyUtil.hasInternet(context)) {
                if (state == ConnectionState.RECONNECT_NETWORK || state == ConnectionState.RECONNECT_DELAYED) {
                    // Restarting the backoff means the next failure waits 5 seconds again instead
                    // of the grown delay.
                    mReconnectTimeout = RECONNECT_AFTER;
                    connect();
                }
            }
        }
    };

    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked again because a manual disconnect or a network-triggered
            // connect may have run since the delay was posted.
            if (mSmackable.getConnectionState() == ConnectionState.RECONNECT_DELAYED) {
                connect();
            }
        }
    };

    // *************************************************************************************
    // SmackableImpl的回调（在连接线程上调用）

    @Override
    public void connectionStateChanged() {
        // Listeners receive the state on the connection thread, so any that touch views have to
        // post that work to the main thread.
        final ConnectionState state = mSmackable.getConnectionState();
        Logger.d(tag + "connectionStateChanged", state + " " + mSmackable.getLastError());
        for (IConnectionStatusCallback callback : mConnectionStatusCallbacks) {
            callback.connectionStateChanged(state);
        }
        if (state == ConnectionState.ONLINE) {
            mReconnectTimeout = RECONNECT_AFTER;
        } else if (state == ConnectionState.DISCONNECTED) {
            // 重连在主线程上安排，避免在连接状态的同步块里再次改变状态
            final String error = mSmackable.getLastError();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDisconnected(error);
                }
            });
        }
    }

    /**
     * 断线后：登录失效则提示重新登录；没有网络则等网络恢复；否则延时重连，间隔逐次加倍
     */
    private void handleDisconnected(String error) {
        // If anything changed the state between the post and this run, such as a manual connect,
        // that change stands and no reconnect is scheduled.
        if (mSmackable.getConnectionState() != ConnectionState.DISCONNECTED) {
            return;
        }
        String msg = getLoginInvalidMessage(error);
        if (msg != null) {
            // This blocks connect(), and with it the network receiver and the reconnect runnable,
            // until onStartCommand gets redirectType 1.
            mLoginInvalid = true;
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("msg", msg);
            // NEW_TASK is required because the activity is started from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        if (!MyUtil.hasInternet(this)) {
            // RECONNECT_NETWORK leaves the reconnect to the connectivity receiver, which connects
            // once the network is back.
            mSmackable.requestConnectionState(ConnectionState.RECONNECT_NETWORK);
        } else {
            mSmackable.requestConnectionState(ConnectionState.RECONNECT_DELAYED);
            mMainHandler.removeCallbacks(mReconnectRunnable);
            // Backoff trace from RECONNECT_AFTER: delays of 5, 10, 20, 40, 80, 160 and 320
            // seconds; then 640 is capped to 600, and every later failure waits 600 seconds until
            // the state reaches ONLINE again.
            mMainHandler.postDelayed(mReconnectRunnable, mReconnectTimeout * 1000L);
            mReconnectTimeout = Math.min(mReconnectTimeout * 2, RECONNECT_MAXIMUM);
        }
    }

    /**
     * 账号在别处登录（stream错误conflict）或认证失败时返回提示文字，其余返回null
     */
    private String getLoginInvalidMessage(String error) {
        if (TextUtils.isEmpty(error)) {
            return null;
        }
        // A case-insensitive substring match, tried in this order, so text containing both
        // conflict and not-authorized gets the conflict message; for example, Stream Error
        // (conflict) matches the first rule.
        String e = error.toLowerCase();
        if (e.contains("conflict")) {
            return "您的账号已在其他设备登录，请重新登录";
        }
        if (e.contains("authentication failed") || e.contains("not-authorized") || e.contains("not authorized")) {
            return "登录已失效，请重新登录";
        }
        return null;
    }

    @Override
    public void newMessage(MessageInfo message, String jid, boolean isFriend) {
        // Listeners get every message, sent ones and those from blocked chats included; only the
        // notification is filtered.
        for (MessageListener listener : mMessageListeners) {
            listener.newMessage(message, jid, isFriend);
        }
        // 在应用里时不发通知；屏蔽了的好友或群也不发
        if (mForegroundCount > 0 || message.direction != 0) {
            // Besides the cases named above, any message whose direction is not 0 also stops here.
            return;
        }
        String alias = null;
        int block = 0;
        // Type 1 is a group message. A chat missing from the cache keeps block 0 and is passed to
        // notifyClient with a null alias.
        if (message.type == 1) {
            GroupInfo group = mSmackable.getGroups().get(jid);
            if (group != null) {
                alias = group.roomName;
                block = group.block;
            }
        } else {
            FriendsInfo friend = mSmackable.getFriends().get(jid);
            if (friend != null) {
                alias = friend.nickName;
                block = friend.block;
            }
        }
        if (block == 1) {
            return;
        }
        notifyClient(jid, alias, message);
    }

    @Override
    public void rosterChanged() {
        for (RosterChangerListener listener : mRosterChangerListeners) {
            listener.rosterChanged();
        }
    }

    @Override
    public void messageError(MessageInfo message, String jid, boolean isFriend) {
        for (MessageListener listener : mMessageListeners) {
            listener.messageError(message, jid, isFriend);
        }
    }

    // *************************************************************************************
    // 给界面用的接口

    private class XMPPInterfaceImpl implements XMPPInterface {

        @Override
        public DatabaseManager getDatabaseManager() {
            return mSmackable.getDatabaseManager();
        }

        @Override
        public void setStatusFromConfig() {
            // Calls that need a logged-in session are skipped without notice while not
            // authenticated.
            if (mSmackable.isAuthenticated()) {
                mSmackable.setStatusFromConfig();
            }
        }

        @Override
        public boolean disconnect() {
            // Cancelling first and then going OFFLINE keeps the receiver and the runnable, which
            // act only on RECONNECT states, from bringing the connection back.
            mMainHandler.removeCallbacks(mReconnectRunnable);
            mSmackable.requestConnectionState(ConnectionState.OFFLINE);
            return true;
        }

        @Override
        public void connect() {
            // Has the same guards as the service's connect(), so it does nothing after a
            // login-invalid prompt.
            XMPPService.this.connect();
        }

        @Override
        public ConnectionState getConnectionStatus() {
            return mSmackable.getConnectionState();
        }

        @Override
        public void sendPresenceRequest(String to, Presence.Type type) {
            if (mSmackable.isAuthenticated()) {
                mSmackable.sendPresenceRequest(to, type);
            }
        }

        @Override
        public void addRosterGroup(String group) {
            mSmackable.addRosterGroup(group);
        }

        @Override
        public void addRosterItem(String jid, String alias, String group) {
            // Roster errors are only logged; callers get no failure signal.
            try {
                mSmackable.addRosterItem(jid, alias, group);
            } catch (XMPPException e) {
                Logger.d(tag + "addRosterItem", e.getMessage());
            }
        }

        @Override
        public void removeRosterItem(String jid) {
            try {
                mSmackable.removeRosterItem(jid);
            } catch (XMPPException e) {
                Logger.d(tag + "removeRosterItem", e.getMessage());
            }
        }

        @Override
        public void moveRosterItemToGroup(String jid, String group) {
            try {
                mSmackable.moveRosterItemToGroup(jid, group);
            } catch (XMPPException e) {
                Logger.d(tag + "moveRosterItemToGroup", e.getMessage());
            }
        }

        /**
         * 在新线程上请求（最长等待30秒），结果在UI线程上交给listener
         */
        @Override
        public void requestMessage(final String res, final RequestMessageListener listener) {
            // The request blocks, so it runs off the calling thread. The result, or a
            // not-connected error, is delivered on the UI thread, and a null listener simply drops
            // it.
            new Thread() {
                @Override
                public void run() {
                    final Pair<Boolean, String> pair;
                    if (mSmackable.isAuthenticated()) {
                        pair = mSmackable.requestMessage(res);
                    } else {
                        pair = new Pair<Boolean, String>(false, "聊天服务器未连接");
                    }
                    CBH21Application.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener == null) {
                                return;
                            }
                            if (pair.first) {
                                listener.onSuccess(pair.second);
                            } else {
                                listener.onError(pair.second);
                            }
                        }
                    });
                }
            }.start();
        }

        @Override
        public Map<String, GroupInfo> getGroups() {
            return mSmackable.getGroups();
        }

        @Override
        public void registerConnectionStatusCallback(IConnectionStatusCallback callback) {
            // Nulls and duplicates are ignored, so registering twice still gives one callback per
            // event.
            if (callback != null && !mConnectionStatusCallbacks.contains(callback)) {
                mConnectionStatusCallbacks.add(callback);
            }
        }

        @Override
        public void unregisterConnectionStatusCallback(IConnectionStatusCallback callback) {
            mConnectionStatusCallbacks.remove(callback);
        }

        @Override
        public void registerNewMessage(MessageListener listener) {
            if (listener != null && !mMessageListeners.contains(listener)) {
                mMessageListeners.add(listener);
            }
        }

        @Override
        public void removeNewMessageListener(MessageListener listener) {
            mMessageListeners.remove(listener);
        }

        @Override
        public void registerRosterChanged(RosterChangerListener rosterChanger) {
            if (rosterChanger != null && !mRosterChangerListeners.contains(rosterChanger)) {
                mRosterChangerListeners.add(rosterChanger);
            }
        }

        @Override
        public void unRegisterrosterChanged(RosterChangerListener rosterChanger) {
            mRosterChangerListeners.remove(rosterChanger);
        }

        @Override
        public boolean isAuthenticated() {
            return mSmackable.isAuthenticated();
        }

        @Override
        public Map<String, FriendsInfo> getFriends() {
            return mSmackable.getFriends();
        }

        @Override
        public void searchFriend() {
            mSmackable.searchFriend();
        }

        @Override
        public void renameRosterItem(String jid, String groupName) {
            try {
                mSmackable.renameRosterItem(jid, groupName);
            } catch (XMPPException e) {
                Logger.d(tag + "renameRosterItem", e.getMessage());
            }
        }

        /**
         * 还没有建立过连接时（第一次连接尚未开始）消息无法发出：存为发送失败(3)，可以稍后重发
         */
        @Override
        public void sendMessage(MessageInfo message, MessageInterfaces paTel, MessageCallBack messageCallBack) {
            // An existing connection gets the message even if it is currently offline.
            if (mSmackable.getConnection() != null) {
                mSmackable.sendMessage(message, paTel, messageCallBack);
                return;
            }
            // Starts a connection so that a later resend can go out.
            XMPPService.this.connect();
            // With status 0, the message is inserted as a new row marked 3; any other status
            // updates only the status column of the stored row.
            if (message.status == 0) {
                message.status = 3;
                mSmackable.getDatabaseManager().insertChat(message.jid, message);
            } else {
                message.status = 3;
                ContentValues values = new ContentValues();
                values.put("status", message.status);
                mSmackable.getDatabaseManager().updateChat(message.jid, message, values);
            }
            if (messageCallBack != null) {
                // onError runs synchronously on the caller's thread, after the row is written.
                messageCallBack.onError();
            }
        }

        /**
         * 连接上之前，用uuid@服务器名拼出自己的jid
         */
        @Override
        public String getCurrentJID() {
            Connection connection = mSmackable.getConnection();
            // Once logged in, the connection's own user is used.
            if (connection != null && connection.getUser() != null) {
                return mSmackable.getCurrentJID();
            }
            String uuid = getUUID(CBH21Application.getInstance());
            if (TextUtils.isEmpty(uuid)) {
                return null;
            }
            String serviceName = connection != null ? connection.getServiceName() : SmackableImpl.XMPP_SERVER;
            if (TextUtils.isEmpty(serviceName)) {
                return null;
            }
            // Example: uuid u1 with service name host gives u1@host; a missing uuid or service
            // name gives null.
            return uuid + "@" + serviceName;
        }

        @Override
        public Connection getConnection() {
            return mSmackable.getConnection();
        }

        @Override
        public void renameRosterGroup(String group, String newGroup) {
            mSmackable.renameRosterGroup(group, newGroup);
        }

        @Override
        public void addFriends(String jid, RequestMessageListener listener) {
            // When not logged in, the listener gets an error and the request is not made.
            if (checkAuthenticated(listener)) {
                mSmackable.addFriends(jid, listener);
            }
        }

        /**
         * 最近一次断线的原因，没有时为空串
         */
        @Override
        public String getConnectionStatusString() {
            String error = mSmackable.getLastError();
            return error == null ? "" : error;
        }

        @Override
        public void updateFriends(String user, String body, RequestMessageListener listener) {
            if (checkAuthenticated(listener)) {
                mSmackable.updateFriends(user, body, listener);
            }
        }

        /**
         * 好友操作要用到已登录的连接；未登录时直接报错
         */
        private boolean checkAuthenticated(final RequestMessageListener listener) {
            if (mSmackable.isAuthenticated()) {
                return true;
            }
            // The error is posted even when already on the UI thread, so onError runs after the
            // calling method has returned.
            CBH21Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError("聊天服务器未连接");
                    }
                }
            });
            return false;
        }

        @Override
        public void deleteFriends(String jid, RequestMessageListener listener) {
            if (checkAuthenticated(listener)) {
                mSmackable.deleteFriends(jid, listener);
            }
        }
    }
}
