/*
 * Builds the string-to-string parameter maps sent with the app's requests, one method per request
 * type. Constructing an instance reads screenType and systemVersion from the "common_sp"
 * preferences into static fields, falling back to Constant values. Every instance and static
 * method then reads those shared statics, so the latest construction decides the values sent.
 * Numeric arguments are turned into decimal strings, and each call returns a new HashMap the
 * caller may change freely.
 */
package com.galvirel.cbh21mobile.util;

import android.content.Context;

import com.galvirel.cbh21mobile.config.Constant;

import java.util.HashMap;
import java.util.Map;

public class RequestParamsUtil {

    Context context;
    SharedPreferencesUtil spu;
    /**
     * Static and shared by all instances: each constructor call overwrites them. Until the first
     * construction they hold 0 and null, which the static builders would send as "0" and a null
     * value.
     */
    static int screenType;
    static String systemVersion;

    /**
     * Reads "screenType" as an int and "systemVersion" as a string. The string default goes
     * through the varargs getString, so a missing key yields Constant.SYSTEM_VERSION rather than
     * an empty string.
     */
    public RequestParamsUtil(Context c) {
        context = c;
        spu = new SharedPreferencesUtil(context, "common_sp");
        screenType = spu.getInt("screenType", Constant.SCREEN_TYPE);
        systemVersion = spu.getString("systemVersion", Constant.SYSTEM_VERSION);
    }

    /**
     * 启动页
     * 
     * @return
     */
    public Map<String, String> getLaunchParams() {
        // Only the screen type, as decimal text; e.g. screenType 2 gives {"screenType": "2"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        return params;
    }

    /**
     * 广告页
     * 
     * @return
     */
    public Map<String, String> getAdvParams(String programId, String articleId, String specialId, String isProgram) {
        // Screen type plus four caller strings passed through unchanged; a null argument is stored
        // as a null value, which HashMap allows.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("articleId", articleId);
        params.put("specialId", specialId);
        params.put("isProgram", isProgram);
        return params;
    }

    /**
     * 头图
     * 
     * @return
     */
    public Map<String, String> getHeadPicParams(String programId) {
        // Screen type and program id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        return params;
    }

    /**
     * 新闻列表
     * 
     * @return
     */
    public Map<String, String> getNewsListParams(String programId, String type, String order, String addtime) {
        // Screen type with program, type, order and addtime, all caller strings stored as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("type", type);
        params.put("order", order);
        params.put("addtime", addtime);
        return params;
    }

    /**
     * 新闻列表
     * 
     * @return
     */
    public Map<String, String> getNewsList2Params(String programId, String type, String order, String addtime,
            String page, String pageNum, String id) {
        // Extends the news list keys with paging ("page", "pageNum") and "id"; the caller supplies
        // the paging values already as strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("type", type);
        params.put("order", order);
        params.put("addtime", addtime);
        params.put("page", page);
        params.put("pageNum", pageNum);
        params.put("id", id);
        return params;
    }

    /**
     * 图片列表
     * 
     * @return
     */
    public Map<String, String> getPicsListParams(String programId, String id, String order, String addtime) {
        // Same shape as the news list map, but with "id" in place of "type".
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("id", id);
        params.put("order", order);
        params.put("addtime", addtime);
        return params;
    }

    /**
     * 文章详情
     * 
     * @return
     */
    public Map<String, String> getNewsDetailParams(String programId, String articleId) {
        // Screen type, program id and article id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("articleId", articleId);
        return params;
    }

    /**
     * 广告详情
     * 
     * @return
     */
    public Map<String, String> getAdvDetailParams(String adId, String type) {
        // Screen type with ad id and type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("adId", adId);
        params.put("type", type);
        return params;
    }

    /**
     * 7*24快讯
     * 
     * @return
     */
    public Map<String, String> getNewsFlashParams() {
        // Same content as getCommonRequestParams, built through an instance.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");

        return params;
    }

