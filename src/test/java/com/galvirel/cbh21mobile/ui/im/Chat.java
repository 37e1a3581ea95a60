package com.galvirel.cbh21mobile.ui.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.entity.TextMessage;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.smack.RequestMessage;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ChatApi;
import stubserver.ChatServer;
import stubserver.Data;
import stubserver.Users;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the chat: the account on the phone, the one chat service, and another user's client. */
public class Chat {

    /**
     * It is static, so it outlives a test unless stop() clears it.
     */
    private static ServiceController<XMPPService> service;

    static {
        // -Dim.debug=true: the XMPP streams and the app's log on the console
        if (Boolean.getBoolean("im.debug")) {
            // These are set once, when Chat is first used.
            System.setProperty("smack.debugEnabled", "true");
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /** Stores the account as LoginActivity does after log-in and BindPhonActivity after binding the phone. */
    public static void signIn(Context phone, String uuid, boolean phoneBound) throws Exception {
        Map<String, String> user = Data.find(Users.all(), "uuid", uuid);
        SharedPreferencesUtil account = new SharedPreferencesUtil(phone, "account_info");
        account.putString("user_info", new JSONObject(Users.info(user)).toString());
        account.putString("user_token", user.get("token"));
        account.putString("user_id", uuid);
        if (phoneBound) {
            // The bound phone is stored under the uuid as its key. Without this entry the app
            // treats the phone as unbound.
            account.putString(uuid, user.get("phone"));
        }
    }

    /** A phone on which the user had logged in (and bound his phone) before the app starts. */
    public static class SignedIn extends CBH21Application {
        @Override
        public void onCreate() {
            try {
                // This runs before super.onCreate(), so the app starts with the account already
                // stored.
                signIn(this, "u1001", true);
            } catch (Exception e) {
                // onCreate() cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** The chat service as Android keeps it: one instance, which binding reaches and starting hands intents to. */
    public static XMPPService service() {
        if (service == null) {
            // It is created only once per test. Binding and starting both reach this instance.
            service = Robolectric.buildService(XMPPService.class).create();
            CBH21Application app = CBH21Application.getInstance();
            // Binding to XMPPService gets this instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                    service.get().onBind(new Intent(app, XMPPService.class)));
            // as on a phone: unbinding does not call the connection's onServiceDisconnected
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        }
        return service.get();
    }

    /** Hands the intents the app started the chat service with to the one service (other services are left). */
    public static void runStarts() {
        service();
        Intent intent;
        // The queue is drained. Intents for other services are taken off it too, and are not run.
        while ((intent = shadowOf(CBH21Application.getInstance()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(XMPPService.class.getName())) {
                // Every intent is handed over as start id 1 with flags 0.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // This runs what the start commands posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has asked for the chat service to start (e.g. when the token check answers). */
    public static void chatServiceStarted() throws Exception {
        Waits.until("the chat service started", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : shadowOf(CBH21Application.getInstance()).getAllStartedServices()) {
                    if (intent.getComponent().getClassName().equals(XMPPService.class.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static XMPPInterface xmpp() {
        return ((XMPPService.XMPPBider) service().onBind(null)).getImpl();
    }

    /** Waits for the chat to be online, time passing meanwhile (the service retries a failed connection later). */
    public static void online() throws Exception {
        Waits.until("the chat connection", new Callable<Boolean>() {
            public Boolean call() {
                // Each check moves the main looper's clock on by 300 ms, so the service's retry
                // delays elapse.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
                return xmpp().getConnectionStatus() == ConnectionState.ONLINE;
            }
        });
    }

    /** From the app's start through the chat tab to the chat home, online. */
    public static ContactsActivity home() throws Exception {
        MainActivity main = AppStart.main();
        service();
        main.findViewById(R.id.main_chat_layout).performClick();
        ContactsActivity home = next(main);
        runStarts();
        online();
        return home;
    }

    /** The chat home's contact list, once it shows that many friends. */
    public static ListView contactList(ContactsActivity home, final int count) throws Exception {
        // The contact rows are in the ListView inside the StickyListHeadersListView.
        final ListView contacts = AppStart.find(AppStart.find(home.getWindow().getDecorView(),
                StickyListHeadersListView.class), ListView.class);
        Waits.until("the contacts", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is null until the list has been set up.
                return contacts.getAdapter() != null && contacts.getAdapter().getCount() == count;
            }
        });
        return contacts;
    }

    /** From the start to the chat with the one friend, through the contact's menu on the chat home. */
    public static ChatRoomActivity chatWithFriend() throws Exception {
        ContactsActivity home = home();
        ListView contacts = contactList(home, 1);
        // A long click on position 0, the one friend, opens the contact's menu.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // This picks the menu's first item.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        return next(home);
    }

    /** Stops the chat service (at the end of a test, or as the phone does when the app's process ends). */
    public static void stop() {
        if (service != null) {
            service.destroy();
            // Cleared so that the next service() builds a new instance.
            service = null;
        }
    }

    /** Forgets the chat server's friends and rooms. */
    public static void resetServer() {
        ChatApi.LOG.clear();
        ChatApi.CONTACTS.clear();
        ChatApi.REMARKS.clear();
        ChatApi.ROOMS.clear();
    }

    /** Starts the next activity the given one started, as the system would. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        return Chat.<T>open(from).get();
    }

    /** Starts the next activity the given one started, its lifecycle left to the test. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        // Idling first lets an activity start that was posted to the main thread take place. If
        // nothing was started, the intent is null and this throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        ActivityController<T> activity = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until the activity has started another (after a server's answer), and gives it back. */
    public static Activity waitStarted(final Activity from) throws Exception {
        Waits.until("the next screen", new Callable<Boolean>() {
            public Boolean call() {
                // peek does not take the intent off the queue, so next() can still read it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return from;
    }

    /** Hands the result the child screen set to the screen that started it for a result, as the system does. */
    public static void returnResult(Activity child, Activity parent) {
        shadowOf(Looper.getMainLooper()).idle();
        // The parent gets the result as the answer to the child's intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user of the chat: a plain Smack client on the same server. */
    public static XMPPConnection peer(String uuid) throws Exception {
        Map<String, String> user = Data.find(Users.all(), "uuid", uuid);
        // With this provider, replies to the app's own query IQ parse as RequestMessage.
        ProviderManager.getInstance().addIQProvider("query", ChatApi.NS, new RequestMessage.Provider());
        ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("cbh21.xmpp.host"), ChatServer.PORT);
        config.setSendPresence(true);
        // Without reconnection, a peer ended by bye() stays offline.
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // The resource "peer" keeps this session apart from the app's session of the same user.
        connection.login(uuid, user.get("token"), "peer");
        return connection;
    }

    /** The chat server's contact list of a user (whom he added), as the add-friend requests left it. */
    public static void contacts(String uuid, String... friends) {
        // The set is synchronized and keeps the order of adding. It replaces any earlier list for
        // this user.
        java.util.Set<String> set = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<String>());
        set.addAll(java.util.Arrays.asList(friends));
        ChatApi.CONTACTS.put(uuid, set);
    }

    /** The peer sends a one-to-one message with the app's body JSON. */
    public static Message say(XMPPConnection peer, String toUuid, MessageInterfaces body, PacketExtension... extensions) {
        // The message goes to the bare JID of the user on the peer's server.
        Message message = new Message(toUuid + "@" + peer.getServiceName(), Message.Type.chat);
        message.setBody(body.buildJson().toString());
        for (PacketExtension extension : extensions) {
            message.addExtension(extension);
        }
        peer.sendPacket(message);
        return message;
    }

    public static TextMessage text(String content) {
        TextMessage text = new TextMessage();
        text.content = content;
        return text;
    }

    /** A row as the list's adapter makes it, after the changes it posts to the main thread. */
    public static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(position, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** The texts of a list's rows as its adapter makes them, one row a line. */
    public static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Line breaks inside a row are flattened, so each row takes one line.
            out.append(AppStart.texts(adapter.getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return out.toString();
    }

    /** The next packet the peer's collector gets, the main looper running meanwhile (the app sends from its list). */
    public static Packet receive(final PacketCollector collector) throws Exception {
        final Packet[] got = new Packet[1];
        Waits.until("a packet to the peer", new Callable<Boolean>() {
            public Boolean call() {
                // pollResult() does not block, so Waits.until keeps retrying until a packet is
                // there.
                got[0] = collector.pollResult();
                return got[0] != null;
            }
        });
        return got[0];
    }

    /** Ends the peer's session; on its own thread, as Smack 3.2.1 waits there for its reader to stop. */
    public static void bye(final XMPPConnection peer) {
        Thread t = new Thread("peer-disconnect") {
            public void run() {
                peer.disconnect();
            }
        };
        // As a daemon thread, a disconnect that never returns does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** The peer's request to the app's own IQ, answered with the result JSON. */
    public static JSONObject request(XMPPConnection peer, final JSONObject method) throws Exception {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                // The method JSON is escaped so it stays text inside the method element.
                return "<query xmlns=\"" + ChatApi.NS + "\"><method>" + StringUtils.escapeForXML(method.toString())
                        + "</method></query>";
            }
        };
        // The collector is made before sending, so a quick reply is not missed.
        PacketCollector replies = peer.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        peer.sendPacket(iq);
        // This waits up to 10 s. Without a reply it gets null, which then fails at getResult().
        RequestMessage reply = (RequestMessage) replies.nextResult(10000);
        replies.cancel();
        return new JSONObject(reply.getResult());
    }
}
