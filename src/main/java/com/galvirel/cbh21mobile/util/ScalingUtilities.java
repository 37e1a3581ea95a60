/*
 * Decodes image files at a reduced size and redraws bitmaps to a target width and height.
 * createFromUri reads only the bounds first, decodes with a sample size from calculateSampleSize,
 * and shrinks a result that is still too large through createScaledBitmap. createScaledBitmap
 * takes a source region from calculateSrcRect and a destination region from calculateDstRect, then
 * draws one into the other on a new bitmap. FIT keeps the whole image inside the target, while
 * CROP fills the target and cuts off the centred excess.
 */
package com.galvirel.cbh21mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图片缩放工具类：按需要的宽高解码、裁剪或等比缩放图片，减少内存占用
 */
public class ScalingUtilities {

    private static final String tag = "ScalingUtilities-->";

    /**
     * 缩放方式：
     * CROP 裁掉多出的部分，使结果正好填满目标宽高；
     * FIT 等比缩放使整张图放进目标宽高，结果可能比目标小。
     */
    public static enum ScalingLogic {
        CROP, FIT
    }

    /**
     * 从本地文件路径解码图片：先按目标宽高计算采样率解码，再把仍大于目标的图片等比缩小（FIT）。
     * 路径可带 "file://" 前缀；解码失败返回 null；宽或高不大于 0 时按原图解码。
     */
    public static Bitmap createFromUri(String path, int dstWidth, int dstHeight) {
        if (path == null) {
            return null;
        }
        // decodeFile takes a plain file path, so the URI prefix is removed first.
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
        // unreadable file leaves them at zero or below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Logger.d(tag, "createFromUri: cannot decode " + path);
            return null;
        }
        // This must be reset, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        if (dstWidth > 0 && dstHeight > 0) {
            // For example, 4000x3000 into 800x800 has source aspect 1.33 > 1, so the sample size
            // is 4000/800 = 5.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight,
                    ScalingLogic.FIT);
        }
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(path, options);
        if (unscaledBitmap == null || dstWidth <= 0 || dstHeight <= 0) {
            return unscaledBitmap;
        }
        // 采样后仍大于目标尺寸时再等比缩小，小图保持原样
        if (unscaledBitmap.getWidth() > dstWidth || unscaledBitmap.getHeight() > dstHeight) {
            Bitmap scaledBitmap = createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, ScalingLogic.FIT);
            if (scaledBitmap != unscaledBitmap) {
                // Frees the larger decoded pixels right away; only the newly drawn bitmap is
                // returned.
                unscaledBitmap.recycle();
            }
            return scaledBitmap;
        }
        return unscaledBitmap;
    }

    /**
     * 按缩放方式把图片画到新的 Bitmap 上。CROP 得到正好 dstWidth x dstHeight 的居中裁剪图，
     * FIT 得到放得进 dstWidth x dstHeight 的等比缩放图。
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight,
                scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight,
                scalingLogic);
        // The new bitmap takes dstRect's size, so a FIT result can be smaller than the requested
        // target.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // Bitmap filtering smooths the resampling when the image is scaled down.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * 计算解码采样率（至少为 1）
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        final float srcAspect = (float) srcWidth / (float) srcHeight;
        final float dstAspect = (float) dstWidth / (float) dstHeight;
        int sampleSize;
        if (scalingLogic == ScalingLogic.FIT) {
            // The side that limits the fit decides the sample size. Integer division rounds down,
            // so that side still decodes at least as large as the target.
            sampleSize = srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
        } else {
            // CROP divides along the other side, so the cropped region still covers the target.
            sampleSize = srcAspect > dstAspect ? srcHeight / dstHeight : srcWidth / dstWidth;
        }
        // A source smaller than the target gives 0 here (for example 400/800), so the size is
        // raised to 1.
        return sampleSize < 1 ? 1 : sampleSize;
    }

    /**
     * 计算原图中要画出的区域：CROP 取居中的、与目标同宽高比的部分，FIT 取整张图
     */
    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // For example, 4000x3000 cropped to 800x800 gives width 3000 and left
                // (4000-3000)/2 = 500, so the rect is (500,0,3500,3000).
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    /**
     * 计算目标区域：CROP 为整个目标宽高，FIT 为按原图宽高比放进目标宽高的最大区域（至少 1 像素）
     */
    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // For example, 4000x3000 into 800x800 gives 800 x (int)(800/1.333) = 600. Math.max
                // keeps an extreme aspect ratio from producing a zero side.
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        // CROP always fills the whole target.
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