    /**
     * 检查授权码的有效期请求
     * 
     * @return
     */
    public Map<String, String> getCheckTokenParams(String userId, String _tk) {
        // Token checks carry only the user id and the token under "_tk", with no screen type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("_tk", _tk);
        return params;
    }

    /**
     * 请求手机验证码
     * 
     * @return
     */
    public Map<String, String> getPhoneAuthCodeParams(String userId, String _tk, String phoneNum) {
        // Token parameters plus the phone number that is to receive the code.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("_tk", _tk);
        params.put("phoneNum", phoneNum);
        return params;
    }

    /**
     * 手机绑定参数
     * 
     * @return
     */
    public Map<String, String> getBindPhoneParams(String userId, String _tk, String phoneNum, String authCode) {
        // Keys of getPhoneAuthCodeParams plus "authCode" for the code the user received.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("_tk", _tk);
        params.put("phoneNum", phoneNum);
        params.put("authCode", authCode);
        return params;
    }

    /**
     * 图集详情
     * 
     * @return
     */
    public Map<String, String> getPicsDetailParams(String programId, String picsId) {
        // Screen type, program id and the picture set id under "picsId".
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("picsId", picsId);
        return params;
    }

    /**
     * 论坛评论论坛
     */
    public Map<String, String> getFollowListParams(String programId, String followListId, String cursor, String Count) {
        // Screen type, program id, list id, cursor and count; the count is stored under "Count"
        // with a capital C.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("programId", programId);
        params.put("followListId", followListId);
        params.put("cursor", cursor);
        params.put("Count", Count);
        return params;
    }

    /**
     * 顶音
     * 
     * @return
     */
    public Map<String, String> getDingParams(String programId, String articleId, String picsId, String followId) {
        // No screen type; the four ids are stored as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("programId", programId);
        params.put("articleId", articleId);
        params.put("picsId", picsId);
        params.put("followId", followId);
        return params;
    }

    /**
     * 跟贴
     * 
     * @return
     */
    public Map<String, String> getFollowParams(String programId, String articleId, String picsId, String followId,
            String addtime, String content, String token) {
        // Same ids as getDingParams plus addtime and content, with the token under "_tk" like the
        // other token-bearing maps.
        Map<String, String> params = new HashMap<String, String>();
        params.put("programId", programId);
        params.put("articleId", articleId);
        params.put("picsId", picsId);
        params.put("followId", followId);
        params.put("addtime", addtime);
        params.put("content", content);
        params.put("_tk", token);
        return params;
    }

    /**
     * 全屏页
     * 
     * @return
     */
    public Map<String, String> getSpecialParams(String specialId) {
        // Screen type and the special id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("specialId", specialId);
        return params;
    }

    /**
     * 用户信息
     * 
     * @return
     */
    public Map<String, String> getUserInfoParamJSON(Context context, String userName) {
        // Screen type and user name.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("userName", userName);
        return params;
    }

    /** 获取k线参数 */
    public static Map<String, String> getKLineRequestParams(String kLineType, String kId, int count, int isRestoration,
            int type) {
        // The three int arguments become decimal strings; e.g. count 60, isRestoration 1 and type
        // 0 give "60", "1" and "0". No screen type is added.
        Map<String, String> params = new HashMap<String, String>();
        params.put("kLineType", kLineType);
        params.put("kId", kId);
        params.put("count", String.valueOf(count));
        params.put("isRestoration", String.valueOf(isRestoration));
        params.put("type", String.valueOf(type));

        return params;
    }

    /**
     * 获取分时图参数
     * 
     * @param timeChartType
     * @param kId
     */
    public static Map<String, String> getHourChartRequestParams(int timeChartType, String kId) {
        Map<String, String> params = new HashMap<String, String>();
        // "type" carries the chart type number as text.
        params.put("type", String.valueOf(timeChartType));
        params.put("kId", kId);

        return params;
    }

