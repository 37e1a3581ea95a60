/*
 * Wraps one per-account SQLite database used by the chat code. Fixed tables are created by
 * createFixedTables on creation and on every upgrade. Per-chat and per-group-member tables are
 * created or brought up to date on demand through updateOrcreateTable and updateOrCreateTable2,
 * which add any columns that older tables lack. Every helper that takes a table name quotes it
 * with quoteIdentifier. update, insert, delete and query log and return -1 or null on failure,
 * while replace, rawQuery and execSQL let exceptions reach the caller.
 */
package com.galvirel.cbh21mobile.ui.im.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupMemberInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.RecentChatInfo;
import com.galvirel.cbh21mobile.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>Title: DatabaseHelper.java</p>
 * <p>Description: 聊天数据库（每个账号一个库：im_uuid.db）。固定表在建库时创建，
 * 聊天表chat_xxx/groupchat_xxx和群成员表contact_group_member_xxx在第一次写入时创建。</p>
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String tag = "DatabaseHelper-->";
	/**
	 * 与聊天表中version列写入的值一致
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * name is the database file name; the version passed here decides whether onCreate or
	 * onUpgrade runs.
	 */
	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createFixedTables(db);
	}

	/**
	 * Chat and member tables are not touched on upgrade; their new columns are added the next time
	 * updateOrcreateTable or updateOrCreateTable2 runs for that table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 固定表都是"create table if not exists"，升级时只补建缺少的表，已有数据保留
		createFixedTables(db);
	}

	private void createFixedTables(SQLiteDatabase db) {
		db.execSQL(FriendsInfo.getCreateTableSql(DatabaseManager.FRIENDS_TABLE));
		db.execSQL(GroupInfo.getCreateTableSql(DatabaseManager.GROUP_TABLE));
		db.execSQL(RecentChatInfo.getCreateTableSql(DatabaseManager.RECENT_CHAT));
		// 手机通讯录匹配结果
		db.execSQL("create table if not exists " + DatabaseManager.MATCH_CONTACTS
				+ "( _id integer primary key autoincrement, phone TEXT, portraitUrl TEXT, status integer DEFAULT 0,"
				+ " userId TEXT, displayName TEXT, userName TEXT, remark TEXT);");
		// 查看过的联系人资料，以userId唯一，用REPLACE写入
		db.execSQL("create table if not exists " + DatabaseManager.CONTACTS_DETAIL_RECORD
				+ "( _id integer primary key autoincrement, phone TEXT, portraitUrl TEXT, remark TEXT,"
				+ " userId TEXT UNIQUE, userName TEXT);");
	}

	public long update(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
		try {
			// Returns the number of updated rows, so 0 means no row matched and -1 means the
			// statement failed.
			return getWritableDatabase().update(quoteIdentifier(tableName), cv, whereClause, whereArgs);
		} catch (Exception e) {
			// 表尚未创建时也走这里，按没有更新处理
			Logger.d(tag + "update " + tableName, e.getMessage());
			return -1;
		}
	}

	public long insert(String tableName, String nullColumnHack, ContentValues cv) {
		try {
			// Returns the new row id, or -1 when the insert fails.
			return getWritableDatabase().insert(quoteIdentifier(tableName), nullColumnHack, cv);
		} catch (Exception e) {
			Logger.d(tag + "insert " + tableName, e.getMessage());
			return -1;
		}
	}

	/**
	 * REPLACE INTO table (keys) VALUES (?...)，值以参数传入
	 */
	public void replace(String tableName, String[] keys, String[] values) {
		// Keys and values are matched by position, so values needs one entry per key, and every
		// value is bound as text. A row that conflicts on a unique column, such as userId in the
		// contact detail table, is deleted and inserted anew.
		StringBuilder sql = new StringBuilder("REPLACE INTO ");
		sql.append(quoteIdentifier(tableName)).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sql.append(",");
				marks.append(",");
			}
			sql.append(quoteIdentifier(keys[i]));
			marks.append("?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		Object[] args = new Object[values.length];
		System.arraycopy(values, 0, args, 0, values.length);
		// Errors here are not caught and propagate to the caller.
		getWritableDatabase().execSQL(sql.toString(), args);
	}

	/**
	 * 在一个事务中插入多行，任一行失败则全部回滚并返回false
	 */
	public boolean batchInsert(String tableName, String[] columns, List<Object[]> entities) {
		StringBuilder sql = new StringBuilder("INSERT INTO ");
		sql.append(quoteIdentifier(tableName)).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(",");
				marks.append(",");
			}
			sql.append(quoteIdentifier(columns[i]));
			marks.append("?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The statement is compiled once and rebound for each row inside one transaction, so
			// the whole batch is committed or none of it is.
			SQLiteStatement statement = db.compileStatement(sql.toString());
			for (Object[] row : entities) {
				statement.clearBindings();
				// Values beyond the column count are ignored, and a short row leaves its remaining
				// columns bound to null after clearBindings.
				for (int i = 0; i < row.length && i < columns.length; i++) {
					Object value = row[i];
					if (value == null) {
						statement.bindNull(i + 1);
					} else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
						statement.bindLong(i + 1, ((Number) value).longValue());
					} else if (value instanceof Float || value instanceof Double) {
						statement.bindDouble(i + 1, ((Number) value).doubleValue());
					} else {
						statement.bindString(i + 1, value.toString());
					}
				}
				statement.executeInsert();
			}
			// Without this call, endTransaction rolls back every row inserted so far.
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Logger.d(tag + "batchInsert " + tableName, e.getMessage());
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 表中没有数据（或表不存在）时返回true
	 */
	public boolean checkTableEmpty(String tableName) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select count(*) from " + quoteIdentifier(tableName), null);
			// count(*) yields a row even for an empty table; a missing table throws instead and
			// lands in the catch, which also reports empty.
			return !cursor.moveToFirst() || cursor.getLong(0) == 0;
		} catch (Exception e) {
			return true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public long delete(String tableName, String whereClause, String[] whereArgs) {
		try {
			return getWritableDatabase().delete(quoteIdentifier(tableName), whereClause, whereArgs);
		} catch (Exception e) {
			Logger.d(tag + "delete " + tableName, e.getMessage());
			return -1;
		}
	}

	/**
	 * sql is run as given, with no quoting or error handling; the caller closes the returned
	 * cursor.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns null instead of throwing, so callers check for null before using the cursor.
	 */
	public Cursor query(String tableName, String[] colums, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		try {
			return getReadableDatabase().query(quoteIdentifier(tableName), colums, selection, selectionArgs, groupBy,
					having, orderBy);
		} catch (Exception e) {
			Logger.d(tag + "query " + tableName, e.getMessage());
			return null;
		}
	}

	/**
	 * 执行SQL，出错时抛出异常由调用方处理
	 */
	public void execSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * 确保聊天表存在并且字段是最新的
	 * 
	 * @return first：表是否可用；second：表中最后一个show_time，新表为0
	 */
	public Pair<Boolean, Long> updateOrcreateTable(String chatTable) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// A new table is created with the current schema, so no column check or max lookup is
			// needed.
			if (!tableExists(db, chatTable)) {
				db.execSQL(MessageInfo.getCreateTableSql(chatTable));
				return new Pair<Boolean, Long>(true, 0L);
			}
			addMissingColumns(db, chatTable, MessageInfo.udateTable(DATABASE_VERSION));
			long showTime = 0;
			// max over an empty table yields NULL, which the isNull check below turns into 0.
			Cursor cursor = db.rawQuery("select max(show_time) from " + quoteIdentifier(chatTable), null);
			try {
				if (cursor.moveToFirst() && !cursor.isNull(0)) {
					showTime = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
			return new Pair<Boolean, Long>(true, showTime);
		} catch (Exception e) {
			Logger.d(tag + "updateOrcreateTable " + chatTable, e.getMessage());
			// Any failure, a failed ALTER TABLE included, reports the table as unusable.
			return new Pair<Boolean, Long>(false, 0L);
		}
	}

	/**
	 * 确保群成员表存在并且字段是最新的
	 * 
	 * @return first：表是否可用；second：表中已有的成员数，新表为0
	 */
	public Pair<Boolean, Long> updateOrCreateTable2(String memberTable) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (!tableExists(db, memberTable)) {
				db.execSQL(GroupMemberInfo.getCreateTableSql(memberTable));
				return new Pair<Boolean, Long>(true, 0L);
			}
			addMissingColumns(db, memberTable, GroupMemberInfo.udateTable(DATABASE_VERSION));
			long count = 0;
			// Unlike updateOrcreateTable, the second value here is the row count, not a time.
			Cursor cursor = db.rawQuery("select count(*) from " + quoteIdentifier(memberTable), null);
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
			return new Pair<Boolean, Long>(true, count);
		} catch (Exception e) {
			Logger.d(tag + "updateOrCreateTable2 " + memberTable, e.getMessage());
			return new Pair<Boolean, Long>(false, 0L);
		}
	}

	private boolean tableExists(SQLiteDatabase db, String tableName) {
		// Compares the raw, unquoted name against sqlite_master, where table names are stored
		// without quotes.
		Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { tableName });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 按实体的udateTable给出的<字段名，字段格式>补上表中缺少的字段
	 */
	private void addMissingColumns(SQLiteDatabase db, String tableName, HashMap<String, String> columns) {
		if (columns == null || columns.isEmpty()) {
			return;
		}
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
		HashMap<String, Boolean> existing = new HashMap<String, Boolean>();
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				existing.put(cursor.getString(nameIndex), true);
			}
		} finally {
			cursor.close();
		}
		for (Map.Entry<String, String> e : columns.entrySet()) {
			if (!existing.containsKey(e.getKey())) {
				// The map value is appended verbatim as the column definition, so an entry status
				// with value integer DEFAULT 0 adds that column with its default. Columns already
				// present are left as they are.
				db.execSQL("ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN " + quoteIdentifier(e.getKey())
						+ " " + e.getValue());
			}
		}
	}

	private static String quoteIdentifier(String name) {
		if (name == null) {
			return null;
		}
		// Double quotes make any name a valid identifier, and an embedded quote is doubled:
		// chat_a"b becomes "chat_a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
