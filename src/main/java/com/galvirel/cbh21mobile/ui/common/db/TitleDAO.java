/*
 * Reads and writes the SelectedTitle table through DBHelper, mapping each row to a TitleEntity
 * with type, id, index, head id and name. Every method takes DBContentProvider._writeLock, opens a
 * database, does its work and closes it before releasing the lock. Calls are therefore serialized
 * with other code using that lock, and no connection stays open between calls. Inserts and deletes
 * run in a transaction; updates run one statement at a time.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * @ClassName: TitleDAO
 * @Description: 标题DB
 */
public class TitleDAO 
{
	
	private static final String tag = "TitleDAO-->";
	
	
	/**
	 * Each method gets a fresh readable or writable handle from this helper and closes it at the
	 * end.
	 */
	private DBHelper openHelper;

	private static TitleDAO instance = null;

	public TitleDAO(Context context)
	{
		this.openHelper = new DBHelper(context);
	}

	/**
	 * Creates the instance on the first call only, from the application context so the cached
	 * object does not hold the caller's Activity; later context arguments are ignored.
	 */
	public static TitleDAO getInstance(Context context)
	{
		if (instance == null)
			instance = new TitleDAO(context.getApplicationContext());
		return instance;
	}
	
	/**
	 * @Title: getSelectedTitle
	 * @Description: 查询标题
	 * @param titleType
	 * @return
	 */
	public ArrayList<TitleEntity> getSelectedTitle(String titleType)
	{	
		ArrayList<TitleEntity> titleList = new ArrayList<TitleEntity>();

		// Reads also take the write lock, so a query never overlaps another locked write or close.
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getReadableDatabase();
			String[] selectionArgs = new String[1];
			selectionArgs[0] = titleType;
			// Only rows whose titleType equals the argument, ascending by titleIndex: stored
			// indexes 2, 0, 1 come back as 0, 1, 2.
			Cursor cursor = db.query("SelectedTitle", null, "titleType" + "=?", selectionArgs, null, null, "titleIndex" + " asc");

			int titleTypeColumn = 0;
			int titleIdColumn = 0;
			int titleIndexColumn = 0;
			int titleHeadIdColumn = 0;
			int titleNameColumn = 0;

			// Indexes are looked up only when rows exist; on an empty result the loop never runs,
			// so the zero defaults go unused and an empty list is returned.
			if (cursor.getCount() > 0)
			{
				titleTypeColumn = cursor.getColumnIndex("titleType");
				titleIdColumn = cursor.getColumnIndex("titleId");
				titleIndexColumn = cursor.getColumnIndex("titleIndex");
				titleHeadIdColumn = cursor.getColumnIndex("titleHeadId");
				titleNameColumn = cursor.getColumnIndex("titleName");
			}

			while (cursor.moveToNext())
			{
				TitleEntity titleEntity = new TitleEntity();
				titleEntity.setTitleType(cursor.getString(titleTypeColumn));
				titleEntity.setTitleId(cursor.getString(titleIdColumn));
				// titleIndex is stored as an integer and given to the entity as text, so 3 becomes
				// "3".
				titleEntity.setTitleIndex(String.valueOf(cursor.getInt(titleIndexColumn)));
				titleEntity.setTitleHeadId(cursor.getString(titleHeadIdColumn));
				titleEntity.setTitleName(cursor.getString(titleNameColumn));
				
				titleList.add(titleEntity);
			}

			if (cursor != null)
				cursor.close();
			db.close();
		}