    /**
     * 获取五日图参数
     * 
     * @param timeChartType
     * @param kId
     */
    public static Map<String, String> getFiveDayChartRequestParams(int timeChartType, String kId, int days) {
        // Like getHourChartRequestParams, plus the day count as text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(timeChartType));
        params.put("kId", kId);
        params.put("days", String.valueOf(days));

        return params;
    }

    /** 获取五档盘口 与 明细参数 */
    public static Map<String, String> getFiveAndDetailRequestParams(String kId, int clazz) {
        Map<String, String> params = new HashMap<String, String>();
        // The int is sent under "class"; Java reserves that word, so the argument cannot share the
        // key's name.
        params.put("kId", kId);
        params.put("class", String.valueOf(clazz));

        return params;
    }

    /** 获取投票参数 */
    public static Map<String, String> getStockBetsRequestParams(int type, String kId) {
        // Vote type as text plus the stock id; no screen type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(type));
        params.put("kId", kId);

        return params;
    }

    /** 获取消息推送详情 */
    public static Map<String, String> getMessagePushRequestParams(String pushId) {
        Map<String, String> params = new HashMap<String, String>();
        // Screen type and push id.
        params.put("screenType", screenType + "");
        params.put("pushId", pushId);

        return params;
    }

    /** 获取直播 */
    public static Map<String, String> getLiveBroadcastRequestParams(int refresh, String addtime) {
        // refresh is converted to text; addtime is passed as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("refresh", String.valueOf(refresh));
        params.put("addtime", addtime);

        return params;
    }

    /** 获取推荐阅读 或者 会员专区 */
    public static Map<String, String> getPushNewsListRequestParams(String id, String order, String addtime) {
        // Screen type with id, order and addtime, stored as given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("id", id);
        params.put("order", order);
        params.put("addtime", addtime);

        return params;
    }

    /** 获取龙虎榜 */
    public static Map<String, String> getFTenRequestParams(String kId, int type, int order, int column) {
        // The column number goes under the key "colum"; type and order are converted to text like
        // the other int arguments.
        Map<String, String> params = new HashMap<String, String>();
        params.put("kId", kId);
        params.put("type", String.valueOf(type));
        params.put("order", String.valueOf(order));
        params.put("colum", String.valueOf(column));

        return params;
    }

    /** 获取更多应用的请求参数 */
    public static Map<String, String> getMoreAppsRequestParams(int page) {
        // Screen type and the page number as text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        params.put("page", String.valueOf(page));
        return params;
    }

    /** 获取意见反馈参数 */
    public static Map<String, String> getCommentFeedbackRequestParams(String comment) {
        // Feedback text goes under "content", next to the system version loaded by the
        // constructor.
        Map<String, String> params = new HashMap<String, String>();
        params.put("content", comment);
        params.put("systemVersion", systemVersion);
        return params;
    }

    /** 获取通用参数 */
    public static Map<String, String> getCommonRequestParams() {
        // The base map. The other builders add their own screen-type entry directly rather than
        // calling this method.
        Map<String, String> params = new HashMap<String, String>();
        params.put("screenType", screenType + "");
        return params;
    }

    /** 获取 k线图个股资讯列表 */
    public static Map<String, String> getKChartNewsListParams(String kId, int type, int page, String column) {
        // The column is passed as a string here, unlike the int column in getFTenRequestParams.
        Map<String, String> params = new HashMap<String, String>();
        params.put("kId", kId);
        params.put("type", String.valueOf(type));
        params.put("page", String.valueOf(page));
        params.put("column", column);

        return params;
    }

    /** 获机构观点 请求参数 */
    public static Map<String, String> getAnalystListParams(String kId, int type, int page) {
        // Stock id with type and page converted to text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("kId", kId);
        params.put("type", String.valueOf(type));
        params.put("page", String.valueOf(page));
        return params;
    }

    /** 股市直通车相关的网络请求 */
    public static Map<String, String> getPushMarketListRequestParams(String token, int page) {
        // Token under "_tk" and page as text; no screen type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("_tk", token);
        params.put("page", String.valueOf(page));
        return params;
    }
}
