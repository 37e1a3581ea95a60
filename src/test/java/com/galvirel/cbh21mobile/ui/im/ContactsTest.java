/*
 * Checks the chat home with one friend on the stub server. The contact list groups friends under
 * their name's pinyin initial, with a section index and a side bar. Search filters by characters
 * or by pinyin initials, and clearing it restores the list. A message sent by the peer client then
 * creates an unread recent-chat row and shows the tips view. The setup records the friend only
 * after resetting the server, and the teardown disconnects the peer and stops the service.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.adapter.RecentChatAdapter;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;
import com.galvirel.cbh21mobile.ui.im.view.CustomEditText;
import com.galvirel.cbh21mobile.ui.im.view.Sidebar;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class}, application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest {

    private XMPPConnection lisi;

    @Before
    public void setUp() throws Exception {
        Chat.resetServer();
        // Must follow resetServer, which empties CONTACTS; u1002 becomes the only friend of u1001.
        Chat.contacts("u1001", "u1002");
        lisi = Chat.peer("u1002");
    }

    @After
    public void tearDown() {
        Chat.bye(lisi);
        Chat.stop();
    }

    /** The chat home lists the friends the server gives under their pinyin letter, searches them, and shows new chats. */
    @Test
    public void chatHomeListsContactsByLetterAndRecentChats() throws Exception {
        ContactsActivity home = Chat.home();
        final ListView contacts = Chat.contactList(home, 1);
        View root = home.getWindow().getDecorView();
        // Chat.rows replaces line breaks inside a row with spaces, so the section letter and the
        // name share one line.
        assertEquals("L 李四\n", Chat.rows(contacts));
        // The sticky list's adapter is read as a SectionIndexer; one friend under L gives exactly
        // one section.
        assertEquals("[L]", Arrays.toString(((android.widget.SectionIndexer) AppStart.find(root,
                StickyListHeadersListView.class).getAdapter()).getSections()));
        assertEquals(View.VISIBLE, AppStart.find(root, Sidebar.class).getVisibility());

        // search: by name, then by pinyin initials, then nothing found
        CustomEditText search = AppStart.find(root, CustomEditText.class);
        // Each call waits for the filtered count: one for characters of the name, one for the
        // initials, none for an unknown name. An empty text brings back the full list.
        searchFor(search, contacts, "李", 1);
        searchFor(search, contacts, "LS", 1);
        searchFor(search, contacts, "王", 0);
        searchFor(search, contacts, "", 1);

        // a message from lisi makes a recent chat, unread
        Chat.say(lisi, "u1001", Chat.text("在吗？"));
        final ListView recent = recentList(root);
        Waits.until("the recent chat", new Callable<Boolean>() {
            public Boolean call() {
                return recent.getAdapter().getCount() == 1;
            }
        });
        // Expects the name, the today label, an hh:mm time and the message text; the first
        // argument shows the actual rows when the match fails.
        assertTrue(Chat.rows(recent), Chat.rows(recent).matches("李四 今天 \\d\\d:\\d\\d 在吗？\n"));
        assertEquals(View.VISIBLE, recent.getAdapter().getView(0, null, recent).findViewById(R.id.msg_unread_count)
                .getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tips).getVisibility());
    }

    private static ListView recentList(View root) {
        ListView first = AppStart.find(root, ListView.class);
        // Gives null when the first ListView found is not backed by RecentChatAdapter.
        return first.getAdapter() instanceof RecentChatAdapter ? first : null;
    }

    private static void searchFor(CustomEditText search, final ListView contacts, String text, final int rows)
            throws Exception {
        // The custom view wraps an EditText, and the text goes into that inner field.
        AppStart.find(search, android.widget.EditText.class).setText(text);
        // Filtering may apply after setText returns, so the test polls the count instead of
        // reading it once.
        Waits.until("the search for " + text, new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getAdapter().getCount() == rows;
            }
        });
    }
}
