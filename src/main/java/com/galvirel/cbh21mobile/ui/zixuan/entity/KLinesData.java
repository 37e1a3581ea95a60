/*
 * Groups a list of KLine candles with highest and lowest volume and kdjMax and kdjMin bounds, on
 * top of the fields from ChartData. The bounds are stored, not derived from data here, so they
 * must be set again whenever the list changes.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

import java.util.List;

public class KLinesData extends ChartData implements Cloneable {
    protected List<KLine> data;
    protected float highestVolume;
    protected float lowestVolume;
    protected float kdjMax;
    protected float kdjMin;

    public float getHighestVolume() {
        return highestVolume;
    }

    public void setHighestVolume(float highestVolume) {
        this.highestVolume = highestVolume;
    }

    public float getLowestVolume() {
        return lowestVolume;
    }

    public void setLowestVolume(float lowestVolume) {
        this.lowestVolume = lowestVolume;
    }

    public List<KLine> getData() {
        return data;
    }

    public void setData(List<KLine> data) {
        this.data = data;
    }

    public float getKdjMax() {
        return kdjMax;
    }

    public void setKdjMax(float kdjMax) {
        this.kdjMax = kdjMax;
    }

    public float getKdjMin() {
        return kdjMin;
    }

    public void setKdjMin(float kdjMin) {
        this.kdjMin = kdjMin;
    }

    public int size(){
        // Returns 0 when data was never set, so callers can loop up to size() before setData is
        // called.
        return data == null ? 0 : data.size();
    }

    @Override
    public KLinesData clone() {
        KLinesData o = null;
        try {
            o = (KLinesData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
