/*
 * Holds the rows of a push-message list, a set of integer row positions and a page count; each
 * field starts as null or zero until a caller sets it.
 */
package com.galvirel.cbh21mobile.ui.xinwen.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 推送新闻封闭实体类
 *
 */
public class PushNewsEnity implements Serializable {
	private ArrayList contents;
	/**
	 * A TreeSet keeps the positions unique and in ascending order.
	 */
	private TreeSet<Integer> seperators;
	private int pageCount;
	public ArrayList getContents() {
		return contents;
	}
	public void setContents(ArrayList contents) {
		this.contents = contents;
	}
	public TreeSet<Integer> getSeperators() {
		return seperators;
	}
	public void setSeperators(TreeSet<Integer> seperators) {
		this.seperators = seperators;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
}
