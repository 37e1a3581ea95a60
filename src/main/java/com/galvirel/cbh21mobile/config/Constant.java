/*
 * Holds app-wide settings: server path keys, full endpoint URLs built by appending those keys to
 * BASE_URL, storage key names, request and result codes, broadcast actions and external-storage
 * paths. BASE_URL ends in "m=", so each key becomes the value of the m query parameter.
 * SCREEN_TYPE, SYSTEM_VERSION and VERSION are non-final, so other code can change them at runtime.
 * The final String fields built only from literals are compile-time constants that Java inlines
 * into the classes using them. BASE_PATH calls Environment when the class first loads.
 */
package com.galvirel.cbh21mobile.config;

import android.os.Environment;

/**
 * 全局变量或常量区
 * 
 */
public class Constant {

    /** 屏幕类型 * */
    public static int SCREEN_TYPE = 4;

    /** 客户端类型 * */
    public static final String CLIENT_TYPE = "3";

    /** 系统版本 * */
    public static String SYSTEM_VERSION = "";

    /** 版本 * */
    public static String VERSION = "2.1.1";

    /** 基地址 **/
    public static final String BASE_URL = "https://" + "api.newsapp.example" + "/api.php?m=";

    /** 发送手机验证码接口Key **/
    public static final String I_PHONE_AUTH_CODE = "phoneAuthCode/phoneAuthCode.smpauth";

    /** 通用反馈接口Key **/
    public static final String I_COMM_FEEDBACK = "feedback/feedback.smpauth";

    /** 更新接口Key **/
    public static final String I_UPDATE = "update/update.smpauth";

    /** 绑定手机号接口Key **/
    public static final String I_BIND_PHONE = "bindPhone/bindPhone.smpauth";

    /** token有效性检查接口Key **/
    public static final String I_CHECK_TOKEN = "checkToken/checkToken.smpauth";

    /** 启动页接口Key **/
    public static final String I_LAUNCH = "launch/launch.smpauth";

    /** 头条接口Key **/
    public static final String I_HEAD = "head/head.smpauth";

    /** 滚动条接口Key **/
    public static final String I_ADBAR = "adBar/adBar.smpauth";

    /** 新闻列表接口Key **/
    public static final String I_NEWSLIST = "newsList/newsList.smpauth";

    /** 新闻列表接口Key **/
    public static final String I_NEWSLIST2 = "newsList2/newsList2.smpauth";

    /** 文章详情接口Key **/
    public static final String I_NEWS_DETAIL = "newsDetail/newsDetail.smpauth";

    /** 新闻专题接口Key **/
    public static final String I_NEWS_SPECIAL = "special/special.smpauth";

    /** 新闻直播（快讯）接口Key **/
    public static final String I_NEWS_FLASH = "newsFlash/newsFlash.smpauth";

    /** 图文列表接口Key **/
    public static final String I_PICS_LIST = "picsList/picsList.smpauth";

    /** 图文详情接口Key **/
    public static final String I_PICS_DETAIL = "picsDetail/picsDetail.smpauth";

    /** 消息推送接口Key **/
    public static final String I_PUSH = "push/push.smpauth";

    /** 今日分析师接口Key **/
    public static final String I_ANALYSTLIST = "analystList/analystList.smpauth";

    /** 单盘（分析、资讯）接口Key **/
    public static final String I_DING = "ding/ding.smpauth";

    /** 广告位详情（实盘）接口key **/
    public static final String I_AD_DETAIL = "adDetail/adDetail.smpauth";

    /** 关注用户接口key **/
    public static final String I_FOLLOW = "follow/follow.smpauth";

    /** 免费关注列表接口Key **/
    public static final String I_FOLLOW_LIST = "followList/followList.smpauth";

    /** 直播内容接口key **/
    public static final String I_LIVEBROADCAST = "liveBroadcast/liveBroadcast.smpauth";

