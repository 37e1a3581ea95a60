/*
 * Looks up stocks by code or pinyin in a reference database bundled as a raw resource. On first
 * use, or when the file on disk has a SQLite user version other than DATABASE_VERSION,
 * openDatabase copies the resource into the app's databases directory and opens it. query reopens
 * the database on demand and returns at most 30 matches.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StockDBHelper {
	/**
	 * 版本号
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * 表名
	 */
	private static final String TABLE_NAME = "StockTable";
	/**
	 * 库名
	 */
	private static final String DATA_NAME = "stock.db";
	/**
	 * 市场id
	 */
	private static final String CODE = "code";
	/**
	 * 名称
	 */
	private static final String NAME = "name";

	/**
	 * 市场
	 */
	private static final String MARKTER = "market";
	/**
	 * 拼音缩写
	 */
	private static final String PINYIN = "pinyin";
	/**
	 * 分类
	 */
	private static final String TYPE = "type";


	/**
	 * 实例
	 */
	private static StockDBHelper instance = null;

	private SQLiteDatabase database = null;
	private String dataBasePath;
	private String dataPath;
	private Context context;

	/**
	 * 构造
	 * 
	 * @param context
	 */
	private StockDBHelper(Context context) {
		this.context = context.getApplicationContext();
		// The path is built by hand as /data/data/<package>/databases.
		dataBasePath = "/data/data/" + context.getPackageName()
				+ File.separator + "databases";
		dataPath = dataBasePath + File.separator + DATA_NAME;
		database = openDatabase();
	}

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public synchronized static StockDBHelper getInstance(Context context) {
		if (instance == null)
			instance = new StockDBHelper(context);
		return instance;
	}

	/**
	 * Returns null on any exception, so callers must check the result before use.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		SQLiteDatabase result = null;
		try {
			File db = new File(dataPath);
			if (db.exists()) {
				result = SQLiteDatabase.openOrCreateDatabase(dataPath, null);

				Logger.d("database.getVersion()", result.getVersion());
				// On a version mismatch the file is deleted so it is copied again; for example, a
				// stored file at version 1 against the constant 2 is replaced by the resource.
				if (result.getVersion() != DATABASE_VERSION) {
					result.close();
					db.delete();
				}
				else{
					return result;
				}
			}
			
			if (!db.exists()) {
				File file = new File(dataBasePath);
				// A plain file sitting at the directory path is deleted first; mkdir creates only
				// the last directory level.
				if (!file.exists() || !file.isDirectory()) {
					file.delete();
					if (!file.mkdir())
						throw new Exception("创建失败");
				}
				InputStream is = context.getResources().openRawResource(
						R.raw.stock);
				FileOutputStream fos = new FileOutputStream(dataPath);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			result = SQLiteDatabase.openOrCreateDatabase(dataPath, null);
		}

		catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * 根据编码或拼音查询股票列表
	 * 
	 * @param query
	 * @return
	 */
	public synchronized List<StockDetailsInfo> query(String query) {
		List<StockDetailsInfo> outList = null;
		if (database == null || !database.isOpen())
			database = openDatabase();
		if (database != null) {
		   StringBuffer sb = new StringBuffer("select * from ");
			sb.append(TABLE_NAME)
					.append(" where ");
			// One to six digits search the code column and anything else searches pinyin: "600"
			// becomes code like "%600%", and "pa" becomes pinyin like "%pa%".
			if (query.matches("^[0-9]{1,6}$")) {
				sb.append(CODE);
			} else {
				sb.append(PINYIN);
			}
			sb.append(" like ?")
					.append(" limit 0,30");
			Cursor cursor = database.rawQuery(sb.toString(), new String[] { "%" + query + "%" });
			// Returns null, not an empty list, when nothing matches or the database is
			// unavailable.
			if (cursor.getCount() <= 0) {
				cursor.close();
				return outList;
			}
			StockDetailsInfo info;

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (outList == null) {
						outList = new ArrayList<StockDetailsInfo>();
					}
					info = getStockTable(cursor);
					outList.add(info);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return outList;
	}

	/**
	 * 游标转实体
	 * @param cursor
	 * @return
	 */
	private StockDetailsInfo getStockTable(Cursor cursor) {
		// Fills only code, name and type; the other fields keep their defaults.
		StockDetailsInfo table = new StockDetailsInfo();
		table.marketId = cursor.getString(cursor.getColumnIndex(CODE));
		table.marketName = cursor.getString(cursor.getColumnIndex(NAME));
		table.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		Logger.d("getStockTable", table);
		return table;
	}


	/**
	 * Setting the field to null makes query reopen the database, or copy it again, on its next
	 * call.
	 */
	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}
}
