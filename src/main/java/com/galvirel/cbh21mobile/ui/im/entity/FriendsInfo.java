/*
 * Describes one contact and builds the SQL for the contact table from column-name constants. Each
 * column is paired with its SQLite type in a map that DbUtil turns into the statement. clone gives
 * an independent copy: every field is a String, an int or a boolean, so a shallow copy shares
 * nothing that can change.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import com.galvirel.cbh21mobile.ui.im.data.DbUtil;

import java.util.HashMap;

/**
 * 好友
 */
public class FriendsInfo implements Cloneable{
    public String uuid;
    public String userJid;// 联系人的jid
    public String userName;// service给的名字
    public String nickName;// 自己修改的昵称（如果自己没有改的话就和userName一致）
    public String sort_key; //姓名字母排序
    public String search_key; // 英文字母排序
    public int block;// 0是在名单中但对方未添加自己，1是双方都在名单中，互为好友，2是自己不想看到，-1是好友还未隔阂
    /**
     * Not stored in the table built by getCreateTableSql and not printed by toString, so it lives
     * only in memory.
     */
    public boolean isGroupMember = false;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            // Object.clone copies each field as is. Since the class implements Cloneable, the
            // catch below is not reached in practice; if it were, null would be returned.
            o = super.clone();
            return o;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return o;
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
    	// uuid and isGroupMember are left out of this string.
    	StringBuffer sb = new StringBuffer();
    	sb.append("FriendsInfo [userJid=").append(userJid);
    	sb.append(", nickName=").append(nickName);
    	sb.append(", userName=").append(userName);
    	sb.append(", sort_key=").append(sort_key);
    	sb.append(", search_key=").append(search_key);
    	sb.append(", block=").append(block);
    	sb.append("]");
        return sb.toString();
    }

    /**
     * 建表
     * @param tableName 表名
     * @return 建表sql
     */
    public static String getCreateTableSql(String tableName){
        // Keys are column names and values are SQL types. A HashMap keeps no insertion order, so
        // the map carries no column order.
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put(FriendsInfoConstants.UUID, "TEXT");  // 唯一id
        maps.put(FriendsInfoConstants.USERJID, "TEXT");  //联系人的jid
        maps.put(FriendsInfoConstants.NICKNAME, "TEXT");  // 我设置的昵称
        maps.put(FriendsInfoConstants.USERNAME, "TEXT");  // service给的userName
        maps.put(FriendsInfoConstants.SORT_KEY, "TEXT");  // 排序字段
        maps.put(FriendsInfoConstants.SEARCH_KEY, "TEXT");  // 搜索字段
        // A row inserted without block gets 0.
        maps.put(FriendsInfoConstants.BLOCK, "integer DEFAULT 0");  // 是否为好友 默认为0
        return DbUtil.getCreateTableSql(tableName,maps);
    }

    /**
     * 好友表
     */
    public static final class FriendsInfoConstants {
        /**
         * These names serve both as column names in getCreateTableSql and as the field names they
         * mirror.
         */
        public static final String UUID = "uuid";
    	public static final String USERJID = "userJid";
    	// 好友昵称
    	public static final String NICKNAME = "nickName";
    	public static final String USERNAME = "userName";
    	// 排序字段
    	public static final String SORT_KEY = "sort_key";
    	public static final String SEARCH_KEY = "search_key";
        // 是否为好友: -1的话，是属于自己通讯录中好友，但是自己尚未发生对话；0,人家将我忽略。1，人家也将我加入他的名单。
    	public static final String BLOCK = "block";
    }
}
