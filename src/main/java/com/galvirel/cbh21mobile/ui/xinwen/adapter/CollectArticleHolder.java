/*
 * Caches the type icon, add time, title and divider views of one saved article row.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 收藏的Activity对应的文章的Holder
 * 
 */
class CollectArticleHolder {
	ImageView common_type_iv;
	TextView common_addtime, common_title;
	View common_divide;
}
