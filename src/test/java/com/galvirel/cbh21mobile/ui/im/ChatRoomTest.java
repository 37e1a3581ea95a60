/*
 * Exercises the chat against a running XMPP server, with a second account, lisi (u1002), connected
 * from the test while the app is signed in as u1001. setUp resets the server, makes the two users
 * each other's contacts and starts collecting the messages lisi receives; tearDown disconnects
 * lisi and stops the app side. The tests cover text with faces and delivery receipts, chat history
 * kept across the end of the app's process, unread notices and the chat tab's mark, and picture
 * and stock-card messages. Message bodies are JSON, so the assertions read fields of the parsed
 * body.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Instrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs with Chat.SignedIn as the application and with alarm and ringtone shadows; ConscryptMode
 * OFF keeps Robolectric from installing Conscrypt as the security provider.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class, PhoneRingtones.class, PhoneRingtones.Silent.class},
        application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatRoomTest {

    private XMPPConnection lisi;
    // Created in setUp, before any step sends, so no message to lisi is missed; Chat.receive reads
    // from it.
    private PacketCollector lisiInbox;

    @Before
    public void setUp() throws Exception {
        Chat.resetServer();
        // Both directions are set so each user sees the other as a contact.
        Chat.contacts("u1001", "u1002");
        Chat.contacts("u1002", "u1001");
        lisi = Chat.peer("u1002");
        lisiInbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    @After
    public void tearDown() {
        Chat.bye(lisi);
        Chat.stop();
    }

    /** Text with a face goes to lisi with a receipt request; his answer, receipted, shows; both are there after a restart. */
    @Test
    public void sendsAndReceivesTextWithFacesKeptAfterRestart() throws Exception {
        ChatRoomActivity room = Chat.chatWithFriend();
        room.findViewById(R.id.face_switch_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView faces = AppStart.find(room.findViewById(R.id.face_pager), GridView.class);
        // The first face in the grid inserts the tag [不说话] before the typed text, as the body
        // check below shows.
        faces.performItemClick(null, 0, 0);
        EditText input = (EditText) room.findViewById(R.id.input);
        input.append("你好");
        room.findViewById(R.id.send).performClick();

        Message sent = (Message) Chat.receive(lisiInbox);
        // The content holds faces as their text tags, and the invite field carries the sender's
        // name 张三.
        assertEquals("[不说话]你好", new JSONObject(sent.getBody()).getString("content"));
        assertEquals("张三", new JSONObject(sent.getBody()).getString("invite"));
        // The app asks for a delivery receipt on each message it sends.
        assertNotNull(sent.getExtension("request", "urn:xmpp:receipts"));
        // A second of looper time plus half a real second gives any resend time to arrive;
        // pollResult must then find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(500);
        assertNull("sent once", lisiInbox.pollResult());
        final ListView messages = (ListView) room.findViewById(R.id.msg_listView);
        assertEquals(1, messages.getAdapter().getCount());
        TextView bubble = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.content);
        // In the bubble the face tag is drawn as exactly one ImageSpan.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

        // lisi answers asking for a receipt; the app sends it back
        Message answer = Chat.say(lisi, "u1001", Chat.text("好的[呆]"), new DeliveryReceiptRequest());
        // The answer arrives on the connection's thread and shows later, so the row count is
        // awaited.
        Waits.until("the answer shown", new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getCount() == 2;
            }
        });
        Message receipt = (Message) Chat.receive(lisiInbox);
        // The receipt refers to the answer by its packet id.
        assertEquals(answer.getPacketID(), ((DeliveryReceipt) receipt.getExtension("received", "urn:xmpp:receipts")).getId());

        // the chat again after the app's process ended: both messages from the chat database
        room.finish();
        // Chat.stop ends the app side, so the reopened room can only get both messages from the
        // stored chat.
        Chat.stop();
        room = Chat.chatWithFriend();
        final ListView again = (ListView) room.findViewById(R.id.msg_listView);
        Waits.until("the stored messages", new Callable<Boolean>() {
            public Boolean call() {
                return again.getAdapter().getCount() == 2;
            }
        });
        assertEquals("[不说话]你好", text(again, 0));
        // The received face tag is stored and shown as plain text in the content.
        assertEquals("好的[呆]", text(again, 1));
    }

    /** Away from the chat, a message from lisi is notified and marks the chat tab; back on the main screen the mark stays; back from the notice's screen goes to the main screen. */
    @Test
    public void unreadChatNotifiedAndMarkedOnChatTab() throws Exception {
        MainActivity main = AppStart.main();
        Chat.service();
        // Selecting the chat tab and then pausing main puts the contacts screen, opened next, in
        // front.
        main.findViewById(R.id.main_chat_layout).performClick();
        ((Instrumentation) ReflectionHelpers.getField(main, "mInstrumentation")).callActivityOnPause(main);
        ActivityController<ContactsActivity> home = Chat.open(main);
        // Starts the services the app asked for before it goes online.
        Chat.runStarts();
        Chat.online();
        Chat.say(lisi, "u1001", Chat.text("在吗？"));
        final NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until("the recent chat", new Callable<Boolean>() {
            public Boolean call() {
                return home(home).getAdapter().getCount() == 1;
            }
        });
        // While the chat home is in front, the message only updates its recent list and posts no
        // notification.
        assertEquals("no notice while the chat screen shows", 0, shadowOf(notices).getAllNotifications().size());

        home.get().onBackPressed();
        home.pause().stop().destroy();
        ((Instrumentation) ReflectionHelpers.getField(main, "mInstrumentation")).callActivityOnResume(main);
        View mark = main.findViewById(R.id.main_chat_unread_iv);
        // The message is still unread after the chat home is left and main is resumed, so the tab
        // mark shows.
        assertEquals(View.VISIBLE, mark.getVisibility());

        // No chat screen is in front now, so this message is notified.
        Chat.say(lisi, "u1001", Chat.text("还在吗？"));
        Waits.until("the notice", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notices).getNotification(2) != null;
            }
        });
        Notification notice = shadowOf(notices).getNotification(2);
        assertEquals("还在吗？", notice.tickerText.toString());
        // The notice's intent carries lisi's full address: the user id, then @, then the host
        // named by the cbh21.xmpp.host property.
        assertEquals("u1002@" + System.getProperty("cbh21.xmpp.host"),
                shadowOf(notice.contentIntent).getSavedIntent().getDataString());

        // the notice opens the chat home; back from it starts the main screen once
        ContactsActivity fromNotice = org.robolectric.Robolectric.buildActivity(ContactsActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        fromNotice.onBackPressed();
        int mains = 0;
        // Drains every started intent and counts those for MainActivity; back from a chat home
        // opened by the notice must start it exactly once.
        for (Intent started; (started = shadowOf(fromNotice).getNextStartedActivity()) != null; ) {
            mains += MainActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, mains);
    }

    /** A picture from the album goes up to the server and its address to lisi; a stock from the watch list goes as a card with its quote. */
    @Test
    public void sendsPictureThroughUploadAndStockCard() throws Exception {
        ChatRoomActivity room = Chat.chatWithFriend();
        // A real 320x240 JPEG is written with the JVM's ImageIO, so the send path reads actual
        // image bytes and dimensions.
        java.io.File jpeg = new java.io.File(room.getFilesDir(), "beach.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", jpeg);
        room.findViewById(R.id.more_action_btn).performClick();
        room.findViewById(R.id.add_more_zhao_pian_layout).performClick();
        // The album pick is answered with a file URI to that image.
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(jpeg)));
        Message picture = (Message) Chat.receive(lisiInbox);
        JSONObject body = new JSONObject(picture.getBody());
        // picUrls and its pictue_large entry are JSON strings inside the body, so each is parsed
        // again.
        assertEquals("1", body.getString("messageType"));
        JSONObject large = new JSONObject(new JSONObject(body.getString("picUrls")).getString("pictue_large"));
        // The large picture's address comes from the upload, and its size matches the written
        // file.
        assertTrue(large.getString("url").matches("http://api.upload.example/files/chat_\\d+.jpg"));
        assertEquals(320, large.getInt("width"));
        assertEquals(240, large.getInt("height"));
        final ListView messages = (ListView) room.findViewById(R.id.msg_listView);
        // The progress indicator in row 0 hides once the upload and the send are done.
        Waits.until("the progress to end", new Callable<Boolean>() {
            public Boolean call() {
                return Chat.row(messages, 0).findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });

        room.findViewById(R.id.more_action_btn).performClick();
        room.findViewById(R.id.add_more_gu_piao_layout).performClick();
        com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo stock = new com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo();
        stock.marketId = "600000";
        stock.marketName = "浦发银行";
        stock.type = 1;
        // The stock picker's result carries the chosen StockDetailsInfo under the key stock.
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("stock", stock));
        body = new JSONObject(((Message) Chat.receive(lisiInbox)).getBody());
        assertEquals("3", body.getString("messageType"));
        // The card message carries the stock's id and name under KId and KName.
        assertEquals("600000", body.getString("KId"));
        assertEquals("浦发银行", body.getString("KName"));
        final View card = Chat.row(messages, 1);
        // The quote fills in after the card row shows, so the test waits for the latest price.
        Waits.until("the card's quote", new Callable<Boolean>() {
            public Boolean call() {
                return "8.02".equals(((TextView) card.findViewById(R.id.newest_value)).getText().toString());
            }
        });
        assertEquals("2.17%  +0.17", ((TextView) card.findViewById(R.id.change)).getText().toString());
    }

    // Returns the first ListView found depth first in the contacts screen's window.
    private static ListView home(ActivityController<ContactsActivity> home) {
        return AppStart.find(home.get().getWindow().getDecorView(), ListView.class);
    }

    // Builds a fresh row view from the adapter and reads its content text.
    private static String text(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.content)).getText().toString();
    }

}
