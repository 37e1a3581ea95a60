/*
 * A collection of static helpers used across the app: toasts, activity transition animations and
 * push handling for screens; device and package queries; string validation, lenient parsing and
 * time formatting. It also formats stock numbers with units of ten thousand or a hundred million,
 * finds K-line limits, measures text for chart drawing and makes rounded bitmaps. The number
 * formatters share the private toDecimal and toUnitString, which work in BigDecimal from the
 * string form of a value so binary float noise does not change the rounding. The class holds no
 * state besides constants.
 */
package com.galvirel.cbh21mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.common.entity.InstalledAppsInfo;
import com.galvirel.cbh21mobile.ui.common.view.ActivityAnimator;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLinesData;
import com.galvirel.cbh21mobile.ui.zixuan.service.WaringService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class MyUtil {

    private static final String tag = "MyUtil-->";

    /** 日志 tag **/
    private static final String LOG_TAG = "cbh21mobile";

    /** 默认时间格式 **/
    private static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Durations in milliseconds used by getInterval and getDateDetail; the L suffix keeps the
     * products in long arithmetic.
     */
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * Unit thresholds and divisors for the number formatters. Because they are whole numbers, new
     * BigDecimal of these doubles is exact, and division by them always terminates.
     */
    private static final double TEN_THOUSAND = 10000d;
    private static final double HUNDRED_MILLION = 100000000d;

    /** 新闻类型名，下标为类型号：0普通文章 1原创 2专题 3图集 4视频 5推广 6独家 7活动 **/
    private static final int[] TYPE_NAMES = { R.string.pu_tong_wen_zhang, R.string.yuan_chuang_wen_zhang,
            R.string.zhuan_ti, R.string.tu_ji, R.string.shi_pin, R.string.tui_guang, R.string.du_jia,
            R.string.huo_dong };

    // ===================================== 界面 =====================================//

    /**
     * 打印调试日志（受 Logger 的调试开关控制）
     */
    public static void writeLog(String msg) {
        // Goes through Logger.d, so nothing is printed in builds where BuildConfig.DEBUG is false.
        Logger.d(LOG_TAG, msg);
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public static void toastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 进入新界面的动画：从右侧移入，从左侧移出。须在 startActivity 之后调用，context 不是 Activity 时不做处理
     */
    public static void setActivityAnimation(Context context) {
        if (context instanceof Activity) {
            new ActivityAnimator().slideLeftRightAnimation((Activity) context);
        }
    }

    /**
     * 返回上一界面的动画：从左侧移入，从右侧移出。须在 finish 之后调用，context 不是 Activity 时不做处理
     */
    public static void setBackActivityAnimation(Context context) {
        if (context instanceof Activity) {
            new ActivityAnimator().slideLeftRightBackAnimation((Activity) context);
        }
    }

    /**
     * 处理推送消息：从推送打开的界面把未读推送数减一
     */
    public static void handPushMsg(Context context, Intent intent) {
        // Null inputs return before delegating, so WaringService.handPushMsg never receives them.
        if (context == null || intent == null) {
            return;
        }
        WaringService.handPushMsg(context, intent);
    }

    // ===================================== 设备 =====================================//

    /**
     * 判断网络是否可用
     */
    public static boolean hasInternet(Context context) {
        return NetworkImpl.isNetworkAvailable(context);
    }

    /**
     * 屏幕类型，按屏幕宽度（像素，取宽高中较小的一边）分为：
     * 1: 320及以下 2: 480及以下 3: 540及以下 4: 720及以下 5: 720以上
     */
    public static int getScreenType(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Taking the smaller side makes the result independent of orientation; for example, a
        // 1080x1920 screen in landscape still uses 1080 and gives 5.
        int width = Math.min(dm.widthPixels, dm.heightPixels);
        if (width <= 320) {
            return 1;
        } else if (width <= 480) {
            return 2;
        } else if (width <= 540) {
            return 3;
        } else if (width <= 720) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * 系统版本，如 "4.4.2"
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 当前应用的版本名，取不到时用 Constant.VERSION
     */
    public static String getCurrentVersion(Context context) {
        try {
            // Flag 0 asks for no extra package data; only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null && !TextUtils.isEmpty(info.versionName)) {
                return info.versionName;
            }
        } catch (Exception e) {
            writeLog(tag + "getCurrentVersion: " + e.toString());
        }
        // This fallback is also reached when versionName is empty, not just after an exception.
        return Constant.VERSION;
    }

    /**
     * 手机 IMEI，没有权限或取不到时返回 ""
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getDeviceId can throw a SecurityException without the phone-state permission;
                // the catch turns that into the empty result.
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            writeLog(tag + "getImei: " + e.toString());
        }
        return imei == null ? "" : imei;
    }

    /**
     * 设备唯一标识：优先取 IMEI，取不到时用 ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        String deviceId = getImei(context);
        if (TextUtils.isEmpty(deviceId)) {
            // This lookup can itself return null, which the last line turns into an empty string.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * 屏幕参数（宽高像素、密度等）
     */
    public static DisplayMetrics getScreenparams(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics on the default display reports the usable window size, which can exclude
        // system bars.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * 本机已安装的应用（名称和包名），不含系统应用
     */
    public static List<InstalledAppsInfo> getInstalledAppNames(Context context) {
        List<InstalledAppsInfo> list = new ArrayList<InstalledAppsInfo>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            // The FLAG_SYSTEM bit marks preinstalled system apps. Packages without applicationInfo
            // are skipped too, so loadLabel below never receives null.
            if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            InstalledAppsInfo info = new InstalledAppsInfo();
            info.label = pi.applicationInfo.loadLabel(pm).toString();
            info.packageName = pi.packageName;
            list.add(info);
        }
        return list;
    }

    /**
     * dip 转 px
     */
    public static int dip2px(Context context, float dipValue) {
        return DisplayUtil.dip2px(context, dipValue);
    }

    /**
     * dp 值换算成 sp 值（用于 setTextSize），使字号只随屏幕密度变化而不随系统字体大小变化
     */
    public static float dp2sp(Context context, float dpValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: density 2 and scaledDensity 2.4 (a larger system font) turn 10 into about 8.33
        // sp, which setTextSize scales back to 20 px.
        return dpValue * dm.density / dm.scaledDensity;
    }

    // ===================================== 字符串与时间 =====================================//

    /**
     * 由 URL 生成可作文件名的字符串：字母、数字、点、下划线和减号之外的字符都换成下划线
     */
    public static String getFormatUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.replaceAll("[^0-9a-zA-Z._\\-]", "_");
    }

    /**
     * 毫秒时间格式化为 yyyy-MM-dd HH:mm
     */
    public static String getPaserTime(long time) {
        return getPaserTime(time, DEFAULT_TIME_PATTERN);
    }

    /**
     * 毫秒时间按 pattern 格式化
     */
    public static String getPaserTime(long time, String pattern) {
        // A new formatter is made per call, so the non-thread-safe SimpleDateFormat is never
        // shared; Locale.CHINA fixes locale-dependent output.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(new Date(time));
    }

    /**
     * 距现在的时间间隔（毫秒时间）：刚刚、n分钟前、n小时前、n天前，7天及以上为 R.string.more_than_7day
     */
    public static String getInterval(Context context, long time) {
        // Example: a time 90 minutes ago is at least ONE_HOUR and gives less_than_1hour with 1. A
        // future time makes the interval negative and falls into the first branch.
        long interval = System.currentTimeMillis() - time;
        if (interval < ONE_MINUTE) {
            return context.getString(R.string.less_than_1min);
        } else if (interval < ONE_HOUR) {
            return context.getString(R.string.less_than_1hour, (int) (interval / ONE_MINUTE));
        } else if (interval < ONE_DAY) {
            return context.getString(R.string.less_than_1day, (int) (interval / ONE_HOUR));
        } else if (interval < 7 * ONE_DAY) {
            return context.getString(R.string.more_than_1day, (int) (interval / ONE_DAY));
        } else {
            return context.getString(R.string.more_than_7day);
        }
    }

    /**
     * 聊天时间显示：今天 HH:mm，昨天 HH:mm，前天 HH:mm，今年内 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
     */
    public static String getDateDetail(Date date) {
        Calendar today = Calendar.getInstance();
        // Clearing the time fields turns today into local midnight, the base for the three
        // day-boundary checks.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        long time = date.getTime();
        String hm = getPaserTime(time, "HH:mm");
        if (time >= start) {
            return "今天 " + hm;
        } else if (time >= start - ONE_DAY) {
            return "昨天 " + hm;
        } else if (time >= start - 2 * ONE_DAY) {
            return "前天 " + hm;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Older dates drop the year only when they fall in the current year.
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return getPaserTime(time, "MM-dd HH:mm");
        }
        return getPaserTime(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * 栏目 id 对应的栏目名（查标题表），查不到时为 R.string.unknow_program
     */
    public static String getProgramName(Context context, String programId) {
        if (!TextUtils.isEmpty(programId)) {
            try {
                // Titles are searched linearly, and a match with an empty name is skipped. A
                // database error is logged and leads to the fallback.
                for (TitleEntity entity : TitleDAO.getInstance(context).getTitles()) {
                    if (programId.equals(entity.getTitleId()) && !TextUtils.isEmpty(entity.getTitleName())) {
                        return entity.getTitleName();
                    }
                }
            } catch (Exception e) {
                writeLog(tag + "getProgramName: " + e.toString());
            }
        }
        return context.getString(R.string.unknow_program);
    }

    /**
     * 新闻类型号对应的类型名，超出 0~7 的按普通文章
     */
    public static String getTypeName(Context context, int type) {
        // The bounds follow TYPE_NAMES.length, so adding an entry there extends the accepted
        // range.
        if (type < 0 || type >= TYPE_NAMES.length) {
            type = 0;
        }
        return context.getString(TYPE_NAMES[type]);
    }

    /**
     * 把字符串中的 \\uXXXX 转义还原成字符，其余字符不变
     */
    public static String decodeUnicode(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '\\' && i + 5 < str.length() && (str.charAt(i + 1) == 'u' || str.charAt(i + 1) == 'U')) {
                String hex = str.substring(i + 2, i + 6);
                try {
                    sb.append((char) Integer.parseInt(hex, 16));
                    // Skipping six characters consumes the backslash, the u and the four hex
                    // digits.
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // 不是合法的转义，原样保留
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * IM 头像地址：jid 的用户名部分（@ 之前）即 uuid，size 为屏幕类型
     */
    public static String getAvatarURL(Context context, String jid) {
        String uuid = jid == null ? "" : jid;
        // Example: "abc@host/res" gives uuid "abc"; a jid without @ is used whole, and null
        // becomes "".
        int at = uuid.indexOf('@');
        if (at >= 0) {
            uuid = uuid.substring(0, at);
        }
        // The screen type is passed as the second format argument, after the uuid.
        return String.format(Constant.IM_AVATAR, uuid, getScreenType(context));
    }

    /**
     * 用户名（昵称）：2~20 位汉字、字母、数字或下划线
     */
    public static boolean checkUserName(String userName) {
        return userName != null && Pattern.matches("^[A-Za-z0-9_\\u4e00-\\u9fa5]{2,20}$", userName);
    }

    /**
     * 密码：6~16 位非空白字符
     */
    public static boolean checkPassword(String password) {
        return password != null && Pattern.matches("^\\S{6,16}$", password);
    }

    public static boolean isEmail(String email) {
        return email != null
                && Pattern.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$", email);
    }

    /**
     * 手机号：1 开头，第二位 3~9，共 11 位数字
     */
    public static boolean isMobileNumber(String mobile) {
        return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
    }

    /**
     * 是否为数字（可带负号和小数部分），如 "12"、"-0.5"
     */
    public static boolean isNumeric(String str) {
        // Input is trimmed first, and forms such as "+1", ".5", "1." or "1e3" are rejected.
        return str != null && Pattern.matches("^-?\\d+(\\.\\d+)?$", str.trim());
    }

    /**
     * 宽松的整数转换，无法转换时返回 0；带小数的取整数部分
     */
    public static int parseInt(String str) {
        try {
            // Parsing through double accepts "12.9" as 12 and "-3.7" as -3, since the cast
            // truncates toward zero. Null throws inside the try and gives 0.
            return (int) Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 宽松的长整数转换，无法转换时返回 0
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            try {
                // The double fallback accepts decimals and exponents, so "1.5e3" gives 1500, but
                // precision is lost for values beyond 2^53.
                return (long) Double.parseDouble(str.trim());
            } catch (Exception e1) {
                return 0;
            }
        }
    }

    /**
     * 宽松的浮点数转换，无法转换时返回 0
     */
    public static float parseFloat(String str) {
        try {
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ===================================== 数字 =====================================//

    /**
     * 把数值字符串转成 BigDecimal，去掉首尾空白、末尾的 % 和开头的 +；不是数值时返回 null
     */
    private static BigDecimal toDecimal(String value) {
        if (value == null) {
            return null;
        }
        String s = value.trim();
        // Example: " +1.25% " is trimmed, loses the percent sign and the plus, and yields 1.25.
        if (s.endsWith("%")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 数值字符串四舍五入保留 scale 位小数，如 ("12.345", 2) 得 "12.35"。
     * null 或空串得 "--"，不是数值（如 "--"）时原样返回。
     */
    public static String roundDecimal(String value, int scale) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        try {
            // Unlike toDecimal, this does not strip a trailing %, so "1.2%" is returned unchanged.
            // A leading + is accepted by BigDecimal and dropped from the output.
            return new BigDecimal(value.trim()).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * 比较两个数值字符串的大小，返回 -1、0 或 1；不是数值的按 0 比较
     */
    public static int compareDecimal(String value1, String value2) {
        BigDecimal d1 = toDecimal(value1);
        BigDecimal d2 = toDecimal(value2);
        if (d1 == null) {
            d1 = BigDecimal.ZERO;
        }
        if (d2 == null) {
            d2 = BigDecimal.ZERO;
        }
        // Example: "+1.5%" against "1.2" compares 1.5 with 1.2 and gives 1; "abc" against "0"
        // gives 0.
        return d1.compareTo(d2);
    }

    /**
     * 是否为无意义的值：null、空串、"--"、"-"，或等于 0 的数值（如 "0"、"0.00"、"0.0%"）。
     * 其它非数值文本（如股票名称、"1.2万"）算有意义。
     */
    public static boolean isInsignificant(String value) {
        if (value == null) {
            return true;
        }
        String s = value.trim();
        if (s.length() == 0 || "--".equals(s) || "-".equals(s)) {
            return true;
        }
        BigDecimal d = toDecimal(s);
        // Example: "0.0%" is stripped to 0.0 and is insignificant, while "1.2万" fails to parse and
        // counts as significant.
        return d != null && d.signum() == 0;
    }

    /**
     * 四舍五入保留两位小数，如 12.345f 得 12.35f
     */
    public static float clipTwoDecimal(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Building from String.valueOf rounds the printed decimal form, so 12.345f becomes 12.35
        // rather than following its exact binary expansion.
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static float clipTwoDecimal(double value) {
        // The cast to float can lose precision for large doubles before rounding.
        return clipTwoDecimal((float) value);
    }

    /**
     * 四舍五入保留两位小数并补足两位，如 12.3f 得 "12.30"
     */
    public static String clipTwoDecimalFillZero(float value) {
        // Locale.US forces a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.2f", clipTwoDecimal(value));
    }

    /**
     * 四舍五入保留两位小数的字符串，如 9.999f 得 "10.00"
     */
    public static String roundTwoDecimal(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 格式化为两位小数，如 3f 得 "3.00"
     */
    public static String formatToTwoDecimal(float value) {
        // DecimalFormat uses the default locale's separator and HALF_EVEN rounding, unlike the
        // BigDecimal helpers above.
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * 向上取整，如 460.8 得 461
     */
    public static int getCeilIntOfDouble(double value) {
        return (int) Math.ceil(value);
    }

    /**
     * 向下取整，如 460.8 得 460
     */
    public static int getFloorIntOfDouble(double value) {
        return (int) Math.floor(value);
    }

    /**
     * 数值加单位：1亿及以上用"亿"，1万及以上用"万"（保留两位小数），以下为原数（整数不带小数，否则两位小数）。
     * 如 123456 得 "12.35万"，1.5E9 得 "15.00亿"，800 得 "800"
     */
    public static String convertDigitToUnitString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "--";
        }
        // Example: 800.0 equals its rint, so no decimals are kept below ten thousand and the
        // result is "800"; 800.5 keeps two places and gives "800.50".
        return toUnitString(new BigDecimal(String.valueOf(value)), 2, value == Math.rint(value) ? 0 : 2);
    }

    /**
     * 以"元"为单位的数值转成"万"为单位，保留两位小数，如 "12345678" 得 "1234.57万"；不是数值时返回 "--"
     */
    public static String convertDigitToUnitTenThousand(String value) {
        BigDecimal d = toDecimal(value);
        if (d == null) {
            return "--";
        }
        // No threshold is applied, so small amounts also get 万; for example, "-5000" gives
        // "-0.50万".
        return d.divide(new BigDecimal(TEN_THOUSAND)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "万";
    }

    /**
     * 以"元"为单位的数值转成"万"为单位的整数（四舍五入），如 "12345678" 得 1235；不是数值时返回 0
     */
    public static long convertDigitToUnitTenThousandReturnLong(String value) {
        BigDecimal d = toDecimal(value);
        if (d == null) {
            return 0;
        }
        // Example: "15000" is 1.5 万 and rounds half up to 2; "-15000" gives -2, since HALF_UP
        // rounds away from zero.
        return d.divide(new BigDecimal(TEN_THOUSAND)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    /**
     * 成交量（股数等计数）加单位，保留 scale 位小数，不足1万时为整数，如 ("1234567", 2) 得 "123.46万"。
     * null 或空串得 "--"，不是数值时原样返回
     */
    public static String convertDigitFenToUnitString(String value, int scale) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        BigDecimal d = toDecimal(value);
        if (d == null) {
            return value;
        }
        // A smallScale of 0 makes values under ten thousand whole numbers. For example, "9999.6"
        // becomes "10000" without a unit, because the threshold is checked before rounding.
        return toUnitString(d, scale, 0);
    }

    /**
     * 金额（元）加单位，保留 scale 位小数，如 ("123456789", 2) 得 "1.23亿"。null 或空串得 "--"，不是数值时原样返回
     */
    public static String convertDigitYuanToUnitString(String value, int scale) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        BigDecimal d = toDecimal(value);
        if (d == null) {
            return value;
        }
        // Below ten thousand the same scale is used; for example, ("1234.5", 2) gives "1234.50".
        return toUnitString(d, scale, scale);
    }

    /**
     * 以"万元"为单位的金额加单位，保留 scale 位小数，如 ("123456", 2) 得 "12.35亿"。null 或空串得 "--"，不是数值时原样返回
     */
    public static String convertDigitWanToUnitString(String value, int scale) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        BigDecimal d = toDecimal(value);
        if (d == null) {
            return value;
        }
        // Multiplying by ten thousand converts 万元 to 元 first so the same thresholds apply. For
        // example, "5000" becomes 50,000,000 and shows as "5000.00万" with scale 2.
        return toUnitString(d.multiply(new BigDecimal(TEN_THOUSAND)), scale, scale);
    }

    /**
     * 按绝对值选单位：亿、万或无单位。带单位时保留 scale 位小数，无单位时保留 smallScale 位小数
     */
    private static String toUnitString(BigDecimal d, int scale, int smallScale) {
        // The unit is chosen from the unrounded absolute value, so negative amounts get the same
        // unit as positive ones; for example, -123456 gives "-12.35万".
        double abs = Math.abs(d.doubleValue());
        if (scale < 0) {
            scale = 0;
        }
        if (abs >= HUNDRED_MILLION) {
            // Dividing by 10^8 or 10^4 always terminates, so the unscaled divide cannot throw for
            // a non-terminating result.
            return d.divide(new BigDecimal(HUNDRED_MILLION)).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
                    + "亿";
        } else if (abs >= TEN_THOUSAND) {
            return d.divide(new BigDecimal(TEN_THOUSAND)).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
                    + "万";
        }
        return d.setScale(smallScale < 0 ? 0 : smallScale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    // ===================================== 图表 =====================================//

    /**
     * 取最后（最新）的 count 根K线，顺序不变；count 不小于总数或小于 0 时返回原列表
     */
    public static List<KLine> getScaledKLinesData(List<KLine> kLines, int count) {
        if (kLines == null || count < 0 || count >= kLines.size()) {
            return kLines;
        }
        return new ArrayList<KLine>(kLines.subList(kLines.size() - count, kLines.size()));
    }

    /**
     * 找出K线数据中的最高价、最低价和最大成交量并设置到 data 上
     */
    public static void findOutLimits(KLinesData data) {
        // lowestPrice starts at Integer.MAX_VALUE so the first line replaces it. With null or
        // empty data, the highs stay 0 and the low stays at that value.
        float highestPrice = 0f, lowestPrice = Integer.MAX_VALUE, highestVolume = 0f;
        if (data.getData() != null) {
            for (KLine kLine : data.getData()) {
                if (kLine.getHeightPrice() > highestPrice) {
                    highestPrice = kLine.getHeightPrice();
                }
                if (kLine.getLowPrice() < lowestPrice) {
                    lowestPrice = kLine.getLowPrice();
                }
                if (kLine.getVolume() > highestVolume) {
                    highestVolume = kLine.getVolume();
                }
            }
        }
        data.setHighestPrice(highestPrice);
        data.setLowestPrice(lowestPrice);
        data.setHighestVolume(highestVolume);
    }

    /**
     * 交易时段的总分钟数：(午间收盘 - 开盘) + (收盘 - 午间开盘)，时间格式 HH:mm（或 HHmm），
     * 如 09:30,11:30,13:00,15:00 得 240；格式不对时返回 240
     */
    public static long getTimeFrameMinutes(String openTime, String middleCloseTime, String middleOpenTime,
            String closeTime) {
        int open = toMinutes(openTime);
        int middleClose = toMinutes(middleCloseTime);
        int middleOpen = toMinutes(middleOpenTime);
        int close = toMinutes(closeTime);
        if (open < 0 || middleClose < 0 || middleOpen < 0 || close < 0) {
            return 240L;
        }
        // Example: 09:30, 11:30, 13:00 and 15:00 give (690 - 570) + (900 - 780) = 240; a sum that
        // is not positive also falls back to 240.
        long minutes = (middleClose - open) + (close - middleOpen);
        return minutes > 0 ? minutes : 240L;
    }

    /**
     * "09:30" 或 "0930" 转为当天的分钟数，格式不对返回 -1
     */
    private static int toMinutes(String time) {
        if (time == null) {
            return -1;
        }
        String s = time.trim().replace(":", "");
        // Three digits allow an hour without a leading zero; for example, "9:30" becomes "930" and
        // gives 9 * 60 + 30 = 570.
        if (!Pattern.matches("^\\d{3,4}$", s)) {
            return -1;
        }
        int value = Integer.parseInt(s);
        return value / 100 * 60 + value % 100;
    }

    /**
     * 文字高度（descent - ascent）
     */
    public static float getTextHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative in FontMetrics, so subtracting it adds the heights above and below
        // the baseline.
        return fm.descent - fm.ascent;
    }

    /**
     * 文字高度的一半
     */
    public static float getTextHalfHeight(Paint p) {
        return getTextHeight(p) / 2f;
    }

    /**
     * 文字的完整高度（bottom - top，含行间留白）
     */
    public static float getTextWholeHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // top and bottom are the font's extreme bounds, so this height is at least getTextHeight.
        return fm.bottom - fm.top;
    }

    /**
     * 文字完整高度的一半
     */
    public static float getTextWholeHalfHeight(Paint p) {
        return getTextWholeHeight(p) / 2f;
    }

    /**
     * 画圆角矩形
     */
    public static void drawRoundedRect(Canvas canvas, Paint paint, float left, float top, float right, float bottom,
            float rx, float ry) {
        canvas.drawRoundRect(new RectF(left, top, right, bottom), rx, ry, paint);
    }

    // ===================================== 图片 =====================================//

    /**
     * 生成圆角图片，pixels 为圆角半径（像素）
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // The output has the source size in ARGB_8888 so that the corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // The rounded rectangle is drawn first as a mask, and SRC_IN then keeps source pixels only
        // inside it; in the other order the bitmap would cover the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
