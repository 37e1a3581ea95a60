/*
 * Tests ImagePagerActivity, the full-screen viewer, which open(row) reaches from the pictures
 * channel, waiting until the indicator reads "1/3". The tests cover swiping with captions, pinch
 * zoom, tap to hide the bars, the recommendation page, a gallery the server refuses, saving to the
 * SD card, collecting, comments and chat. Gestures are raw MotionEvents dispatched to views, built
 * by swipe, tap, pinch and event. idleFor advances Robolectric's main looper so that delayed
 * handlers and page settling finish before the checks. The collect test also reads the
 * "canCollect" flag the viewer keeps in the "picture_sp" preferences.
 */
package com.galvirel.cbh21mobile.ui.tupian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.account.Screens;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.common.db.PicsListDAO;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicturesEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsReplyActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen gallery viewer, opened from the pictures channel. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ViewerTest {

    @Test
    public void aGallerySwipesWithCaptionsZoomsTogglesItsBarsAndEndsWithRecommendations() throws Exception {
        // Row 0's gallery has three pictures, which is why open waits for "1/3"; the captions
        // checked here belong to its first picture.
        final ImagePagerActivity viewer = open(0);
        assertEquals("外滩的老建筑在冬日的阳光下", text(viewer, R.id.pic_info_desc_text));
        assertEquals("冬日里的外滩", text(viewer, R.id.pic_title_desc_text));
        assertEquals("12评", text(viewer, R.id.pic_title_reply_text));

        // 滑到第二张
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        // The indicator shows the 1-based page over the count: current item 1 gives "2/3".
        assertEquals("2/3", text(viewer, R.id.pic_indicator));
        assertEquals("黄浦江上的游船", text(viewer, R.id.pic_info_desc_text));

        // 双指放大（图片到了才放得大：先到的图片会把缩放复原）
        final ImageView image = image(pager);
        // Each try reads the scale, pinches, and passes only if the scale grew by more than 20%,
        // for example from 1.0 to above 1.2. A failed try is repeated until it holds.
        Waits.until("a pinch to zoom in", new Callable<Boolean>() {
            public Boolean call() {
                float before = scale(image);
                pinch(image);
                return scale(image) > before * 1.2f;
            }
        });

        // 单击图片隐藏标题栏和底栏
        tap(image);
        // A single tap is confirmed only after a delay, and this extra idling gives that handling
        // time to hide both bars.
        idleFor(2000);
        assertEquals(View.GONE, viewer.findViewById(R.id.pic_title_layout).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.pic_bottom_layout).getVisibility());

        // 最后一页是推荐图集，点一个打开它并关掉本页
        pager.setCurrentItem(3);
        idleFor(1000);
        assertEquals("推荐图集", text(viewer, R.id.pic_title_text));
        // The recommendations fill slots numbered 0 to 4; the first and the fifth titles are
        // checked.
        assertEquals("田野上的收割季", text(viewer, R.id.pic_recommend_title_text0));
        assertEquals("雨后的江面", text(viewer, R.id.pic_recommend_title_text4));
        // Tapping the first recommendation finishes this viewer and starts a new one for gallery
        // 30002, which also has three pictures.
        Activity next = Screens.open(viewer, viewer.findViewById(R.id.pic_recommend_netiv0));
        assertTrue(viewer.isFinishing());
        assertEquals("30002", ((NewsEntity) next.getIntent().getSerializableExtra("NewsEntity")).getPicsId());
        waitForIndicator((ImagePagerActivity) next, "1/3");
        assertEquals("金黄的麦田", text(next, R.id.pic_info_desc_text));
    }

    @Test
    public void aGalleryTheServerNoLongerHasShowsItsMessageAndCloses() throws Exception {
        // 离线数据里还留着服务器已删除的图集
        PicturesEntity gone = new PicturesEntity();
        // A gallery that exists only in the offline store, filed under channel 1286, so that the
        // offline channel lists it as its single row.
        gone.setPicsId("30099");
        gone.setProgramId("1286");
        gone.setTitle("已删除的图集");
        gone.setType("0");
        gone.setFollowNum("");
        gone.setAddtime("1765500000000");
        gone.setOrder("0");
        gone.setPicUrls("[\"http://api.news.example/files/pic_city.png\"]");
        PicsListDAO.getInstance(CBH21Application.getInstance()).savePicsList(gone);
        NetworkInfo network = GalleryListTest.offline();
        Activity channels = Galleries.channel();
        ListView list = Galleries.list(channels);
        Galleries.waitForRows(list, 1);

        // 没有网络也没有缓存：提示网络异常，收藏要等数据
        ImagePagerActivity offline = Screens.open(channels, Galleries.row(list, 0));
        assertEquals("网络异常，请检查网络", Screens.toast());
        offline.findViewById(R.id.pic_collect_iv).performClick();
        assertEquals("数据正在加载，请稍候", Screens.toast());

        GalleryListTest.online(network);
        // Back online, the server refuses gallery 30099 and the viewer finishes itself.
        final ImagePagerActivity viewer = Screens.open(channels, Galleries.row(list, 0));
        Waits.until("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
        // the server's message, then (sent after finish) the network error
        assertTrue(ShadowToast.showedToast("该图集已删除"));
    }

    @Test
    public void theImageOnScreenIsSavedToTheSdCard() throws Exception {
        ImagePagerActivity viewer = open(0);
        // the host's part: a phone without SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        viewer.findViewById(R.id.pic_load_iv).performClick();
        assertEquals("未检测到SD卡", Screens.toast());

        // the host's part: the phone's SD card is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        viewer.findViewById(R.id.pic_load_iv).performClick();
        // The hint appears at once, but the file is written later, so the folder is waited on.
        assertEquals("图片已保存", text(viewer, R.id.pic_hint_text));
        final File folder = new File(Constant.PATH_PIC_DOWNLOAD);
        Waits.until("the saved image", new Callable<Boolean>() {
            public Boolean call() {
                File[] files = folder.listFiles();
                // The folder must hold exactly one non-empty file.
                return files != null && files.length == 1 && files[0].length() > 0;
            }
        });
        // The saved file must have the same byte length as pic_city.png under
        // stubs/server/data/files, so the whole image was written.
        assertEquals(new File("stubs/server/data/files/pic_city.png").length(), folder.listFiles()[0].length());
    }

    @Test
    public void aCollectedGalleryShowsInTheCollectionsUntilUncollected() throws Exception {
        ImagePagerActivity viewer = open(0);
        // "canCollect" in "picture_sp" turns true once the first image has arrived. Clicking
        // before that gets the "please wait" toast seen in the deleted-gallery test.
        final SharedPreferencesUtil pictures = new SharedPreferencesUtil(viewer, "picture_sp");
        Waits.until("the first image", new Callable<Boolean>() {
            public Boolean call() {
                return pictures.getBoolean("canCollect", false);
            }
        });
        viewer.findViewById(R.id.pic_collect_iv).performClick();
        assertEquals("收藏成功", text(viewer, R.id.pic_hint_text));

        Activity news = Screens.news();
        // The collections screen is opened from the news screen's menu, while the viewer stays
        // alive for the uncollect step below.
        Activity collections = Screens.open(news, Screens.menu(news).findViewById(R.id.menu_collection_iv));
        collections.findViewById(R.id.tu_ji).performClick();
        // Gives the pager time to switch to the pictures page before its fragment is looked up.
        idleFor(500);
        // the pictures page of the collections' pager (FragmentPagerAdapter's tag for page 1)
        View page = ((FragmentActivity) collections).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.collect_view_pager + ":1").getView();
        ListView collected = (ListView) page.findViewById(R.id.collect_pics_listview);
        // Exactly one gallery is collected. getView with a null convertView draws row 0 fresh so
        // its text can be read.
        assertEquals(1, collected.getAdapter().getCount());
        assertTrue(AppStart.texts(collected.getAdapter().getView(0, null, collected)).contains("冬日里的外滩"));

        // A second click on the same icon uncollects, and the DAO then finds no entry for the
        // title.
        viewer.findViewById(R.id.pic_collect_iv).performClick();
        assertEquals("已取消收藏", text(viewer, R.id.pic_hint_text));
        assertFalse(CollectDAO.getInstance(viewer).queryCollectPicInfo("冬日里的外滩"));
    }

    @Test
    public void aGalleryOpensItsCommentsAndGoesToChatOnceLoggedIn() throws Exception {
        ImagePagerActivity viewer = open(0);
        // Comments open NewsReplyActivity with the gallery's id 30001 as followListId and its
        // channel 1286 as programId.
        Activity replies = Screens.open(viewer, viewer.findViewById(R.id.pic_title_reply_text));
        assertEquals(NewsReplyActivity.class, replies.getClass());
        assertEquals("30001", replies.getIntent().getStringExtra("followListId"));
        assertEquals("1286", replies.getIntent().getStringExtra("programId"));

        // 未登录：去登录
        Activity login = Screens.open(viewer, viewer.findViewById(R.id.pic_chat_iv));
        assertEquals(LoginActivity.class, login.getClass());
        // With no logged-in user, the chat icon leads to LoginActivity with redirectType 2.
        assertEquals(2, login.getIntent().getIntExtra("redirectType", 0));

        // 已登录并绑定过手机的用户：打开聊天的联系人
        AppStart.account("u1001", "u1001", "tk-u1001", "13800000001");
        viewer.findViewById(R.id.pic_chat_iv).performClick();
        // The click starts ContactsActivity, and its Intent is taken from the shadow's
        // started-activity queue.
        Intent chat = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), chat.getComponent().getClassName());
        NewsEntity shared = (NewsEntity) chat.getSerializableExtra("NewsEntity");
        // The NewsEntity passed to contacts carries the gallery's id 30001 as articleId, with type
        // "3".
        assertEquals("30001", shared.getArticleId());
        assertEquals("3", shared.getType());
    }

    /** From the app's start to the viewer of the gallery in the given row of the pictures channel. */
    public static ImagePagerActivity open(int row) throws Exception {
        Activity channels = Galleries.channel();
        ListView list = Galleries.list(channels);
        Galleries.waitForRows(list, 3);
        ImagePagerActivity viewer = Screens.open(channels, Galleries.row(list, row));
        // Returning only after "1/3" shows means the viewer's pictures have loaded.
        waitForIndicator(viewer, "1/3");
        return viewer;
    }

    static void waitForIndicator(final Activity viewer, final String indicator) throws Exception {
        Waits.until("the pictures", new Callable<Boolean>() {
            public Boolean call() {
                // Called on each check until the indicator text matches; a missing match ends in
                // Waits.until.
                return indicator.equals(text(viewer, R.id.pic_indicator));
            }
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The photo of the page on screen. */
    static ImageView image(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager lays page i out at left = i × (width + page margin). With width 480 and no
            // margin, item 1 sits at 480. A child that matches is the page on screen.
            if (page.getLeft() == pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin())) {
                return (ImageView) page.findViewById(R.id.image);
            }
        }
        // No child at the current item's offset means the page is not laid out yet.
        throw new AssertionError("no page on screen");
    }

    static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the horizontal scale factor, the value pinch is checked
        // against.
        return values[Matrix.MSCALE_X];
    }

    /** A finger flings the pager from right to left. */
    static void swipe(ViewGroup pager) {
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        // Starts at 4/5 of the width and half the height.
        int from = pager.getWidth() * 4 / 5;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 6; i++) {
            // Six moves, each 1/8 of the width further left, every 10 ms. With width 480 the
            // finger goes from 384 to 24 in 60 ms, a fast fling. The integer math is from - (i ×
            // width) / 8.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() / 8, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, from - 6 * pager.getWidth() / 8, y, 0));
        // Lets the fling and page settling finish before the caller reads getCurrentItem.
        idleFor(1000);
    }

    /** A single tap in the middle of the view, then the wait that tells it from a double tap. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms is longer than Android's default double-tap timeout of 300 ms, so the tap is
        // handled as a single tap.
        idleFor(500);
    }

    /** Two fingers spread apart in the middle of the view. */
    static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 20));
        // The second finger goes down with pointer index 1 packed into the action through
        // ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 20));
        for (int i = 1; i <= 8; i++) {
            // Eight moves widen the half-span from 20 to 116 px (20 + 8 × 12), so the fingers go
            // from 40 to 232 px apart.
            view.dispatchTouchEvent(event(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, 20 + i * 12));
        }
        // The fingers lift in reverse order: pointer 1 with POINTER_UP, then pointer 0 with a
        // one-finger UP.
        view.dispatchTouchEvent(event(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 116));
        view.dispatchTouchEvent(event(t, t + 210, MotionEvent.ACTION_UP, 1, cx, cy, 116));
        idleFor(100);
    }

    /** An event of one or two fingers, each half a span left and right of the centre. */
    static MotionEvent event(long down, long time, int action, int fingers, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 is at cx - half and finger 1 at cx + half, both on the centre line, with
            // pointer ids 0 and 1.
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coords come metaState and buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
