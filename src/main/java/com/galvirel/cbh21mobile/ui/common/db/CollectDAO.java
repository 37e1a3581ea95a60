/*
 * Stores and reads the user's favourites in the single CollectList table, where the collectType
 * column separates the kinds: 0 for articles, 1 for picture sets and 2 for replies. Every method
 * holds DBContentProvider._writeLock, opens a writable database and works inside a transaction. In
 * a finally block, each method ends the transaction and closes the database. Exceptions are
 * written to the log through MyUtil.writeLog and go no further. As a result, a failed save or
 * delete has no other visible effect, a failed check returns false and a failed list query returns
 * null.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.entity.CollectEntity;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * 存储、查询收藏的操作
 *
 */
public class CollectDAO {

    /**
     * Lazily created with the context from the first getInstance call, and later calls ignore
     * their context. The constructor is public, so other instances with their own DBHelper can
     * also exist.
     */
    private static CollectDAO instance = null;
    private DBHelper openHelper;
    private static final String tag = "CollectDAO-->";

    public CollectDAO(Context context) {
        openHelper = new DBHelper(context);
    }

    public static CollectDAO getInstance(Context context) {
        if (instance == null)
            instance = new CollectDAO(context);
        return instance;
    }

    /**
     * Binds 14 values by position, so the getter order must match the column list exactly. Nothing
     * checks for duplicates: saving the same item twice gives two rows, the query methods still
     * report it as collected, and one delete removes both rows.
     */
    public void saveCollectInfo(CollectEntity collect) {

        // Every method here locks on the same object, so reads and writes against CollectList run
        // one at a time together with any other code that uses this lock.
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();

            try {
                db.execSQL(
                        "insert into CollectList(collectAddtime, collectTemplate, collectTitle, collectType, collectBody, collectArticleId, collectArticType, collectArticUrl, collectpicUrls, collectReplyCount, collectReplyId, collectReplyUserLocation, collectPicsNum, collectProgramId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {
                                collect.getCollectAddtime(),
                                collect.getCollectTemplate(),
                                collect.getCollectTitle(),
                                collect.getCollectType(),
                                collect.getCollectBody(),
                                collect.getCollectArticleId(),
                                collect.getCollectArticType(),
                                collect.getCollectArticUrl(),
                                collect.getCollectPicUrls(),
                                collect.getCollectReplyCount(),
                                collect.getCollectReplyId(),
                                collect.getCollectUserLocation(),
                                collect.getCollectPicsNum(),
                                collect.getCollectProgramId()
                        });
                // Reached only when execSQL did not throw. Otherwise endTransaction rolls the
                // insert back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "save: " + e.toString());
            } finally {
                db.endTransaction();
                // The database is closed after each operation, and the next call reopens it
                // through getWritableDatabase.
                db.close();
            }
        }
    }

    /**
     * Removes every article favourite (type 0) with this id, and does nothing if none matches.
     */
    public void deleteCollectArticleInfo(String articleId) {
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();

            String sqlString = "delete from CollectList where collectArticleId=?"
                    + " and collectType=0";
            try {
                db.execSQL(sqlString, new Object[] {articleId});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "deleteArticle: " + e.toString());
            } finally {
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * Removes every reply favourite (type 2) whose collectReplyId equals the argument.
     */
    public void deleteCollectReplyInfo(String replyId) {
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();

            String sqlString = "delete from CollectList where collectReplyId=?"
                    + " and collectType=2";
            try {
                db.execSQL(sqlString, new Object[] {replyId});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "deleteReply: " + e.toString());
            } finally {
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * Matches the title with LIKE, so % and _ in the title act as wildcards, and SQLite's LIKE
     * ignores ASCII case. Example: "Market%" removes every picture favourite whose title starts
     * with "market" in any case.
     */
    public void deleteCollectPicInfo(String title) {
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();

            try {
                // 1 + "" produces the string argument "1" for collectType.
                db.delete("CollectList", "collectTitle like ? and collectType=?",
                        new String[] {title, 1 + ""});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "deleteCollectTitle: " + e.toString());
            } finally {
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * Returns true when at least one picture favourite's title matches by the same LIKE rule used
     * in deleteCollectPicInfo. It returns false when nothing matches or when the query throws.
     */
    public boolean queryCollectPicInfo(String title) {
        boolean isCollected = false;
        synchronized (DBContentProvider._writeLock) {
            // Even this read opens a writable database in a transaction under the write lock, and
            // it follows the same close-in-finally pattern as the write methods.
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "select * from CollectList where collectTitle like ? and collectType=?",
                        new String[] {title, 1 + ""});
                if (cursor.getCount() > 0) {
                    isCollected = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.endTransaction();
                db.close();
            }
        }
        return isCollected;
    }

    /**
     * Exact match on collectArticleId, restricted to type 0.
     */
    public boolean queryCollectArticleInfo(String articleId) {
        boolean isCollected = false;
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "select * from CollectList where collectArticleId = ? and collectType=?",
                        new String[] {articleId, 0 + ""});
                if (cursor.getCount() > 0) {
                    isCollected = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();
            }
        }
        return isCollected;
    }

    /**
     * The argument, named articleId, is compared with collectReplyId, and only type 2 rows are
     * considered.
     */
    public boolean queryCollectReplyInfo(String articleId) {
        boolean isCollected = false;
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(
                        "select * from CollectList where collectReplyId=? "
                                + "and collectType=?",
                        new String[] {articleId, 2 + ""});
                if (cursor.getCount() > 0) {
                    isCollected = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();
            }
        }
        return isCollected;
    }

    /**
     * Returns article favourites with the highest id first. The result is an empty list when there
     * are none, and null only if an exception is caught.
     */
    public ArrayList<NewsEntity> queryNewsList() {
        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String table = "CollectList";
            String[] columns = null;
            String selection = "collectType=?";
            String[] selectionArgs = new String[] {0 + ""};
            String groupBy = null;
            String having = null;
            String orderBy = "id";
            db.beginTransaction();
            Cursor cursor = null;

            try {
                ArrayList<NewsEntity> list = new ArrayList<NewsEntity>();
                // Passing null columns selects all columns, and the order clause becomes "id
                // desc".
                cursor = db.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy + " desc");
                // Maps stored columns onto the entity: collectBody becomes desc, collectReplyCount
                // becomes followNum and collectArticType becomes type. Values are read as strings.
                while (cursor.moveToNext()) {
                    NewsEntity entity = new NewsEntity();
                    entity.setAddtime(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectAddtime)));
                    entity.setArticleId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectArticleId)));
                    entity.setDesc(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectBody)));
                    entity.setFollowNum(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectReplyCount)));
                    entity.setTitle(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectTitle)));
                    entity.setType(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectArticType)));
                    entity.setProgramId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectProgramId)));
                    list.add(entity);
                }

                db.setTransactionSuccessful();
                // The return value is computed here. The finally block still closes the cursor and
                // the database before the caller receives the list, which holds only strings
                // already copied out of the cursor.
                return list;
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();
            }
            return null;
        }
    }

    /**
     * Lists picture favourites (type 1) with the highest id first. collectArticleId is read into
     * picsId, and the collectpicUrls column goes into picsList as the single string that was
     * stored.
     */
    public ArrayList<PicsDetailEntity> queryPicsList() {

        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String table = "CollectList";
            String[] columns = null;
            String selection = "collectType=?";
            String[] selectionArgs = new String[] {1 + ""};
            String groupBy = null;
            String having = null;
            String orderBy = "id";
            Cursor cursor = null;
            db.beginTransaction();

            try {
                ArrayList<PicsDetailEntity> list = new ArrayList<PicsDetailEntity>();
                cursor = db.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy + " desc");
                while (cursor.moveToNext()) {
                    PicsDetailEntity entity = new PicsDetailEntity();
                    entity.setAddtime(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectAddtime)));
                    entity.setDesc(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectBody)));
                    entity.setFollowNum(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectReplyCount)));
                    entity.setPicsId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectArticleId)));
                    entity.setPicsList(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectPicUrls)));
                    entity.setTitle(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectTitle)));
                    entity.setProgramId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectProgramId)));
                    list.add(entity);
                }

                db.setTransactionSuccessful();
                return list;
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.endTransaction();
                db.close();
            }
            return null;
        }

    }

    /**
     * Lists reply favourites (type 2) with the highest id first. collectReplyCount fills
     * followers, collectReplyId fills followId, and collectReplyUserLocation fills userLocation.
     */
    public ArrayList<ReplyEntity> queryReplyList() {

        synchronized (DBContentProvider._writeLock) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String table = "CollectList";
            String[] columns = null;
            String selection = "collectType=?";
            String[] selectionArgs = new String[] {2 + ""};
            String groupBy = null;
            String having = null;
            String orderBy = "id";
            db.beginTransaction();
            Cursor cursor = null;

            try {
                ArrayList<ReplyEntity> list = new ArrayList<ReplyEntity>();
                cursor = db.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy + " desc");
                while (cursor.moveToNext()) {
                    ReplyEntity entity = new ReplyEntity();
                    entity.setAddTime(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectAddtime)));
                    entity.setContent(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectBody)));
                    entity.setFollowers(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectReplyCount)));
                    entity.setFollowId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectReplyId)));
                    entity.setUserLocation(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectReplyUserLocation)));
                    entity.setTitle(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectTitle)));
                    entity.setProgramId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectProgramId)));
                    entity.setArticleId(cursor.getString(cursor
                            .getColumnIndex(DBConstantBaseInfo.collectArticleId)));
                    list.add(entity);
                }

                db.setTransactionSuccessful();
                return list;
            } catch (Exception e) {
                MyUtil.writeLog(tag + "query: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.endTransaction();
                db.close();
            }
            return null;
        }
    }
}
