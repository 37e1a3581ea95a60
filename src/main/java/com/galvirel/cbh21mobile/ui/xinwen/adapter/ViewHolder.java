/*
 * Package-level holder caching child views of a news row, covering both a picture-set section with
 * a grid and a plain-news section; it has no behavior of its own.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class ViewHolder {
        TextView tuji_title;
        TextView tuji_follow;
        GridView tuji_gv; 
        RelativeLayout tuji_layout;
        
        /**
         * Fields for the plain-news section, filled once with findViewById and reused when the row
         * is recycled.
         */
        RelativeLayout common_layout;
        NetworkImageView common_iv;
        TextView common_title;
        TextView common_desc;
        TextView common_follow;
        ImageView common_type_iv;
        LinearLayout newslist_item_reply_layout;
    }
