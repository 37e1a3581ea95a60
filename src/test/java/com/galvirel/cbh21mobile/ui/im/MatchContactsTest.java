/*
 * Checks matching the phone's address book against the server. setUp resets the server, installs
 * PhoneBook under the contacts authority and grants READ_CONTACTS. The test opens the match screen
 * from the add-friend screen and asserts which numbers were sent and how the two results are
 * shown. It then checks that adding the found user relabels his row.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class}, application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MatchContactsTest {

    @Before
    public void setUp() {
        Chat.resetServer();
        // Every contacts query the app makes now gets PhoneBook's fixed rows.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // The grant is on the application, so the app's permission check passes when it reads
        // contacts.
        shadowOf(CBH21Application.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        Chat.stop();
    }

    /** The phone's mobile numbers (not his own) are matched: lisi can be added, the other is invited; lisi added. */
    @Test
    public void matchesPhoneBookAndAddsFoundUser() throws Exception {
        ContactsActivity home = Chat.home();
        home.findViewById(R.id.contacts).performClick();
        home.mTitleBar.getmBtnRight().performClick();
        AddFriendActivity add = Chat.next(home);
        add.findViewById(R.id.add_friend_contacts_layout).performClick();
        MatchContactsActivity match = Chat.next(add);
        final ListView list = AppStart.find(AppStart.find(match.getWindow().getDecorView(),
                StickyListHeadersListView.class), ListView.class);
        Waits.until("the matched phone book", new Callable<Boolean>() {
            public Boolean call() {
                // Two rows are expected: the two mobile entries of the four in PhoneBook.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // Numbers are sent as digits only. "+86 138-0000-0002" becomes 13800000002 and "139 0000
        // 0009" becomes 13900000009. The user's own 13800000001 and the landline are left out. The
        // regex keeps only the phone parameter of the last matchContacts request.
        assertEquals("13800000002,13900000009",
                AppStart.lastRequest("matchContacts").replaceAll(".*phone=([0-9,]+).*", "$1"));
        // 老李 can be added, so his row shows +添加. 王老师 can only be invited.
        assertEquals("L 老李 +添加\nW 王老师 邀请\n", Chat.rows(list));

        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        ContactsDetailActvity detail = Chat.next(match);
        detail.findViewById(R.id.btn_action).performClick();
        Waits.until("lisi added", new Callable<Boolean>() {
            public Boolean call() {
                // The detail screen finishes once the add succeeds.
                return detail.isFinishing();
            }
        });
        Chat.returnResult(detail, match);
        // Once the result reaches the match screen, row 0's add label reads 已添加.
        assertEquals("已添加", ((TextView) Chat.row(list, 0).findViewById(R.id.add)).getText().toString());
    }
}
