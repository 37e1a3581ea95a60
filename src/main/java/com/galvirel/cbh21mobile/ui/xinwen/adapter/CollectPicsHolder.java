/*
 * Holds the title, reply count and image views of one saved picture-set row.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class CollectPicsHolder {
	TextView picDesc, picReplyCount;
	NetworkImageView picIV;

}
