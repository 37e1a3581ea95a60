/*
 * Holds the detail quote of one stock on top of the inherited snapshot fields. These include limit
 * prices, outer and inner volume, ratios, share counts, money-flow order buckets and the ids of
 * neighbouring stocks. Most values are preformatted strings kept as received, while mainNetIn and
 * the four order buckets are longs. Nothing relates one field to another.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

import java.io.Serializable;

/**
 * Serializable is already inherited from ChartDataElement, so every field here, including the long
 * order buckets, takes part in Java serialization.
 */
public class StockBets extends ChartDataElement implements Serializable {
    private String upStop;//涨停
    private String outerDish;//外盘
    private String quantityRatio;//量比
    private String peRatioA;//市盈（动）
    private String netAsset;//每股净资
    private String totalStock;//总股本
    private String earningsThree;//查看估值指数（行业）
    private String flowOfEquity;//流通股
    private String downStop;//跌停
    private String innerDish;//内盘

    /**
     * Both ids have no initializer and stay null until set.
     */
    private String preId;//上一个股票id
    private String nextId;//下一个股票id


    public String getUpStop() {
        return upStop;
    }

    public void setUpStop(String upStop) {
        this.upStop = upStop;
    }

    public String getOuterDish() {
        return outerDish;
    }

    public void setOuterDish(String outerDish) {
        this.outerDish = outerDish;
    }

    public String getQuantityRatio() {
        return quantityRatio;
    }

    public void setQuantityRatio(String quantityRatio) {
        this.quantityRatio = quantityRatio;
    }

    public String getPeRatioA() {
        return peRatioA;
    }

    public void setPeRatioA(String peRatioA) {
        this.peRatioA = peRatioA;
    }

    public String getNetAsset() {
        return netAsset;
    }

    public void setNetAsset(String netAsset) {
        this.netAsset = netAsset;
    }

    public String getTotalStock() {
        return totalStock;
    }

    public void setTotalStock(String totalStock) {
        this.totalStock = totalStock;
    }

    public String getFlowOfEquity() {
        return flowOfEquity;
    }

    public void setFlowOfEquity(String flowOfEquity) {
        this.flowOfEquity = flowOfEquity;
    }

    public String getDownStop() {
        return downStop;
    }

    public void setDownStop(String downStop) {
        this.downStop = downStop;
    }

    public String getInnerDish() {
        return innerDish;
    }

    public void setInnerDish(String innerDish) {
        this.innerDish = innerDish;
    }

    public String getEarningsThree() {
        return earningsThree;
    }

    public void setEarningsThree(String earningsThree) {
        this.earningsThree = earningsThree;
    }

    /**
     * mainIn and mainOut are strings while mainNetIn is a long, and mainNetIn is stored as given,
     * not computed from the other two.
     */
    private String mainIn;
    private String mainOut;
    private long mainNetIn;
    /**
     * The same four order-size buckets also exist in TimeChartData; values do not pass between the
     * two classes on their own, so whoever fills one must copy them.
     */
    private long hugeOrder;
    private long bigOrder;
    private long middleOrder;
    private long smallOrder;
    /**
     * These are strings, independent of the inherited float changeValue and of each other.
     */
    private String changeUpValue;
    private String changeDownValue;
    private String sameDish;

    public String getMainIn() {
        return mainIn;
    }

    public void setMainIn(String mainIn) {
        this.mainIn = mainIn;
    }

    public String getMainOut() {
        return mainOut;
    }

    public void setMainOut(String mainOut) {
        this.mainOut = mainOut;
    }

    public long getMainNetIn() {
        return mainNetIn;
    }

    public void setMainNetIn(long mainNetIn) {
        this.mainNetIn = mainNetIn;
    }

    public long getHugeOrder() {
        return hugeOrder;
    }

    public void setHugeOrder(long hugeOrder) {
        this.hugeOrder = hugeOrder;
    }

    public long getBigOrder() {
        return bigOrder;
    }

    public void setBigOrder(long bigOrder) {
        this.bigOrder = bigOrder;
    }

    public long getMiddleOrder() {
        return middleOrder;
    }

    public void setMiddleOrder(long middleOrder) {
        this.middleOrder = middleOrder;
    }

    public long getSmallOrder() {
        return smallOrder;
    }

    public void setSmallOrder(long smallOrder) {
        this.smallOrder = smallOrder;
    }

    public String getChangeUpValue() {
        return changeUpValue;
    }

    public void setChangeUpValue(String changeUpValue) {
        this.changeUpValue = changeUpValue;
    }

    public String getChangeDownValue() {
        return changeDownValue;
    }

    public void setChangeDownValue(String changeDownValue) {
        this.changeDownValue = changeDownValue;
    }

    public String getSameDish() {
        return sameDish;
    }

    public void setSameDish(String sameDish) {
        this.sameDish = sameDish;
    }

    public String getPreId() {
        return preId;
    }

    public void setPreId(String preId) {
        this.preId = preId;
    }

    public String getNextId() {
        return nextId;
    }

    public void setNextId(String nextId) {
        this.nextId = nextId;
    }
}
