/*
 * Describes one group chat room and builds the SQL for its table. Each of the five fields maps to
 * one column named in GroupConstants, and the map is handed to DbUtil to form the statement.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import com.galvirel.cbh21mobile.ui.im.data.DbUtil;

import java.util.HashMap;

/**
 * 群组
 */
public class GroupInfo {
	public String roomJid;  
	public String roomName;
	public int block;// 是否屏蔽，1为屏蔽0为不屏蔽
	public String roomDesc;
    public String member;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
    	// All five fields are printed, in the same order as they are declared.
    	StringBuffer sb = new StringBuffer();
    	sb.append("GroupInfo [roomJid=").append(roomJid);
    	sb.append(", roomName=").append(roomName);
    	sb.append(", block=").append(block);
    	sb.append(", roomDesc=").append(roomDesc);
    	sb.append(", member=").append(member);
    	sb.append("]");
        return sb.toString();
    }

    /**
     * Keys are column names and values are SQL types. block defaults to 0, which means not
     * blocked, when a row does not set it.
     */
    public static String getCreateTableSql(String tableName){
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put(GroupConstants.ROOMJID, "TEXT");
        maps.put(GroupConstants.ROOMNAME, "TEXT");
        maps.put(GroupConstants.BLOCK, "integer DEFAULT 0");
        maps.put(GroupConstants.ROOMDESC, "TEXT");
        maps.put(GroupConstants.MEMBER, "TEXT");
        return DbUtil.getCreateTableSql(tableName,maps);
    }
    
    
    /**
     * 群组表
     *
     */
    public static class GroupConstants {
    	/** 群聊房间号*/
    	public static final String ROOMJID = "roomJid";
    	// 是否屏蔽，1为屏蔽0为不屏蔽
    	public static final String BLOCK = "block";
    	public static final String ROOMNAME = "roomName";
    	public static final String ROOMDESC = "roomDesc";
    	public static final String MEMBER = "member";
    }
}
