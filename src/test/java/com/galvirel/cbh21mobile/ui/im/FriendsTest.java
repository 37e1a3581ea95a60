/*
 * Drives the signed-in app through the friend screens against a stub chat server, with a second
 * XMPP connection for u1002 acting as lisi. setUp resets the server before opening that peer
 * connection, and tearDown closes it and stops the chat setup. The one test searches, adds lisi,
 * has lisi accept through JSON roster requests, then deletes him. It checks the contacts list, the
 * toasts and lisi's roster on the server at each step. The search helper types a keyword and
 * presses the search button.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the app's runner with the tab-host shadow and the PhoneAlarms shadow, which ignores alarms
 * set or cancelled with no PendingIntent. The application starts signed in as zhangsan, u1001, as
 * the roster requests below assume.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class}, application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendsTest {

    // lisi's own connection, used to act as him and to query his roster; a new one is opened for
    // each test.
    private XMPPConnection lisi;

    @Before
    public void setUp() throws Exception {
        Chat.resetServer();
        // The peer connects only after the reset, so his session starts on the reset server.
        lisi = Chat.peer("u1002");
    }

    @After
    public void tearDown() {
        Chat.bye(lisi);
        Chat.stop();
    }

    /** Searches lisi, adds him; lisi accepts by adding back; zhangsan deletes him again. */
    @Test
    public void searchAddAcceptedThenDeleteFriend() throws Exception {
        // The rows are read from the plain ListView inside the sticky-headers wrapper, the view
        // that Chat.rows turns into text.
        ContactsActivity home = Chat.home();
        final ListView contacts = AppStart.find(AppStart.find(home.getWindow().getDecorView(),
                StickyListHeadersListView.class), ListView.class);
        home.findViewById(R.id.contacts).performClick();
        home.mTitleBar.getmBtnRight().performClick();
        // Opening the contacts page and pressing the title bar's right button starts the
        // add-friend screen, which Chat.next returns.
        AddFriendActivity add = Chat.next(home);

        // nobody by that name
        search(add, "zhouqi");
        // The answer comes back asynchronously, so the test polls for it. The title itself is
        // compared because an untitled dialog can be the latest one first.
        Waits.until("the answer 该用户不存在", new Callable<Boolean>() {
            public Boolean call() {
                // a dialog without a title may show before the answer's
                return ShadowAlertDialog.getLatestAlertDialog() != null && "该用户不存在".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });

        search(add, "lisi");
        // waitStarted lets the add screen's asynchronous search start the detail screen before
        // Chat.next takes it.
        ContactsDetailActvity detail = Chat.next(Chat.waitStarted(add));
        // The detail button's label shows that lisi is not yet a friend.
        assertEquals("添加到通讯录", ((TextView) detail.findViewById(R.id.btn_action)).getText().toString());
        detail.findViewById(R.id.btn_action).performClick();
        Waits.until("the friend added", new Callable<Boolean>() {
            public Boolean call() {
                return "添加成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        add.finish();
        Waits.until("lisi in the contacts", new Callable<Boolean>() {
            public Boolean call() {
                // Each row is its texts joined by spaces and ended by a newline: heading L, then
                // lisi's nickname.
                return Chat.rows(contacts).equals("L 李四\n");
            }
        });

        // lisi accepts: he adds zhangsan back, and has him as a friend too
        JSONObject accept = new JSONObject().put("method", "user/rosterCreateUser").put("uuid", "u1002")
                .put("fuuid", "u1001");
        // An error of "0" is the expected answer to lisi's request to add zhangsan back.
        assertEquals("0", Chat.request(lisi, accept).getString("error"));
        JSONObject lisiFriends = Chat.request(lisi, new JSONObject().put("method", "user/rosterGetUsers")
                .put("uuid", "u1002"));
        // lisi's first roster entry is zhangsan, so the friendship now exists on his side too.
        assertEquals("张三", lisiFriends.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("nickName"));

        // zhangsan deletes lisi: long press, delete, confirm
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.list);
        // Position 2 of the long-press menu is the delete item. getView builds a real row view for
        // the click.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        // Idling the main looper lets the menu click post the confirmation alert before its
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("lisi gone from the contacts", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getAdapter().getCount() == 0;
            }
        });
        assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
        lisiFriends = Chat.request(lisi, new JSONObject().put("method", "user/rosterGetUsers").put("uuid", "u1002"));
        // lisi's roster is empty, so the deletion also removed the friendship on his side.
        assertEquals(0, lisiFriends.getJSONObject("data").getJSONArray("list").length());
    }

    private static void search(AddFriendActivity add, String keyword) {
        // The EditText sits inside the search field's layout and is found there. The answer comes
        // later, so callers wait for it.
        AppStart.find(add.findViewById(R.id.add_friend_search_edit), EditText.class).setText(keyword);
        add.findViewById(R.id.btn_search).performClick();
    }
}
