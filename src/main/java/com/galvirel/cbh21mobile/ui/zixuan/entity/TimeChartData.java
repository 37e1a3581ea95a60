/*
 * Holds one intraday time chart: the list of TimePoint samples with lastClosePrice, timeFrame,
 * nextOpenRemains, an isStop flag and highestVolume, on top of ChartData's fields. It also carries
 * order-size buckets and outer and inner volume strings that parallel StockBets. Every member is a
 * plain accessor, so values such as highestVolume are not derived from the list and must be set
 * alongside it.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

import java.util.List;

public class TimeChartData extends ChartData {
    protected float lastClosePrice;
    /**
     * May be null; unlike KLinesData there is no null-safe size helper, so callers must check
     * before iterating.
     */
    protected List<TimePoint> data;
    protected String timeFrame;
    protected long nextOpenRemains;
    /**
     * An int flag whose meanings are not defined here; it is 0 until set.
     */
    protected int isStop;
    /**
     * This is a float although TimePoint volume is an int, and it is kept separately rather than
     * updated when data changes.
     */
    protected float highestVolume;

    private long hugeOrder;
    private long bigOrder;
    private long middleOrder;
    private long smallOrder;

    private String outerDish;//外盘
    private String innerDish;//内盘

    public float getLastClosePrice() {
        return lastClosePrice;
    }

    public void setLastClosePrice(float lastClosePrice) {
        this.lastClosePrice = lastClosePrice;
    }

    public List<TimePoint> getData() {
        return data;
    }

    public void setData(List<TimePoint> data) {
        this.data = data;
    }

    public String getTimeFrame() {
        return timeFrame;
    }

    public void setTimeFrame(String timeFrame) {
        this.timeFrame = timeFrame;
    }

    public long getNextOpenRemains() {
        return nextOpenRemains;
    }

    public void setNextOpenRemains(long nextOpenRemains) {
        this.nextOpenRemains = nextOpenRemains;
    }

    public int getIsStop() {
        return this.isStop;
    }

    public void setIsStop(int isStop) {
        this.isStop = isStop;
    }

    public float getHighestVolume() {
        return this.highestVolume;
    }

    public void setHighestVolume(float highestVolume) {
        this.highestVolume = highestVolume;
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

    public String getOuterDish() {
        return outerDish;
    }

    public void setOuterDish(String outerDish) {
        this.outerDish = outerDish;
    }

    public String getInnerDish() {
        return innerDish;
    }

    public void setInnerDish(String innerDish) {
        this.innerDish = innerDish;
    }
}
