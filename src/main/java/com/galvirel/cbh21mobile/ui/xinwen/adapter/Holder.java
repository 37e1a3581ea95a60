package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.widget.ImageView;

/**
 * 组图
 */
class Holder {
    /**
     * 组图
     */
    ImageView newslist_item_tuji_iv;
}
