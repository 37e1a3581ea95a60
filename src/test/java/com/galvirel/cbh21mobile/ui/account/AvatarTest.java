/*
 * Drives the avatar change from the news screen's menu. It logs in as lisi, opens the avatar
 * screen from the menu photo, and then tries a failing album pick and a camera photo. The upload
 * of the camera photo must store the returned address in both the server's record for lisi and the
 * app's user info. Afterwards the menu must come to show a 200x200 icon.
 */
package com.galvirel.cbh21mobile.ui.account;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubserver.Data;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Changing the avatar from the user menu: a photo is taken, uploaded, and shows in the menu. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class AvatarTest {

    @Test
    public void aNewPhotoIsUploadedAndShowsInTheMenu() throws Exception {
        final Activity news = Screens.news();
        // Logging in first gives uploadSucc stored user info to update with the new picUrl.
        final LoginActivity login = Screens.open(news, Screens.menu(news).findViewById(R.id.login));
        LoginTest.type(login, "lisi", "654321");
        Waits.until("the log-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        final AvatarManageActivity avatar = Screens.open(news, Screens.menu(news).findViewById(R.id.menu_photo_iv));

        // 相册里选了读不出的图片
        avatar.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // This content URI yields no image, so decodeUri returns null and the failure toast
        // follows.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        assertEquals("上传失败", Screens.toast());

        // the host's part: the camera app, over this paused screen, hands back the photo it took
        avatar.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Instrumentation host = (Instrumentation) ReflectionHelpers.getField(avatar, "mInstrumentation");
        // The screen is paused before the result arrives, as when the camera covers it. The
        // progress dialog still shows, because only onDestroy clears isActivityRunning.
        host.callActivityOnPause(avatar);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A 320x240 thumbnail under data, the key onActivityResult reads for the camera.
        shadowOf(avatar).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals("the upload's progress", dialogs + 1, ShadowDialog.getShownDialogs().size());
        host.callActivityOnResume(avatar);
        Waits.until("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return "上传成功".equals(Screens.toast());
            }
        });
        String picUrl = Data.find(Users.all(), "userName", "lisi").get("avatar");
        assertEquals("http://api.upload.example/files/avatar_u1002.jpg", picUrl);
        // The address is checked against the app's user info as well as the server's record, so
        // both copies must agree.
        assertEquals(picUrl, CBH21Application.getInstance().getUserInfo().picUrl);

        // 菜单里显示新头像（200x200 的正方形）
        final ImageView shown = (ImageView) Screens.menu(news).findViewById(R.id.menu_photo_iv);
        // The menu reloads its icon on its own schedule, so the test waits for the 320x240 photo
        // to appear as the cropped 200-pixel square.
        Waits.until("the new avatar in the menu", new Callable<Boolean>() {
            public Boolean call() {
                Bitmap icon = ((BitmapDrawable) shown.getDrawable()).getBitmap();
                return icon.getWidth() == 200 && icon.getHeight() == 200;
            }
        });
    }
}
