/*
 * Describes one member of a group room and builds the SQL for the member table. The column-name
 * constants sit directly on the class. The table has one column more than the class has fields.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import com.galvirel.cbh21mobile.ui.im.data.DbUtil;

import java.util.HashMap;

public class GroupMemberInfo {
	public String roomJid;
	public String uuid;
	public String userJid;
	public String nickname;
	public String username;
	public String picurl;
	
	public static final String ROOMJID = "roomJid";
	public static final String UUID = "uuid";
	public static final String USERJID = "userJid";
	public static final String NICKNAME = "nickname";
	public static final String USERNAME = "username";
	public static final String PICURL = "picurl";
	/**
	 * VERSION has a column in the table but no matching field, so rows read into this class drop
	 * it.
	 */
	public static final String VERSION = "version";
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("GroupMemberInfo [");
		sb.append("roomJid=").append(roomJid);
		sb.append(", uuid=").append(uuid);
		sb.append(", userJid=").append(userJid);
		sb.append(", nickname=").append(nickname);
		sb.append(", username=").append(username);
		sb.append(", picurl=").append(picurl);
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Six columns mirror the fields, and version is stored as INTEGER.
	 */
	public static String getCreateTableSql(String tableName) {
		HashMap<String, String> maps = new HashMap<String, String>();
		maps.put(ROOMJID, "TEXT");
		maps.put(UUID, "TEXT");
		maps.put(USERJID, "TEXT");
		maps.put(NICKNAME, "TEXT");
		maps.put(USERNAME, "TEXT");
		maps.put(PICURL, "TEXT");
		maps.put(VERSION, "INTEGER");
		
		return DbUtil.getCreateTableSql(tableName, maps);
	}
	/**
	 * Returns an empty map for every version, so any caller applying it gets no column changes.
	 */
	public static HashMap<String, String> udateTable(int version){
		HashMap<String, String> map = new HashMap<String, String>();
		return map;
	}
}
