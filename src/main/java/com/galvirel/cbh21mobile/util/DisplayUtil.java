package com.galvirel.cbh21mobile.util;

import android.content.Context;

/**
 * 屏幕尺寸单位换算工具类
 */
public class DisplayUtil {

    /**
     * 根据手机的分辨率从 dip 的单位转成为 px(像素)，四舍五入，例如 density 为 1.5 时 10dip 为 15px
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results, e.g. 10.3dip at density 1.5 gives
        // 15.
        return (int) (dipValue * scale + 0.5f);
    }
}
