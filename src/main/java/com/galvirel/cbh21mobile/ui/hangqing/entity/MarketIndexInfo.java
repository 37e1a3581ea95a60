/*
 * String holder for one market index: its id, name, total value, change value and change rate.
 * toString writes every field as name=value pairs after the "MarketIndexInfo [" prefix.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

public class MarketIndexInfo {

	public String marketId;
    public String marketName;
    public String totalValue;
    public String changeValue;
    public String changeRate;       //涨幅
    
    @Override
    public String toString() {
        StringBuffer sp = new StringBuffer("MarketIndexInfo [");
        sp.append("marketId=");
        sp.append(marketId);
        sp.append(", marketName=");
        sp.append(marketName);
        sp.append(", totalValue=");
        sp.append(totalValue);
        sp.append(", changeValue=");
        sp.append(changeValue);
        sp.append(", changeRate=");
        sp.append(changeRate);
        return sp.toString();
    }
}