    /** 实盘详情接口key **/
    public static final String I_FIVE_AND_DETAIL = "fiveAndDetail/fiveAndDetail.smpauth";

    /** F10详情接口key **/
    public static final String I_FTENCHART = "fTenChart/fTenChart.smpauth";

    /** 新闻详情接口Key **/
    public static final String I_KCHART_NEWSDETAIL = "kNewsDetail/kNewsDetail.smpauth";

    /** 新闻列表接口Key **/
    public static final String I_KCHART_NEWSLIST = "kChartNewsList/kChartNewsList.smpauth";

    /** K线接口Key **/
    public static final String I_KLINEINDEX = "kLineIndex/kLineIndex.smpauth";

    /** 分时接口Key **/
    public static final String I_TIMESHARECHART = "timeShareChart/timeShareChart.smpauth";

    /** 实盘竞猜接口Key **/
    public static final String I_STOCK_BETS = "stockBets/stockBets.smpauth";

    /** 用户信息接口Key **/
    public static final String I_USERINFO = "userinfo/userinfo.smpauth";

    /** 客户端类型参数Key **/
    public static final String I_INFO_CLIENT_TYPE = "clientType";

    /** 系统版本参数Key **/
    public static final String I_INFO_SYSTEM_VERSION = "systemVersion";

    /** 版本参数Key **/
    public static final String I_INFO_VERSION = "version";

    /** token参数Key **/
    public static final String I_INFO_TOKEN = "_tk";

    /** 屏幕类型参数Key **/
    public static final String I_INFO_SCREEN_TYPE = "screenType";

    /** 保存推送信息Key **/
    public static final String I_POSTPUSHINFO = "postPushInfoAndriod/postPushInfoAndriod.smpauth";

    /** 应用中心接口Key **/
    public static final String I_MORE_APPS = "moreApps/moreApps.smpauth";

    /** 推送最新列表接口Key **/
    public static final String I_PUSH_NEW_LIST = "pushNewList/pushNewList.smpauth";

    /** 个股列表接口Key **/
    public static final String I_PUSH_MARKET_LIST = "selfMarketMessageCenter/selfMarketMessageCenter.smpauth";

    /** 建立群聊Key **/
    public static final String I_CREATEROOM = "room/createRoom";

    /** 查询用户加入的群Key **/
    public static final String I_GETJOINROOMS = "room/getJoinRooms";

    /** 退出群聊Key **/
    public static final String I_QUITROOM = "room/quitRoom";

    /** 加群Key **/
    public static final String I_ADDROOMUSER = "room/addRoomUser";

    /** IM搜索用户Key **/
    public static final String I_SEARCHUSER = "user/search";

    /** 获取群的人员Key **/
    public static final String I_GETROOMUSERS = "room/getRoomUsers";

    /** 环信头像上传Key **/
    public static final String IM_UPLOAD_PHOTO = BASE_URL + "picture/picture.smpauth";
    /** 环信头像获取Key **/
    public static final String IM_AVATAR = BASE_URL + "avatar/avatar.smpauth&uuid=%s&size=%s";

    /** 创建环信好友Key **/
    public static final String I_ROSTERCREATEUSER = "user/rosterCreateUser";

    /** 更新环信好友备注Key **/
    public static final String I_ROSTERUPDATEUSER = "user/rosterUpdateUser";

    /** 删除环信好友备注Key **/
    public static final String I_ROSTERDELETEUSER = "user/rosterDeleteUser";

    /** 获取环信好友列表Key **/
    public static final String I_ROSTERGETUSERS = "user/rosterGetUsers";

    /** 新加好友通讯录Key **/
    public static final String I_ADDCONTACTS = "addContacts/addContacts";

    /** 获取好友通讯录Key **/
    public static final String I_MATCHCONTACTS = "matchContacts/matchContacts.smpauth";

    // ==========================================================================================//

    /** 数据缓存根目录名 **/
    public static final String DEFAULT_CACHE_DIR = "volley";

