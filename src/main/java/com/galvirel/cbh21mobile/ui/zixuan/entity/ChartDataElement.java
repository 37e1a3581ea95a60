/*
 * Holds one quote snapshot of a stock as plain mutable fields with getters and setters, and is the
 * common base of the chart point, candle and quote detail types in this package. Values used for
 * calculation are floats or an int, while several values arrive only as preformatted strings.
 * Change rate, volume, volume price and turnover rate exist in both forms, and nothing here keeps
 * the two forms in step. Fields are protected so subclasses can read them, and KLine overrides the
 * open, high and low accessors with its own fields.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

import java.io.Serializable;

public class ChartDataElement implements Serializable {
    /**
     * Float fields default to 0 until set, so a 0 read back cannot be told apart from a value that
     * was never supplied.
     */
    protected float newestValue;
    protected float openPrice;
    protected float heightPrice;
    protected float lowPrice;
    protected String stockName;
    protected float changeValue;
    protected float changeRate;
    protected int volume;
    protected float turnoverRate;
    protected float volumePrice;
    protected String totalPrice;
    protected String time;

    protected String peRatioB;
    protected String pbRatio;
    protected String flowPrice;

    protected float todayPrice;
    protected float yesterdayPrice;
    /**
     * These are the string twins of changeRate, volume, volumePrice and turnoverRate; setting
     * either form leaves the other unchanged, so code that fills one must also fill the other for
     * readers that use it.
     */
    protected String sChangeRate;
    protected String sVolume;
    protected String sVolumePrice;
    protected String sTurnOverRate;

    public float getNewestValue() {
        return this.newestValue;
    }

    public void setNewestValue(float newestValue) {
        this.newestValue = newestValue;
    }

    /**
     * KLine overrides this and the high and low price accessors to use its own fields, so on a
     * KLine these accessors never read or write the protected fields declared here.
     */
    public float getOpenPrice() {
        return this.openPrice;
    }


    public void setOpenPrice(float openPrice) {
        this.openPrice = openPrice;
    }


    public float getHeightPrice() {
        return this.heightPrice;
    }


    public void setHeightPrice(float heightPrice) {
        this.heightPrice = heightPrice;
    }

    public String getStockName() {
        return this.stockName;
    }


    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public float getChangeValue() {
        return this.changeValue;
    }


    public void setChangeValue(float changeValue) {
        this.changeValue = changeValue;
    }

    public float getChangeRate() {
        return changeRate;
    }


    public void setChangeRate(float changeRate) {
        this.changeRate = changeRate;
    }

    public int getVolume() {
        return volume;
    }


    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getTime() {
        return time;
    }


    public void setTime(String time) {
        this.time = time;
    }


    /**
     * Reads volumePrice; the getter and setter names differ, so code looking for getVolumePrice
     * will not find it.
     */
    public float getVolumeValue() {
        return volumePrice;
    }


    public void setVolumePrice(float volumePrice) {
        this.volumePrice = volumePrice;
    }

    public float getTurnoverRate() {
        return turnoverRate;
    }

    public void setTurnoverRate(float turnoverRate) {
        this.turnoverRate = turnoverRate;
    }

    public String getsTurnOverRate() {
        return sTurnOverRate;
    }

    public void setsTurnOverRate(String sTurnOverRate) {
        this.sTurnOverRate = sTurnOverRate;
    }

    public String getsVolumePrice() {
        return sVolumePrice;
    }

    public void setsVolumePrice(String sVolumePrice) {
        this.sVolumePrice = sVolumePrice;
    }

    public String getsVolume() {
        return sVolume;
    }

    public void setsVolume(String sVolume) {
        this.sVolume = sVolume;
    }

    public String getPeRatioB() {
        return this.peRatioB;
    }


    public void setPeRatioB(String peRatioB) {
        this.peRatioB = peRatioB;
    }


    public String getPbRatio() {
        return this.pbRatio;
    }


    public void setPbRatio(String pbRatio) {
        this.pbRatio = pbRatio;
    }


    public String getFlowPrice() {
        return this.flowPrice;
    }


    public void setFlowPrice(String flowPrice) {
        this.flowPrice = flowPrice;
    }


    public float getTodayPrice() {
        return todayPrice;
    }

    public void setTodayPrice(float todayPrice) {
        this.todayPrice = todayPrice;
    }

    public float getYesterdayPrice() {
        return this.yesterdayPrice;
    }

    public void setYesterdayPrice(float yesterdayPrice) {
        this.yesterdayPrice = yesterdayPrice;
    }

    public String getsChangeRate() {
        return this.sChangeRate;
    }

    public void setsChangeRate(String sChangeRate) {
        this.sChangeRate = sChangeRate;
    }

    public float getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(float lowPrice) {
        this.lowPrice = lowPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }
}
