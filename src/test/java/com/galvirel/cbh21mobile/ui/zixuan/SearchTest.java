/*
 * Drives the stock search screen, reached from the watch list's title-bar right button, with the
 * custom keyboards and each result's add/delete button. It then checks what leaving the search
 * sends to the server and what the watch list shows afterwards. The first test logs in and waits
 * for the locally kept list before searching, so that tapping a stock already in the list removes
 * it. The second test opens the watch list in pick mode without logging in and follows the chosen
 * stock back through both activities. Waits go through Zixuan's until and answered, which poll a
 * condition.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.keyboard.LeftKeyBoardView;
import com.galvirel.cbh21mobile.ui.keyboard.MainKeyBoardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.galvirel.cbh21mobile.AppStart.next;
import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching a stock with the stock keyboard (OptionalSearchActivity) and adding or removing it. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class SearchTest {

    @Before
    public void fresh() throws Exception {
        // Resets the stub server's watch lists and deletes the copied stock database, so each test
        // starts from the same lists.
        freshInstall();
    }

    private static String shown(ListView results, int i) {
        // The cast assumes the search adapter holds StockDetailsInfo items; only the market name
        // is read.
        return ((StockDetailsInfo) results.getAdapter().getItem(i)).marketName;
    }

    @Test
    public void typedCodeOrPinyinFindsAStockToAddOrRemove() throws Exception {
        logIn();
        OptionalActivity list = watchList();
        // Waits until the user's list is written locally before the search opens, so the
        // add/delete button of a listed stock removes it instead of adding it.
        listKept();
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnRight());
        final OptionalSearchActivity search = next(list, OptionalSearchActivity.class);
        MainKeyBoardView keys = (MainKeyBoardView) search.findViewById(R.id.keyboard);
        LeftKeyBoardView prefixes = (LeftKeyBoardView) search.findViewById(R.id.left_keyboard);
        final ListView results = (ListView) search.findViewById(R.id.list);
        EditText input = (EditText) search.findViewById(R.id.et_inputStock);

        // a code no stock has finds nothing; deleted back, 600030 finds 中信证券
        press(prefixes, "600");
        // The prefix key enters 600 and this key adds one digit, giving 6009, which no stock has;
        // the assert checks the input field before the result list is waited on.
        press(keys, "9");
        assertEquals("6009", input.getText().toString());
        // Results arrive asynchronously, so count builds a condition that until re-checks rather
        // than reading the adapter once.
        until("no match", count(results, 0));
        // 删除 takes off the last character, turning 6009 back into 600, so the next three digits
        // make 600030.
        press(keys, "删除");
        press(keys, "0");
        press(keys, "3");
        press(keys, "0");
        until("600030 found", count(results, 1));
        assertEquals("中信证券", shown(results, 0));
        // The toast text shows which branch ran: the stock was not yet listed, so it is added.
        tap(results.getChildAt(0).findViewById(R.id.add_dele));
        assertEquals("中信证券已加入自选", ShadowToast.getTextOfLatestToast());

        // pinyin initials on the letter keyboard: pfyh finds 浦发银行, already in the list, removed
        press(keys, "清空");
        // 清空 empties the input, and ABC switches the main keyboard to letters; until that switch
        // press finds no letter keys and throws.
        press(keys, "ABC");
        for (String letter : new String[] {"p", "f", "y", "h"}) {
            press(keys, letter);
        }
        until("pfyh found", count(results, 1));
        assertEquals("浦发银行", shown(results, 0));
        tap(results.getChildAt(0).findViewById(R.id.add_dele));
        assertEquals("浦发银行已从自选删除", ShadowToast.getTextOfLatestToast());
        Thread.sleep(800); // the list is written half a second after the last tap

        // leaving the search sends the user's list; the watch list shows it
        int before = requests("selfStockBatchManage").size();
        search.onBackPressed();
        search.onBackPressed();
        assertTrue(search.isFinishing());
        // Runs onPause through Instrumentation and idles the main looper; the batch request
        // awaited next follows this step.
        pause(search);
        answered("selfStockBatchManage", before);
        // The server's list: 600030, added in the search, comes first; the removed stock's code is
        // no longer present.
        assertEquals(Arrays.asList("600030", "600036", "000001"), usersList("u1001"));
        before = requests("selfMarketIndexList").size();
        // Bringing the watch list back to the front fetches selfMarketIndexList again; codes then
        // reads the rows in adapter order.
        resume(list);
        answered("selfMarketIndexList", before);
        assertEquals(Arrays.asList("600030", "600036", "000001"), codes(list));
    }

    @Test
    public void pickModeReturnsTheChosenStock() throws Exception {
        // the watch list in pick mode, as the chat room's "stock" button opens it
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), OptionalActivity.class);
        // Extra handle = 1 opens the list in pick mode; setup runs create, start and resume, and
        // this test does not log in.
        pick.putExtra("handle", 1);
        OptionalActivity list = Robolectric.buildActivity(OptionalActivity.class, pick).setup().get();
        idle();
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnRight());
        // Peeking leaves the request on the queue for next; asked.intent is kept because
        // receiveResult needs the original request to route the result.
        ShadowActivity.IntentForResult asked = shadowOf(list).peekNextStartedActivityForResult();
        OptionalSearchActivity search = next(list, OptionalSearchActivity.class);
        // Presses 600, then 0, 3 and 6, and waits for exactly one result.
        ListView results = searchCode(search, "600", "036");
        results.performItemClick(results.getChildAt(0), 0, 0);
        idle();

        // the search hands the stock back, and the list hands it on to its caller
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric does not pass results between activities on its own, so the search's result
        // code and intent are handed to the list by hand.
        shadowOf(list).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(list.isFinishing());
        StockDetailsInfo chosen = (StockDetailsInfo) shadowOf(list).getResultIntent().getSerializableExtra("stock");
        assertEquals("600036", chosen.marketId);
        assertEquals("招商银行", chosen.marketName);
    }

    /**
     * Returns a condition rather than a value so that each poll re-reads getCount; it assumes the
     * adapter is already set.
     */
    private static Callable<Boolean> count(final ListView results, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() == n;
            }
        };
    }
}
