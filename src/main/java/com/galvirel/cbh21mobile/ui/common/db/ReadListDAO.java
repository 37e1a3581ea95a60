/*
 * Records which news items the user has read in the ReadList table and answers whether a given
 * item was read. Read items are inserted from a NewsEntity or a SpecialEntity, and lookups match
 * the program id together with an id column chosen by the entry's type. queryReadNewsList2 returns
 * the ten rows with the highest newsReadtime, and the two updateReadTime methods set that time on
 * rows found by title. Every database call holds DBContentProvider._writeLock, runs in a
 * transaction and closes the database in finally; errors are logged and turned into false or null
 * results.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.SpecialEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class ReadListDAO {

	private static final String tag = "ReadListDAO-->";
	private DBHelper openHelper;
	private static ReadListDAO instance = null;

	public ReadListDAO(Context context) {
		super();
		openHelper = new DBHelper(context);
	}

	public static ReadListDAO getInstance(Context context) {
		if (instance == null) {
			// getApplicationContext is taken so the singleton does not hold on to the Context of
			// the caller that created it.
			instance = new ReadListDAO(context.getApplicationContext());
		}
		return instance;
	}

	public void saveReadNewsList(NewsEntity newsEntity) {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Sixteen columns: newsReadtime first, then the same fields the news cache stores,
				// bound in the same order.
				String sql = "insert into ReadList(newsReadtime, newsAddtime, newsAdId, newsAdUrl, newsArticleId, newsDesc, newsFollowNum, newsProgramId, newsOrder, newsPicsId, newsPicUrls, newsSpecialId, newsTitle, newsType, newsVideoId, newsVideoUrl) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { newsEntity.getNewsReadtime(), newsEntity.getAddtime(),
						newsEntity.getAdId(), newsEntity.getAdUrl(), newsEntity.getArticleId(), newsEntity.getDesc(),
						newsEntity.getFollowNum(), newsEntity.getProgramId(), newsEntity.getOrder(),
						newsEntity.getPicsId(), newsEntity.getPicUrls(), newsEntity.getSpecialId(),
						newsEntity.getTitle(), newsEntity.getType(), newsEntity.getVideoId(),
						newsEntity.getVideoUrl() });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "saveReadNewsList: " + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void saveReadSpecialList(SpecialEntity newsEntity) {
		// entries that carry a picture set are stored with type 3
		String type = newsEntity.getType();
		// Example: picsId "88" stores type "3", which makes queryReadNewsList look the row up by
		// newsPicsId; a null or empty picsId keeps the entity's own type.
		if(newsEntity.getPicsId() != null&&!"".equals(newsEntity.getPicsId())){
			type = "3";
		}
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				String sql = "insert into ReadList(newsReadtime, newsAddtime, newsAdId, newsAdUrl, newsArticleId, newsDesc, newsFollowNum, newsProgramId, newsOrder, newsPicsId, newsPicUrls, newsSpecialId, newsTitle, newsType, newsVideoId, newsVideoUrl) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { newsEntity.getNewsReadtime(), newsEntity.getAddtime(),
						newsEntity.getAdId(), newsEntity.getAdUrl(), newsEntity.getArticleId(), newsEntity.getDesc(),
						newsEntity.getFollowNum(), newsEntity.getProgramId(), newsEntity.getOrder(),
						newsEntity.getPicsId(), newsEntity.getPicUrls(), newsEntity.getSpecialId(),
						newsEntity.getTitle(), type, newsEntity.getVideoId(),
						newsEntity.getVideoUrl() });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "saveReadSpecialList: " + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void deleteReadList() {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Clears the whole read history for all programs, not one program.
				String sql = "delete from ReadList";
				db.execSQL(sql);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog("");
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns false for a null entity, when no row matches, or when the query throws.
	 */
	public boolean queryReadNewsList(NewsEntity newsEntity) {
		boolean isRead = false;
		if (newsEntity == null) {
			return isRead;
		}

		String type = newsEntity.getType();
		String typeId;
		String newsType;

		// The type must be a numeric string; Integer.valueOf runs before the try, so a null or
		// non-numeric type throws out of this method instead of being logged.
		switch (Integer.valueOf(type).intValue()) {
		// Any type other than 2, 3, 4, 5 or 7 is checked by article id; for example type "4"
		// compares newsVideoId with getVideoId.
		default:
			typeId = "newsArticleId";
			newsType = newsEntity.getArticleId();
			break;
		case 2:
			typeId = "newsSpecialId";
			newsType = newsEntity.getSpecialId();
			break;
		case 3:
			typeId = "newsPicsId";
			newsType = newsEntity.getPicsId();
			break;
		case 4:
			typeId = "newsVideoId";
			newsType = newsEntity.getVideoId();
			break;
		case 5:
		case 7:
			typeId = "newsAdId";
			newsType = newsEntity.getAdId();
			break;
		}
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				// typeId is concatenated into the SQL, but it can only be one of the five column
				// names set in the switch above.
				String sql = "select * from ReadList where newsProgramId = ? and " + typeId + "= ?";
				cursor = db.rawQuery(sql, new String[] { newsEntity.getProgramId(), newsType });
				// Only the row count is used; one or more matching rows means the item was read.
				if (cursor.getCount() > 0) {
					isRead = true;
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "query: " + e.toString());
				isRead = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return isRead;
		}
	}

	/**
	 * Special entries are matched only by program id and article id, whatever their type.
	 */
	public boolean queryReadSpecialList(SpecialEntity newsEntity) {
		boolean isRead = false;
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				String sql = "select * from ReadList where newsProgramId = ? and newsArticleId= ?";
				cursor = db.rawQuery(sql, new String[] { newsEntity.getProgramId(), newsEntity.getArticleId() });
				if (cursor.getCount() > 0) {
					isRead = true;
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "query: " + e.toString());
				// finally still closes the cursor and database before this false is returned.
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return isRead;
		}
	}

	public ArrayList<NewsEntity> queryReadNewsList2() {
		ArrayList<NewsEntity> newsList = new ArrayList<NewsEntity>();
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				// No filter, ordered by newsReadtime descending and limited to 10 rows, giving the
				// most recently read entries across all programs.
				cursor = db.query("ReadList", null, null, null, null, null, "newsReadtime desc", "10");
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
					// Unlike queryNewsList, this also copies the read time back into the entity.
					newsEntity.setNewsReadtime(cursor.getString(cursor.getColumnIndex("newsReadtime")));
					newsList.add(newsEntity);
				}
				db.setTransactionSuccessful();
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
			// Null here means the query failed; an empty history gives an empty list instead.
			return null;
		}
	}

	/**
	 * Returns true whenever the update ran without throwing, even if no title matched and no row
	 * changed.
	 */
	public boolean updateReadTime(long newsReadtime, String newsTitle) {
		boolean isRead = false;
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			int column = 0;
			try {
				// This local tag holds the table name and exists only inside the try block, so the
				// catch below still logs with the class tag.
				String tag = "ReadList";
				// The title is used as a LIKE pattern, so "%" or "_" inside it act as wildcards,
				// and LIKE ignores ASCII letter case in SQLite by default.
				String sql = "update " + tag + " set newsReadtime=? where newsTitle like ?";
				db.execSQL(sql, new Object[] { newsReadtime, newsTitle });
				db.setTransactionSuccessful();
				isRead = true;
			} catch (Exception e) {
				MyUtil.writeLog(tag + "query: " + e.toString());
			} finally {
				if (column > 0) {
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return isRead;
		}
	}

	/**
	 * Same as the other updateReadTime but matches the title exactly and takes both the time and
	 * the title from the entity.
	 */
	public boolean updateReadTime(NewsEntity newsEntity) {
		boolean isRead = false;
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			int num = 0;
			try {
				String tag = "ReadList";
				// Every row whose title equals the entity's title gets the new read time, across
				// all programs.
				String sql = "update " + tag + " set newsReadtime=? where newsTitle=?";
				db.execSQL(sql, new Object[] { newsEntity.getNewsReadtime(), newsEntity.getTitle() });
				db.setTransactionSuccessful();
				isRead = true;
			} catch (Exception e) {
				MyUtil.writeLog(tag + "query: " + e.toString());
			} finally {
				if (num > 0) {
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return isRead;
		}
	}

}
