/*
 * Creates and upgrades the app's news database file, which holds six tables: SelectedTitle,
 * CollectList, NewsList, HeadPicList, PicsList and ReadList, each keyed by an autoincrement id
 * column. An upgrade to version 7 drops every table named in DBConstants.CBH21DB.TABLES_STRINGS,
 * rebuilds the tables through onCreate and sets the IS_FIRST flag in the common_sp preferences.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

public class DBHelper extends SQLiteOpenHelper{
	
	String tag="DBHelper-->";
	/**
	 * Preferences store that onUpgrade writes to.
	 */
	SharedPreferencesUtil spu;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		spu=new SharedPreferencesUtil(context,"common_sp");
	}
	
	public DBHelper(Context context){
		// The file name and version are fixed here; SQLiteOpenHelper calls onUpgrade when an
		// existing file carries a version lower than 7.
		this(context, "cnh21_news.db", null, 7);
		spu=new SharedPreferencesUtil(context,"common_sp");
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All six statements share one try, so a failure is logged and the tables after the
		// failing one are not created. The IF NOT EXISTS clauses let this run again safely on an
		// existing database.
		try{
			// The id column is what DBContentProvider filters on for row URIs.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"SelectedTitle"
					+"(id INTEGER primary key autoincrement ," 
					+ "titleType TEXT,"
					+ "titleId TEXT,"
					+ "titleIndex INTEGER ,"
					+ "titleHeadId TEXT ,"
					+ "titleName TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"CollectList"
					+"(id INTEGER primary key autoincrement ," 
					+ "collectAddtime TEXT,"
					+ "collectTemplate TEXT,"
					+ "collectTitle TEXT,"
					+ "collectType TEXT,"
					+ "collectBody TEXT,"
					+ "collectArticleId TEXT,"
					+ "collectArticType TEXT,"
					+ "collectArticUrl TEXT,"
					+ "collectpicUrls TEXT,"
					+ "collectReplyCount TEXT,"
					+ "collectReplyId TEXT,"
					+ "collectReplyUserLocation TEXT,"
					+ "collectPicsNum TEXT,"
					+ "collectProgramId TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"NewsList"
					+"(id INTEGER primary key autoincrement ," 
					+ "newsAddtime TEXT,"
					+ "newsAdId TEXT,"
					+ "newsAdUrl TEXT,"
					+ "newsArticleId TEXT,"
					+ "newsDesc TEXT,"
					+ "newsFollowNum TEXT,"
					+ "newsProgramId TEXT,"
					+ "newsOrder TEXT,"
					+ "newsPicsId TEXT,"
					+ "newsPicUrls TEXT,"
					+ "newsSpecialId TEXT,"
					+ "newsTitle TEXT,"
					+ "newsType TEXT,"
					+ "newsVideoId TEXT,"
					+ "newsVideoUrl TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"HeadPicList"
					+"(id INTEGER primary key autoincrement ," 
					+ "headAdId TEXT,"
					+ "headAdUrl TEXT,"
					+ "headArticleId TEXT,"
					+ "headDesc TEXT,"
					+ "headPicsId TEXT,"
					+ "headPicUrl TEXT,"
					+ "headSpecialId TEXT,"
					+ "headType TEXT,"
					+ "headVideoId TEXT,"
					+ "headVideoUrl TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"PicsList"
					+"(id INTEGER primary key autoincrement ," 
					+ "picsAddtime TEXT,"
					+ "picsProgramId TEXT,"
					+ "picsFollowNum TEXT,"
					+ "picsId TEXT,"
					+ "picsOrder TEXT,"
					+ "picsTitle TEXT,"
					+ "picsType TEXT,"
					+ "picsUrls TEXT)");
			// Same columns as NewsList, plus newsReadtime.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+"ReadList"
					+"(id INTEGER primary key autoincrement ," 
					+ "newsReadtime TEXT,"
					+ "newsAddtime TEXT,"
					+ "newsAdId TEXT,"
					+ "newsAdUrl TEXT,"
					+ "newsArticleId TEXT,"
					+ "newsDesc TEXT,"
					+ "newsFollowNum TEXT,"
					+ "newsProgramId TEXT,"
					+ "newsOrder TEXT,"
					+ "newsPicsId TEXT,"
					+ "newsPicUrls TEXT,"
					+ "newsSpecialId TEXT,"
					+ "newsTitle TEXT,"
					+ "newsType TEXT,"
					+ "newsVideoId TEXT,"
					+ "newsVideoUrl TEXT)");
			
		}catch(Exception e){
			MyUtil.writeLog("DBHELPER: "+e.toString());
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade whose target is exactly 7 resets the schema, and it discards every
		// stored row. The drop covers only the tables listed in TABLES_STRINGS.
		if(newVersion==7){
			for(String tbl:DBConstants.CBH21DB.TABLES_STRINGS){
				db.execSQL("DROP TABLE IF EXISTS "+tbl);
			}
			// onCreate's IF NOT EXISTS statements rebuild the dropped tables.
			onCreate(db);
			//标识是否是第一次打开软件
			spu.putBoolean("IS_FIRST", true);
			MyUtil.writeLog(tag+"onUpgrad");		
		}
	}

}
