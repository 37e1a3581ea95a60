/*
 * Caches news list entries in the NewsList table of the DBHelper database, keyed by program id.
 * saveNewsList stores one NewsEntity as a row, deleteNewsList removes every row of a program, and
 * queryNewsList rebuilds entities from the stored rows. Each method holds
 * DBContentProvider._writeLock, opens a writable database, works inside a transaction and closes
 * the database in finally. Because the lock is shared, calls through this class and any other
 * class that locks on it run one at a time. Errors are logged with MyUtil.writeLog and not
 * rethrown.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class NewsListDAO {

	private static final String tag = "NewsListDAO-->";
	private DBHelper openHelper;
	/**
	 * Built from the Context of the first getInstance call; later calls get the same object and
	 * their context is not used.
	 */
	private static NewsListDAO instance = null;

	public NewsListDAO(Context context) {
		super();
		openHelper = new DBHelper(context);
	}

	public static NewsListDAO getInstance(Context context) {
		if (instance == null) {
			instance = new NewsListDAO(context);
		}
		return instance;
	}
	
	public void saveNewsList(NewsEntity newsEntity) {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Column names and the getters in the argument array must stay in the same order,
				// 15 placeholders for 15 values.
				String sql = "insert into NewsList(newsAddtime, newsAdId, newsAdUrl, newsArticleId, newsDesc, newsFollowNum, newsProgramId, newsOrder, newsPicsId, newsPicUrls, newsSpecialId, newsTitle, newsType, newsVideoId, newsVideoUrl) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { newsEntity.getAddtime(), newsEntity.getAdId(), newsEntity.getAdUrl(),
						newsEntity.getArticleId(), newsEntity.getDesc(), newsEntity.getFollowNum(),
						newsEntity.getProgramId(), newsEntity.getOrder(),newsEntity.getPicsId(),newsEntity.getPicUrls(),
						newsEntity.getSpecialId(),newsEntity.getTitle(),newsEntity.getType(),newsEntity.getVideoId(),
						newsEntity.getVideoUrl()});
				// Reached only when execSQL did not throw; otherwise endTransaction rolls the
				// insert back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "saveNewsList: " + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void deleteNewsList(String programId) {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				String sql = "delete from NewsList where newsProgramId = ?";
				// A null programId binds as SQL NULL, and "= NULL" matches no row, so nothing is
				// deleted.
				db.execSQL(sql, new Object[] { programId });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "deleteNewsList: " + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns an empty list when no row matches the program, and null when the query threw.
	 */
	public ArrayList<NewsEntity> queryNewsList(String programId) {
		ArrayList<NewsEntity> newsList = new ArrayList<NewsEntity>();
		synchronized (DBContentProvider._writeLock) {
			// A writable database and a transaction are used even for this read, so it waits on
			// the same lock as the writes.
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				String sql = "select * from NewsList where newsProgramId = ?";
				cursor = db.rawQuery(sql, new String[] { programId });
				// Columns are found by name with getColumnIndex, so the order of the select *
				// columns does not matter.
				while (cursor.moveToNext()) {
					NewsEntity newsEntity = new NewsEntity();
					newsEntity.setAddtime(cursor.getString(cursor.getColumnIndex("newsAddtime")));
					newsEntity.setAdId(cursor.getString(cursor.getColumnIndex("newsAdId")));
					newsEntity.setAdUrl(cursor.getString(cursor.getColumnIndex("newsAdUrl")));
					newsEntity.setArticleId(cursor.getString(cursor.getColumnIndex("newsArticleId")));
					newsEntity.setDesc(cursor.getString(cursor.getColumnIndex("newsDesc")));
					newsEntity.setFollowNum(cursor.getString(cursor.getColumnIndex("newsFollowNum")));
					newsEntity.setProgramId(cursor.getString(cursor.getColumnIndex("newsProgramId")));
					newsEntity.setOrder(cursor.getString(cursor.getColumnIndex("newsOrder")));
					newsEntity.setPicsId(cursor.getString(cursor.getColumnIndex("newsPicsId")));
					newsEntity.setPicUrls(cursor.getString(cursor.getColumnIndex("newsPicUrls")));
					newsEntity.setSpecialId(cursor.getString(cursor.getColumnIndex("newsSpecialId")));
					newsEntity.setTitle(cursor.getString(cursor.getColumnIndex("newsTitle")));
					newsEntity.setType(cursor.getString(cursor.getColumnIndex("newsType")));
					newsEntity.setVideoId(cursor.getString(cursor.getColumnIndex("newsVideoId")));
					newsEntity.setVideoUrl(cursor.getString(cursor.getColumnIndex("newsVideoUrl")));
					newsList.add(newsEntity);
				}
				db.setTransactionSuccessful();
				// finally still runs before this return, closing the cursor, ending the
				// transaction and closing the database.
				return newsList;
			} catch (Exception e) {
				MyUtil.writeLog(tag + "query: " + e.toString()); 
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			// Reached only after an exception, so null means the read failed rather than found
			// nothing.
			return null;
		}
	}

}