    // ==========================================================================================//
    public static final String PREFERENCE_USERID = "user_id";
    /**
     * These values are storage key names; renaming a value leaves data saved under the old key
     * unreachable.
     */
    public static final String PREFERENCE_USERNAME = "user_name";
    public static final String PREFERENCE_USERINFO = "account_info";
    public static final String PREFERENCE_USERINFO_TOKEN = "user_token";
    public static final String PREFERENCE_USERINFO_DES = "user_info";
    public static final String PREFERENCE_UUID = "uuid";
    public static final String PREFERENCE_MARKETDATA = "market_data";

    /** 屏幕主题切换 -- 0:白天模式 1:夜间模式 **/
    public static final String PREFERENCE_THEME = "preferences_theme";
    /**
     * The theme is stored as the strings "0" and "1" under PREFERENCE_THEME; compare with equals
     * against these constants rather than parsing a number.
     */
    public static final String PREFERENCE_THEME_DEFAULT = "0";
    public static final String PREFERENCE_THEME_NIGHT = "1";

    /**
     * Each value equals its constant's name, so the stored text stays the same only if the string
     * literal is kept when the field is renamed.
     */
    public static final String TYPE_SELECTED = "TYPE_SELECTED";
    public static final String TYPE_UNSELECTED = "TYPE_UNSELECTED";

    /** 是否接收推送消息 **/
    public static final String SETTING_PUSH = "SETTING_PUSH";
    /**
     * These keys also use their own names as values, except TITLE_COUNT, whose value is
     * "TitleCount" in a different case.
     */
    public static final String TYPEFACE = "TYPEFACE";
    public static final String LAST_TIME = "LAST_TIME";
    public static final String NEED_INTRODUCTION = "NEED_INTRODUCTION";
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String TITLE_COUNT = "TitleCount";
    /** 是否来自推送 **/
    public static final String FROM_PUSH = "FROM_PUSH";
    /**
     * Push-related keys that follow the name-equals-value pattern.
     */
    public static final String PUSH_ID = "PUSH_ID";
    public static final String PUSH_ARTICLE_ID = "PUSH_ARTICLE_ID";
    public static final String PUSH_PROGRAM_ID = "PUSH_PROGRAM_ID";

    /**
     * ADD_TIME_NEWS and ORDER_NEWS have values whose word order differs from the field name
     * ("ADD_NEWS_TIME", "ADD_NEWS_ORDER"), so look them up through the constant, not by retyping
     * the name.
     */
    public static final String LAST_REQUEST_TIME = "LAST_REQUEST_TIME";
    public static final String ADD_TIME_NEWS = "ADD_NEWS_TIME";
    public static final String ORDER_NEWS = "ADD_NEWS_ORDER";
    public static final String ID_NEWS = "ID_NEWS";

    /**
     * Same naming pattern as the news keys, for pictures.
     */
    public static final String ADD_TIME_PICS = "ADD_PICS_TIME";
    public static final String ORDER_PICS = "ADD_PICS_ORDER";

    public static final String IS_FIRST = "IS_FIRST";

    /** 切换屏幕的请求码 **/
    public static final int SWITCH_SCREEN_REQUEST_CODE = 100;
    /** 切换屏幕的结果码 **/
    public static final int SWITCH_SCREEN_RESULT_CODE = 101;
    /** 跳转到设置预警界面的请求码 **/
    public static final int SET_WARNING_REQUEST_CODE = 102;
    /** 跳转到行情推送界面(个股列表) **/
    public static final int MARKETPUSH_LIST_REQUEST_CODE = 103;

    /** 分析 资讯 专题 **/
    public static final String SP_ARTICLE = "article_sp";
    /**
     * The three values end in "_sp" and must stay distinct from one another and from SP_COMMON, or
     * their entries would share storage.
     */
    public static final String SP_PICTURE = "picture_sp";
    public static final String SP_SPECIAL = "special_sp";

