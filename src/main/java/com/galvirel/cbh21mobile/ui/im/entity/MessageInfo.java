/*
 * A stored chat message row: its ids, direction, JSON message text, timestamp and send or receive
 * status. The class also builds the SQL for its table from the names in MessageConstants. equals
 * decides identity from where and when a message sits, not from its content or status.
 */
package com.galvirel.cbh21mobile.ui.im.entity;

import com.galvirel.cbh21mobile.ui.im.data.DbUtil;

import java.util.HashMap;

/**
 * 聊天消息
 */
public class MessageInfo {
    public String jid;
    public String pid;
    /**
     * Holds MessageConstants.INCOMING (0) or OUTGOING (1).
     */
    public int direction;
    public String message;
    public long date;
    /**
     * Holds one of the DS_ values in MessageConstants.
     */
    public int status;
    public int version;
    /**
     * Defaults to 0 in memory and in the table, through the column's DEFAULT 0.
     */
    public long show_time = 0;
    /**
     * Has no column in the table built by getCreateTableSql.
     */
    public int type = 0; //消息类型 0是 单聊，1是 群聊

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MessageInfo [");
        sb.append("jid=").append(jid);
        sb.append(", pid=").append(pid);
        sb.append(", direction=").append(direction);
        sb.append(", message=").append(message);
        sb.append(", date=").append(date);
        sb.append(", status=").append(status);
        sb.append(", version=").append(version);
        sb.append(", show_time=").append(show_time);
        sb.append("]");
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Compared: jid, pid, direction, date and type. Not compared: message, status, version and
        // show_time. A row whose status moves from -1 (sending) to 1 (sent) still equals its
        // earlier copy.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MessageInfo that = (MessageInfo) o;

        if (jid != null ? !jid.equals(that.jid) : that.jid != null) {
            return false;
        }
        if (pid != null ? !pid.equals(that.pid) : that.pid != null) {
            return false;
        }

        if (direction != that.direction) {
            return false;
        }
        if (date != that.date) {
            return false;
        }
        if (type != that.type) {
            return false;
        }

        return true;
    }

    /**
     * 建表
     * @param tableName 表名
     * @return 建表sql
     */
    public static String getCreateTableSql(String tableName){
        // Eight columns mirror the fields except type. The date and show_time columns are declared
        // with the type name long.
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put(MessageConstants.JID, "TEXT");  // 唯一id
        maps.put(MessageConstants.PACKET_ID, "TEXT");  // 聊天消息的pid
        maps.put(MessageConstants.DATE, "long");  // 消息的时间戳
        maps.put(MessageConstants.DIRECTION, "integer");  // 聊天方向
        maps.put(MessageConstants.MESSAGE, "TEXT");  // 消息的内容
        maps.put(MessageConstants.STATUS, "integer");  // 消息状态
        maps.put(MessageConstants.VERSION, "integer");
        maps.put(MessageConstants.SHOWTIME, "long DEFAULT 0");
        return DbUtil.getCreateTableSql(tableName,maps);
    }

    /**
     * 版本管理
     * @param version 版本index
     * @return 表字段修改信息
     */
        public static HashMap<String, String> udateTable(int version) {
        // Returns an empty map for every version, so a schema upgrade gets no column changes from
        // it.
        HashMap<String, String> map = new HashMap<String, String>();
        return map;
    }

    /**
     * Status values run -1 sending, 0 new, 1 sent, 2 acked, 3 failed. Direction is 0 incoming and
     * 1 outgoing. DS_NEW and INCOMING share 0, but each applies to a different column.
     */
    public static final class MessageConstants {
        /** 唯一id */
        public static final String JID = "jid";
        public static final String PACKET_ID = "pid";
        /** 聊天方向 */
        public static final String DIRECTION = "direction";
        /** 消息内容 */
        public static final String MESSAGE = "message";
        /** 消息时间 */
        public static final String DATE = "date";
        /** 消息状态 */
        public static final String STATUS = "status";
        /**
         * Column for the version field.
         */
        public static final String VERSION = "version";
        public static final String SHOWTIME = "show_time";

        /** -1 消息正在发送,将消息插入数据库时使用 */
        public static final int DS_SENTING = -1;
        /** 1 消息已经发送,收到server返回消息id时更新status */
        public static final int DS_SENT_OR_READ = 1;


        /** 2 消息读取成功,消息接收时使用 */
        public static final int DS_ACKED = 2;

        /** 3 消息发送失败，只负责发送端 */
        public static final int DS_FAILED = 3;
        
        /** 0 新消息 */
        public static final int DS_NEW = 0;

        /** 聊天消息方向:接收 */
        public static final int INCOMING = 0;
        /** 聊天消息方向:发送 */
        public static final int OUTGOING = 1;
    }
}
