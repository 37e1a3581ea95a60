/*
 * Base holder for a price range with protected fields, so subclasses can fill them directly while
 * building their data. Both values are 0 until set.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

/**
 * 图表数据的父类，保存价格区间（最高价、最低价），用于纵轴的缩放
 */
public class ChartData {
    /**
     * 区间最高价
     */
    protected float highestPrice;
    /**
     * 区间最低价
     */
    protected float lowestPrice;

    public float getHighestPrice() {
        return highestPrice;
    }

    public void setHighestPrice(float highestPrice) {
        this.highestPrice = highestPrice;
    }

    public float getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }
}
