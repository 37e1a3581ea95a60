/*
 * Walks from the chat home through a contact's detail screen into the chat and its settings. The
 * app starts already signed in with a bound phone, the stub server lists u1002 as the only friend
 * of u1001, and a plain Smack client signed in as u1002 plays that friend. The test sets a remark
 * and checks that it shows both on the detail screen and in the contact list. It then mutes the
 * contact, checks the muted marker on the recent-chat row when the peer writes, and clears the
 * history from the settings. Both the open chat and the local message database are checked to be
 * empty afterwards.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.Dialog;
import android.content.DialogInterface;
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
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class, PhoneRingtones.class, PhoneRingtones.Silent.class},
        application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatSettingsTest {

    // The second user's own client connection, opened in setUp and closed in tearDown.
    private XMPPConnection lisi;

    @Before
    public void setUp() throws Exception {
        Chat.resetServer();
        // Must come after resetServer, which empties CONTACTS; it leaves u1002 as the only friend
        // of u1001.
        Chat.contacts("u1001", "u1002");
        lisi = Chat.peer("u1002");
    }

    @After
    public void tearDown() {
        // Disconnects on a daemon thread, because Smack's disconnect blocks until its reader
        // thread stops.
        Chat.bye(lisi);
        Chat.stop();
    }

    /**
     * The contact's detail (from the server's user info) takes a remark; from there the chat, whose settings
     * mute lisi and clear the history.
     */
    @Test
    public void contactDetailRemarkThenMuteAndClearChat() throws Exception {
        ContactsActivity home = Chat.home();
        ListView contacts = Chat.contactList(home, 1);
        // Position 0 is the single friend, since contactList waited for exactly one row.
        contacts.getOnItemClickListener().onItemClick(contacts, null, 0, 0);
        final ContactsDetailActvity detail = Chat.next(home);
        // The name comes from the server's user info, which arrives asynchronously, so the test
        // waits instead of reading it at once.
        Waits.until("the user info", new Callable<Boolean>() {
            public Boolean call() {
                return "lisi".equals(((TextView) detail.findViewById(R.id.tv_contactsName)).getText().toString());
            }
        });
        assertEquals("开始聊天", ((TextView) detail.findViewById(R.id.btn_action)).getText().toString());

        detail.findViewById(R.id.ib_remark).performClick();
        Dialog remarkDialog = ShadowDialog.getLatestDialog();
        ((EditText) remarkDialog.findViewById(R.id.edittext)).setText("老李");
        remarkDialog.findViewById(R.id.confirm).performClick();
        // Uses endsWith because the remark field shows the remark after other text.
        Waits.until("the remark", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) detail.findViewById(R.id.tv_remark)).getText().toString().endsWith("老李");
            }
        });
        // The remark must also reach the contact list on the home screen, which is still alive
        // behind the detail.
        Waits.until("the contacts list renamed", new Callable<Boolean>() {
            public Boolean call() {
                return Chat.rows(contacts).contains("老李");
            }
        });

        detail.findViewById(R.id.btn_action).performClick();
        // Uses open rather than next, so the test keeps the controller and can pause, stop and
        // destroy the room itself later.
        ActivityController<ChatRoomActivity> roomController = Chat.open(detail);
        ChatRoomActivity room = roomController.get();
        ((TitleBarLayout) room.findViewById(R.id.title_bar)).getmBtnRight().performClick();
        final MessageSettingActivity settings = Chat.next(room);
        final GridView members = (GridView) settings.findViewById(R.id.message_setting_gridview);
        // Two tiles: the one member and the add tile.
        Waits.until("lisi and the + tile", new Callable<Boolean>() {
            public Boolean call() {
                return members.getAdapter() != null && members.getAdapter().getCount() == 2;
            }
        });

        // mute lisi: his chat in the recent chats is marked as muted
        settings.findViewById(R.id.message_setting_newest_notify_slip).performClick();
        settings.finish();
        // The settings and the chat room are closed before the peer writes, so the message arrives
        // while no chat screen is showing.
        roomController.pause().stop().destroy();
        Chat.say(lisi, "u1001", Chat.text("在吗？"));
        // The first ListView under the home's window, taken here as the recent-chats list.
        final ListView recent = AppStart.find(home.getWindow().getDecorView(), ListView.class);
        Waits.until("lisi's chat", new Callable<Boolean>() {
            public Boolean call() {
                return recent.getAdapter().getCount() == 1;
            }
        });
        // Chat.row idles the main looper after building the row, so the adapter's posted changes
        // apply before the marker is read.
        assertEquals(View.VISIBLE, Chat.row(recent, 0).findViewById(R.id.block).getVisibility());

        // clear the history from the chat's settings: the chat shows nothing more
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        ChatRoomActivity again = Chat.next(home);
        final ListView messages = (ListView) again.findViewById(R.id.msg_listView);
        // The peer's earlier message was stored, so the reopened chat loads one message.
        Waits.until("the stored message", new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getCount() == 1;
            }
        });
        ((TitleBarLayout) again.findViewById(R.id.title_bar)).getmBtnRight().performClick();
        MessageSettingActivity settings2 = Chat.next(again);
        settings2.findViewById(R.id.newest_clear_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the settings screen's result to the chat as the system would; the list is
        // expected to be empty right after.
        Chat.returnResult(settings2, again);
        assertEquals(0, messages.getAdapter().getCount());
        // The query covers the peer's JID from time 0 to Long.MAX_VALUE, which is the whole
        // history. The deletion may finish later, so the test polls.
        Waits.until("the history gone", new Callable<Boolean>() {
            public Boolean call() {
                return Chat.xmpp().getDatabaseManager().queryChatMessages(
                        "u1002@" + System.getProperty("cbh21.xmpp.host"), 0, Long.MAX_VALUE).getCount() == 0;
            }
        });
    }
}
