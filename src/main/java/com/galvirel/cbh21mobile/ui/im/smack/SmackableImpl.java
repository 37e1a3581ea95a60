/*
 * Manages one XMPP connection for an Android Service: it connects and logs in with the given uuid
 * and token, watches the link with alarm-driven pings, and offers chat sending, server API calls
 * and cached contact and group lists. requestConnectionState is a state machine guarded by
 * mStateLock; it starts worker threads that run doConnect or disconnect, and updateConnectionState
 * records each change and tells the registered XMPPServiceCallback. requestMessage sends JSON
 * inside a custom "jabber:iq:chbapi" IQ and waits for the reply; rosterGetUsers, joinRooms and the
 * friend add, update and delete methods use it and write the results into DatabaseManager tables.
 * updateFriends and updateGroups reload the shared maps mFriends and mGroups from those tables on
 * background threads. registerCallback registers the broadcast receivers for both alarms, so pings
 * and timeouts are acted on only after it has run.
 */
package com.galvirel.cbh21mobile.ui.im.smack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.im.ChatRoomActivity;
import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.data.DbUtil;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;
import com.galvirel.cbh21mobile.ui.im.interfaces.RequestMessageListener;
import com.galvirel.cbh21mobile.ui.im.interfaces.Smackable;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPServiceCallback;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.DNSJavaResolver;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.entitycaps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.search.UserSearch;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SmackableImpl implements Smackable {
    private static final String TAG = SmackableImpl.class.getSimpleName();
    /**
     * Action of the repeating ping alarm; PingAlarmReceiver is registered for it in
     * registerCallback and calls sendServerPing each time it fires.
     */
    private static final String PING_ALARM = "com.galvirel.cbh21mobile.PING_ALARM";
    /**
     * Action of the one-shot timeout alarm armed by registerPongTimeout; if it fires before
     * gotServerPong cancels it, PongTimeoutAlarmReceiver treats the link as lost.
     */
    private static final String PONG_TIMEOUT_ALARM = "com.galvirel.cbh21mobile.PONG_TIMEOUT_ALARM";

    /**
     * Milliseconds: 30000 is the reply timeout for every synchronous request and also the watchdog
     * delay for forced and manual disconnects.
     */
    private static final int PACKET_TIMEOUT = 30000;
    public static final String XMPP_IDENTITY_NAME = "示例网";
    public static final String XMPP_IDENTITY_TYPE = "Android";

    /**
     * Discovery identity of category "client"; only its name is read, and it is handed to
     * ServiceDiscoveryManager in registerSmackProviders.
     */
    static final DiscoverInfo.Identity IDENTITY = new DiscoverInfo.Identity(
            "client", XMPP_IDENTITY_NAME);

    private AlarmManager mAlarmManager;
    private Thread mConnectingThread;
    /**
     * Guards mConnectingThread, the single slot that tracks the current connect or disconnect
     * worker.
     */
    private Object mConnectingThreadMutex = new Object();
    private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();
    private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();
    /**
     * Both PendingIntents are created in registerPongListener, so they stay null until the first
     * doConnect reaches that call.
     */
    private PendingIntent mPingAlarmPendIntent;
    private PendingIntent mPongTimeoutAlarmPendIntent;

    /**
     * Listener on every incoming IQ; any IQ counts as a sign of life, not just the reply to the
     * ping that was sent.
     */
    private PacketListener mPongListener;
    /**
     * Set by registerCallback and cleared by unRegisterCallback; each notification site checks it
     * for null first.
     */
    XMPPServiceCallback mServiceCallBack;

    static File capsCacheDir = null;

    /**
     * Created in the constructor with this instance; sendMessage delegates to it and
     * unRegisterCallback shuts it down.
     */
    private ChatManager mChatManager;
    // SMACK
    private ConnectionListener mConnectionListener;
    private InvitationListener mInvitationListener;
    private PacketListener mPresenceListener;
    private PacketListener mPacketListener;
    /**
     * Created lazily by initXMPPConnection and then reused across reconnect attempts; it is
     * package-private, so other code in this package can reach it.
     */
    XMPPConnection mXMPPConnection;
    private ConnectionConfiguration mXMPPConfig;

    /**
     * Login name for the connection, also used to open the per-user database; the token below is
     * the login password.
     */
    private String mUUID = "";
    private String mToken = "";

    /**
     * Text of the last disconnect reason; updateConnectionState clears it when the state becomes
     * CONNECTING or ONLINE.
     */
    private String mLastError;
    /**
     * Id of the ping still awaiting a reply, or a label such as "connection" while a watchdog is
     * armed; sendServerPing sends a new ping only while this is null.
     */
    private String mPingID;
    /**
     * The state callers asked for, as opposed to mState, the state actually reached; the
     * manual-disconnect worker reads it to decide whether to reconnect.
     */
    private ConnectionState mRequestedState = ConnectionState.OFFLINE;
    private ConnectionState mState = ConnectionState.OFFLINE;
    private final Object mStateLock = new Object();
    private Intent mPingAlarmIntent = new Intent(PING_ALARM);
    private Intent mPongTimeoutAlarmIntent = new Intent(PONG_TIMEOUT_ALARM);
    private Service mService;
    // 聊天服务器的主机名，由系统属性cbh21.xmpp.host给出，未设置时为原来的地址
    public static final String XMPP_SERVER = System.getProperty("cbh21.xmpp.host", "203.0.113.10");
    public static final int XMPP_SERVER_PORT = 61205;

    /**
     * DatabaseManager must exist before updateFriends and updateGroups run, because their threads
     * query it at once; with a null argument updateFriends only reloads what is already stored.
     */
    public SmackableImpl(Service service, String uuid, String token) {
        mService = service;
        mUUID = uuid;
        mToken = token;
        mAlarmManager = (AlarmManager) mService
                .getSystemService(Context.ALARM_SERVICE);
        mDatabaseManager = new DatabaseManager(mService, mUUID);
        mChatManager = new ChatManager(this);
        updateFriends(null);
        updateGroups();
    }

    static {
        // Smack 3.2.1：先加载配置和它的启动类，ServiceDiscoveryManager才会先于用到它的管理器（XHTMLManager等）为新连接创建
        SmackConfiguration.getVersion();
        // Runs once when the class loads, before any connection exists, so every parser is in
        // place when the first stanza arrives.
        registerSmackProviders();
        // Smack 3.2.1没有DNSUtil.setDNSResolver；主机和端口是直接给出的，不用DNS SRV解析
        // DNSUtil.setDNSResolver(DNSJavaResolver.getInstance());
        // This timeout also bounds every requestMessage call.
        SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
        // A non-positive interval turns off the library's own keep-alive; liveness is checked
        // instead by the alarm-driven ping in sendServerPing.
        SmackConfiguration.setKeepAliveInterval(0);
        capsCacheDir = null;
    }

    /**
     * Registers parsers on the global ProviderManager, one per element name and namespace pair;
     * incoming children that match a pair come out as the typed classes the rest of this class
     * checks for, such as RequestMessage in requestMessage.
     */
    static void registerSmackProviders() {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("query", "jabber:iq:private",
                new PrivateDataManager.PrivateDataIQProvider());
        try {
            // Loaded by name through reflection, so a missing class only logs here instead of
            // making the static initializer fail.
            pm.addIQProvider("query", "jabber:iq:time",
                    Class.forName("org.jivesoftware.smackx.packet.Time"));
        } catch (Exception ex) {
            Logger.d("没有类", "");
            ex.printStackTrace();
        }
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
                new DiscoverInfoProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/disco#items",
                new DiscoverItemsProvider());
        // Two delay formats are registered: the newer urn:xmpp:delay element and the older
        // jabber:x:delay one.
        pm.addExtensionProvider("delay", "urn:xmpp:delay",
                new DelayInfoProvider());
        pm.addExtensionProvider("x", "jabber:x:delay",
                new DelayInformationProvider());
        try {
            // Same reflective pattern as the time provider, but a missing class is ignored without
            // logging.
            pm.addIQProvider("query", "jabber:iq:version",
                    Class.forName("org.jivesoftware.smackx.packet.Version"));
        } catch (ClassNotFoundException e) {
            // optional provider, skipped if the class is missing
        }
        // 消息转发、消息收发状态等
        pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0",
                new Forwarded.Provider());
        // Sent and received carbon copies share one parser; the receipt "received" element below
        // uses another namespace, so the two do not clash.
        pm.addExtensionProvider("sent", "urn:xmpp:carbons:2", new Carbon.Provider());
        pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new Carbon.Provider());
        pm.addExtensionProvider("received", "urn:xmpp:receipts",
                new DeliveryReceipt.Provider());
        pm.addExtensionProvider("request", "urn:xmpp:receipts",
                new DeliveryReceiptRequest.Provider());
        // Lets ping IQs be parsed as Ping objects.
        pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

        // These static settings apply to each ServiceDiscoveryManager created afterwards.
        ServiceDiscoveryManager.setIdentityName(IDENTITY.getName());
        ServiceDiscoveryManager.setIdentityType(XMPP_IDENTITY_TYPE);
        pm.addExtensionProvider("c", "http://jabber.org/protocol/caps",
                new CapsExtensionProvider());
        // 搜索
        pm.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
        pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());
        // 自定义
        pm.addIQProvider("query", "jabber:iq:chbapi", new RequestMessage.Provider());
        // ************** MultiUserChat **************
        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user",
                new MUCUserProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin",
                new MUCAdminProvider());
        pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner",
                new MUCOwnerProvider());
    }

    // 获取lastError
    public String getLastError() {
        return mLastError;
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    /**
     * All three checks must pass; it returns false while no connection object exists yet, so it
     * can be called before the first connect.
     */
    public boolean isAuthenticated() {
        if (mXMPPConnection != null && mXMPPConnection.isConnected()
                && mXMPPConnection.isAuthenticated()) {
            return true;
        }
        return false;
    }

    public void addRosterItem(final String user, String alias,
                              final String group) throws XMPPException {
        Logger.d("addRosterItem", user);
        // The case-insensitive comparison with getCurrentJID keeps the user's own bare address
        // out; getCurrentJID needs a live connection object.
        if (!user.toLowerCase().equals(getCurrentJID().toLowerCase()))
            CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                }
            });
    }

    public void removeRosterItem(String user) throws XMPPException {
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void renameRosterItem(String user, String newName)
            throws XMPPException {
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void moveRosterItemToGroup(String user, String group)
            throws XMPPException {
    }

    public void renameRosterGroup(String group, String newGroup) {
    }

    public void requestAuthorizationForRosterItem(String user) {
    }

    public void addRosterGroup(String group) {
    }

    /**
     * Called from tryToConnect right after login; because initXMPPConnection turns off the
     * automatic initial presence, this method is where the account first announces itself as
     * available.
     */
    public void setStatusFromConfig() {
        // 消息收发状态
        CarbonManager carbonManager = CarbonManager
                .getInstanceFor(mXMPPConnection);
        // Asks the server to copy messages sent and received by the account's other resources to
        // this one; the copies are parsed by Carbon.Provider.
        carbonManager.sendCarbonsEnabled(true);
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.chat);
        presence.setStatus("在线");
        mXMPPConnection.sendPacket(presence);
    }

    // *************************************************************************************
    // 聊天

    /**
     * 发送信息接口
     */
    public void sendMessage(MessageInfo message, MessageInterfaces body,
                            MessageCallBack callBack) {
        // 通过消息体发送信息
        mChatManager.sendMessage(message, body, callBack);
    }

    /**
     * Per-user database opened in the constructor; the worker threads in this class all read and
     * write through it.
     */
    DatabaseManager mDatabaseManager;

    // *************************************************************************************
    // 连接

    public void sendServerPing() {
        Logger.d("sendServerPing", mPingID);
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (mXMPPConnection == null || !mXMPPConnection.isAuthenticated()) {
                    requestConnectionState(ConnectionState.ONLINE);
                } else {
                    // Sends nothing while a ping or watchdog is outstanding; for example, during a
                    // connect mPingID holds "connection", so an alarm firing then is skipped.
                    if (mPingID == null) {
                        Logger.d("sendServerPing", "");
                        Ping ping = new Ping();
                        ping.setType(IQ.Type.GET);
                        ping.setTo(mXMPPConnection.getServiceName());
                        mPingID = ping.getPacketID();
                        mXMPPConnection.sendPacket(ping);
                        // The timeout is 33 s, 3 s over PACKET_TIMEOUT; any IQ that arrives first
                        // cancels it through gotServerPong.
                        registerPongTimeout(33000L, mPingID);
                    }
                }
            }
        });
    }

    /**
     * Stores the wish in mRequestedState, then acts only if it differs from mState, choosing a
     * transition by the current state. ONLINE from OFFLINE, DISCONNECTED or a RECONNECT state
     * starts a connect worker; DISCONNECTED or OFFLINE from CONNECTING or ONLINE start a
     * disconnect worker; RECONNECT states are only recorded. Other combinations change nothing.
     * mStateLock makes the check and the switch one step; the workers call updateConnectionState,
     * which takes the same lock, so they wait until this method returns.
     */
    public void requestConnectionState(ConnectionState new_state) {
        synchronized (mStateLock) {
            mRequestedState = new_state;
            if (new_state != mState) {
                switch (new_state) {
                    case ONLINE:
                        switch (mState) {
                            case OFFLINE:
                            case RECONNECT_DELAYED:
                            case RECONNECT_NETWORK:
                            case DISCONNECTED:
                                // CONNECTING is set before the thread starts, so a second ONLINE
                                // request during the connect finds CONNECTING and starts no second
                                // worker.
                                updateConnectionState(ConnectionState.CONNECTING);
                                // Watchdog of 63 s for the whole connect; if doConnect is still
                                // running then, PongTimeoutAlarmReceiver reports "Ping timeout".
                                // It also sets mPingID to "connection".
                                registerPongTimeout(63000L, "connection");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Takes the worker slot and interrupts any worker that
                                        // held it before.
                                        updateConnectingThread(this);
                                        try {
                                            doConnect();
                                        } catch (XMPPException e) {
                                            Logger.d("连接出错XMPPException",
                                                    e.getMessage());
                                            // The Throwable overload prefers the message of the
                                            // exception's cause when there is one.
                                            onDisconnected(e);
                                        } finally {
                                            // In finally, so the watchdog is cancelled whether the
                                            // connect succeeded or threw.
                                            mAlarmManager
                                                    .cancel(mPongTimeoutAlarmPendIntent);
                                            finishConnectingThread();
                                        }
                                    }
                                }.start();
                                break;
                            default:
                                break;
                        }
                        break;
                    case DISCONNECTED:
                        switch (mState) {
                            case CONNECTING:
                            case ONLINE:
                                // DISCONNECTING marks the close as under way, and a 30 s watchdog
                                // covers a disconnect that hangs.
                                updateConnectionState(ConnectionState.DISCONNECTING);
                                registerPongTimeout(PACKET_TIMEOUT,
                                        "forced disconnect");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        updateConnectingThread(this);
                                        mXMPPConnection
                                                .disconnect(new Presence(
                                                        Presence.Type.unavailable));
                                        // onDisconnected asks for ONLINE while the state is still
                                        // DISCONNECTING, which the ONLINE branch ignores, and then
                                        // sets DISCONNECTED; the state update after this normally
                                        // finds no change and sends no second callback.
                                        onDisconnected("forced disconnect completed");
                                        Logger.d("DISCONNECTED",
                                                "forced disconnect completed");
                                        finishConnectingThread();
                                        updateConnectionState(ConnectionState.DISCONNECTED);
                                    }
                                }.start();
                                break;
                            default:
                                break;
                        }
                        break;
                    case RECONNECT_DELAYED:
                    case RECONNECT_NETWORK:
                        switch (mState) {
                            case DISCONNECTED:
                            case RECONNECT_DELAYED:
                            case RECONNECT_NETWORK:
                                // Only the state is recorded here; no thread is started and no
                                // connection is touched.
                                updateConnectionState(new_state);
                                break;
                            default:
                                break;
                        }
                        break;
                    case OFFLINE:
                        switch (mState) {
                            case CONNECTING:
                            case ONLINE:
                                updateConnectionState(ConnectionState.DISCONNECTING);
                                registerPongTimeout(PACKET_TIMEOUT,
                                        "manual disconnect");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        updateConnectingThread(this);
                                        mXMPPConnection
                                                .disconnect(new Presence(
                                                        Presence.Type.unavailable));
                                        // The watchdog is cancelled once the disconnect returns,
                                        // before the state becomes OFFLINE.
                                        mAlarmManager
                                                .cancel(mPongTimeoutAlarmPendIntent);
                                        finishConnectingThread();
                                        updateConnectionState(ConnectionState.OFFLINE);
                                        // An ONLINE request made during DISCONNECTING only updated
                                        // mRequestedState, because the ONLINE branch ignores that
                                        // state; it is replayed here once OFFLINE is reached, so
                                        // the connect is not lost.
                                        if (mRequestedState == ConnectionState.ONLINE)
                                            requestConnectionState(ConnectionState.ONLINE);
                                    }
                                }.start();
                                break;
                            // A disconnect worker is already running and will finish at OFFLINE.
                            case DISCONNECTING:
                                break;
                            default:
                                // From DISCONNECTED or a RECONNECT state there is no open link to
                                // close, so the state is switched directly.
                                updateConnectionState(ConnectionState.OFFLINE);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The receivers are registered on the Service context; unRegisterCallback must undo both,
     * since Android throws when unregistering a receiver that is not registered.
     */
    public void registerCallback(XMPPServiceCallback callBack) {
        mServiceCallBack = callBack;
        mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(
                PING_ALARM));
        mService.registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(
                PONG_TIMEOUT_ALARM));
    }

    /**
     * Asks for OFFLINE first, which only starts a worker, then removes the listeners; the try
     * block also absorbs the exception raised when no connection was ever created.
     */
    public void unRegisterCallback() {
        try {
            requestConnectionState(ConnectionState.OFFLINE);
            mXMPPConnection.removePacketListener(mPacketListener);
            mXMPPConnection.removePacketListener(mPresenceListener);
            mXMPPConnection.removePacketListener(mPongListener);
            unregisterPongListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so these calls need a matching earlier registerCallback.
        mService.unregisterReceiver(mPingAlarmReceiver);
        mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
        mServiceCallBack = null;
        mChatManager.shutdown();
        // Passing the current worker interrupts it, waits up to 50 ms and then stores the same
        // thread back in the slot.
        updateConnectingThread(mConnectingThread);
    }

    public ConnectionState getConnectionState() {
        return mState;
    }

    /**
     * The callback fires only on a real change and runs while mStateLock is held, so an
     * implementation must not wait on another thread that needs this lock.
     */
    private void updateConnectionState(ConnectionState new_state) {
        synchronized (mStateLock) {
            if (new_state == ConnectionState.ONLINE
                    || new_state == ConnectionState.CONNECTING)
                mLastError = null;
            if (new_state != mState) {
                mState = new_state;
                if (mServiceCallBack != null)
                    mServiceCallBack.connectionStateChanged();
            }
        }
    }

    /**
     * All timeouts share one PendingIntent, so each call replaces the previous pending alarm
     * instead of adding one. The id becomes mPingID, which is how labels such as "connection"
     * block sendServerPing while a watchdog runs. RTC_WAKEUP lets the alarm wake a sleeping
     * device.
     */
    private void registerPongTimeout(long wait_time, String id) {
        mPingID = id;
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + wait_time, mPongTimeoutAlarmPendIntent);
    }

    /**
     * Keeps at most one tracked worker: an occupied slot has its thread interrupted and joined for
     * at most 50 ms, and the finally block stores the new thread even if the join is interrupted.
     * The old thread may still be running afterwards.
     */
    private void updateConnectingThread(Thread new_thread) {
        synchronized (mConnectingThreadMutex) {
            if (mConnectingThread == null) {
                mConnectingThread = new_thread;
            } else {
                try {
                    mConnectingThread.interrupt();
                    mConnectingThread.join(50);
                } catch (InterruptedException e) {
                } finally {
                    mConnectingThread = new_thread;
                }
            }
        }
    }

    private void finishConnectingThread() {
        synchronized (mConnectingThreadMutex) {
            mConnectingThread = null;
        }
    }

    /**
     * Listeners are registered before tryToConnect, so stanzas arriving straight after login are
     * already caught. registerPongListener also creates the alarm PendingIntents and starts the
     * repeating ping. A connect that ends without authentication throws, and the caller sends the
     * exception to onDisconnected; any normal return is true.
     */
    private boolean doConnect() throws XMPPException {

        mRequestedState = ConnectionState.ONLINE;
        // The caller has usually set CONNECTING already; in that case this call changes nothing
        // and sends no callback.
        updateConnectionState(ConnectionState.CONNECTING);

        if (mXMPPConnection == null) {
            initXMPPConnection();
        }
        registerMessageListener();
        registerPresenceListener();
        registerPongListener();
        sendOfflineMessages();

        tryToConnect();
        if (!isAuthenticated())
            throw new XMPPException("SMACK connected, but authentication failed");
        updateConnectionState(ConnectionState.ONLINE);
        return true;
    }

    public void sendOfflineMessages() {
    }

    /**
     * Host and port are given directly, so no DNS SRV lookup is done; the method is synchronized
     * on this instance.
     */
    private synchronized void initXMPPConnection() {
        mXMPPConfig = new ConnectionConfiguration(XMPP_SERVER, XMPP_SERVER_PORT);
        // The library's automatic reconnection is off; recovery goes through onDisconnected, the
        // ping alarm and requestConnectionState here.
        mXMPPConfig.setReconnectionAllowed(false);
        // No automatic presence on login; setStatusFromConfig sends it after carbons are enabled.
        mXMPPConfig.setSendPresence(false);
        mXMPPConfig.setCompressionEnabled(false);
        // With SecurityMode.enabled, TLS is used when the server offers it but is not required.
        mXMPPConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // 是否启用SASL进行登录认证
        mXMPPConfig.setSASLAuthenticationEnabled(true);

        // From Android 4.0 the system certificate store is used by type name and needs no path or
        // password; older versions read a BKS file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mXMPPConfig.setTruststoreType("AndroidCAStore");
            mXMPPConfig.setTruststorePassword(null);
            mXMPPConfig.setTruststorePath(null);
        } else {
            mXMPPConfig.setTruststoreType("BKS");
            String path = System.getProperty("javax.net.ssl.trustStore");
            // With no trustStore property set, the path becomes java.home followed by
            // etc/security/cacerts.bks, joined with the platform separator.
            if (path == null)
                path = System.getProperty("java.home") + File.separator + "etc"
                        + File.separator + "security" + File.separator
                        + "cacerts.bks";
            mXMPPConfig.setTruststorePath(path);
        }

        mXMPPConnection = new XMPPConnection(mXMPPConfig);
        // Discovery and receipt setup is tied to the connection object, so it runs right after
        // that object is created.
        initServiceDiscovery();
    }

    private void initServiceDiscovery() {
        // SERVICE DISCOVERY
        // 服务发现管理器，用于服务查找和用于配置和使用的XMPP服务器预封装
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                .getInstanceFor(mXMPPConnection);
        // Smack 3.2.1在第一次connect时才为连接创建它（连接前也不能创建），这时还没有：跳过下面的特性
        if (sdm != null) {
        // 添加自己支持的特性
        sdm.addFeature("http://jabber.org/protocol/disco#info");
        sdm.addFeature("urn:xmpp:avatar:metadata");
        sdm.addFeature("urn:xmpp:avatar:metadata+notify");
        sdm.addFeature("urn:xmpp:avatar:data");
        sdm.addFeature("http://jabber.org/protocol/nick");
        sdm.addFeature("http://jabber.org/protocol/nick+notify");

        sdm.addFeature("http://jabber.org/protocol/muc");
        sdm.addFeature("http://jabber.org/protocol/muc#rooms");

        // 心跳检测
        sdm.addFeature("urn:xmpp:ping");
        }
        PingManager.getInstanceFor(mXMPPConnection).setPingMinimumInterval(10000);
        // 收发状态监听
        // 实例化
        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mXMPPConnection);
        // 当有消息发出时，自动请求状态
        dm.enableAutoReceipts();
        // 收到对方收到的消息回执时调用
        dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
                Logger.d("initServiceDiscovery fromJid", fromJid);
                Logger.d("initServiceDiscovery toJid", toJid);
                Logger.d("initServiceDiscovery receiptId", receiptId);
                // The sender's JID is used as the chat table name; status 1 and direction 0 go to
                // changeMessageDeliveryStatus as they are.
                changeMessageDeliveryStatus(fromJid, receiptId, 1, 0);
            }
        });
    }

    /**
     * The update runs on a background thread and the method returns true at once, whatever the
     * database outcome. The message is identified by its packet id. A table name containing
     * "conference" marks a group chat with type 1; for example, a room JID on a conference service
     * gives 1, while a plain user JID stays 0.
     */
    public boolean changeMessageDeliveryStatus(final String table,
                                               final String packetID,
                                               final int new_status,
                                               final int direction) {
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("status", new_status);
                MessageInfo info = new MessageInfo();
                info.pid = packetID;
                info.status = new_status;
                info.direction = direction;
                info.type = 0;
                if (table.contains("conference")) {
                    info.type = 1;
                }
                mDatabaseManager.updateChat(table, info, cv);
            }
        });
        return true;
    }

    /**
     * Any live link is dropped first, so connect starts from a fresh stream. Each failure, login
     * included, is rethrown as an XMPPException that wraps the original exception.
     */
    private void tryToConnect() throws XMPPException {
        try {
            if (mXMPPConnection.isConnected()) {
                try {
                    mXMPPConnection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
            mXMPPConnection.connect();

            // connect can return without throwing yet leave no connection, so this case is turned
            // into an exception too.
            if (!mXMPPConnection.isConnected()) {
                throw new XMPPException(
                        "SMACK connect failed without exception!");
            }
            // The connection object is reused across attempts; without removing the old listener,
            // each reconnect would add another one, and a single drop would call onDisconnected
            // several times.
            if (mConnectionListener != null)
                mXMPPConnection.removeConnectionListener(mConnectionListener);

            mConnectionListener = new ConnectionListener() {
                @Override
                public void connectionClosedOnError(Exception e) {
                    Logger.d("connectionClosedOnError", e.getMessage());
                    // An error close goes through onDisconnected, which records the reason and
                    // moves the state to DISCONNECTED.
                    onDisconnected(e);
                }

                @Override
                public void connectionClosed() {
                    // A clean close sets OFFLINE and requests no reconnect.
                    updateConnectionState(ConnectionState.OFFLINE);
                    Logger.d("connectionClosed", "");
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Logger.d("reconnectingIn", seconds);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Logger.d("reconnectionFailed", e.getLocalizedMessage());
                }

                @Override
                public void reconnectionSuccessful() {
                    Logger.d("reconnectionSuccessful", "");
                }
            };
            mXMPPConnection.addConnectionListener(mConnectionListener);

            if (!mXMPPConnection.isAuthenticated()) {
                // Logs in with the uuid as user name, the token as password and the fixed resource
                // "21APP"; this is skipped when the stream is already authenticated.
                mXMPPConnection.login(mUUID, mToken, "21APP");
            }
            setStatusFromConfig();
            // 花名册
            rosterGetUsers();
            joinRooms();
        } catch (Exception e) {
            Logger.d("连接失败", e.getLocalizedMessage());
            throw new XMPPException(e.getLocalizedMessage(), e);
        }
    }

    // *************************************************************************************
    // 监听
    private void registerInvitationListener() {
        if (mInvitationListener == null) {
            mInvitationListener = new InvitationListener() {
                @Override
                public void invitationReceived(Connection conn, String room,
                                               String inviter, String reason, String password, Message message) {
                    Logger.d("room", room);
                    Logger.d("inviter", inviter);
                    Logger.d("reason", reason);
                    Logger.d("password", password);
                    Logger.d("message", message.toXML());
                    MultiUserChat chat = new MultiUserChat(conn, room);
                    try {
                        chat.join(conn.getUser());
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(mService, ChatRoomActivity.class);
                    i.putExtra("jid", room);
                    i.putExtra("alias", room);
                    i.putExtra("type", 1);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mService.startActivity(i);
                }
            };
        } else if (mXMPPConnection == null) {
            initXMPPConnection();
            MultiUserChat.removeInvitationListener(mXMPPConnection, mInvitationListener);
        }
        MultiUserChat.addInvitationListener(mXMPPConnection, mInvitationListener);
    }

    /**
     * Cancels both alarms, then asks for ONLINE, which is judged against the state before
     * DISCONNECTED is set: from CONNECTING or ONLINE it only records mRequestedState. A connect
     * then starts on the next requestConnectionState(ONLINE) made in DISCONNECTED, for example
     * through sendServerPing.
     */
    private void onDisconnected(String reason) {
        unregisterPongListener();
        requestConnectionState(ConnectionState.ONLINE);
        mLastError = reason;
        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    private void onDisconnected(Throwable reason) {
        // 有cause时优先使用cause的信息
        Throwable cause = reason.getCause();
        onDisconnected(cause != null ? cause.getLocalizedMessage() : reason.getLocalizedMessage());
    }

    /**
     * Stops the repeating ping alarm and any pending timeout; the IQ listener itself stays on the
     * connection.
     */
    private void unregisterPongListener() {
        mAlarmManager.cancel(mPingAlarmPendIntent);
        mAlarmManager.cancel(mPongTimeoutAlarmPendIntent);
    }

    /**
     * Removing the old listener first keeps a repeated doConnect from delivering each message
     * twice; every Message stanza goes to a MessagePacketListener built with this instance.
     */
    private void registerMessageListener() {
        if (mPacketListener != null)
            mXMPPConnection.removePacketListener(mPacketListener);
        PacketTypeFilter filter = new PacketTypeFilter(Message.class);
        mPacketListener = new MessagePacketListener(this);
        mXMPPConnection.addPacketListener(mPacketListener, filter);
    }

    private void registerPresenceListener() {
        if (mPresenceListener != null) {
            mXMPPConnection.removePacketListener(mPresenceListener);
        }
        mPresenceListener = new PacketListener() {
            public void processPacket(Packet packet) {
                try {
                    Presence p = (Presence) packet;
                    String fromName = StringUtils.parseName(p.getFrom());
                    if (!fromName.toLowerCase().equals(getCurrentJID().toLowerCase())) {
                        switch (p.getType()) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Only Presence stanzas reach this listener.
        mXMPPConnection.addPacketListener(mPresenceListener, new PacketTypeFilter(Presence.class));
    }

    /**
     * Approves a subscription request by sending "subscribed" back to the address that asked.
     */
    private void handleIncomingSubscribe(Presence request) {
        Presence response;
        response = new Presence(Presence.Type.subscribed);
        response.setTo(request.getFrom());
        response.setFrom(mXMPPConnection.getUser());
        mXMPPConnection.sendPacket(response);
    }

    /**
     * Resets mPingID so the first sendServerPing may send. The two PendingIntents share request
     * code 0 but use different actions, so they stay distinct, and FLAG_UPDATE_CURRENT reuses any
     * existing ones. The ping alarm repeats every 900000 ms (15 minutes), first one interval from
     * now; being inexact, the system may shift it to batch wakeups.
     */
    private void registerPongListener() {
        mPingID = null;
        if (mPongListener != null)
            mXMPPConnection.removePacketListener(mPongListener);
        // 服务器收到此类消息返回的是一个IQ包
        // Receive Pongs from the server
        mPongListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet == null) {
                    return;
                }
                String packetID = packet.getPacketID();
                gotServerPong(packetID);
            }
        };
        Logger.d("registerPongListener", "");
        mXMPPConnection.addPacketListener(mPongListener, new PacketTypeFilter(IQ.class));
        mPingAlarmPendIntent = PendingIntent.getBroadcast(mService
                        .getApplicationContext(), 0, mPingAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(mService
                        .getApplicationContext(), 0, mPongTimeoutAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis()
                        + 900000L,
                900000L, mPingAlarmPendIntent);
    }

    /**
     * Clearing mPingID lets the next alarm send a new ping; the id is only logged and is not
     * compared with the ping that was sent.
     */
    private void gotServerPong(String pongID) {
        Logger.d("gotServerPong pongID", pongID);
        mPingID = null;
        mAlarmManager.cancel(mPongTimeoutAlarmPendIntent);
    }

    /**
     * Runs only while authenticated and blocks on the network. It queries the search service at
     * "search." plus the server domain, asks for matches on the Username field with the fixed text
     * "a", and logs the first Username value of each row.
     */
    public void searchFriend() {
        Logger.d("查询好友", "");
        try {
            if (isAuthenticated()) {
                UserSearchManager search = new UserSearchManager(mXMPPConnection);
                Form searchForm = search.getSearchForm("search."
                        + mXMPPConnection.getServiceName());
                Form answerForm = searchForm.createAnswerForm();
                answerForm.setAnswer("Username", true);
                answerForm
                        .setAnswer("search", "a".toString().trim());

                ReportedData data = search.getSearchResults(answerForm, "search."
                        + mXMPPConnection.getServiceName());
                Iterator<ReportedData.Row> it = data.getRows();
                ReportedData.Row row = null;
                while (it.hasNext()) {
                    row = it.next();
                    Iterator<String> searchUserName = row.getValues("Username");

                    String queryResult = searchUserName.next().toString();
                    Logger.d("查询好友", queryResult);
                }
            }
        } catch (Exception e) {
            Logger.d("查询好友失败", e.getLocalizedMessage());
        }
    }


    /**
     * Sends a bare presence of the given type to one address on a background thread, for example
     * subscribe or unsubscribe.
     */
    public void sendPresenceRequest(final String user, final Presence.Type type) {
        CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                Presence response = new Presence(type);
                response.setTo(user);
                mXMPPConnection.sendPacket(response);

            }
        });
    }

    /**
     * Blocks for up to the reply timeout (30 s), so it must not run on the UI thread; each caller
     * in this class calls it from a worker thread. The result is (false, error text) for an IQ
     * error, (true, result) for a RESULT parsed as RequestMessage, and (false, "未知错误 ") for a
     * timeout or any other reply, so it never returns null.
     */
    public Pair<Boolean, String> requestMessage(final String json) {
        // 构建RequestMessage以及Provider
        IQ search = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<query xmlns=\"").
                        append("jabber:iq:chbapi").append("\">");
                // Escaping keeps JSON quotes and brackets from breaking the XML; for example,
                // "x<y" with its quotes becomes &quot;x&lt;y&quot;.
                buf.append("<method>").append(StringUtils.escapeForXML(json))
                        .append("</method>");
                buf.append("</query>");
                return buf.toString();
            }
        };
        // A random id, together with the IQ type in the filter, matches the reply to this request
        // only; the collector exists before the send, so a fast reply is not missed.
        search.setPacketID(UUID.randomUUID().toString());
        search.setType(IQ.Type.GET);
        Logger.d("requestMessage", search.toXML());
        PacketFilter idFilter = new PacketIDFilter(search.getPacketID());
        idFilter = new AndFilter(idFilter, new PacketTypeFilter(IQ.class));
        PacketCollector collector = mXMPPConnection
                .createPacketCollector(idFilter);
        mXMPPConnection.sendPacket(search);
        // nextResult returns null when nothing arrives in time, which ends in the default failure
        // pair below; cancel removes the collector from the connection.
        IQ response = (IQ) collector
                .nextResult(SmackConfiguration.getPacketReplyTimeout());
        Logger.d("requestMessage结果", response);
        collector.cancel();
        Pair<Boolean, String> pair = null;
        if (response != null) {
            Logger.d("requestMessage", response.toXML());
            IQ.Type type = response.getType();
            if (type == IQ.Type.ERROR) {
                pair = new Pair<Boolean, String>(false,
                        response.getError().getMessage());
            } else if (type == IQ.Type.RESULT) {
                if (response instanceof RequestMessage) {
                    pair = new Pair<Boolean, String>(true,
                            ((RequestMessage) response).getResult());
                }
            }
        }
        if (pair == null) {
            pair = new Pair<Boolean, String>(false, "未知错误 ");
        }
        return pair;
    }

    /**
     * Lists the rooms hosted at the server's own domain and only logs their names and JIDs.
     */
    public void initHostRoom() {
        try {
            Collection<HostedRoom> hostrooms = MultiUserChat.getHostedRooms(mXMPPConnection,
                    mXMPPConnection.getServiceName());
            for (HostedRoom entry : hostrooms) {
                Logger.d(TAG, "名字：" + entry.getName() + " - ID:" + entry.getJid());
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread. It asks the server for "room/getJoinRooms", and when error is "0"
     * and data is not empty it reads the "list" array as GroupInfo. Each room is joined, its row
     * updated in contact_group, and its JID added to a NOT IN clause; rows for rooms missing from
     * the list are then deleted and mGroups is reloaded. An empty or absent list leaves the clause
     * null, so nothing is deleted.
     */
    private void joinRooms(){
        new Thread() {

            @Override
            public void run() {
                // 获取已加入群
                JSONObject json = JsonUtil.getBaseIQParamJSON(mService,
                        "room/getJoinRooms");
                if (json != null) {
                    try {
                        json.put("screenType",
                                MyUtil.getScreenType(mService));
                        // The uuid sent is the local part of the logged-in address, without domain
                        // or resource.
                        json.put("uuid", StringUtils
                                .parseName(mXMPPConnection.getUser()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    Pair<Boolean, String> pair = requestMessage(json.toString());
                    if (pair.first) {
                        // 解析Json 字符串成 JavaBean
                        String error = "";
                        String data = "";
                        try {
                            JSONObject js = new JSONObject(pair.second);
                            error = js.optString("error");
                            data = js.optString("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if ("0".equals(error) && !TextUtils.isEmpty(data)) {
                            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
                            clzMap.put("list", GroupInfo[].class);
                            Map<String, Object> retMap = JsonUtil.parseJsonMap(data, clzMap);
                            GroupInfo[] groupInfo = (GroupInfo[]) retMap.get("list");
                            StringBuilder exclusion = null;
                            if (groupInfo != null) {
                                int leng = groupInfo.length;
                                if (leng > 0) {
                                    for (int i = 0; i < leng; i++) {
                                        GroupInfo info = groupInfo[i];
                                        MultiUserChat muc = new MultiUserChat(mXMPPConnection,info.roomJid);
                                        try {
                                            // A failed join is only printed; the room is still
                                            // stored and kept in the table.
                                            muc.join(getCurrentJID());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ContentValues values = new ContentValues();
                                        values.put("roomJid", info.roomJid);
                                        values.put("roomName", info.roomName);
                                        values.put("roomDesc", info.roomDesc);
                                        mDatabaseManager
                                                .updateGroups(
                                                        values,
                                                        info.roomJid);
                                        // 单引号转义，防止SQL注入
                                        String escapedJid = String.valueOf(info.roomJid).replace("'", "''");
                                        // The first room opens the clause and later rooms append
                                        // after a comma; for two rooms a and b the text is roomJid
                                        // NOT IN ('a','b').
                                        if (exclusion == null) {
                                            exclusion = new StringBuilder(
                                                    "roomJid");
                                            exclusion.append(
                                                    " NOT IN ('").append(
                                                    escapedJid).append(
                                                    "'");
                                        } else {
                                            exclusion
                                                    .append(",'")
                                                    .append(escapedJid)
                                                    .append("'");
                                        }
                                    }
                                }
                            }
                            // The closing parenthesis completes the clause, so every stored room
                            // not in the server's list is removed.
                            if (exclusion != null) {
                                exclusion.append(")");
                                mDatabaseManager.delete(
                                        "contact_group", exclusion.toString(),
                                        null);
                            }
                            // 更新数据后通知UI更新
                            updateGroups();
                        }
                    }
                }
            }
            ;
        }.start();
    }


    /**
     * Discovers the items at "conference." plus the server domain; the gathered list is local and
     * the items are only logged.
     */
    public void init() {
        ArrayList<DiscoverItems.Item> listDiscoverItems = new ArrayList<DiscoverItems.Item>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
                .getInstanceFor(mXMPPConnection);
        try {
            DiscoverItems discoItems = discoManager
                    .discoverItems("conference."
                            + mXMPPConnection.getServiceName());
            Iterator<DiscoverItems.Item> it = discoItems.getItems();
            while (it.hasNext()) {
                DiscoverItems.Item item = it.next();
                listDiscoverItems.add(item);
                Logger.d("DiscoverItems.Item", item.toXML());
            }

        } catch (XMPPException e) {
            Logger.d("init XMPPException", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Bare address without resource; it reads mXMPPConnection, so a connection object must exist.
     */
    public String getCurrentJID() {
        return StringUtils.parseBareAddress(mXMPPConnection.getUser());
    }

    /**
     * LinkedHashMap keeps the sort_key order of the query. getFriends returns this same map, and
     * its lock covers only the return, so callers iterating it should hold its lock themselves,
     * because updateFriends clears and refills it under that lock.
     */
    public Map<String, FriendsInfo> mFriends = new LinkedHashMap<String, FriendsInfo>();
    /**
     * Keyed by room JID; a HashMap keeps no particular order.
     */
    public Map<String, GroupInfo> mGroups = new HashMap<String, GroupInfo>();

    public Map<String, FriendsInfo> getFriends() {
        synchronized (mFriends) {
            return mFriends;
        }
    }

    public Map<String, GroupInfo> getGroups() {
        synchronized (mGroups) {
            return mGroups;
        }
    }

    /**
     * Reads every contact_group row into a new map without the lock, then swaps the contents under
     * the lock so a reader holding it never sees a half-filled map. Rows without a roomJid are
     * skipped, and a repeated roomJid keeps the last row. No callback fires after this reload.
     */
    void updateGroups() {
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = mDatabaseManager
                        .query("contact_group",
                                null, null, null,
                                null, null, null);
                if (cursor != null) {
                    Map<String, GroupInfo> map = new HashMap<String, GroupInfo>();
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            GroupInfo info = DbUtil
                                    .buildEntityFromCursor(
                                            cursor,
                                            GroupInfo.class);
                            if (info != null
                                    && !TextUtils.isEmpty(info.roomJid)) {
                                map.put(info.roomJid, info);
                            }
                            cursor.moveToNext();
                        }
                    }
                    // 更新mGroups
                    synchronized (mGroups) {
                        mGroups.clear();
                        mGroups.putAll(map);
                    }
                    cursor.close();
                }
            }
        }.start();
    }

    /**
     * A non-null info is inserted before the reload, so the new friend is part of the result. Rows
     * come back ordered by sort_key, and rows without userJid are skipped. A repeated userJid
     * keeps its first position but takes the data of the last row. rosterChanged fires after the
     * swap.
     */
    public void updateFriends(final FriendsInfo info) {
        new Thread() {
            @Override
            public void run() {
                if (info != null)
                    mDatabaseManager.insertFriends(info);
                Cursor cursor = mDatabaseManager
                        .query("contact_friends",
                                null, null, null,
                                null, null, "sort_key");
                if (cursor != null) {
                    Logger.d("updateFriends", cursor.getCount());
                    Map<String, FriendsInfo> map = new LinkedHashMap<String, FriendsInfo>();
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {

                            FriendsInfo info = DbUtil
                                    .buildEntityFromCursor(
                                            cursor,
                                            FriendsInfo.class);
                            if (info != null && !TextUtils.isEmpty(info.userJid)) {
                                map.put(info.userJid, info);
                            }
                            cursor.moveToNext();
                        }
                    }
                    // 更新mFriends
                    synchronized (mFriends) {
                        mFriends.clear();
                        mFriends.putAll(map);
                    }
                    cursor.close();
                    if (mServiceCallBack != null) {
                        mServiceCallBack.rosterChanged();
                    }
                }
            }
        }.start();
    }

    public Connection getConnection() {
        return mXMPPConnection;
    }

    /**
     * Same flow as joinRooms with "user/rosterGetUsers" and FriendsInfo: each listed friend is
     * inserted, friends missing from the list are deleted from contact_friends, and
     * updateFriends(null) reloads the map and fires rosterChanged. An empty or absent list deletes
     * nothing.
     */
    public void rosterGetUsers() {
        // rosterGetUsers
        new Thread() {
            @Override
            public void run() {
                JSONObject json = JsonUtil.getBaseIQParamJSON(mService,
                        "user/rosterGetUsers");
                if (json != null) {
                    try {
                        json.put("screenType",
                                MyUtil.getScreenType(mService));
                        json.put("uuid", StringUtils
                                .parseName(mXMPPConnection.getUser()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    Pair<Boolean, String> pair = requestMessage(json
                            .toString());
                    if (pair.first) {
                        String error = "";
                        String data = "";
                        try {
                            JSONObject js = new JSONObject(pair.second);
                            error = js.optString("error");
                            data = js.optString("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 批量添加新好友
                        if ("0".equals(error) && !TextUtils.isEmpty(data)) {
                            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
                            clzMap.put("list", FriendsInfo[].class);
                            Map<String, Object> retMap = JsonUtil.parseJsonMap(data, clzMap);
                            FriendsInfo[] friendsInfos = (FriendsInfo[]) retMap.get("list");
                            Map<String, FriendsInfo> map = new HashMap<String, FriendsInfo>();
                            StringBuilder exclusion = null;
                            if (friendsInfos != null) {
                                int leng = friendsInfos.length;
                                if (leng > 0) {
                                    for (int i = 0; i < leng; i++) {
                                        FriendsInfo info = friendsInfos[i];
                                        mDatabaseManager.insertFriends(info);
                                        // 单引号转义，防止SQL注入
                                        String escapedJid = String.valueOf(info.userJid).replace("'", "''");
                                        if (exclusion == null) {
                                            exclusion = new StringBuilder(
                                                    "userJid");
                                            exclusion.append(
                                                    " NOT IN ('").append(
                                                    escapedJid).append(
                                                    "'");
                                        } else {
                                            exclusion
                                                    .append(",'")
                                                    .append(escapedJid)
                                                    .append("'");
                                        }
                                    }
                                }
                            }
                            // Only friends the server no longer returns are removed; quotes in
                            // JIDs were doubled above so the clause stays valid.
                            if (exclusion != null) {
                                exclusion.append(")");
                                mDatabaseManager
                                        .delete("contact_friends",
                                                exclusion.toString(), null);
                            }
                            updateFriends(null);
                        }

                    }
                }
            }

            ;

        }.start();

    }


    /**
     * Sends "user/rosterUpdateUser" with the friend's local part as fuuid and the new nickname.
     * The listener is always called on the UI thread: onError with the transport text when the
     * request itself fails, onSuccess with the raw reply when error is "0" and data is not empty,
     * and onError with the reply's "msg" otherwise.
     */
    public void updateFriends(final String jid, final String nickName,
                              final RequestMessageListener listener) {
        new Thread() {
            @Override
            public void run() {
                // 更新好友
                JSONObject json = JsonUtil.getBaseIQParamJSON(mService,
                        "user/rosterUpdateUser");
                try {
                    json.put("screenType",
                            MyUtil.getScreenType(mService));
                    json.put("uuid", StringUtils
                            .parseName(mXMPPConnection.getUser()));
                    json.put("fuuid", StringUtils.parseName(jid));
                    json.put("nickName", nickName);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final Pair<Boolean, String> pair = requestMessage(json
                        .toString());
                if (!pair.first) {
                    CBH21Application.getInstance().runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    listener.onError(pair.second);
                                }
                            });
                } else {
                    String error = "";
                    String data = "";
                    String msg = "";
                    try {
                        JSONObject js = new JSONObject(pair.second);
                        error = js.optString("error");
                        data = js.optString("data");
                        msg = js.optString("msg");
                    } catch (JSONException e) {
                    }
                    // A final copy is needed because the anonymous Runnable below may only capture
                    // final locals.
                    final String msg1 = msg;
                    if ("0".equals(error) && !TextUtils.isEmpty(data)) {

                        CBH21Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(pair.second);
                            }
                        });
                        // The cached entry gets the new nickname and updateFriends writes and
                        // reloads it; for a JID missing from the cache, info is null and only a
                        // reload happens.
                        FriendsInfo info = mFriends.get(jid);
                        if (info != null)
                            info.nickName = nickName;
                        updateFriends(info);
                    } else {
                        CBH21Application.getInstance().runOnUiThread(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onError(msg1);
                                    }
                                });
                    }

                }
            }

            ;
        }.start();
    }

    /**
     * Sends "user/rosterDeleteUser" and calls the listener on the UI thread with the same three
     * outcomes as the nickname update. On success the friend leaves the cache first, then
     * rosterChanged fires, then the rows are deleted from the database.
     */
    public void deleteFriends(final String jid,
                              final RequestMessageListener listener) {
        new Thread() {
            @Override
            public void run() {
                // 删除好友
                JSONObject json = JsonUtil.getBaseIQParamJSON(mService,
                        "user/rosterDeleteUser");
                try {
                    json.put("screenType",
                            MyUtil.getScreenType(mService));
                    json.put("uuid", StringUtils
                            .parseName(mXMPPConnection.getUser()));
                    json.put("fuuid", StringUtils.parseName(jid));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final Pair<Boolean, String> pair = requestMessage(json
                        .toString());
                if (!pair.first) {
                    CBH21Application.getInstance().runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    listener.onError(pair.second);
                                }
                            });
                } else {
                    String error = "";
                    String data = "";
                    String msg = "";
                    try {
                        JSONObject js = new JSONObject(pair.second);
                        error = js.optString("error");
                        data = js.optString("data");
                        msg = js.optString("msg");
                    } catch (JSONException e) {
                    }
                    final String msg1 = msg;
                    if ("0".equals(error) && !TextUtils.isEmpty(data)) {

                        CBH21Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(pair.second);
                            }
                        });

                        mFriends.remove(jid);
                        if (mServiceCallBack != null)
                            mServiceCallBack.rosterChanged();

                        // Recent chats are deleted only for this JID with type 0, the value
                        // changeMessageDeliveryStatus uses for chats that are not conference
                        // rooms; the values are bound to the placeholders, not pasted into the
                        // text.
                        StringBuffer sb = new StringBuffer(
                                "jid");
                        sb.append("= ? and ").append(
                                "type").append("=?");
                        mDatabaseManager.delete(
                                "recent_chat",
                                sb.toString(), new String[]{jid,
                                        String.valueOf(0)});

                        StringBuffer sb1 = new StringBuffer(
                                "userJid");
                        sb1.append("= ?");
                        mDatabaseManager.delete(
                                "contact_friends",
                                sb1.toString(), new String[]{jid});
                    } else {
                        CBH21Application.getInstance().runOnUiThread(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onError(msg1);
                                    }
                                });
                    }

                }
            }

            ;
        }.start();
    }

    // 添加好友
    public void addFriends(final String jid,
                           final RequestMessageListener listener) {

        // Sends "user/rosterCreateUser" with the listener outcomes used above; on success the
        // reply's data is parsed as one FriendsInfo, which updateFriends inserts and then reloads.
        new Thread() {
            @Override
            public void run() {
                // 添加好友
                JSONObject json = JsonUtil.getBaseIQParamJSON(mService,
                        "user/rosterCreateUser");
                try {
                    json.put("screenType",
                            MyUtil.getScreenType(mService));
                    json.put("uuid", StringUtils
                            .parseName(mXMPPConnection.getUser()));
                    json.put("fuuid", StringUtils.parseName(jid));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final Pair<Boolean, String> pair = requestMessage(json
                        .toString());
                if (!pair.first) {
                    CBH21Application.getInstance().runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    listener.onError(pair.second);
                                }
                            });
                } else {
                    String error = "";
                    String data = "";
                    String msg = "";
                    try {
                        JSONObject js = new JSONObject(pair.second);
                        error = js.optString("error");
                        data = js.optString("data");
                        msg = js.optString("msg");
                    } catch (JSONException e) {
                    }
                    final String msg1 = msg;
                    if ("0".equals(error) && !TextUtils.isEmpty(data)) {

                        CBH21Application.getInstance().runOnUiThread(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onSuccess(pair.second);
                                    }
                                });

                        // 添加好友
                        FriendsInfo info = JsonUtil.parseJson(data,
                                FriendsInfo.class);
                        updateFriends(info);
                    } else {
                        CBH21Application.getInstance().runOnUiThread(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onError(msg1);
                                    }
                                });
                    }

                }
            }

            ;
        }.start();

    }

    /**
     * onReceive runs on the main thread, which is why sendServerPing moves its network work to a
     * background thread.
     */
    private class PingAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            sendServerPing();
        }
    }

    /**
     * Fires for ping replies that never came and also for the connect and disconnect watchdogs; in
     * every case the reason recorded is "Ping timeout".
     */
    private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            Logger.d("PongTimeout", "");
            onDisconnected("Ping timeout");
        }
    }
}
