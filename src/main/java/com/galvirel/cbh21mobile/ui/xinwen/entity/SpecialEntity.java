/*
 * Adds a special-page type and web address to a news entry; every other field, and its serialized
 * form, comes from NewsEntity.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

/**
 * 专题内容条目，其余字段同新闻条目（阅读记录按新闻条目保存）
 */
public class SpecialEntity extends NewsEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * String codes, so compare as text, e.g. "1".equals(getSpecialType()).
	 */
	private String specialType; // "0"文章 "1"图集
	private String specialUrl; // 专题网页地址

	public String getSpecialType() {
		return specialType;
	}

	public void setSpecialType(String specialType) {
		this.specialType = specialType;
	}

	public void setSpecialUrl(String specialUrl) {
		this.specialUrl = specialUrl;
	}
}
