/*
 * Holds one flash news item: the article and program ids that locate it and its title, all as
 * strings in a Serializable bean with no logic.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;

/**
 * 快讯实体
 */
public class NewsFlashEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String articleId; // 文章ID
	private String programId; // 栏目ID
	private String title; // 标题

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
