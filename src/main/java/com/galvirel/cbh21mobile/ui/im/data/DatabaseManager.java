/*
 * Wraps one SQLite database per account for instant messaging: friends, groups, group members, one
 * table per chat, and a recent-chat list. Writes go through DatabaseHelper while holding a lock
 * object for that table name from getObject, so writers to the same table run one at a time while
 * other tables proceed. Reads and checkTableEmpty take no lock. Several methods upsert by updating
 * first and inserting only when no row changed. Chat and member tables are created by the helper
 * before inserting, and updateRecent also keeps an unread flag in shared preferences and sends a
 * local broadcast.
 */
package com.galvirel.cbh21mobile.ui.im.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupMemberInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.util.HanziToPinyin;
import com.galvirel.cbh21mobile.ui.im.util.StatusMode;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class DatabaseManager {

	public static final String CONTACTS_DETAIL_RECORD = "contacts_detail_record";
	public static final String GROUPCHAT_TABLE_PRE = "groupchat_";
	public static final String CHAT_TABLE_PRE = "chat_";
	public static final String RECENT_CHAT = "recent_chat";
	private DatabaseHelper mHelper;
	private SharedPreferencesUtil mSp;
	private LocalBroadcastManager mBroadcastManager;
	private String mKey;
	private Context context;
	/**
	 * One intent instance, reused for every unread broadcast sent by updateRecent.
	 */
	private Intent mIntent = new Intent("com.chb21.chb21mobile.im.unread.action");
	
	public static final String FRIENDS_TABLE = "contact_friends";
	public static final String GROUP_MEMBER_TABLE = "contact_group_member_";
	public static final String GROUP_TABLE = "contact_group";
	public static final String MATCH_CONTACTS = "match_contacts";
	private static final String DATA_NAME_PRE = "im_";
	
	
	/**
	 * Maps a table name or room id to its lock; entries are only ever added, so the map grows by
	 * one per distinct name used.
	 */
	private Map<String, Object> mLocks = new HashMap<String, Object>();
	
	/**
	 * The database file name comes from the key, e.g. key "u100" opens "im_u100.db"; the same key
	 * names the unread flag in the "im_unread_msg" preferences.
	 */
	public DatabaseManager(Context context, String key) {
		this.context = context;
		mHelper = new DatabaseHelper(context, DATA_NAME_PRE + key + ".db");
		mKey = key;
		mSp = new SharedPreferencesUtil(context, "im_unread_msg");
		mBroadcastManager = LocalBroadcastManager.getInstance(CBH21Application.getInstance());
	}


	public long update(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
		synchronized (getObject(tableName)) {
			return mHelper.update(tableName, cv, whereClause, whereArgs);
		}
	}
	

	public long insert(String tableName, String nullColumnHack, ContentValues cv) {
		synchronized (getObject(tableName)) {
			return mHelper.insert(tableName, nullColumnHack, cv);
		}
	}
	
	public void replace(String tableName, String[] keys, String[] values) {
		synchronized (getObject(tableName)) {
			mHelper.replace(tableName, keys, values);
		}
	}
	
	public boolean batchInsert(String tableName, String[] columns, List<Object[]> entities) {
		synchronized (getObject(tableName)) {
			return mHelper.batchInsert(tableName, columns, entities);
		}
	}
	
	/**
	 * Runs without a table lock, so a concurrent writer may change the answer right after it is
	 * returned.
	 */
	public boolean checkTableEmpty(String tableName) {
		return mHelper.checkTableEmpty(tableName);
	}
	
	public long delete(String tableName, String whereClause, String[] whereArgs) {
		synchronized (getObject(tableName)) {
			return mHelper.delete(tableName, whereClause, whereArgs);
		}
	}
	
	/**
	 * Cursors from rawQuery and query are handed to the caller unlocked; the caller must close
	 * them.
	 */
	public Cursor rawQuery (String sql, String[] selectionArgs) {
		return mHelper.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String tableName, String[] colums, String selection, String[] selecttionArgs, String groupBy, String having, 
			String orderBy){
		return  mHelper.query(tableName, colums, selection, selecttionArgs, groupBy, having, orderBy);
	}

	/**
	 * Takes the same lock as upsertRoster, so a delete cannot land between that method's update
	 * and its fallback insert.
	 */
	public  void deleRosterEntryInDB(String id) {
		synchronized (getObject(FRIENDS_TABLE)) {
			mHelper.delete(FRIENDS_TABLE, "userJid = ?", new String[]{id});
		}
	}
	
	/**
	 * The jid is the upsert key, so a null info or an empty jid writes nothing.
	 */
	public void insertFriends(FriendsInfo info) {
		if (info != null && !TextUtils.isEmpty(info.userJid))
			upsertRoster(getContentValuesForFriends(info), info.userJid);
	}
	
	/**
	 * The display name falls back from nickName to userName to uuid to the part of userJid before
	 * '@', taking the first non-empty one.
	 */
	private ContentValues getContentValuesForFriends(FriendsInfo info) {
		ContentValues values = new ContentValues();
		String name = info.nickName;
		if (TextUtils.isEmpty(name)) {
			if (TextUtils.isEmpty(info.userName)) {
				if (TextUtils.isEmpty(info.uuid)) {
					name = StringUtils.parseName(info.userJid);
				} else {
					name = info.uuid;
				}
			} else {
				name = info.userName;
			}
		}
		
		values.put("userJid", info.userJid);
		values.put("nickName", name);
		values.put("uuid", info.uuid);
		values.put("userName", info.userName);
		
		ArrayList<HanziToPinyin.Token> mTokens = HanziToPinyin.getInstance().get(name);
		StringBuilder mSortKey = new StringBuilder();
		StringBuffer mSearchKey = new StringBuffer();
		StringBuilder mQuanpin = new StringBuilder();
		// Tokens of type 2 add their target to the sort key and full key but only its first letter
		// to the search key; other tokens add their source unchanged to all three. With no tokens
		// the whole name becomes the search key.
		if (mTokens != null && mTokens.size() > 0) {
			for (HanziToPinyin.Token token : mTokens) {
				if (2 == token.type) {
					if (mSortKey.length() > 0)
						mSortKey.append(",");
					mSortKey.append(token.target);
					mQuanpin.append(token.target);
					mSearchKey.append(token.target.substring(0, 1));
				} else {
					if (mSortKey.length() > 0)
						mSortKey.append(",");
					mSortKey.append(token.source);
					mQuanpin.append(token.source);
					mSearchKey.append(token.source);
				}
			}
		} else {
			mSearchKey.append(name);
		}
		// Only the first character of the upper-cased search key picks the index bucket: A to Z
		// keep the letter, anything else becomes "#".
		String letter = mSearchKey.toString().toUpperCase().substring(0, 1);
		if (letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z'){
			values.put("sort_key", letter);
		} else {
			values.put("sort_key", "#");
		}
		
		// Worked example: type-2 tokens with targets "ZHANG" and "SAN" give sort key "ZHANG,SAN",
		// search key "ZS", full key "ZHANGSAN", so search_key is "ZHANG,SAN,ZS,ZHANGSAN" and
		// sort_key is "Z".
		mSortKey.append(",").append(mSearchKey.toString()).append(",").append(mQuanpin.toString());
		values.put("search_key", mSortKey.toString().toUpperCase());
		return values;
	}

	/**
	 * The update and the fallback insert run under one lock, so two writers through this manager
	 * cannot both see zero rows and insert duplicates.
	 */
	private void upsertRoster(ContentValues values, String jid) {
		synchronized (getObject(FRIENDS_TABLE)) {
			long result = 0;
			result = mHelper.update(FRIENDS_TABLE, values, "userJid = ?", new String[] { jid });
			if (result <= 0) {
				mHelper.insert(FRIENDS_TABLE, null, values);
			}
		}
    }
	
	/**
	 * Same update-then-insert as upsertRoster, keyed by roomJid in the groups table.
	 */
	public void updateGroups(ContentValues values, String roomJid) {
		synchronized (getObject(GROUP_TABLE)) {
			long result = 0;
			result = mHelper.update(GROUP_TABLE, values, "roomJid" + " = ?", new String[] { roomJid });
			if (result <= 0) {
				mHelper.insert(GROUP_TABLE, null, values);
			}
		}
	}

	/**
	 * Prefers the roster name, then the part of the user id before '@', then the full user id.
	 */
	private String getName(RosterEntry rosterEntry) {
        String name = rosterEntry.getName();
        if (name != null && name.length() > 0)
            return name;
        name = StringUtils.parseName(rosterEntry.getUser());
        if (name.length() > 0)
            return name;
        return rosterEntry.getUser();
    }

    /**
     * Subscribe requests map to subscribe. An available presence maps its mode by constant name
     * through valueOf, so StatusMode needs a constant for each mode name; with no mode it is plain
     * available. Every other type maps to offline.
     */
    private StatusMode getStatus(Presence presence) {
        Presence.Type type = presence.getType();

        if (type == Presence.Type.subscribe) {
            return StatusMode.subscribe;
        }

        if (type == Presence.Type.available) {
            Presence.Mode mode = presence.getMode();
            return mode != null ? StatusMode.valueOf(mode.name()) : StatusMode.available;
        }
        return StatusMode.offline;

    }

    /**
     * The stored number is the enum position, so reordering StatusMode constants changes what
     * existing numbers mean.
     */
    private int getStatusInt(Presence presence) {
        return getStatus(presence).ordinal();
    }

    /**
     * Returns the name of the first group the iteration yields, or an empty string when there are
     * none.
     */
    private String getGroup(Collection<RosterGroup> rosterGroup) {
        for (RosterGroup group : rosterGroup) {
            return group.getName();
        }
        return "";
    }
	
	
	
	/**
	 * Keeps one recent row per jid and type. On update, top is written only when positive, so an
	 * existing pin survives ordinary messages.
	 */
	public void updateRecent(String jid, String pid, int direction, String body, long date, int status, long top, int type) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("pid", pid);
		values.put("direction", direction);
		values.put("message", body);
		values.put("date", date);
		values.put("status", status);
		values.put("type", type);
		if (top > 0) {
			values.put("top", top);
		}
		StringBuffer whereClause = new StringBuffer("jid");
		whereClause.append("= ? and ").append("type").append("=?");

		// Status 0 marks unread: the flag is set and the broadcast sent before the row is written.
		// Any other status clears the flag.
		if (0 == status) {
			mSp.putBoolean(mKey, true);
			mBroadcastManager.sendBroadcast(mIntent);
		} else {
			mSp.putBoolean(mKey, false);
		}

		synchronized (getObject(RECENT_CHAT)) {
			long i = mHelper.update(RECENT_CHAT, values, whereClause.toString(),
					new String[] { jid, String.valueOf(type) });
			// A new row always gets top, even 0, so the column is set from the start.
			if (i <= 0) {
				values.put("top", top);
				mHelper.insert(RECENT_CHAT, null, values);
			}
		}
		Logger.d("updateRecent", body);
	}

	/**
	 * Changes the pin of an existing row; a missing row is created only for a positive top, with
	 * status 1 and no message.
	 */
	public void updateTopRecent(String jid, int type, long top) {
		ContentValues values = new ContentValues();
		values.put("top", top);
		StringBuffer whereClause = new StringBuffer("jid");
		whereClause.append("= ? and ").append("type").append("=?");

		synchronized (getObject(RECENT_CHAT)) {
			long i = mHelper.update(RECENT_CHAT, values, whereClause.toString(),
					new String[] { jid, String.valueOf(type) });
			if (i <= 0 && top > 0) {
				values.put("jid", jid);
				values.put("type", type);
				values.put("status", 1);
				mHelper.insert(RECENT_CHAT, null, values);
			}
		}
	}

	/**
	 * 保存一条聊天信息
	 * 
	 * @param userId
	 * @param message
	 */
	public void insertChat(String userId, MessageInfo message) {
		String tableName = getTableName(userId, message.type);
		Logger.d("insertChat table", tableName);
		synchronized (getObject(tableName)) {
			// Nothing is inserted when the helper reports false in first; second is the time the
			// new message date is compared against.
			Pair<Boolean, Long> pair = mHelper.updateOrcreateTable(tableName);
			Logger.d("insertChat pair ", pair.first.booleanValue());
			if (pair.first) {
				// The 30-minute threshold is 1,800,000 ms. With second at 10:00, a message at
				// 10:20 differs by 1,200,000 and reuses 10:00 as show_time; one at 10:31 differs
				// by 1,860,000 and shows its own time. The caller's message object is changed too.
				long time_diff = message.date - pair.second;
				if (time_diff >= 30 * 60 * 1000) {
					message.show_time = message.date;
				} else {
					message.show_time = pair.second;
				}
				
				ContentValues values = new ContentValues();
				values.put("jid", message.jid);
				values.put("pid", message.pid);
				values.put("direction", message.direction);
				values.put("message", message.message);
				values.put("date", message.date);
				values.put("status", message.status);
				values.put("version", 2);
				values.put("show_time", message.show_time);
				mHelper.insert(tableName, null, values);
			}
		}
	}
	
	
	
	public void insertMemberInfo(String roomId, GroupMemberInfo info){
		// Here the room id is used directly as the table name and lock key, with no prefix, unlike
		// chat tables.
		synchronized(getObject(roomId)){
			Pair<Boolean, Long> pair2 = mHelper.updateOrCreateTable2(roomId);
			
			if (pair2.first){
				ContentValues values = new ContentValues();
				values.put("roomJid", info.roomJid);
				values.put("nickname", info.nickname);
				values.put("picurl", info.picurl);
				values.put("userJid" , info.userJid);
				values.put("username" , info.username);
				values.put("uuid", info.uuid);
				values.put("version", 2);
				mHelper.insert(roomId, null, values);
			}
		}
	}

	/**
	 * 更新一条聊天信息
	 * 
	 * @param table
	 *            ,用户id
	 * @param message
	 * @param values
	 *            ,需要更新的字段
	 */
	public void updateChat(String table, MessageInfo message, ContentValues values) {
		// The row is matched by pid and direction within the table named from table and
		// message.type; exceptions are caught and the caller gets no result.
		String tableName = getTableName(table, message.type);
		Logger.d("updateChat table", tableName);
		try {
			StringBuffer whereClause = new StringBuffer("pid");
			whereClause.append("=? and ").append("direction").append("=?");
			synchronized (getObject(tableName)) {
				mHelper.update(tableName, values, whereClause.toString(),
						new String[] { message.pid, String.valueOf(message.direction) });
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 清空聊天表
	 * 
	 * @param userId
	 * @param type
	 */
	public void deleteChatTable(final String userId, final int type) {
		// Runs on a background thread, so this method returns before anything is deleted.
		CBH21Application.getInstance().runOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				// Deletes the rows but keeps the table. A failed delete shows the no-cache message
				// instead of success.
				String sql = String.format("delete from %s", quoteIdentifier(getTableName(
						userId, type)));
				try {
					mHelper.execSQL(sql);
					MyUtil.toastShort(context, context.getResources().getString(R.string.clear_cache_success));
				} catch (Exception e) {
					MyUtil.toastShort(context, context.getResources().getString(R.string.no_chat_cache));
				}
				StringBuffer whereClause = new StringBuffer("jid");
				whereClause.append("=? and ").append("type").append("=?");
				
				// Whatever the delete did, the matching recent row is blanked and given status 1.
				ContentValues values = new ContentValues();
				values.put("message", "");
				values.put("status", 1);
				mHelper.update(RECENT_CHAT, values, whereClause.toString(), new String[]{userId, String.valueOf(type)});
				
			}
		});
		
		
	}

	/**
	 * 
	 * @param userId
	 * @param type
	 * @param time
	 *            ,只返回早于该时间的消息，最多15条
	 * @return
	 */
	public Cursor queryChatMessages(String userId, int type, long time) {
		try {
			// Paging query: returns up to 15 messages dated before time, newest _id first; passing
			// the oldest loaded date fetches the next page. Any exception, such as a missing
			// table, gives null.
			String sql = String.format("select * from %s WHERE %s<%d order by _id desc LIMIT 15", quoteIdentifier(getTableName(userId, type)), "date", time );
			Logger.d("queryChatMessages", sql);
			
			return mHelper.rawQuery(sql, null);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns rows in insertion order; the result is never null, only empty or partial when an
	 * error occurs.
	 */
	public ArrayList<GroupMemberInfo> queryGroupMemberInfo(String tableName){
		ArrayList<GroupMemberInfo> listGroupMember = new ArrayList<>();
		try{
			String sql = String.format("select * from %s order by _id", quoteIdentifier(tableName));
			Cursor cursor = mHelper.rawQuery(sql,  null);
			// The cursor is closed after reading. Any exception returns whatever rows were collected
			// up to that point.
			try {
			while (cursor.moveToNext()){
				GroupMemberInfo mInfo = new GroupMemberInfo();
				mInfo.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				mInfo.picurl = cursor.getString(cursor.getColumnIndex("picurl"));
				mInfo.roomJid = cursor.getString(cursor.getColumnIndex("roomJid"));
				mInfo.userJid = cursor.getString(cursor.getColumnIndex("userJid"));
				mInfo.username = cursor.getString(cursor.getColumnIndex("username"));
				mInfo.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
				listGroupMember.add(mInfo);
			}
			} finally {
				cursor.close();
			}
			return listGroupMember;
		}catch (Exception e){
			return listGroupMember;
		}
	}
	
	public void deleteGroupMemberInfo(String roomId){
		try{
			// Empties the member table but keeps it; any error is ignored.
			String sql = String.format("delete from %s", quoteIdentifier(roomId) );
			mHelper.execSQL(sql);
		}catch (Exception e){
		}
	}
	
	/**
	 * Type 1 uses the group prefix, every other type the chat prefix, followed by the text before
	 * the first '@'. For example "bob@x" with type 0 gives "chat_bob", and "room7@x" with type 1
	 * gives "groupchat_room7". An id without '@' is used whole.
	 */
	public String getTableName(String userId, int type) {
		StringBuffer tableName = new StringBuffer(CHAT_TABLE_PRE);
		if (type == 1) {
			tableName = new StringBuffer(GROUPCHAT_TABLE_PRE);
		}
		tableName.append(userId.split("@")[0]);
		return tableName.toString();
	}
	
	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b" and
	 * cannot end the identifier early; null passes through.
	 */
	private static String quoteIdentifier(String name) {
		if (name == null) {
			return null;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Lazily creates one lock object per table name. Access to the map is synchronized, so every
	 * thread gets the same lock object for a given key.
	 */
	private synchronized Object getObject(String key){
		if (!mLocks.containsKey(key)) {
			mLocks.put(key, new Object());
		}
		return mLocks.get(key);
	}

}
