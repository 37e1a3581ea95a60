/*
 * Gathers database constants into nested holder classes: table names, the database file name,
 * version and page size, content-provider URI and MIME parts, and a preference key. Every holder
 * class has a private constructor, so none of them can be instantiated.
 */
package com.galvirel.cbh21mobile.ui.common.db;

/**
 * 数据库静态变量
 * 
 */
public class DBConstants {
    public static final String FILENAME = "db.properties";

    private DBConstants() {
    }

    /**
     * 数据库相关常量
     * 
     */
    public static final class DB {
        // 选中标题信息
        public static final String TABLE_NAME_SELECTED_TITLE = "SelectedTitle";
        // 头部列表信息
        public static final String TABLE_NAME_HEAD_PIC_LIST = "HeadPicList";
        // 阅读列表信息
        public static final String TABLE_NAME_READ_LIST = "ReadList";
        // 图片信息
        public static final String TABLE_NAME_PICS_LIST = "PicsList";
        // 新闻列表信息
        public static final String TABLE_NAME_NEWS_LIST = "NewsList";
        // 收藏列表信息
        public static final String TABLE_NAME_COLLECT_LIST = "CollectList";

        private DB() {
        }
    }

    /**
     * 数据库名称、版本等静态变量
     * 
     */
    public static final class CBH21DB {
        public static final int DATABASE_VERSION = 7;
        public static final String DATABASE_NAME = "cnh21_news.db";
        /**
         * Lists only two of the six table names declared in DB: SelectedTitle and ReadList.
         */
        public static final String[] TABLES_STRINGS = new String[] {DB.TABLE_NAME_SELECTED_TITLE,
                DB.TABLE_NAME_READ_LIST};
        /**
         * Number of rows per page.
         */
        public static final int PAGESIZE = 20; // 每页条数

        private CBH21DB() {
        }
    }

    /**
     * 数据库内容提供者静态变量
     * 
     */
    public static final class ContentProvider {
        private ContentProvider() {
        }

        public static final String PROTOCOL = "content://";
        public static final String AUTHORITY = "com.galvirel.cbh21mobile";
        /**
         * Standard Android MIME prefixes for a single-row cursor (item) and a multi-row cursor
         * (dir), each followed by "vnd.ot.".
         */
        public static final String ITEM = "vnd.android.cursor.item/" + "vnd.ot.";
        public static final String DIR = "vnd.android.cursor.dir/" + "vnd.ot.";
    }

    /**
     * ‘首选项’静态变量
     * 
     */
    public static final class OtPreferences {
        /**
         * Preference key under which the user name is stored.
         */
        public static final String USER_NAME = "userName";

        private OtPreferences() {
        }
    }
}
