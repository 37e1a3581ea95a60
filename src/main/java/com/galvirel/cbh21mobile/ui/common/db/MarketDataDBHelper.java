/*
 * Caches market-data JSON strings for securities in a table of its own database file, one row per
 * stock id and stock type pair, with a millisecond update time beside each JSON column. A
 * process-wide singleton holds one SQLiteDatabase, and openDatabase reopens it when it is missing
 * or closed. Each public write method fills one JSON column and its time, then hands them to
 * write, which updates the existing row or inserts a new one. Inside this class the private inner
 * DBHelper shadows the package's DBHelper, so every helper created here opens market_data.db, not
 * the news database.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类。<p>
 * 
 * 这个类中的方法的调用者有责任保证不在UI线程中使用它，因为数据库的操作通常比较费时。<p>
 * 数据库对象及其游标都不执行任何线程同步，调用者有责任维护正确性。
 */
public class MarketDataDBHelper
{
	/**
	 * 实例
	 */
	private static MarketDataDBHelper instance = null;
	/**
	 * 全局上下文
	 */
	private Context context;
	/**
	 * 读写的数据库对象
	 */
	private SQLiteDatabase database = null;
	
	/**
	 * 存放数据库文件的名称
	 */
	private static final String DATABASE_NAME = "market_data.db";
	/**
	 * 数据库版本
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * 数据表名称
	 */
	private static final String TABLE_NAME = "table_market_data";
	/**
	 * 索引名称
	 */
	private static final String INDEX_NAME = "index_market_data";
	
