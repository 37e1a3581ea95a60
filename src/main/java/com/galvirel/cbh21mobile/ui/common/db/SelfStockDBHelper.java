/*
 * Keeps each user's watched stocks in a local SQLite table keyed by user id, code and type, and
 * uploads the whole list to a server when it has changed. A single shared instance holds one
 * writable database, the "account_info" preferences and the application request queue; each public
 * method is synchronized on it and reopens the database on demand through openDataBase. Successful
 * writes through update, insert and removeStockTable set isChange when a user token is stored.
 * asySelfStock then starts a thread that reads querySelf, turns the rows into JSON with
 * getListVale and posts them, and it clears the flag.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfStockDBHelper {
	
	 /**
	  * Posts the current user's list to the server off the calling thread, using the token fixed
	  * when the thread was created.
	  */
	 class MyThread extends Thread {    //声明线程类
         private String _tk;
         public MyThread(String tk){
        	 _tk=tk;
         }
         @Override
         public void run() {            //重写run方法
     			// querySelf returns null when nothing is stored, when the database won't open, or
     			// when a token exists without a user id; the null becomes an empty list, so "[]"
     			// is posted.
     			List<StockDetailsInfo> tables = querySelf();
     			
     			if(tables==null){
     				tables = new ArrayList<StockDetailsInfo>();
     			}
     			
     			BasePostRequest request = new BasePostRequest(context, "https://api.newsportal.example/api.php?m=selfStockBatchManage/selfStockBatchManage.smpauth",
     					new Response.Listener<String>() {
     						@Override
     						public void onResponse(String response) {
     							Logger.d("同步接口response", response);
     							BaseResult result = JsonUtil.parseJson(response,
     									BaseResult.class);
     							if (result != null && !TextUtils.isEmpty(result.msg))
     								return;
     						}
     					}, new Response.ErrorListener() {
     						@Override
     						public void onErrorResponse(VolleyError error) {
     							// A failure only shows a toast; asySelfStock has already cleared
     							// isChange, so the upload is not tried again until another write
     							// sets the flag.
     							Toast.makeText(context, R.string.self_stock_fail, Toast.LENGTH_SHORT).show();
     						}
     					});
     			Map<String, String> map = new HashMap<String, String>();
     			map.put("_tk", _tk);
     			// The whole list travels as one string parameter that holds a JSON array.
     			map.put("list", getListVale(tables));
     			request.setParams(map);
     			mRequestQueue.add(request);
         }
     }
     
     /**
      * Builds one JSON object per stock under the server's key names; latestTime is sent as
      * "timestamp". ja.put runs inside the try after every key is set, so a JSONException drops
      * only that one stock.
      */
     private String getListVale(List<StockDetailsInfo> tables){
    	 JSONArray ja = new JSONArray();
    	 for(StockDetailsInfo table:tables){
    		 JSONObject json = new JSONObject();
    		 try {
				json.put("marketId", table.marketId);
				json.put("marketName", table.marketName);
				json.put("type", table.type);
				json.put("timestamp", table.latestTime);
				json.put("heightPrice", table.heightPrice);
				json.put("lowPrice", table.lowPrice);
				json.put("todayChangeRate", table.todayChangeRate);
				json.put("isNotice", table.isNotice);
				json.put("isNews", table.isNews);
				ja.put(json);
			} catch (JSONException e) {
			}
    	 }
    	 return ja.toString();
     }
	
	/**
	 * The table name matches the one in the stock search database, but this table lives in its own
	 * file, self_stock.db.
	 */
	private static final String TABLE_NAME = "StockTable";
	private static final String DATABASE_NAME = "self_stock.db";
	/**
	 * onUpgrade does nothing, so raising this number would not change tables already created on a
	 * device.
	 */
	private static final int DATABASE_VERSION = 1;
	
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
	 * 最新值
	 */
	private static final String NEWEST_VALUE = "newest_value";

	/**
	 * 涨跌幅
	 */
	private static final String CHANGE_RATE = "change_rate";

	/**
	 * 分类
	 */
	private static final String TYPE = "type";

	/**
	 * 今日最高价
	 */
	private static final String HEIGHT_PRICE = "height_price";

	/**
	 * 今日最低价
	 */
	private static final String LOW_PRICE = "low_price";

	/**
	 * 今日涨跌幅
	 */
	private static final String TODAY_CHANGE_RATE = "today_change_rate";

	/**
	 * 是否接收通知
	 */
	private static final String IS_NOTICE = "is_notice";

	/**
	 * 最新消息
	 */
	private static final String IS_NEWS = "is_news";

	/**
	 * 最后操作时间
	 */
	private static final String LATEST_TIME = "latest_time";

	/**
	 * 用户id
	 */
	private static final String USER_NAME = "user_name";

	/**
	 * 实例
	 */
	private static SelfStockDBHelper instance = null;

	/**
	 * Opened writable in the constructor; close() sets it to null, and openDataBase reopens it on
	 * the next call.
	 */
	private SQLiteDatabase database = null;
	private Context context;
	private SharedPreferencesUtil mPreferencesUtil;
	public RequestQueue mRequestQueue = null;
	/**
	 * The last user token read from preferences. initStockTable, querySelf and the batch update
	 * refresh it, and the write methods read it straight afterwards to decide whether to set
	 * isChange.
	 */
	private String token = "";
	/**
	 * A successful write made while a token is stored sets this; each call to asySelfStock clears
	 * it, whether or not an upload starts.
	 */
	private boolean isChange = false;

	/**
	 * 构造
	 * 
	 * @param context
	 */
	private SelfStockDBHelper(Context context) {
		// Keeping the application context stops the long-lived instance from holding on to an
		// activity.
		this.context = context.getApplicationContext();
		database = new DBHelper(context).getWritableDatabase();
		mPreferencesUtil = new SharedPreferencesUtil(context,
				"account_info");
		mRequestQueue = CBH21Application.getInstance().getRequestQueue();
	}

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public synchronized static SelfStockDBHelper getInstance(Context context) {
		// Only the first caller's context builds the instance; later contexts are ignored.
		if (instance == null)
			instance = new SelfStockDBHelper(context.getApplicationContext());
		return instance;
	}
	
	/**
	 * The token is read again here, so an upload starts only while one is stored. The flag is
	 * cleared in every case, so changes made while no token exists are not uploaded later.
	 */
	public synchronized void asySelfStock(){
		token = mPreferencesUtil.getString("user_token", "");
		if(isChange && !TextUtils.isEmpty(token)){
			 MyThread thread = new MyThread(token);  //创建and启动线程
		     thread.start();
		}
		isChange=false;
	}

	
	/**
	 * Returns false only if a newly opened database reports closed; a failure inside
	 * getWritableDatabase throws instead.
	 */
	private synchronized boolean openDataBase(){
		if (database == null || !database.isOpen()) {
			database = new DBHelper(context).getWritableDatabase();
			if (!database.isOpen()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断自选股是否存在
	 * 
	 * @param table
	 */
	public synchronized boolean stockTableIsExists(StockDetailsInfo table) {
		if (openDataBase()) {	
			// initStockTable changes the caller's object: it overwrites userName and may set an
			// empty code or name to "0".
			table = initStockTable(table);
			if (table != null) {
					// The filter covers the whole primary key (user, code, type), so at most one
					// row can match.
					StringBuffer sb = new StringBuffer(USER_NAME);
					sb.append("=? and ").append(CODE).append("=? and ")
							.append(TYPE).append("=?");
					Cursor cursor = database.query(
							TABLE_NAME,
							new String[] { CODE, TYPE, NAME, MARKTER,
									LATEST_TIME },
							sb.toString(),
							new String[] { table.userName, table.marketId,
									String.valueOf(table.type) }, null, null,
							LATEST_TIME + " desc ");
					int row = cursor.getCount();
					cursor.close();
					return row > 0;
			}
		}
		return false;
	}

	/**
	 * 根据编码和类型查询自选股
	 * 
	 * @param table
	 * @return
	 */
	public synchronized StockDetailsInfo queryInfo(StockDetailsInfo table) {
		// Returns null when the database won't open, when initStockTable rejects the stock, or
		// when no row matches.
		StockDetailsInfo result = null;
		if (openDataBase()) {			
			table = initStockTable(table);
			if (table != null) {
					StringBuffer sb = new StringBuffer(USER_NAME);
					sb.append("=? and ").append(CODE).append("=? and ")
							.append(TYPE).append("=?");
					Cursor cursor = database.query(TABLE_NAME, null,
							sb.toString(),
							new String[] { table.userName, table.marketId,
									String.valueOf(table.type) }, null, null,
							LATEST_TIME + " desc ");
					if (cursor.moveToFirst()) {
						result = getStockTable(cursor);
					}
					cursor.close();
			}
		}
		return result;
	}

	/**
	 * 初始化
	 * 
	 * @param table
	 */
	private synchronized StockDetailsInfo initStockTable(StockDetailsInfo table) {
		// Stamps the current user_id onto the stock and fills an empty code or name with "0". It
		// returns null, and callers then skip the database, when a token is stored but user_id is
		// empty or "0". Without a token, rows are keyed by whatever user_id holds, "0" by default.
		// It also refreshes the token field.
		if (table == null) {
			return null;
		}
		token = mPreferencesUtil.getString("user_token", "");
		table.userName = mPreferencesUtil.getString(
				"user_id", "0");
		if(!TextUtils.isEmpty(token)&&(TextUtils.isEmpty(table.userName) || "0".equals(table.userName)))
			return null;

		if(TextUtils.isEmpty(table.marketId)){
			table.marketId="0";
		}
		
		if(TextUtils.isEmpty(table.marketName)){
			table.marketName="0";
		}
		
		return table;
	}

	/**
	 * 根据查询条件SQL语句查询自选表
	 * 
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public synchronized List<StockDetailsInfo> getStockTableBySeletion(
			String selection, String[] selectionArgs) {
		List<StockDetailsInfo> outList = null;
		if (openDataBase()) {
				StockDetailsInfo info;
				Cursor cursor = database.query(TABLE_NAME, null, selection,
						selectionArgs, null, null, LATEST_TIME + " desc ",
						"0,50");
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
	 * 查询自选列表
	 * 
	 * @return
	 */
	public synchronized List<StockDetailsInfo> querySelf() {
		List<StockDetailsInfo> result = null;
		if (!openDataBase())
			return result;
		token = mPreferencesUtil.getString("user_token", "");
		String userName = mPreferencesUtil.getString(
				"user_id", "0");
		// Applies the same user-id check as initStockTable.
		if(!TextUtils.isEmpty(token)&&(TextUtils.isEmpty(userName) || "0".equals(userName)))
			return result;
			StringBuffer sb = new StringBuffer(USER_NAME);
			sb.append("=?");
			String[] selectionArgs = new String[] { userName };
			result = getStockTableBySeletion(sb.toString(), selectionArgs);
		return result;
	}

	/**
	 * 更新
	 * 
	 * @param table
	 * @return true：成功，false：失败
	 */
	public synchronized boolean  update(StockDetailsInfo table) {
		return update(table, false);
	}
	
	/**
	 * Works as an upsert: it updates the row with the same key and inserts only when no row
	 * matched. With ignore true the row is stored without setting isChange.
	 */
	public synchronized boolean  update(StockDetailsInfo table,boolean ignore) {
		long result = 0;
		if (openDataBase()) {
			StockDetailsInfo dbtable = table;
			dbtable = initStockTable(dbtable);
			if (dbtable != null) {
				StringBuffer sb = new StringBuffer(USER_NAME);
				sb.append("=? and ").append(CODE).append("=? and ")
						.append(TYPE).append("=?");
				ContentValues values = parseContenValues(dbtable);
				result = database.update(TABLE_NAME, values, sb.toString(),
						new String[] { dbtable.userName, dbtable.marketId,
								String.valueOf(dbtable.type) });
				if (result < 1) {
					// insert returns -1 on failure, so result > 0 fails and the method returns
					// false.
					result = database.insert(TABLE_NAME, null, values);
					if(!ignore && result>0 && !TextUtils.isEmpty(token))
						isChange=true;
				}
				else{
					// Any matched row counts as a change, even if the stored values end up the
					// same.
					if(!ignore && !TextUtils.isEmpty(token))
						isChange=true;
				}
			}
		}
		return result>0;
	}

	/**
	 * 插入
	 * 
	 * @param table
	 */
	public synchronized void insert(StockDetailsInfo table) {
		long result = 0;
		if (openDataBase()) {
			table = initStockTable(table);
			if (table != null) {
				ContentValues values = parseContenValues(table);
				result = database.insert(TABLE_NAME, null, values);
				if(result>0 && !TextUtils.isEmpty(token))
					isChange=true;
			}
		}
	}

	/**
	 * 批量更新
	 * 
	 * @param list
	 */
	public synchronized void update(List<StockDetailsInfo> list,boolean ignore) {
		// Replaces the current user's rows with list: it deletes all of that user's rows, then
		// upserts each item. The delete itself never sets isChange.
		if (openDataBase() && list != null) {
			token = mPreferencesUtil.getString("user_token", "");
			String userName = "0";
			// Without a token the rows of user "0" are replaced.
			if(!TextUtils.isEmpty(token))
				userName = mPreferencesUtil.getString(
					"user_id", "0");
			// With ignore set and no usable user id, the stored list is left as it is.
			if(userName.equals("0") && ignore)
				return;
			StringBuffer sb = new StringBuffer(USER_NAME);
			sb.append("=?");
			database.delete(TABLE_NAME, sb.toString(), new String[]{userName});
			// The caller's list is reversed in place. Items with no time receive rising
			// System.currentTimeMillis stamps from last to first, so the original first item gets
			// the newest or an equal stamp and stays on top under "latest_time desc".
			Collections.reverse(list);//反转集合
			for (StockDetailsInfo table : list) {
				update(table,ignore);
			}
		}
	}

	/**
	 * Refreshes only the newest value and change rate of rows that already exist. It never inserts
	 * and never sets isChange, and initStockTable still changes each item passed in.
	 */
	public synchronized void updateTables(List<StockDetailsInfo> tables) {
		for (StockDetailsInfo t : tables) {
			if (openDataBase()) {
				StockDetailsInfo table = initStockTable(t);
				if (table != null) {
					StringBuffer sb = new StringBuffer(USER_NAME);
					sb.append("=? and ").append(CODE).append("=? and ")
							.append(TYPE).append("=?");
					ContentValues values = new ContentValues();
					values.put(NEWEST_VALUE, table.newestValue);
					values.put(CHANGE_RATE, table.changeRate);
					database.update(TABLE_NAME, values, sb.toString(),
							new String[] { table.userName, table.marketId,
									String.valueOf(table.type) });
				}
			}
		}
	}

	/**
	 * 删除
	 * 
	 * @param table
	 * @return true：成功，false：失败
	 */
	public synchronized boolean  removeStockTable(StockDetailsInfo table) {
		long result = 0;
		if (openDataBase()) {
			table = initStockTable(table);
			if (table != null) {
					StringBuffer sb = new StringBuffer(USER_NAME);
					sb.append("=? and ").append(CODE).append("=? and ")
							.append(TYPE).append("=?");
					result = database.delete(
							TABLE_NAME,
							sb.toString(),
							new String[] { table.userName, table.marketId,
									String.valueOf(table.type) });
					// token here is the value initStockTable has just read.
					if (result > 0 && !TextUtils.isEmpty(token)) {
						isChange=true;
					}
			}
		}
		return result>0;
	}

	/**
	 * 生成键值对
	 * 
	 * @return
	 */
	private ContentValues parseContenValues(StockDetailsInfo table) {
		// The market column is never written, so it keeps its default.
		ContentValues values = new ContentValues();
		values.put(USER_NAME, table.userName);
		values.put(CODE, table.marketId);
		values.put(NAME, table.marketName);
		values.put(TYPE, table.type);
		values.put(HEIGHT_PRICE, table.heightPrice);
		values.put(LOW_PRICE, table.lowPrice);
		values.put(TODAY_CHANGE_RATE, table.todayChangeRate);
		values.put(IS_NEWS, table.isNews);
		values.put(IS_NOTICE, table.isNotice);
		values.put(NEWEST_VALUE, table.newestValue);
		values.put(CHANGE_RATE, table.changeRate);
		// A latestTime below 1 is replaced by the current time and also written back into the
		// caller's object.
		if (table.latestTime < 1) {
			table.latestTime = System.currentTimeMillis();
		}
		values.put(LATEST_TIME, table.latestTime);
		return values;
	}

	/**
	 * 查询自选表游标转实体
	 * 
	 * @param cursor
	 * @return
	 */
	private StockDetailsInfo getStockTable(Cursor cursor) {
		// Reads columns by name, so the cursor must contain every one of them; both callers query
		// with a null projection, which returns all columns. userName is not read back.
		StockDetailsInfo table = new StockDetailsInfo();
		table.marketId = cursor.getString(cursor.getColumnIndex(CODE));
		table.marketName = cursor.getString(cursor.getColumnIndex(NAME));
		table.latestTime = cursor.getLong(cursor.getColumnIndex(LATEST_TIME));
		table.heightPrice = cursor.getString(cursor
				.getColumnIndex(HEIGHT_PRICE));
		table.lowPrice = cursor.getString(cursor.getColumnIndex(LOW_PRICE));
		table.todayChangeRate = cursor.getString(cursor
				.getColumnIndex(TODAY_CHANGE_RATE));

		table.isNotice = cursor.getString(cursor.getColumnIndex(IS_NOTICE));
		table.isNews = cursor.getString(cursor.getColumnIndex(IS_NEWS));
		table.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		table.newestValue = cursor.getString(cursor
				.getColumnIndex(NEWEST_VALUE));
		table.changeRate = cursor.getString(cursor.getColumnIndex(CHANGE_RATE));
		return table;
	}

	/**
	 * 数据库管理类
	 * 
	 */
	public class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		public DBHelper(Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The primary key is (user_name, code, type), so one user can store the same code
			// under different types. type defaults to 1, and latest_time is declared "long", which
			// gives it numeric affinity in SQLite.
			StringBuffer table_sql = new StringBuffer("CREATE TABLE ");
			table_sql.append(TABLE_NAME).append(" ( ").append(USER_NAME)
					.append(" VARCHAR NOT NULL DEFAULT ( '0' ), ")
					.append(TYPE).append(" INTEGER DEFAULT ( '1' ), ")
					.append(CODE).append(" VARCHAR NOT NULL, ").append(NAME)
					.append(" VARCHAR, ").append(MARKTER).append(" VARCHAR, ")
					.append(NEWEST_VALUE).append(" VARCHAR, ")
					.append(CHANGE_RATE).append(" VARCHAR, ")
					.append(HEIGHT_PRICE).append(" VARCHAR DEFAULT ( '0' ), ")
					.append(LOW_PRICE).append(" VARCHAR DEFAULT ( '0' ), ")
					.append(TODAY_CHANGE_RATE)
					.append(" VARCHAR DEFAULT ( '0' ), ").append(IS_NOTICE)
					.append(" VARCHAR DEFAULT ( '0' ), ").append(IS_NEWS)
					.append(" VARCHAR DEFAULT ( '0' ), ").append(LATEST_TIME)
					.append(" long, ").append("PRIMARY KEY ( ")
					.append(USER_NAME).append(", ").append(CODE).append(", ")
					.append(TYPE).append(" ) )");
			String sql = table_sql.toString();
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Setting the field to null lets openDataBase reopen the database on the next call.
	 */
	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}
}
