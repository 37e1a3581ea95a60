/*
 * Serializable record of string fields for a sector or stock row; every field starts null, and
 * with no toString of its own, printing it gives the default object form.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

import java.io.Serializable;

/**
 * 个股板块／行业，及板块的详细信息。
 */
public class StockBankuaiInfo implements Serializable {
    
    public String marketId;
    public String marketName;
    public String newestValue;
    public String changeRate;
    public String changeRate3;
    public String total;
    public String amount;
    public String handoff;
    public String handoff3;
    public String totalValue;
    public String ledStock;		//领涨股
    public String circulatedStockValue; //流通市值
    public String isChangeColor; //标记是否个股
}