	/**
	 * 股票代码字段
	 */
	public static final String STOCK_ID = "stock_id";
	/**
	 * 股票名称字段
	 */
	public static final String STOCK_NAME = "stock_name";
	/**
	 * 股票类型字段
	 */
	public static final String STOCK_TYPE = "stock_type";
	/**
	 * 主力筹码字段
	 */
	public static final String STOCK_BETS = "stock_bets";
	/**
	 * 分时走势图字段
	 */
	public static final String HOUR_CHART = "hour_chart";
	/**
	 * 分时行情买卖档字段
	 */
	public static final String HOUR_FIVE = "hour_five";
	/**
	 * 分时行情明细字段
	 */
	public static final String HOUR_DETAIL = "hour_detail";
	/**
	 * 五日分时走势图字段
	 */
	public static final String FIVEDAY_CHART = "fiveday_chart";
	/**
	 * 日K线图字段
	 */
	public static final String DAY_KLINE = "day_kline";
	/**
	 * 周K线图字段
	 */
	public static final String WEEK_KLINE = "week_kline";
	/**
	 * 月K线图字段
	 */
	public static final String MONTH_KLINE = "month_kline";
	/**
	 * 主力筹码更新时间字段
	 */
	public static final String STOCK_BETS_UPDATETIME = "stock_bets_updatetime";
	/**
	 * 分时走势图更新时间字段
	 */
	public static final String HOUR_CHART_UPDATETIME = "hour_chart_updatetime";
	/**
	 * 分时行情买卖档更新时间字段
	 */
	public static final String HOUR_FIVE_UPDATETIME = "hour_five_updatetime";
	/**
	 * 分时行情明细更新时间字段
	 */
	public static final String HOUR_DETAIL_UPDATETIME = "hour_detail_updatetime";
	/**
	 * 五日分时走势图更新时间字段
	 */
	public static final String FIVEDAY_CHART_UPDATETIME = "fiveday_chart_updatetime";
	/**
	 * 日K线图更新时间字段
	 */
	public static final String DAY_KLINE_UPDATETIME = "day_kline_updatetime";
	/**
	 * 周K线图更新时间字段
	 */
	public static final String WEEK_KLINE_UPDATETIME = "week_kline_updatetime";
	/**
	 * 月K线图更新时间字段
	 */
	public static final String MONTH_KLINE_UPDATETIME = "month_kline_updatetime";
	
	
	/**
	 * 数据库帮助类构造函数。<p>
	 * 此处采用私有化的方法，隐藏“new”的使用
	 * 
	 * @param context 上下文
	 */
	private MarketDataDBHelper(Context context){
		// Keeps the application context, which openDatabase reuses to reopen the database later.
		this.context = context.getApplicationContext();
		// Resolves to the inner DBHelper below; the database opens eagerly, so the first
		// getInstance call touches disk.
		DBHelper helper = new DBHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * 获得MarketDataDBHelper的唯一实例。<p>
	 * 当在其它线程中调用时进入同步状态。
	 *  
	 * @param context 上下文
	 * @return MarketDataDBHelper的唯一实例
	 */
	public synchronized static MarketDataDBHelper getInstance(Context context){
		// As a static synchronized method it locks on the class, so concurrent first calls still
		// create one instance; only the first caller's context is used.
		if(null == instance){
			instance = new MarketDataDBHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * 写入或更新行情数据
	 * 
	 * @param cv 要写入的数据部分
	 * @param stockId 证券代码
	 * @param stockName 证券名称
	 * @param stockType 证券类型
	 * @return 更新的行数，或新插入行的行号
	 */
	private long write(ContentValues cv, String stockId, String stockName, int stockType){
		// An upsert keyed on the primary key: stockId "S1" with type 1 binds {"S1", "1"} to
		// "stock_id=? and stock_type=?". The result is the update count (at most 1, given the
		// key), otherwise the new row id or -1 from insert, and 0 if the database cannot be
		// opened.
		long rowcount = 0;
		if(!openDatabase()){
			return rowcount;
		}
		StringBuilder where = new StringBuilder();
		where.append(STOCK_ID).append("=? and ").append(STOCK_TYPE).append("=?");
		String[] args = {stockId, String.valueOf(stockType)};
		rowcount = database.update(TABLE_NAME, cv, where.toString(), args);
		if(rowcount < 1){
			// The key and name are added to the caller's ContentValues only on the insert path, so
			// an update keeps the stored name as it was.
			cv.put(STOCK_ID, stockId);
			cv.put(STOCK_NAME, stockName);
			cv.put(STOCK_TYPE, stockType);
			// A new row gets only the one JSON column and its time; the other data columns start
			// as null.
			rowcount = database.insert(TABLE_NAME, null, cv);
		}
		return rowcount;
	}

	/**
	 * 从指定行的指定列读取数据。
	 * 
	 * @param column 要读取的数据列名
	 * @param stockId 证券代码
	 * @param stockType 证券类型
	 * @return 列对应的字符串数据，该列必须是文本类型
	 */
	public String readSingleStringColumn(String column, String stockId, int stockType){
		// Returns null when the database can't open, column is null, no row matches or the stored
		// value is null. The cursor is closed before returning.
		String stringData = null;
		if(!openDatabase() || (null == column)){
			return stringData;
		}
		StringBuilder where = new StringBuilder();
		where.append(STOCK_ID).append("=? and ").append(STOCK_TYPE).append("=?");
		String[] args = {stockId, String.valueOf(stockType)};
		String[] columns = {column};
		Cursor mCursor = database.query(TABLE_NAME, columns, where.toString(), args, null, null, null);
		if(mCursor.moveToFirst()){
			// Index 0, because the projection holds exactly one column.
			stringData = mCursor.getString(0);
		}
		mCursor.close();
		return stringData;
	}
	
	/**
	 * 从指定行的指定多个列读取数据。<p>
	 * 使用过返回对象后切记要关闭Cursor对象。
	 * 
	 * @param columns 要读取的数据列名
	 * @param stockId 证券代码
	 * @param stockType 证券类型
	 * @return 列对应的Cursor对象，该列必须是文本类型
	 */
	public Cursor readMultipleColumns(String[] columns, String stockId, int stockType){
		// Null when the database can't open or columns is null; a missing row gives an empty
		// cursor rather than null.
		Cursor mCursor = null;
		if(!openDatabase() || (null == columns)){
			return mCursor;
		}
		StringBuilder where = new StringBuilder();
		where.append(STOCK_ID).append("=? and ").append(STOCK_TYPE).append("=?");
		String[] args = {stockId, String.valueOf(stockType)};
		mCursor = database.query(TABLE_NAME, columns, where.toString(), args, null, null, null);
		return mCursor;
	}
	
	/**
	 * 写入主力筹码
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strStockBets 要写入的主力筹码数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeStockBetsJson(String stockId, String stockName, int stockType, String strStockBets){
		// Synchronized on the instance like every write method, so concurrent writes don't
		// interleave. The update leaves the row's other JSON columns untouched.
		ContentValues cv = new ContentValues();
		cv.put(STOCK_BETS, strStockBets);
		cv.put(STOCK_BETS_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		// write returns 0 when the database could not open and -1 when the insert failed; both map
		// to false here.
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入分时走势图数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strHourChart 要写入的分时走势图数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeHourChartJson(String stockId, String stockName, int stockType, String strHourChart){
		// Same upsert as writeStockBetsJson, changing only hour_chart and its update time.
		ContentValues cv = new ContentValues();
		cv.put(HOUR_CHART, strHourChart);
		cv.put(HOUR_CHART_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入分时行情买卖档数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strFiveDetail 要写入的分时行情买卖档数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeHourFiveJson(String stockId, String stockName, int stockType, String strFiveDetail){
		// Same upsert, changing only hour_five and its update time.
		ContentValues cv = new ContentValues();
		cv.put(HOUR_FIVE, strFiveDetail);
		cv.put(HOUR_FIVE_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入分时行情明细数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strHourDetail 要写入的分时行情明细数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeHourDetailJson(String stockId, String stockName, int stockType, String strHourDetail){
		// Same upsert, changing only hour_detail and its update time.
		ContentValues cv = new ContentValues();
		cv.put(HOUR_DETAIL, strHourDetail);
		cv.put(HOUR_DETAIL_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入五日分时走势图数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strFiveDay 要写入的五日分时走势图数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeFiveDayChartJson(String stockId, String stockName, int stockType, String strFiveDay){
		// Same upsert, changing only fiveday_chart and its update time.
		ContentValues cv = new ContentValues();
		cv.put(FIVEDAY_CHART, strFiveDay);
		cv.put(FIVEDAY_CHART_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入日K线图数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strDayKLine 要写入的日K线图数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeDayKLineJson(String stockId, String stockName, int stockType, String strDayKLine){
		// Same upsert, changing only day_kline and its update time.
		ContentValues cv = new ContentValues();
		cv.put(DAY_KLINE, strDayKLine);
		cv.put(DAY_KLINE_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入周K线图数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strWeekKLine 要写入的周K线图数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeWeekKLineJson(String stockId, String stockName, int stockType, String strWeekKLine){
		// Same upsert, changing only week_kline and its update time.
		ContentValues cv = new ContentValues();
		cv.put(WEEK_KLINE, strWeekKLine);
		cv.put(WEEK_KLINE_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 写入月K线图数据
	 * 
	 * @param stockId 股票代码
	 * @param stockName 股票名称
	 * @param stockType 股票类型
	 * @param strMonthKLine 要写入的月K线图数据，此处传入的是JSON字符串
	 * @return 成功更新/插入时为true
	 */
	public synchronized boolean writeMonthKLineJson(String stockId, String stockName, int stockType, String strMonthKLine){
		// Same upsert, changing only month_kline and its update time.
		ContentValues cv = new ContentValues();
		cv.put(MONTH_KLINE, strMonthKLine);
		cv.put(MONTH_KLINE_UPDATETIME, System.currentTimeMillis());
		long rowcount = write(cv, stockId, stockName, stockType);
		if(rowcount <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 打开数据库
	 * @return true为成功,false为失败
	 */
	private synchronized boolean openDatabase() {
		// Also covers a database closed elsewhere, with a fresh inner helper reopening
		// market_data.db. Because this method is synchronized on the instance, the read methods,
		// which are not synchronized themselves, still reopen the database one at a time.
		if(database == null || !database.isOpen()){
			DBHelper dbHelper = new DBHelper(context);
			database = dbHelper.getWritableDatabase();
			if(!database.isOpen()){
				return false;
			}
		}
		return true;
	}
	
	/*****************************************************************************
	 * 以下是私有类
	 ****************************************************************************/
	
	/**
	 * 数据库帮助类
	 */
	private class DBHelper extends SQLiteOpenHelper{

		/**
		 * 数据库操作。<p>
		 * CursorFactory参数暂时无用
		 * 
		 * @param context 上下文
		 * @param name 数据库文件名
		 * @param factory 暂时无用
		 * @param version 数据库版本
		 */
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		/**
		 * 数据库操作
		 * 
		 * @param context 上下文
		 */
		public DBHelper(Context context){
			// Fixed file name and version 1 for the market cache.
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// stock_id and stock_type are NOT NULL and together form the primary key, which write
			// and the readers rely on to find at most one row.
			StringBuilder table = new StringBuilder();
			StringBuilder index = new StringBuilder();
			table.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ( ");
			table.append(STOCK_ID).append(" VARCHAR NOT NULL, ");
			table.append(STOCK_NAME).append(" VARCHAR, ");
			table.append(STOCK_TYPE).append(" SMALLINT NOT NULL, ");
			table.append(STOCK_BETS).append(" TEXT, ");
			table.append(HOUR_CHART).append(" TEXT, ");
			table.append(HOUR_FIVE).append(" TEXT, ");
			table.append(HOUR_DETAIL).append(" TEXT, ");
			table.append(FIVEDAY_CHART).append(" TEXT, ");
			table.append(DAY_KLINE).append(" TEXT, ");
			table.append(WEEK_KLINE).append(" TEXT, ");
			table.append(MONTH_KLINE).append(" TEXT, ");
			// LONG carries NUMERIC affinity in SQLite, so the millisecond times are stored as
			// integers.
			table.append(STOCK_BETS_UPDATETIME).append(" LONG, ");
			table.append(HOUR_CHART_UPDATETIME).append(" LONG, ");
			table.append(HOUR_FIVE_UPDATETIME).append(" LONG, ");
			table.append(HOUR_DETAIL_UPDATETIME).append(" LONG, ");
			table.append(FIVEDAY_CHART_UPDATETIME).append(" LONG, ");
			table.append(DAY_KLINE_UPDATETIME).append(" LONG, ");
			table.append(WEEK_KLINE_UPDATETIME).append(" LONG, ");
			table.append(MONTH_KLINE_UPDATETIME).append(" LONG, ");
			table.append("PRIMARY KEY ( ").append(STOCK_ID).append(", ").append(STOCK_TYPE).append(" ) );");
			index.append("CREATE INDEX ").append(INDEX_NAME).append(" ON ").append(TABLE_NAME).append(" ( ");
			index.append(STOCK_ID).append(", ").append(STOCK_TYPE).append(" );");
			table.append(index.toString());
			db.execSQL(table.toString());
		}

		/**
		 * Empty, so raising DATABASE_VERSION leaves the existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
