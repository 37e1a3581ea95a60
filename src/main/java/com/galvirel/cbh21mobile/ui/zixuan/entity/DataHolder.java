/*
 * Carries a float xPerWidth and an int kLinesCount with plain accessors and no checks, both 0
 * until set.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

public class DataHolder {
    private float xPerWidth;
    private int kLinesCount;

    public float getxPerWidth() {
        return xPerWidth;
    }

    public void setxPerWidth(float xPerWidth) {
        this.xPerWidth = xPerWidth;
    }

    public int getkLinesCount() {
        return kLinesCount;
    }

    public void setkLinesCount(int kLinesCount) {
        this.kLinesCount = kLinesCount;
    }
}
