/*
 * Holds one stock push notice as five public string fields that start empty, with a toString that
 * lists them.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

/**
 * 股票推送类
 */
public class StockWaringInfo {

    /**
     * 市场ID
     */

    public String marketId = "";

    /**
     * 类型
     */

    public String type = "";

    /**
     * 节目ID
     */
    public String programId = "";

    /**
     * 文章ID
     */
    public String articleId = "";

    /**
     * 描述
     */
    public String desc = "";

    /**
     * With the defaults untouched it yields StockWaringInfo[marketId=, type=, programId=,
     * articleId=, desc=]; a field assigned null prints as null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("StockWaringInfo[");
        sb.append("marketId=").append(marketId)
                .append(", type=").append(type)
                .append(", programId=").append(programId)
                .append(", articleId=").append(articleId)
                .append(", desc=").append(desc)
                .append("]");
        return sb.toString();
    }
}
