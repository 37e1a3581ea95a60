/*
 * Adds an int priceType and a double MAn to the snapshot fields for one sample of the time chart.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

public class TimePoint extends ChartDataElement {
    /**
     * **********************************************************************
     * 分时图部分属性
     */
    protected int priceType;
    /**
     * A double, unlike the inherited float prices; nothing here computes it.
     */
    protected double MAn;

    public double getMAn() {
        return MAn;
    }

    public void setMAn(double mAn) {
        this.MAn = mAn;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

}
