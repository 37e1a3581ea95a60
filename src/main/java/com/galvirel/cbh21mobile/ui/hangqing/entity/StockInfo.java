/*
 * String holder for one stock's id, name, newest value, change rate and change value, each
 * starting empty rather than null. toString writes all five as name=value pairs after the
 * "StockInfo [" prefix.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

public class StockInfo {

	public String stockId = "";
    public String stockName = "";
    public String newestValue = "";
    public String changeRate = "";
    public String changeValue = "";
	
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("StockInfo [");
        sb.append("stockId=");
        sb.append(stockId);
        sb.append(", stockName=");
        sb.append(stockName);
        sb.append(", newestValue=");
        sb.append(newestValue);
        sb.append(", changeRate=");
        sb.append(changeRate);
        sb.append(", changeValue=");
        sb.append(changeValue);
        return sb.toString();
    }
}
