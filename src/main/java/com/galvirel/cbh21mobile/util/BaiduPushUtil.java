/*
 * Static helpers for push setup. One reads a string meta-data entry declared under the application
 * in the manifest. The other records the bind state as a boolean in the "common_sp" preferences
 * through SharedPreferencesUtil.
 */
package com.galvirel.cbh21mobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 百度推送工具类
 */
public class BaiduPushUtil {

    private static final String tag = "BaiduPushUtil-->";

    /** 是否已绑定百度推送，存在 common_sp 中 **/
    private static final String BIND_FLAG = "bind_flag";

    /**
     * 读取 AndroidManifest.xml 中 application 下的 meta-data 值（例如百度推送的 api_key）。
     * 找不到 key 或读取失败时返回 null。
     */
    public static String getMetaValue(Context context, String metaKey) {
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = null;
            if (ai != null) {
                metaData = ai.metaData;
            }
            if (metaData != null) {
                // Bundle.getString gives null when the entry holds a non-string, such as a purely
                // numeric android:value, which the manifest parser stores as a number.
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(tag, "getMetaValue: " + e.toString());
        }
        return apiKey;
    }

    /**
     * 记录百度推送的绑定状态
     */
    public static void setBind(Context context, boolean flag) {
        new SharedPreferencesUtil(context, "common_sp").putBoolean(BIND_FLAG, flag);
    }
}
