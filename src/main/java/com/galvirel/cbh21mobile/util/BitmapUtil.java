/*
 * Static bitmap helpers that each work only on their own input. saveImg writes a JPEG file, and
 * compressImage re-encodes at falling JPEG quality until the byte size fits. toRoundBitmap masks
 * the centred square of an image into a circle on a new transparent bitmap.
 */
package com.galvirel.cbh21mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类：保存、压缩、圆形裁剪
 */
public class BitmapUtil {

    private static final String tag = "BitmapUtil-->";

    /** 压缩后的最大大小（KB） **/
    private static final int MAX_SIZE_KB = 100;

    /**
     * 把图片以 JPEG 格式保存到 dir 目录下的 fileName 文件，目录不存在时先创建。
     * bitmap 为 null 或写文件出错时什么也不保存。
     */
    public static void saveImg(Bitmap bitmap, String dir, String fileName) {
        if (bitmap == null || dir == null || fileName == null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            // The mkdirs result is not checked; if the folder still cannot be made, opening the
            // stream fails and the IOException is only logged.
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            Logger.d(tag, "saveImg: " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 质量压缩：JPEG 质量从 100 起每次降 10，直到不大于 100KB（质量最低到 10），再解码成新图片
     */
    public static Bitmap compressImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Size is compared in whole kilobytes by integer division, so 103,423 bytes counts as 100
        // KB and stops the loop. Quality goes 100, 90 and on down to 10, at most nine re-encodes,
        // so the result can still exceed the limit.
        while (baos.toByteArray().length / 1024 > MAX_SIZE_KB && options > 10) {
            // reset drops the previous attempt so that the next length measures only the new
            // encoding.
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        // 解码失败时返回原图
        return bitmap == null ? image : bitmap;
    }

    /**
     * 裁成圆形图片：取居中的正方形部分，直径为宽高中较小的一边
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int diameter = Math.min(width, height);
        // Example: a 300x200 image gives diameter 200, left 50 and top 0, so the source square is
        // (50,0)-(250,200).
        int left = (width - diameter) / 2;
        int top = (height - diameter) / 2;
        Rect src = new Rect(left, top, left + diameter, top + diameter);
        Rect dst = new Rect(0, 0, diameter, diameter);

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(dst), paint);
        // The oval is drawn first as the mask; SRC_IN then keeps bitmap pixels only where the oval
        // is, leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
