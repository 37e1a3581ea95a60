/*
 * Shares the first gallery from the image viewer: the platform picker opened by the share button,
 * the edit page a chosen platform opens, and the toasts of sends that fail. Each new screen is
 * started through Screens, and choose taps a picker position.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.tupian.ViewerTest;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One-key share of a gallery: the platforms, the edit page, and the answer of a platform that refuses. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ShareTest {

    @Test
    public void aGalleryGoesThroughTheEditPageAndARefusingPlatformGetsTheErrorToast() throws Exception {
        ImagePagerActivity viewer = ViewerTest.open(0);
        Activity picker = Screens.open(viewer, viewer.findViewById(R.id.pic_share_iv));
        GridView platforms = (GridView) picker.findViewById(R.id.gridview);
        assertEquals(3, platforms.getCount());
        assertEquals("新浪微博\n", AppStart.texts(platforms.getAdapter().getView(0, null, platforms)));

        // Choosing a platform opens the edit page and closes the picker.
        Activity edit = choose(picker, 0);
        assertTrue(picker.isFinishing());
        TextView title = (TextView) edit.findViewById(R.id.title);
        assertEquals("分享到新浪微博", title.getText().toString());
        EditText content = (EditText) edit.findViewById(R.id.content);
        assertEquals("//冬日里的外滩 http://m.newsportal.example/pics/30001.html", content.getText().toString());
        content.append(" 好看");
        TextView counter = (TextView) edit.findViewById(R.id.counter);
        // The counter shows characters left of 140: the prefilled text is 52 characters and the
        // append adds 3, so it reads 85.
        assertEquals(String.valueOf(140 - content.length()), counter.getText().toString());
        edit.findViewById(R.id.right_btn).performClick();
        Screens.idle();
        assertTrue(edit.isFinishing());
        assertEquals("分享失败", Screens.toast());

        // 微信：没有客户端
        picker = Screens.open(viewer, viewer.findViewById(R.id.pic_share_iv));
        // Position 2 is the platform the note above names; sending there stops with the no-client
        // toast.
        edit = choose(picker, 2);
        edit.findViewById(R.id.right_btn).performClick();
        Screens.idle();
        assertEquals("未安装微信客户端", Screens.toast());
    }

    /** Taps a platform of the picker and starts the edit page it opens. */
    static Activity choose(Activity picker, int position) {
        // Read anew on each call, since each call gets a new picker.
        GridView platforms = (GridView) picker.findViewById(R.id.gridview);
        return Screens.openItem(picker, platforms, position);
    }
}