		return titleList;
	}
	
	/**
	 * @Title: getTitles
	 * @Description: 得到已选中的标题
	 * @return
	 */
	public ArrayList<TitleEntity> getTitles()
	{	
		ArrayList<TitleEntity> titleList = new ArrayList<TitleEntity>();

		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getReadableDatabase();

			// Same mapping as getSelectedTitle but over every row, with no filter and no ORDER BY.
			Cursor cursor = db.rawQuery("select * from SelectedTitle", null);

			int titleTypeColumn = 0;
			int titleIdColumn = 0;
			int titleIndexColumn = 0;
			int titleHeadIdColumn = 0;
			int titleNameColumn = 0;

			if (cursor.getCount() > 0)
			{
				titleTypeColumn = cursor.getColumnIndex("titleType");
				titleIdColumn = cursor.getColumnIndex("titleId");
				titleIndexColumn = cursor.getColumnIndex("titleIndex");
				titleHeadIdColumn = cursor.getColumnIndex("titleHeadId");
				titleNameColumn = cursor.getColumnIndex("titleName");
			}

			while (cursor.moveToNext())
			{
				TitleEntity titleEntity = new TitleEntity();
				titleEntity.setTitleType(cursor.getString(titleTypeColumn));
				titleEntity.setTitleId(cursor.getString(titleIdColumn));
				titleEntity.setTitleIndex(String.valueOf(cursor.getInt(titleIndexColumn)));
				titleEntity.setTitleHeadId(cursor.getString(titleHeadIdColumn));
				titleEntity.setTitleName(cursor.getString(titleNameColumn));
				
				titleList.add(titleEntity);
			}

			if (cursor != null)
				cursor.close();
			db.close();
		}

		return titleList;
	}
	
	/**
	 * @Title: saveSelectedTitle
	 * @Description: 保存已选中的标题
	 * @param selectList
	 */
	public void saveSelectedTitle(ArrayList<TitleEntity> selectList)
	{
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			// The whole list is inserted in one transaction, so either every row is written or
			// none.
			db.beginTransaction();
			try
			{	
				for (int i = 0; i < selectList.size(); i++) {
					// Appends without removing existing rows. A titleIndex such as "abc" makes
					// Integer.valueOf throw, the catch skips setTransactionSuccessful, and the
					// whole batch rolls back.
					db.execSQL("insert into " + "SelectedTitle" + "(" + "titleType" + ","+ "titleId" + ","+ "titleIndex" + ","+ "titleHeadId" + ","+ "titleName" + ") values(?,?,?,?,?)", new Object[] {selectList.get(i).getTitleType(), selectList.get(i).getTitleId(), Integer.valueOf(selectList.get(i).getTitleIndex()), selectList.get(i).getTitleHeadId(), selectList.get(i).getTitleName()});
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				// 出错时不提交事务
			}
			finally
			{
				// Commits only if setTransactionSuccessful was reached, otherwise rolls back; it
				// must run before close.
				db.endTransaction();
				db.close();
			}
		}
	}
	
	
	/**
	 * @Title: updateSelectedTitle
	 * @Description: 更新已选中的标题
	 * @param SelectedTitle
	 */
	public void updateSelectedTitle(ArrayList<TitleEntity> SelectedTitle)
	{
		// Nothing to update, so neither the lock nor the database is touched.
		if( SelectedTitle == null||SelectedTitle.isEmpty() ){
			return ;
		}
		
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			TitleEntity entity = null;
			for (int i = 0; i < SelectedTitle.size(); i++) {
				entity = SelectedTitle.get(i);
				// Rows are matched by titleName, so every row with that name changes and an
				// unknown name changes nothing. titleHeadId is left as stored.
				db.execSQL( "update " +"SelectedTitle"+" set "+
						"titleType"+" =?,"+
						"titleId"+" =?,"+
						"titleIndex"+" =?"+
						" where " +"titleName"+"=?",
						new Object[] {entity.getTitleType(), entity.getTitleId(), entity.getTitleIndex(), entity.getTitleName()});
			}
			db.close();
		}
	}
	
	/**
	 * @Title: updateSelectedTitle
	 * @Description: 更新已选中的标题
	 * @param entity
	 */
	public void updateSelectedTitle(TitleEntity entity)
	{	
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			// Single-entity form of the update above, matched on titleName.
			db.execSQL( "update " +"SelectedTitle"+" set "+
						"titleType"+" =?,"+
						"titleId"+" =?,"+
						"titleIndex"+" =?"+
						" where" +" titleName"+"=?",
						new Object[] {entity.getTitleType(), entity.getTitleId(), entity.getTitleIndex(), entity.getTitleName()});
			db.close();
		}
	}
	
	
	/**
	 * @param programId
	 * @return void
	 * @Title: deleteCollectReplyInfo
	 * @Description: 删除对应id的标题
	 */
	public void deleteCollectReplyInfo(String programId)
	{
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				// Removes every row with this titleId; an unknown id deletes nothing and still
				// commits.
				String sql = "delete from " + "SelectedTitle" + " where "+ "titleId" + "=?";
				db.execSQL(sql, new Object[] {programId});
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				// The error is logged and the transaction is left unmarked, so endTransaction
				// rolls it back.
				MyUtil.writeLog(tag + "deleteReply: " + e.toString());
			}
			finally
			{
				db.endTransaction();			
				db.close();
			}
		}
	}
	
	/**
	 * @return void
	 * @Title: deleteAllTitleList
	 * @Description: 删除所有标题
	 */
	public void deleteAllTitleList()
	{
		synchronized (DBContentProvider._writeLock)
		{
			SQLiteDatabase db = this.openHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				// Empties the table but keeps it; any error is logged and rolled back.
				String sql = "delete from " + "SelectedTitle";
				db.execSQL(sql);
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				MyUtil.writeLog(tag + e.toString());
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
	}
	
}
