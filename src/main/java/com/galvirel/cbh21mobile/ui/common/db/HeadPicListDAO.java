/*
 * Writes, clears and reads the HeadPicList table, mapping each head* column to the matching
 * HeadPicEntity field. Each method takes DBContentProvider._writeLock, opens a writable database,
 * works inside a transaction and closes the database in finally, so these calls never overlap with
 * content provider requests.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.ui.xinwen.entity.HeadPicEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class HeadPicListDAO {
	private static final String tag="HeadPicListDAO-->";
	/**
	 * Created on the first getInstance call with that call's context; contexts passed on later
	 * calls are ignored. The constructor is public, so separate instances with their own helpers
	 * can also exist.
	 */
	private static HeadPicListDAO instance = null;
	private DBHelper openHelper;
	
	public HeadPicListDAO(Context context) {
		this.openHelper = new DBHelper(context);
	}
	
	public static HeadPicListDAO getInstance(Context context){
		if (instance == null) {
			instance = new HeadPicListDAO(context);
		}
		return instance;
	}
	
	/**
	 * 保存头条列表
	 * @param head
	 */
	public void saveHeadPicList(HeadPicEntity head){
		synchronized(DBContentProvider._writeLock){
			SQLiteDatabase db=openHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				// The bind array is built inside the try, so a null entity is caught and logged as
				// well. Values bind in the order of the column list, and SQLite assigns id.
				db.execSQL("insert into "+"HeadPicList"+"(headAdId,"
					+"headAdUrl,headArticleId,headDesc,headPicsId,headPicUrl,headSpecialId,headType,headVideoId,headVideoUrl)"
					+" values"+"(?,?,?,?,?,?,?,?,?,?)",
					new Object[]{head.getAdId(),head.getAdUrl(),head.getArticleId(),head.getDesc(),
					head.getPicsId(),head.getPicUrl(),head.getSpecialId(),head.getType(),
					head.getVideoId(),head.getVideoUrl()});
				db.setTransactionSuccessful();
			}catch(Exception e){
				MyUtil.writeLog(tag+"saveHeadList: "+e.toString());
			}finally{
				// Without setTransactionSuccessful, endTransaction rolls back, so a failed insert
				// leaves the table unchanged.
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 清空头条列表
	 */
	public void deleteheadList(){
		synchronized(DBContentProvider._writeLock){
			SQLiteDatabase db=openHelper.getWritableDatabase();
			db.beginTransaction();
			try{
				// Removes every row but keeps the table itself.
				String sql="delete from "+"HeadPicList";
				db.execSQL(sql);
				db.setTransactionSuccessful();
			}catch(Exception e){
				MyUtil.writeLog(tag+"delete: "+e.toString());
			}finally{
				db.endTransaction();
				db.close();
			}
		}
	}
	
	
	/**
	 * 查询头条
	 * @return
	 */
	public ArrayList<HeadPicEntity> queryheadList(){
		ArrayList<HeadPicEntity> list=new ArrayList<HeadPicEntity>();
		synchronized(DBContentProvider._writeLock){
			// Reads also take the lock and open a transaction, so they cannot overlap provider
			// writes.
			SQLiteDatabase db=openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor=null;
			try{
				String sql="select * from "+"HeadPicList";
				// An empty table yields an empty list, not null.
				cursor=db.rawQuery(sql, new String[]{});
				while(cursor.moveToNext()){
					HeadPicEntity head=new HeadPicEntity();
					head.setAdId(cursor.getString(cursor.getColumnIndex("headAdId")));
					head.setAdUrl(cursor.getString(cursor.getColumnIndex("headAdUrl")));
					head.setArticleId(cursor.getString(cursor.getColumnIndex("headArticleId")));
					head.setDesc(cursor.getString(cursor.getColumnIndex("headDesc")));
					head.setPicsId(cursor.getString(cursor.getColumnIndex("headPicsId")));
					head.setPicUrl(cursor.getString(cursor.getColumnIndex("headPicUrl")));
					head.setSpecialId(cursor.getString(cursor.getColumnIndex("headSpecialId")));
					head.setType(cursor.getString(cursor.getColumnIndex("headType")));
					head.setVideoId(cursor.getString(cursor.getColumnIndex("headVideoId")));
					head.setVideoUrl(cursor.getString(cursor.getColumnIndex("headVideoUrl")));
					list.add(head);
				}
				db.setTransactionSuccessful();
				// The finally block still closes the cursor, ends the transaction and closes the
				// database before this list reaches the caller.
				return list;
			}catch(Exception e){
				MyUtil.writeLog("CollectDAO-->query: "+e.toString());
			}finally{
				if(cursor!=null)
					cursor.close();
				db.endTransaction();
				db.close();
			}
		}
		// Reached only after an exception, so null means the read failed.
		return null;
	}

}
