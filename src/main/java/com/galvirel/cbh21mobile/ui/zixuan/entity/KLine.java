/*
 * Extends the quote snapshot with one candle's values: open, close, high and low prices, MA5, MA10
 * and MA20 as floats, volMA5 and volMA10 as ints, and the macdData and kdjData string-keyed maps.
 * Every member is a plain getter or setter, and nothing here computes the averages or map
 * contents. Each value is whatever the caller stored, or 0 or null otherwise.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

import java.util.HashMap;

public class KLine extends ChartDataElement {
    /**
     * These private fields hide the inherited protected ones with the same names, and the
     * overridden accessors below use them, so ChartDataElement code reading openPrice, heightPrice
     * or lowPrice directly sees different values from what the getters return.
     */
    private float openPrice;
    private float closePrice;
    private float heightPrice;
    private float lowPrice;
    private float MA5;
    private float MA10;
    private float MA20;
    private int volMA5;
    private int volMA10;

    private HashMap<String, Float> macdData;
    private HashMap<String, Float> kdjData;

    @Override
    public float getOpenPrice() {
        return this.openPrice;
    }


    @Override
    public void setOpenPrice(float openPrice) {
        this.openPrice = openPrice;
    }

    public float getClosePrice() {
        return closePrice;
    }

    public void setClosePrice(float closePrice) {
        this.closePrice = closePrice;
    }

    @Override
    public float getHeightPrice() {
        return this.heightPrice;
    }

    @Override
    public void setHeightPrice(float heightPrice) {
        this.heightPrice = heightPrice;
    }

    @Override
    public float getLowPrice() {
        return lowPrice;
    }

    @Override
    public void setLowPrice(float lowPrice) {
        this.lowPrice = lowPrice;
    }

    public float getMA5() {
        return MA5;
    }

    public void setMA5(float mA5) {
        MA5 = mA5;
    }

    public float getMA10() {
        return MA10;
    }

    public void setMA10(float mA10) {
        MA10 = mA10;
    }

    public float getMA20() {
        return MA20;
    }

    public void setMA20(float mA20) {
        MA20 = mA20;
    }

    public int getVolMA5() {
        return volMA5;
    }

    public void setVolMA5(int volMA5) {
        this.volMA5 = volMA5;
    }

    public int getVolMA10() {
        return volMA10;
    }

    public void setVolMA10(int volMA10) {
        this.volMA10 = volMA10;
    }

    public HashMap<String, Float> getMacdData() {
        return macdData;
    }

    public void setMacdData(HashMap<String, Float> macdData) {
        this.macdData = macdData;
    }

    public HashMap<String, Float> getKdjData() {
        return kdjData;
    }

    public void setKdjData(HashMap<String, Float> kdjData) {
        this.kdjData = kdjData;
    }
}
