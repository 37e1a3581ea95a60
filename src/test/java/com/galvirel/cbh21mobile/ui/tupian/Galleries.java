package com.galvirel.cbh21mobile.ui.tupian;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.ui.account.Screens;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** The pictures channel of the news tab, reached as a user adds it in the channel editor. */
public class Galleries {

    /**
     * From the app's start: the user menu's channel editor adds the pictures channel (program 1286),
     * the news tab then shows it as its last page, and the test swipes to it. No code of the app
     * stores the channel as one to choose (only the seven default channels are seeded), so the test
     * stores it as the editor's unselected channel first.
     */
    public static Activity channel() throws Exception {
        Activity news = Screens.news();
        TitleEntity pictures = new TitleEntity();
        // As the only unselected channel it becomes position 0 in the editor's grid, which is the
        // one clicked below.
        pictures.setTitleType("TYPE_UNSELECTED");
        pictures.setTitleId("1286");
        pictures.setTitleIndex("0");
        pictures.setTitleHeadId("1286");
        // The name keeps its spaces, and the pager check below expects exactly this string.
        pictures.setTitleName(" 图片 ");
        ArrayList<TitleEntity> titles = new ArrayList<TitleEntity>();
        titles.add(pictures);
        // Saves a list holding just this one title.
        TitleDAO.getInstance(CBH21Application.getInstance()).saveSelectedTitle(titles);

        Activity editor = Screens.open(news, Screens.menu(news).findViewById(R.id.menu_edit_title_iv));
        // the host's part of a tab's finish(): its TabActivity finishes with it, and the main screen
        // started next binds a new daemon service
        Screens.main.finish();
        // Lets the new main screen bind the daemon service again.
        AppStart.bindable(MainDaemonService.class);
        AdapterView<?> unselected = (AdapterView<?>) editor.findViewById(R.id.column_edit_gv_gvcolumn);
        unselected.performItemClick(unselected.getAdapter().getView(0, null, unselected), 0, 0);
        MainActivity main = Screens.open(editor, editor.findViewById(R.id.title_back));
        Activity channels = AppStart.tab(main, R.id.main_news_layout);
        ViewPager pager = (ViewPager) channels.findViewById(R.id.view_pager);
        // The added channel is the pager's last page: count minus one.
        int last = pager.getAdapter().getCount() - 1;
        assertEquals(" 图片 ", pager.getAdapter().getPageTitle(last));
        pager.setCurrentItem(last);
        // Idling lets the page load its first request.
        Screens.idle();
        return channels;
    }

    /** The list of the pictures channel. */
    public static ListView list(Activity channels) {
        return (ListView) channels.findViewById(R.id.pics_mei_tu_listview);
    }

    /** The view of the pictures channel's page (other channels use the same ids for their ad bar). */
    public static View page(Activity channels) {
        // Other pages reuse the same ids, so lookups start from this page's view.
        return (View) list(channels).getParent();
    }

    /** The galleries the list holds. */
    public static ListAdapter rows(ListView list) {
        // The list's adapter wraps header and footer. The wrapped one counts galleries only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row of a gallery as the list draws it. */
    public static View row(ListView list, int position) {
        return rows(list).getView(position, null, list);
    }

    /** Taps the list's footer ("load more"). */
    public static void loadMore(ListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The footer is the last position of the wrapping adapter.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        Screens.idle();
    }

    public static void waitForRows(final ListView list, final int count) throws Exception {
        Waits.until(count + " galleries", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getCount() == count;
            }
        });
    }
}
