/*
 * Mutable row holder. The price is stored twice: as a float in two and as display text in sTwo.
 * The two are set independently, so the caller keeps them matching.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

/**
 * 五档/明细的一行数据：one 时间或档位，two 价格（sTwo 为两位小数的显示文本），three 成交量，
 * priceType 买卖方向（大于0 主动买，小于0 主动卖）
 */
public class TransactionDetail {
    private String one;
    /**
     * Numeric price, used for comparisons; the formatted text goes in sTwo.
     */
    private float two;
    private String sTwo;
    private int three;
    /**
     * Defaults to 0, which falls in neither the buy nor the sell range described above.
     */
    private int priceType;

    public String getOne() {
        return one;
    }

    public void setOne(String one) {
        this.one = one;
    }

    public float getTwo() {
        return two;
    }

    public void setTwo(float two) {
        this.two = two;
    }

    public String getsTwo() {
        return sTwo;
    }

    public void setsTwo(String sTwo) {
        this.sTwo = sTwo;
    }

    public int getThree() {
        return three;
    }

    public void setThree(int three) {
        this.three = three;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
