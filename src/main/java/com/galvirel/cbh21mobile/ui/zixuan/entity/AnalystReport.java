/*
 * Plain data holder for one research-report entry. Its twelve fields are all Strings, including
 * count-, date- and price-like ones, so any parsing or formatting is up to callers. Each field has
 * a setter, and any field never set reads as null.
 */
package com.galvirel.cbh21mobile.ui.zixuan.entity;

/**
 * 机构观点（研究报告）
 */
public class AnalystReport {
    /**
     * 地区
     */
    private String area;
    /**
     * 作者
     */
    private String author;
    /**
     * 摘要
     */
    private String content;
    /**
     * 日期
     */
    private String date;
    /**
     * 阅读数
     */
    private String hits;
    /**
     * The only field written through a setter but read by no accessor in this class.
     */
    private String id;
    /**
     * 评级
     */
    private String level;
    /**
     * 评级变化
     */
    private String levelChange;
    /**
     * pdf 地址
     */
    private String pdf;
    /**
     * 目标价
     */
    private String targetPrice;
    private String title;
    /**
     * 机构
     */
    private String comefrom;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Kept exactly as received; no date parsing or format check happens here.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The count is text, so callers must convert it before doing arithmetic or numeric sorting.
     */
    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevelChange() {
        return levelChange;
    }

    public void setLevelChange(String levelChange) {
        this.levelChange = levelChange;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    /**
     * The price is text; an absent value comes back as null rather than 0.
     */
    public String getTargetPrice() {
        return targetPrice;
    }

    public void setTargetPrice(String targetPrice) {
        this.targetPrice = targetPrice;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComefrom() {
        return comefrom;
    }

    public void setComefrom(String comefrom) {
        this.comefrom = comefrom;
    }
}
