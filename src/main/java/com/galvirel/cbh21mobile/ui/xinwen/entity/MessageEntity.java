/*
 * Holds one pushed market message: its kind, title, grouping date, time, the stock it concerns and
 * the article and program it may lead to. Only messageType is an int; every other field is a
 * string, and the object is Serializable.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 行情推送消息实体
 */
public class MessageEntity implements Serializable {

	/**
	 * Serialization version id; keep it unchanged while only adding fields.
	 */
	private static final long serialVersionUID = 1L;

	private String messageId; // 消息ID
	/**
	 * Being a primitive int it defaults to 0, so an instance built without setMessageType reads as
	 * the stock case rather than as unset.
	 */
	private int messageType; // 类型 0个股 1文章 2网页
	private String title; // 标题
	private String date; // 日期，作分组标题
	private String time; // 时间
	private String marketId; // 股票代码
	private String marketName; // 股票名称
	private String marketType; // 市场类型
	private String newsId; // 文章ID
	private String programId; // 栏目ID

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMarketId() {
		return marketId;
	}

	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}

	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	public String getMarketType() {
		return marketType;
	}

	public void setMarketType(String marketType) {
		this.marketType = marketType;
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}
}