    /**
     * A cache name and the key for its count, kept together.
     */
    public static final String CACHENAME = "cache_push_news";
    public static final String CACHE_COUNT = "cache_count";

    /**
     * The font-size key is an int whose default, 0, is defined just below; the "changed" key is
     * separate from the size itself.
     */
    public static final String SP_COMMON = "common_sp";
    public static final String PREFERENCE_FONT_SIZE = "PREFERENCE_FONT_SIZE";
    public static final String PREFERENCE_FONT_SIZE_CHANGED = "PREFERENCE_FONT_SIZE_CHANGED";

    /** 字体大小默认0 **/
    public static final int PREFERENCE_FONT_SIZE_DEFAULT = 0;

    /**
     * A plain int; its unit is set by the code that reads it.
     */
    public static final int STATISTICS_SESSION_TIMEOUT = 300;

    /**
     * 200 and 201 do not clash with the 100–103 codes or the 10000–10003 keys in this class;
     * compare against these names, not literals.
     */
    public static final int UPLOAD_FAILURE = 200;
    public static final int UPLOAD_SUCCESS = 201;

    // ==========================================================================================//
    public static final String IM_UNREAD_NAME = "im_unread_msg";

    /**
     * Uses a different package prefix from the live-broadcast actions below; sender and receiver
     * must both use this constant, since matching is by exact string.
     */
    public static final String IM_UNREAD_ACTION = "com.chb21.chb21mobile.im.unread.action";

    /**
     * MainDaemonService sends this as an ordered broadcast with the extras "response", "refresh",
     * "isInitial" and "updateIndicator".
     */
    public static final String LIVEBROADCAST_REFRESH_ACTION = "com.galvirel.cbh21mobile.ui.livebroadcast.refresh";

    /**
     * MainDaemonService sends this with only the "isInitial" extra when the live list is missing
     * or empty, the JSON fails to parse or the request errors.
     */
    public static final String LIVEBROADCAST_SHOW_NO_DATA_ACTION = "com.galvirel.cbh21mobile.ui.livebroadcast.shownodata";

    /**
     * A third action in the same namespace; receivers tell the three apart by exact string.
     */
    public static final String LIVEBROADCAST_REMOVE_UNREAD_ACTION = "com.galvirel.cbh21mobile.ui.livebroadcast.remove.unread";

    // ==========================================================================================//
    public static final int STOCKDETAILINFO_TYPE_MARKET = 0;
    /**
     * The two type values are 0 and 1; code that switches on them must handle both.
     */
    public static final int STOCKDETAILINFO_TYPE_STOCK = 1;

    // ==========================================================================================//
    // 存储根目录
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/";

    /** 启动页面图片存放路径 **/
    public static final String PATH_LAUNCH_PIC = BASE_PATH + "21cbh/launch/pic";

    /** 文章页面图片存放路径 **/
    public static final String PATH_ARTICLE_PIC = BASE_PATH + "21cbh/article";
    /**
     * Same folder as PATH_ARTICLE_PIC, so article pictures and HTML files share one directory and
     * their file names must not clash.
     */
    public static final String PATH_ARTICLE_HTML = BASE_PATH + "21cbh/article";

    /** 图文页面图片存放路径 **/
    public static final String PATH_PICTURES_PIC = BASE_PATH + "21cbh/pictures";

    /** 下载保存地址 **/
    public static final String PATH_PIC_DOWNLOAD = BASE_PATH + "21cbh/download";

    /** 截屏保存地址 **/
    public static final String PATH_PIC_CAPTURE = BASE_PATH + "21cbh/capture";

    /** 下载字体存放地址 **/
    public static final String PATH_TYPEFACE_DOWNLOAD = BASE_PATH + "21cbh/typeface";

    /**
     * PATH_LOG_FILE lies inside this directory, so the directory has to exist before the file can
     * be created.
     */
    public static final String PATH_LOG = BASE_PATH + "21cbh/log";

