/*
 * Caches picture set entries in the PicsList table, keyed by program id. The class follows the
 * same pattern as the news cache: each save, delete or query takes DBContentProvider._writeLock,
 * runs one statement in a transaction on a writable database and closes it in finally.
 * queryPicsList maps each matching row back into a PicturesEntity. Exceptions are caught and
 * logged, so callers see a silent no-op for writes and null for a failed query.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.ui.tupian.entity.PicturesEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class PicsListDAO {

	private static final String tag = "PicsListDAO-->";
	private DBHelper openHelper;
	/**
	 * Created once from the first caller's Context; getInstance hands back this same object
	 * afterwards.
	 */
	private static PicsListDAO instance = null;

	public PicsListDAO(Context context) {
		super();
		openHelper = new DBHelper(context);
	}

	public static PicsListDAO getInstance(Context context) {
		if (instance == null) {
			instance = new PicsListDAO(context);
		}
		return instance;
	}

	public void savePicsList(PicturesEntity picsEntity) {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Eight columns and eight values: the getter order in the array below must follow
				// this column list.
				String sql = "insert into PicsList(picsAddtime, picsProgramId, picsFollowNum, picsId, picsOrder, picsTitle, picsType, picsUrls) values(?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { picsEntity.getAddtime(), picsEntity.getProgramId(),
						picsEntity.getFollowNum(), picsEntity.getPicsId(), picsEntity.getOrder(),
						picsEntity.getTitle(), picsEntity.getType(), picsEntity.getPicUrls() });
				// Marks the insert for commit; if execSQL throws, this is skipped and
				// endTransaction rolls back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog(tag + "savePicsList: " + e.toString());
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void deletePicsList(String programId) {
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				String sql = "delete from PicsList where picsProgramId = ?";
				// Removes every cached picture set of the program before new ones are saved or
				// when the cache is cleared.
				db.execSQL(sql, new Object[] { programId });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MyUtil.writeLog("");
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public ArrayList<PicturesEntity> queryPicsList(String programId) {
		// Holds PicturesEntity objects despite its name; it stays empty if no row has this program
		// id.
		ArrayList<PicturesEntity> newsList = new ArrayList<PicturesEntity>();
		synchronized (DBContentProvider._writeLock) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = null;
			try {
				String sql = "select * from PicsList where picsProgramId = ?";
				cursor = db.rawQuery(sql, new String[] { programId });
				while (cursor.moveToNext()) {
					PicturesEntity picsEntity = new PicturesEntity();
					picsEntity.setAddtime(cursor.getString(cursor.getColumnIndex("picsAddtime")));
					picsEntity.setFollowNum(cursor.getString(cursor.getColumnIndex("picsFollowNum")));
					picsEntity.setOrder(cursor.getString(cursor.getColumnIndex("picsOrder")));
					picsEntity.setPicsId(cursor.getString(cursor.getColumnIndex("picsId")));
					// The column is picsUrls while the setter is setPicUrls; a renamed column must
					// be changed in both the insert and here.
					picsEntity.setPicUrls(cursor.getString(cursor.getColumnIndex("picsUrls")));
					picsEntity.setTitle(cursor.getString(cursor.getColumnIndex("picsTitle")));
					picsEntity.setType(cursor.getString(cursor.getColumnIndex("picsType")));
					picsEntity.setProgramId(cursor.getString(cursor.getColumnIndex("picsProgramId")));
					newsList.add(picsEntity);
				}
				db.setTransactionSuccessful();
				// The cursor, transaction and database are all closed by finally after this return
				// value is chosen.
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
			// Only an exception reaches this line, so callers must tell null (failure) apart from
			// an empty list.
			return null;
		}
	}

}
