/*
 * Serializable record of one stock's quote and related display fields. Most quote strings default
 * to "--", the placeholder StockFiveAdapter also shows for empty values, while marketId, userName
 * and desc start empty and isChangeColor, heightPrice, lowPrice, todayChangeRate, isNotice and
 * isNews start as "0". state stays null and latestTime, type and isChoose keep Java's zero
 * default. Flags are held as strings except isChoose, which is an int. toString lists only the
 * quote fields from marketId through circulatedStockValue, leaving out type, the flags, the price
 * limits, the descriptive fields and latestTime.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

import java.io.Serializable;

/**
 * 个股详细信息
 */
public class StockDetailsInfo implements Serializable {
    
    public String marketId = "";
    public String marketName = "--";
    public String newestValue = "--";
    public String changeRate = "--";
    public String changeValue = "--";
    public String total = "--";
    public String amount = "--";
    public String highest = "--";
    public String lowest = "--";
    public String handoff = "--";
    public String priceEarning = "--";
    public String totalValue = "--";
    public String circulatedStockValue = "--";
    public String isChangeColor = "0";//0:不变色 1：显示红色 2：显示绿色
    public int type = 0;
    public String heightPrice = "0";  //最高价格  涨停价格
    public String lowPrice = "0";     //最低价格
    public String todayChangeRate = "0"; //当前涨跌幅
    public String isNotice = "0";  //是否是公告类型 0:不是  1：是
    public String isNews = "0";   //是否是新闻类型
    public String userName = "";  //发布该信息的名称
    
    public long latestTime;
    
    public int isChoose = 0;//1:选择 反则未选择
    public String desc = "";//描述
    public String state;//A-盘中/O-盘后/Z-当前是否为停牌
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("StockDetailsInfo [");
        sb.append("marketId=");
        sb.append(marketId);
        sb.append(", marketName=");
        sb.append(marketName);
        sb.append(", newestValue=");
        sb.append(newestValue);
        sb.append(", changeRate=");
        sb.append(changeRate);
        sb.append(", changeValue=");
        sb.append(changeValue);
        sb.append(", total=");
        sb.append(total);
        sb.append(", amount=");
        sb.append(amount);
        sb.append(", highest=");
        sb.append(highest);
        sb.append(", lowest=");
        sb.append(lowest);
        sb.append(", handoff=");
        sb.append(handoff);
        sb.append(", priceEarning");
        sb.append(priceEarning);
        sb.append(", totalValue=");
        sb.append(totalValue);
        sb.append(", circulatedStockValue=");
        sb.append(circulatedStockValue);
        sb.append("]");
        return sb.toString();
    }
}
