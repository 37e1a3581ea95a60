/*
 * Caches a row's views for all three image arrangements so PicturesAdapter rebinds recycled rows
 * without repeated findViewById calls.
 */
package com.galvirel.cbh21mobile.ui.tupian.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class ViewHolder {
	LinearLayout LayoutType1;
	LinearLayout LayoutType2;

	TextView picDesc;
	TextView picReplyCount;
	NetworkImageView picIV;
	NetworkImageView type1_iv0,type1_iv1,type1_iv2;
	NetworkImageView type2_iv0,type2_iv1,type2_iv2;
}