    public static final String PATH_LOG_FILE = BASE_PATH + "21cbh/log/log.txt";

    /** 下载PDF存放路径 **/
    public static final String PATH_PDF = BASE_PATH + "21cbh/pdf";

    /** 下载apk存放路径 **/
    public static final String PATH_APK = BASE_PATH + "21cbh/apk";

    /** Crash日志存放路径 **/
    public static final String PATH_CRASHLOG = BASE_PATH + "21cbh/crashlog";

    // ==========================================================================================//
    public static final int REQUEST_SUCCESS_KEY = 10000;
    /**
     * Consecutive keys in one block, distinct so that a handler can switch on them.
     */
    public static final int REQUEST_UNSUCCESS_KEY = 10001;
    public static final int REQUEST_NEWS_FLASH_KEY = 10002;
    public static final int REQUEST_CHECK_TOKEN_KEY = 10003;

    // ==========================================================================================//
    public static final String LOGIN_URL = BASE_URL + "login/login.smpauth";
    /**
     * These paths are written as literals here, with no I_ key constant, so changing such an
     * endpoint means editing this line.
     */
    public static final String REGISTER_URL = BASE_URL + "register/register.smpauth";
    public static final String LOGOUT_URL = BASE_URL + "loginOut/loginOut.smpauth";
    /**
     * These reuse the I_ key constants, so editing a key changes its URL too, while code that
     * needs only the m value can still use the key on its own.
     */
    public static final String PHONE_AUTH_CODE_URL = BASE_URL + I_PHONE_AUTH_CODE;
    public static final String UPDATE_URL = BASE_URL + I_UPDATE;
    public static final String BIND_PHONE_URL = BASE_URL + I_BIND_PHONE;
    public static final String CHECK_TOKEN_URL = BASE_URL + I_CHECK_TOKEN;
    public static final String COMM_FEEDBACK_URL = BASE_URL + I_COMM_FEEDBACK;
    public static final String HEAD_URL = BASE_URL + I_HEAD;
    /**
     * Another literal path with no key constant.
     */
    public static final String LOGIN_SSO_URL = BASE_URL + "loginSSO/loginSSO.smpauth";
    public static final String ADBAR_URL = BASE_URL + I_ADBAR;
    public static final String LAUNCH_URL = BASE_URL + I_LAUNCH;
    public static final String NEWS_LIST = BASE_URL + I_NEWSLIST;
    public static final String NEWS_LIST2 = BASE_URL + I_NEWSLIST2;
    public static final String NEWS_SPECIAL_URL = BASE_URL + I_NEWS_SPECIAL;
    public static final String NEWS_DETAIL_URL = BASE_URL + I_NEWS_DETAIL;
    public static final String NEWS_FLASH_URL = BASE_URL + I_NEWS_FLASH;
    public static final String PICS_LIST_URL = BASE_URL + I_PICS_LIST;
    public static final String PICS_DETAIL_URL = BASE_URL + I_PICS_DETAIL;
    public static final String MESSAGE_PUSH_URL = BASE_URL + I_PUSH;
    public static final String ANALYSTLIST_URL = BASE_URL + I_ANALYSTLIST;
    public static final String DING_URL = BASE_URL + I_DING;
    public static final String AD_DETAIL_URL = BASE_URL + I_AD_DETAIL;
    public static final String FOLLOW_URL = BASE_URL + I_FOLLOW;
    public static final String FOLLOW_LIST_URL = BASE_URL + I_FOLLOW_LIST;
    /**
     * Used by MainDaemonService.requestData: BASE_URL followed by
     * "liveBroadcast/liveBroadcast.smpauth" as the m value.
     */
    public static final String LIVEBROADCAST_URL = BASE_URL + I_LIVEBROADCAST;
    public static final String FIVE_AND_DETAIL_URL = BASE_URL + I_FIVE_AND_DETAIL;
    public static final String FTENCHART_URL = BASE_URL + I_FTENCHART;
    /**
     * The market and stock list endpoints from here on are mostly literal paths joined to
     * BASE_URL.
     */
    public static final String DANPAN_CHANGE_LIST = BASE_URL + "changeList/changeList.smpauth";
    public static final String GLOBAL_URL = BASE_URL + "globalMarketList/globalMarketList.smpauth";
    public static final String ZHONGHE_MARKET_URL = BASE_URL + "marketIndexList/marketIndexList.smpauth";
    public static final String DANPAN_HONGKONG = BASE_URL + "marketAndHongKongList/marketAndHongKongList.smpauth";
    /**
     * Split across two lines; it is the same BASE_URL plus a path concatenation.
     */
    public static final String DANPAN_FIVE_CHANGE_LIST = BASE_URL
            + "fiveMinuteChangeIndex/fiveMinuteChangeIndex.smpauth";
    public static final String HUSHEN_URL = BASE_URL + "hushenStocksindex/hushenStocksindex.smpauth";
    public static final String SELF_STOCK_MARKET = BASE_URL + "selfMarketIndexList/selfMarketIndexList.smpauth";
    public static final String SELF_STOCK_MANAGE = BASE_URL + "selfStockManage/selfStockManage.smpauth";
    /**
     * Same two-line concatenation as above.
     */
    public static final String SELF_STOCK_BACTH_MANAGE = BASE_URL
            + "selfStockBatchManage/selfStockBatchManage.smpauth";
    public static final String SELF_STOCK_REMIND = BASE_URL + "selfStockRemind/selfStockRemind.smpauth";
    public static final String STOCK_DETAILSLIST = BASE_URL + "stocksDetailsList/stocksDetailsList.smpauth";
    public static final String STOCK_REFRESH = BASE_URL + "stockListRefresh/stockListRefresh.smpauth";
    public static final String STOCK_INFORMATION = BASE_URL + "stockInformation/stockInformation.smpauth";
    public static final String POSTPUSHINFO_URL = BASE_URL + I_POSTPUSHINFO;
    public static final String STOCK_FIVE_CHANGE = BASE_URL + "fiveMinuteChangeList/fiveMinuteChangeList.smpauth";
    public static final String SELF_STOCK_WARNINGPUSH = BASE_URL + "selfWarningPush/selfWarningPush.smpauth";
    /**
     * Built from I_USERINFO like the other key-based URLs.
     */
    public static final String USER_INFO_URL = BASE_URL + I_USERINFO;
    public static final String USER_FIGURE = BASE_URL + "figure/figure.smpauth";
    public static final String KCHART_NEWSDETAIL_URL = BASE_URL + I_KCHART_NEWSDETAIL;
    public static final String KCHART_NEWSLIST_URL = BASE_URL + I_KCHART_NEWSLIST;
    public static final String KLINE_INDEX_URL = BASE_URL + I_KLINEINDEX;
    public static final String TIME_SHARE_CHART_URL = BASE_URL + I_TIMESHARECHART;
    public static final String STOCK_BETS_URL = BASE_URL + I_STOCK_BETS;
    /**
     * Full http addresses not derived from BASE_URL, so changing BASE_URL does not affect these
     * two.
     */
    public static final String ABOUT_URL_WHITE = "http://m.newsapp.example/app3/app-about-w.html";
    public static final String ABOUT_URL_BLACK = "http://m.newsapp.example/app3/app-about-b.html";
    /**
     * The remaining URLs reuse their I_ keys.
     */
    public static final String MORE_APPS_URL = BASE_URL + I_MORE_APPS;
    public static final String PUSH_NEW_LIST_URL = BASE_URL + I_PUSH_NEW_LIST;
    public static final String PUSH_MARKET_LIST_URL = BASE_URL + I_PUSH_MARKET_LIST;
    public static final String MATCHCONTACTS_URL = BASE_URL + I_MATCHCONTACTS;
}
