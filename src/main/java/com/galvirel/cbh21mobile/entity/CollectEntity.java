/*
 * Serializable bean for one saved article entry, holding fourteen String fields behind plain
 * getters and setters. No field has an initializer, so anything not set reads as null. Counts, the
 * time and the picture number are all kept as text, so any parsing or validation is left to the
 * callers.
 */
package com.galvirel.cbh21mobile.entity;

import java.io.Serializable;

/**
 * 收藏实体类
 */
public class CollectEntity implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable by later builds as long as the field set
	 * stays compatible; changing it makes older serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -830638171804588847L;
	/** 
	 * 文章ID
	 */
	private String collectArticleId;
	/**
	 * 回复数量
	 */
	private String collectReplyCount;
	/**
	 * 文章标题
	 */
	private String collectTitle;
	/**
	 * 文章URL
	 */
	private String collectArticUrl;
	/**
	 * 文章类型
	 */
	private String collectArticType ;
	/**
	 * 图片地址
	 */
	private String collectPicUrls;
	/**
	 * 模板代码
	 */
	private String collectTemplate;
	/**
	 * 文章摘要
	 */
	private String collectBody;
	/**
	 * Has no documenting comment; its meaning is set only by whoever fills it.
	 */
	private String collectType;
	/**
	 * 收藏时间
	 */
    private String collectAddtime;
    /**
     * 图片数
     */
    private String collectPicsNum;
    /**
     * 回复id
     */
    private String collectReplyId;
    
    /**
	 * 文章用户所在地址
	 */
	private String collectUserLocation;
	/**
	 * 节目id
	 */
	private String collectProgramId; 
	
	/**
	 * Accessors below do no checks or conversion; a setter stores exactly the reference it is
	 * given, null included.
	 */
	public String getCollectProgramId() {
		return collectProgramId;
	}

	public void setCollectProgramId(String collectProgramId) {
		this.collectProgramId = collectProgramId;
	}

	public String getCollectUserLocation() {
		return collectUserLocation;
	}

	public void setCollectUserLocation(String collectUserLocation) {
		this.collectUserLocation = collectUserLocation;
	}

	public String getCollectArticleId() {
		return collectArticleId;
	}

	public void setCollectArticleId(String collectArticleId) {
		this.collectArticleId = collectArticleId;
	}

	public String getCollectReplyCount() {
		return collectReplyCount;
	}

	public void setCollectReplyCount(String collectReplyCount) {
		this.collectReplyCount = collectReplyCount;
	}

	public String getCollectTitle() {
		return collectTitle;
	}

	public void setCollectTitle(String collectTitle) {
		this.collectTitle = collectTitle;
	}

	public String getCollectArticUrl() {
		return collectArticUrl;
	}

	public void setCollectArticUrl(String collectArticUrl) {
		this.collectArticUrl = collectArticUrl;
	}

	public String getCollectArticType() {
		return collectArticType;
	}

	public void setCollectArticType(String collectArticType) {
		this.collectArticType = collectArticType;
	}

	public String getCollectPicUrls() {
		return collectPicUrls;
	}

	public void setCollectPicUrls(String collectPicUrls) {
		this.collectPicUrls = collectPicUrls;
	}

	public String getCollectTemplate() {
		return collectTemplate;
	}

	public void setCollectTemplate(String collectTemplate) {
		this.collectTemplate = collectTemplate;
	}

	public String getCollectBody() {
		return collectBody;
	}

	public void setCollectBody(String collectBody) {
		this.collectBody = collectBody;
	}

	public String getCollectType() {
		return collectType;
	}

	public void setCollectType(String collectType) {
		this.collectType = collectType;
	}

	public String getCollectAddtime() {
		return collectAddtime;
	}

	public void setCollectAddtime(String collectAddtime) {
		this.collectAddtime = collectAddtime;
	}
	
	public String getCollectPicsNum() {
		return collectPicsNum;
	}

	public void setCollectPicsNum(String collectPicsNum) {
		this.collectPicsNum = collectPicsNum;
	}

	
	public String getCollectReplyId() {
		return collectReplyId;
	}

	public void setCollectReplyId(String collectReplyId) {
		this.collectReplyId = collectReplyId;
	}

	/**
	 * Lists every field in a fixed order; string concatenation prints unset fields as the text
	 * "null" rather than failing.
	 */
	@Override
	public String toString() {
		return "CollectEntity [collectArticleId=" + collectArticleId
				+ ", collectReplyCount=" + collectReplyCount
				+ ", collectTitle=" + collectTitle + ", collectArticUrl="
				+ collectArticUrl + ", collectArticType=" + collectArticType
				+ ", collectPicUrls=" + collectPicUrls + ", collectTemplate="
				+ collectTemplate + ", collectBody=" + collectBody
				+ ", collectType=" + collectType + ", collectAddtime="
				+ collectAddtime + ", collectPicsNum=" + collectPicsNum
				+ ", collectReplyId=" + collectReplyId
				+ ", collectUserLocation=" + collectUserLocation
				+ ", collectProgramId=" + collectProgramId + "]";
	}
}
