/*
 * Runs a group chat end to end against the stub server. zhangsan creates a group from picked
 * contacts, lisi joins over his own XMPP connection and says hello, and zhangsan answers. zhangsan
 * then adds zhaoliu from the group settings and quits. setUp copies the first stub user twice for
 * wangwu and zhaoliu, resets the server, makes all four uuids contacts, and opens lisi's
 * connection with a collector for his messages. tearDown closes the peer and removes the two
 * copies from the shared user list.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ChatApi;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ringtone shadows make getRingtone return an instance whose play does nothing, on top of the
 * tab-host and alarm shadows.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class, PhoneRingtones.class, PhoneRingtones.Silent.class},
        application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupChatTest {

    private XMPPConnection lisi;
    // This collector queues every Message packet lisi receives after setUp, so the invitation sent
    // later is not missed.
    private PacketCollector lisiInbox;
    private Map<String, String> wangwu;
    // These are the same map objects that were added to Users, kept so tearDown can remove exactly
    // those objects.
    private Map<String, String> zhaoliu;

    @Before
    public void setUp() throws Exception {
        // a group needs more people: two more registered users, friends of zhangsan
        wangwu = user("wangwu", "u1003", "王五", "13800000003");
        zhaoliu = user("zhaoliu", "u1004", "赵六", "13800000004");
        Chat.resetServer();
        // The two extra records are added to Users before the server is reset and the four uuids
        // are made contacts.
        Chat.contacts("u1001", "u1002", "u1003", "u1004");
        lisi = Chat.peer("u1002");
        lisiInbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        Chat.bye(lisi);
        Chat.stop();
        // Removes the added records from the shared static list, so the list holds only what it
        // held before this test.
        Users.all().remove(wangwu);
        Users.all().remove(zhaoliu);
    }

    /** Creates a group with lisi and wangwu, talks in it, adds zhaoliu, then quits it. */
    @Test
    public void createTalkAddMemberAndQuitGroup() throws Exception {
        ContactsActivity home = Chat.home();
        Waits.until("the contacts", new Callable<Boolean>() {
            public Boolean call() {
                // Three friends (lisi, wangwu, zhaoliu) must be loaded before the chooser opens,
                // so it shows all three rows.
                return Chat.xmpp().getFriends().size() == 3;
            }
        });
        home.mTitleBar.getmBtnRight().performClick();
        ChooseContactsActivity choose = Chat.next(home);
        pick(choose, 0);
        // Rows 0 and 1 are lisi and wangwu. The name check below accepts either order.
        pick(choose, 1);
        choose.findViewById(R.id.title_reply_text).performClick();
        // the screen is left (and unbinds the service) before the server answers
        ((Instrumentation) ReflectionHelpers.getField(choose, "mInstrumentation")).callActivityOnPause(choose);
        // waitStarted waits for the chooser to start the room, and Chat.open gives a controller
        // for the started ChatRoomActivity.
        ActivityController<ChatRoomActivity> roomController = Chat.open(Chat.waitStarted(choose));
        ChatRoomActivity room = roomController.get();
        final String roomJid = room.getIntent().getStringExtra("jid");
        // The type extra must be 1. A missing extra would read as the default 0.
        assertEquals(1, room.getIntent().getIntExtra("type", 0));
        final String name = room.getIntent().getStringExtra("alias");
        // The alias is the creator and both members, then the head count, for example
        // 张三、李四、王五(3人), or with the middle two swapped.
        assertTrue(name, name.matches("张三、(李四、王五|王五、李四)\\(3人\\)"));

        // lisi gets the invitation, joins, says hello
        JSONObject invite = new JSONObject(((Message) Chat.receive(lisiInbox)).getBody());
        // The invitation arrives as a JSON body with messageType 99, and the group name under
        // invite.
        assertEquals("99", invite.getString("messageType"));
        assertEquals(name, invite.getString("invite"));
        MultiUserChat lisiRoom = new MultiUserChat(lisi, roomJid);
        // lisi's room nickname is his JID form u1002@service, the same form zhangsan's messages
        // are checked against below.
        lisiRoom.join("u1002@" + lisi.getServiceName());
        // Chat.text builds a message object, and its JSON is sent as the body, the same format the
        // app parses.
        lisiRoom.sendMessage(Chat.text("大家好").buildJson().toString());
        final ListView messages = (ListView) room.findViewById(R.id.msg_listView);
        Waits.until("lisi's message in the group", new Callable<Boolean>() {
            public Boolean call() {
                return Chat.rows(messages).contains("大家好");
            }
        });
        // The row also carries the sender's nickname 李四, not just the text.
        assertTrue(Chat.rows(messages), Chat.rows(messages).contains("李四"));

        // zhangsan answers in the group
        ((TextView) room.findViewById(R.id.input)).setText("欢迎");
        room.findViewById(R.id.send).performClick();
        Message answer;
        do {
            // Loops because the collector can hold other group messages first, such as lisi's own
            // hello reflected by the room. Only a body containing 欢迎 ends the loop.
            answer = (Message) Chat.receive(lisiInbox);
        } while (!answer.getBody().contains("欢迎"));
        assertEquals(Message.Type.groupchat, answer.getType());
        // The sender is the room JID plus zhangsan's room nickname u1001@service.
        assertEquals(roomJid + "/u1001@" + lisi.getServiceName(), answer.getFrom());

        // the group's settings: members, then zhaoliu added through the "+" tile
        ((com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout) room.findViewById(R.id.title_bar)).getmBtnRight().performClick();
        ActivityController<MessageSettingActivity> settings = Chat.open(room);
        final GridView members = (GridView) settings.get().findViewById(R.id.message_setting_gridview);
        Waits.until("the members", new Callable<Boolean>() {
            public Boolean call() {
                // Four tiles means three members plus the "+" tile.
                return members.getAdapter() != null && members.getAdapter().getCount() == 4;
            }
        });
        // Position 3 is the last tile, the "+" one. The click needs no view.
        members.performItemClick(null, 3, 3);
        final ChooseContactsActivity add = Chat.next(settings.get());
        // Row 2 is zhaoliu, the one friend not yet in the group.
        pick(add, 2);
        add.findViewById(R.id.title_reply_text).performClick();
        Waits.until("zhaoliu added", new Callable<Boolean>() {
            public Boolean call() {
                // the server adds him before it answers; the screen sets its result on the answer
                return ChatApi.ROOMS.get(roomJid).members.contains("u1004") && add.isFinishing();
            }
        });
        // Hands the finished chooser's result to the settings screen, which then shows the new
        // member.
        Chat.returnResult(add, settings.get());
        Waits.until("five tiles", new Callable<Boolean>() {
            public Boolean call() {
                // Five tiles means four members plus "+".
                return members.getAdapter().getCount() == 5;
            }
        });

        // quit: the chat closes and the group is gone from the recent chats
        settings.get().findViewById(R.id.btn_action).performClick();
        // Confirms the quit in the alert the action button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the quit", new Callable<Boolean>() {
            public Boolean call() {
                return settings.get().isFinishing();
            }
        });
        // Passing the settings screen's result to the room makes the room finish too.
        Chat.returnResult(settings.get(), room);
        assertTrue(room.isFinishing());
        // zhangsan is no longer a member of the room on the server.
        assertFalse(ChatApi.ROOMS.get(roomJid).members.contains("u1001"));
    }

    /** Ticks the contact of that row in the choosing list. */
    private static void pick(Activity choose, int position) {
        ListView list = AppStart.find(AppStart.find(choose.getWindow().getDecorView(),
                StickyListHeadersListView.class), ListView.class);
        // Chat.row gives the view drawn for that position, and its checkbox click ticks the
        // contact.
        Chat.row(list, position).findViewById(R.id.checkbox).performClick();
    }

    private static Map<String, String> user(String name, String uuid, String nick, String phone) throws Exception {
        // Copies every field of the first stub user, in key order, then overrides the identity
        // fields. The token is "tk-" plus the uuid, for example tk-u1003. The record is added to
        // the shared list and also returned.
        Map<String, String> u = new LinkedHashMap<String, String>(Users.all().get(0));
        u.put("userName", name);
        u.put("uuid", uuid);
        u.put("token", "tk-" + uuid);
        u.put("nickName", nick);
        u.put("phone", phone);
        Users.all().add(u);
        return u;
    }
}
