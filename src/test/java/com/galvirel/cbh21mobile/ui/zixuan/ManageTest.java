/*
 * Manages the watch list by moving a row to the top, dragging a row by its handle, deleting a row
 * and opening warning settings. It then checks that leaving the manager sends the list with
 * selfStockBatchManage and that the watch list reloads it in that order. One test starts logged
 * out with one locally saved stock and follows the log-in prompt from the warning icon, expecting
 * the account's list to replace the local one. Another starts from a stored account list and
 * checks that one deletion removes only that stock on the server.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;

import android.widget.EditText;

import com.galvirel.cbh21mobile.ui.account.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.galvirel.cbh21mobile.AppStart.next;
import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Managing the watch list (SelfManageActitity): to the top, dragging, deleting, the warning icon. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ManageTest {

    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    /**
     * Codes are read from the adapter, not from the views, so rows scrolled off screen still
     * count.
     */
    private static List<String> shown(ListView rows) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            codes.add(((StockDetailsInfo) rows.getAdapter().getItem(i)).marketId);
        }
        return codes;
    }

    private static View row(ListView rows, int position) {
        // A ListView has children only for its visible rows, so the adapter position is shifted by
        // the first visible one. For example, position 2 with first visible 1 is child 1.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    @Test
    public void reorderedAndDeletedStocksAreTheUsersListAfterward() throws Exception {
        logIn();
        OptionalActivity list = watchList();
        listKept();
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnLeft());
        SelfManageActitity manage = next(list, SelfManageActitity.class);
        ListView rows = (ListView) manage.findViewById(R.id.list);
        assertEquals(Arrays.asList("600000", "600036", "000001"), shown(rows));

        // 上证指数 to the top; 浦发银行 dragged by its handle below 招商银行; 招商银行's delete icon
        tap(row(rows, 2).findViewById(R.id.to_top));
        assertEquals(Arrays.asList("000001", "600000", "600036"), shown(rows));
        dragRow(rows, 1, 2);
        assertEquals(Arrays.asList("000001", "600036", "600000"), shown(rows));
        // Delete is pressed with touch instead of tap. At this point row 1 is 600036.
        touch(row(rows, 1).findViewById(R.id.delet));
        assertEquals(Arrays.asList("000001", "600000"), shown(rows));

        // the warning icon of a row opens its warning settings
        tap(row(rows, 1).findViewById(R.id.warning));
        WarningActivity warning = next(manage, WarningActivity.class);
        assertEquals("600000", ((StockDetailsInfo) warning.getIntent().getSerializableExtra("info")).marketId);

        // leaving sends the list; the watch list shows it in this order
        int before = requests("selfStockBatchManage").size();
        // Pausing the manager sends the list. The count taken before lets answered wait for that
        // request and its reply, and usersList then reads the server's copy for u1001.
        pause(manage);
        answered("selfStockBatchManage", before);
        assertEquals(Arrays.asList("000001", "600000"), usersList("u1001"));
        before = requests("selfMarketIndexList").size();
        // Resuming the watch list makes it ask selfMarketIndexList again, so the order shown comes
        // from the server.
        resume(list);
        answered("selfMarketIndexList", before);
        assertEquals(Arrays.asList("000001", "600000"), codes(list));
    }

    @Test
    public void warningIconLoggedOutAsksToLogInAndTheListBecomesTheUsers() throws Exception {
        StockDetailsInfo saved = new StockDetailsInfo();
        saved.marketId = "600519";
        saved.marketName = "贵州茅台";
        saved.type = 1;
        // The stock is saved into the local table while logged out, so the watch list shows only
        // 600519.
        SelfStockDBHelper.getInstance(CBH21Application.getInstance()).update(saved);
        OptionalActivity list = watchList();
        assertEquals(Arrays.asList("600519"), codes(list));
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnLeft());
        SelfManageActitity manage = next(list, SelfManageActitity.class);
        ListView rows = (ListView) manage.findViewById(R.id.list);

        // logged out, the warning icon asks to log in first
        tap(row(rows, 0).findViewById(R.id.warning));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(manage.getString(R.string.stock_hint_desc), shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button starts the login screen for a result with request code 102.
        assertEquals(102, shadowOf(manage).peekNextStartedActivityForResult().requestCode);
        final LoginActivity login = next(manage, LoginActivity.class);
        ((EditText) login.findViewById(R.id.user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        tap(login.findViewById(R.id.login));
        // The wait is on the login screen finishing itself, not on a fixed delay.
        until("the log-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        // back on the watch list: the user's list, not the one saved logged out
        pause(manage);
        int before = requests("selfMarketIndexList").size();
        resume(list);
        answered("selfMarketIndexList", before);
        // After logging in, the list is the account's three stocks, and 600519 is gone.
        assertEquals(Arrays.asList("600000", "600036", "000001"), codes(list));
    }

    @Test
    public void aListLongerThanTenStaysWholeOnTheServerAfterADeletion() throws Exception {
        AppStart.account("u1002", "u1002", "tk-u1002", null);
        // The server's list before any change is the baseline: after row 0 is deleted, the server
        // must hold all of it except the first entry.
        List<String> stored = usersList("u1002");
        OptionalActivity list = watchList();
        listKept();
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnLeft());
        SelfManageActitity manage = next(list, SelfManageActitity.class);
        touch(row((ListView) manage.findViewById(R.id.list), 0).findViewById(R.id.delet));
        int before = requests("selfStockBatchManage").size();
        pause(manage);
        answered("selfStockBatchManage", before);
        assertEquals(stored.subList(1, stored.size()), usersList("u1002"));
    }

    /** Drags a row by its handle onto another row's place. */
    private static void dragRow(ListView rows, int from, int to) {
        // Presses the centre of the handle in screen coordinates, moves straight down with x kept
        // to the vertical centre of the target row, and lifts. The events are stamped t, t+50 and
        // t+100 and are sent to the root view, so the list sees the whole gesture as it would on
        // screen.
        View handle = row(rows, from).findViewById(R.id.hand_id);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] target = new int[2];
        row(rows, to).getLocationOnScreen(target);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        float toY = target[1] + row(rows, to).getHeight() / 2f;
        View window = rows.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }
}
