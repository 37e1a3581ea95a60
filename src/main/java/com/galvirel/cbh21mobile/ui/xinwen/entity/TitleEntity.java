/*
 * Holds a title's id, name, type, index and head id as strings, and orders titles by comparing
 * their index strings.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

/**
 * 滚动标题Entity
 *
 */
public class TitleEntity implements Comparable<TitleEntity>{
	private String titleId;
	private String titleName;
	private String titleType;
	private String titleIndex;
	private String titleHeadId;
	
	
	public String getTitleId() {
		return titleId;
	}
	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}
	public String getTitleName() {
		return titleName;
	}
	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}
	public String getTitleType() {
		return titleType;
	}
	public void setTitleType(String titleType) {
		this.titleType = titleType;
	}
	public String getTitleIndex() {
		return titleIndex;
	}
	public void setTitleIndex(String tilteIndex) {
		this.titleIndex = tilteIndex;
	}
	public String getTitleHeadId() {
		return titleHeadId;
	}
	public void setTitleHeadId(String titleHeadId) {
		this.titleHeadId = titleHeadId;
	}
	
	@Override
	public int compareTo(TitleEntity another) {
		// Compares the index strings character by character, so "10" sorts before "9"; a null
		// index on either side throws NullPointerException.
		return getTitleIndex().compareTo(another.getTitleIndex());
	}
	
	@Override
	public String toString() {
		// Lists all five fields, and string concatenation prints null for any field that is unset.
		return "TitleEntity [titleId=" + titleId
				+ ", titleName=" + titleName + ", titleType=" + titleType
				+ ", titleIndex=" + titleIndex + ", titleHeadId="
				+ titleHeadId + "]";
	}
	
}
