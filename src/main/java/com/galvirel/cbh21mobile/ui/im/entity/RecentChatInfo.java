/*
 * One row of the recent chats list: the last message with a peer, its time, direction and status,
 * and whether the row is pinned. The class also builds the SQL for that table. Its status and
 * direction constants have the same values as those in MessageInfo.MessageConstants.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import com.galvirel.cbh21mobile.ui.im.data.DbUtil;

import java.util.HashMap;

/**
 * 最近联系人
 */
public class RecentChatInfo {
    /**
     * Holds the current user's own jid, per the comment beside it.
     */
    public String jid;//myjid
    public String pid;//玩家的jid，区别于机器人
    public int direction;
    /**
     * MESSAGE类为字符串的形式，其实是jsonobject形式
     */
    public String message;
    public long date;
    public int status;
    public String alias;// 联系人的别名
    public int block;// 是否屏蔽该联系人，0表示屏蔽。1表示不屏蔽
    public int type;//消息类型 0是 单聊，1是群聊
    /**
     * Holds 0 or 1 and is stored with a column default of 0.
     */
    public long top = 0;//是否置顶 0是 不置顶，1是 置顶 , 1决定排序

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // type and top are not printed.
        StringBuffer sb = new StringBuffer();
        sb.append("Contacts [");
        sb.append("jid=").append(jid);
        sb.append(", pid=").append(pid);
        sb.append(", direction=").append(direction);
        sb.append(", message=").append(message);
        sb.append(", date=").append(date);
        sb.append(", status=").append(status);
        sb.append(", alias=").append(alias);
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
        // Keys are column names and values are SQL types. alias and block have no column here, so
        // they exist only in memory.
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put(RecentChatConstants.DATE, "long");
        maps.put(RecentChatConstants.DIRECTION, "integer");
        maps.put(RecentChatConstants.JID, "TEXT");
        maps.put(RecentChatConstants.MESSAGE, "TEXT");
        maps.put(RecentChatConstants.STATUS, "integer");
        maps.put(RecentChatConstants.PACKET_ID, "TEXT");
        maps.put(RecentChatConstants.PACKET_ID, "TEXT");
        maps.put(RecentChatConstants.TOP, "long DEFAULT 0");
        maps.put(RecentChatConstants.TYPE, "integer DEFAULT 0");
        return DbUtil.getCreateTableSql(tableName,maps);
    }


    /**
     * 最近聊天
     * 最近联系人表
     */
    public static final class RecentChatConstants {
        /**
         * Column names for getCreateTableSql, followed by status and direction values.
         */
        public static final String JID = "jid";
        public static final String PACKET_ID = "pid";

        /** 聊天方向，取值见INCOMING、OUTGOING */
        public static final String DIRECTION = "direction";
        /** 消息内容 */
        public static final String MESSAGE = "message";
        /** 时间 长整型*/
        public static final String DATE = "date";
        /** 消息状态*/
        public static final String STATUS = "status";
        /** 消息类型*/
        public static final String TYPE = "type";
        /** 是否置顶  */
        public static final String TOP = "top";
        
        /**
         * Same numbers as MessageConstants: -1 sending, 1 sent, 2 acked, 3 failed, and 0 for
         * DS_NEW.
         */
        public static final int DS_SENTING = -1;
        /** 服务器反馈,消息发送成功 */
        public static final int DS_SENT_OR_READ = 1;
        /** 2 消息读取成功  */
        public static final int DS_ACKED = 2;
        /** 3 消息发送失败，只负责发送端*/
        public static final int DS_FAILED = 3;
		/** 聊天消息方向:接收 */
		public static final int INCOMING = 0;
		/** 聊天消息方向:发送 */
		public static final int OUTGOING = 1;
		
		public static final int DS_NEW = 0;	
    }
}
