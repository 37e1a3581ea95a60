package com.galvirel.cbh21mobile.util;

import android.util.Log;

import com.galvirel.cbh21mobile.BuildConfig;

import java.util.Arrays;

/**
 * 日志工具类：只有调试开关打开时才输出日志，发布时关闭开关即可屏蔽全部日志。
 */
public class Logger {

    /** 调试开关，跟随 BuildConfig.DEBUG **/
    private static final boolean isDebug = BuildConfig.DEBUG;

    /**
     * 输出 debug 日志，msg 可以是任意对象（字符串、数字、实体、异常等），按 String.valueOf 输出
     */
    public static void d(String tag, Object msg) {
        // The argument is built by the caller even when logging is off, so string concatenation at
        // call sites still runs.
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * 输出数组的 debug 日志，逐个元素输出，null 数组输出 "null"
     */
    public static void da(String tag, Object[] arr) {
        if (isDebug) {
            Log.d(tag, Arrays.toString(arr));
        }
    }

    /**
     * 输出 verbose 日志
     */
    public static void v(String tag, String msg) {
        if (isDebug) {
            // valueOf turns a null msg into "null".
            Log.v(tag, String.valueOf(msg));
        }
    }
}
