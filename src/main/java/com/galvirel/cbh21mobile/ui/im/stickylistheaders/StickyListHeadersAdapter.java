/*
 * Adds a header view and header id per list position so that items sharing an id group under one
 * sticky header.
 */
package com.galvirel.cbh21mobile.ui.im.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	public View getHeaderView(int position, View convertView, ViewGroup parent);
	
	public long getHeaderId(int position);
}
