/*
 * String holder for one popular profession group: its id, name and change rate, plus the name and
 * change rate of the stock the field comment marks as rising most. toString writes all five fields
 * as name=value pairs after the "PopularProfessionInfo [" prefix.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

public class PopularProfessionInfo {

	public String professionId;
    public String professionName;
    public String professionChangeRate;   //热门专业板块涨幅 （涨跌率）
    public String stockName;
    public String stockChangeRate;       //涨幅最高个股 （涨跌率）
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("PopularProfessionInfo [");
        sb.append("professionId=");
        sb.append(professionId);
        sb.append(", professionName=");
        sb.append(professionName);
        sb.append(", professionChangeRate=");
        sb.append(professionChangeRate);
        sb.append(", stockName=");
        sb.append(stockName);
        sb.append(", stockChangeRate=");
        sb.append(stockChangeRate);
        return sb.toString();
    }
}
