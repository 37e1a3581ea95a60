package com.galvirel.cbh21mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the application and LaunchActivity as a phone starts them, against the
 * stand-in server, followed to MainActivity and its first tab; prints what the screen shows and saves
 * target/start.png.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity main = AppStart.main();
        Activity news = AppStart.tab(main, R.id.main_news_layout);
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + "\n" + AppStart.texts(screen));
        System.out.println("== " + news.getClass().getSimpleName() + "\n" + AppStart.texts(news.getWindow().getDecorView()));
        View content = news.getWindow().getDecorView();
        // A view that is not laid out measures 0, and createBitmap refuses a zero width or height,
        // hence the 1-pixel minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or opening the file
        // throws.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
