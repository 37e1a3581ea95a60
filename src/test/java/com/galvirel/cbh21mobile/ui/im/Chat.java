package com.galvirel.cbh21mobile.ui.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.interfaces.XMPPInterface;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.im.smack.RequestMessage;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ChatApi;
import stubserver.Data;
import stubserver.Users;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of the chat: the account on the phone, the one chat service, and another user's client. */
public class Chat {

    private static ServiceController<XMPPService> service;

    /** Stores the account as LoginActivity does after log-in and BindPhonActivity after binding the phone. */
    public static void signIn(Context phone, String uuid, boolean phoneBound) throws Exception {
        Map<String, String> user = Data.find(Users.all(), "uuid", uuid);
        SharedPreferencesUtil account = new SharedPreferencesUtil(phone, "account_info");
        account.putString("user_info", new JSONObject(Users.info(user)).toString());
        account.putString("user_token", user.get("token"));
        account.putString("user_id", uuid);
        if (phoneBound) {
            account.putString(uuid, user.get("phone"));
        }
    }

    /** A phone on which the user had logged in (and bound his phone) before the app starts. */
    public static class SignedIn extends CBH21Application {
        @Override
        public void onCreate() {
            try {
                signIn(this, "u1001", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** The chat service as Android keeps it: one instance, which binding reaches and starting hands intents to. */
    public static XMPPService service() {
        if (service == null) {
            service = Robolectric.buildService(XMPPService.class).create();
            CBH21Application app = CBH21Application.getInstance();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                    service.get().onBind(new Intent(app, XMPPService.class)));
        }
        return service.get();
    }

    /** Hands the intents the app started the chat service with to the one service (other services are left). */
    public static void runStarts() {
        service();
        Intent intent;
        while ((intent = shadowOf(CBH21Application.getInstance()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(XMPPService.class.getName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static XMPPInterface xmpp() {
        return ((XMPPService.XMPPBider) service().onBind(null)).getImpl();
    }

    public static void online() throws Exception {
        Waits.until("the chat connection", new Callable<Boolean>() {
            public Boolean call() {
                return xmpp().getConnectionStatus() == ConnectionState.ONLINE;
            }
        });
    }

    /** Stops the chat service (at the end of a test, or as the phone does when the app's process ends). */
    public static void stop() {
        if (service != null) {
            service.destroy();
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
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Another user of the chat: a plain Smack client on the same server. */
    public static XMPPConnection peer(String uuid) throws Exception {
        Map<String, String> user = Data.find(Users.all(), "uuid", uuid);
        ProviderManager.getInstance().addIQProvider("query", ChatApi.NS, new RequestMessage.Provider());
        ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("cbh21.xmpp.host"), 61205);
        config.setSendPresence(true);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(uuid, user.get("token"), "peer");
        return connection;
    }

    /** The peer's request to the app's own IQ, answered with the result JSON. */
    public static JSONObject request(XMPPConnection peer, final JSONObject method) throws Exception {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"" + ChatApi.NS + "\"><method>" + StringUtils.escapeForXML(method.toString())
                        + "</method></query>";
            }
        };
        PacketCollector replies = peer.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        peer.sendPacket(iq);
        RequestMessage reply = (RequestMessage) replies.nextResult(10000);
        replies.cancel();
        return new JSONObject(reply.getResult());
    }
}
