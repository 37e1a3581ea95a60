/*
 * Lets the user pick one of three font-size levels (0, 1, 2), stored under "PREFERENCE_FONT_SIZE"
 * in the "common_sp" preferences with a default of 1. onCreate builds the views, shows a check
 * image on the stored level's row, and records that level. Each row click saves its level at once
 * and moves the check image. Leaving by the back icon or the back key writes
 * "PREFERENCE_FONT_SIZE_CHANGED", telling whether the level now differs from the one at entry.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

public class SettingTypefaceActivity extends BaseActivity {

	private ImageView iv_back;
	private RelativeLayout rl0;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private ImageView iv0;
	private ImageView iv1;
	private ImageView iv2;
	private TextView title_reply_text;
	private TextView title_text;
	private SharedPreferencesUtil spu;
	
	/**
	 * Level at entry and last picked level; e.g. entering at 1, tapping row 2 then row 1 leaves
	 * both at 1, so the changed flag is written false.
	 */
	private int oldSize;
	private int newSize;
	
	private static final String tag = "SettingTypefaceActivity-->";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spu = new SharedPreferencesUtil(this, "common_sp");
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_typeface);
		setView();
		setListener();

		// 标记修改前字体大小
		oldSize = spu.getInt("PREFERENCE_FONT_SIZE", 1);
		newSize = oldSize;
	}
	
	/**
	 * 设置事件监听
	 */
	private void setListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingTypefaceActivity.this.finish();
				MyUtil.setBackActivityAnimation(SettingTypefaceActivity.this);
				// finish() only schedules the close, so the flag is still written after it.
				if(oldSize == newSize) {
					spu.putBoolean("PREFERENCE_FONT_SIZE_CHANGED", false);
				} else {
					spu.putBoolean("PREFERENCE_FONT_SIZE_CHANGED", true);
				}
			}
		});
		rl0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The level is saved on every click, not on exit; the exit handlers only record
				// whether it differs from oldSize.
				spu.putInt("PREFERENCE_FONT_SIZE",
						0);
				iv0.setVisibility(View.VISIBLE);
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.GONE);
				newSize = 0;
			}
		});
		rl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spu.putInt("PREFERENCE_FONT_SIZE",
						1);
				iv0.setVisibility(View.GONE);
				iv1.setVisibility(View.VISIBLE);
				iv2.setVisibility(View.GONE);
				newSize = 1;
			}
		});
		rl2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spu.putInt("PREFERENCE_FONT_SIZE",
						2);
				iv0.setVisibility(View.GONE);
				iv1.setVisibility(View.GONE);
				iv2.setVisibility(View.VISIBLE);
				newSize = 2;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(100, null);
		MyUtil.setBackActivityAnimation(this);
		// Same comparison as the back icon handler, so both exits leave the flag consistent.
		if(oldSize == newSize) {
			spu.putBoolean("PREFERENCE_FONT_SIZE_CHANGED", false);
		} else {
			spu.putBoolean("PREFERENCE_FONT_SIZE_CHANGED", true);
		}
	}

	/**
	 * 设置显示内容
	 */
	private void setView() {
		iv_back = (ImageView) findViewById(R.id.title_back);
		title_reply_text = (TextView) findViewById(R.id.title_reply_text);
		title_text = (TextView) findViewById(R.id.title_text);
		title_reply_text.setVisibility(View.INVISIBLE);
		title_text.setText("字号大小");

		rl0 = (RelativeLayout) findViewById(R.id.setting_typeface_layout0);
		rl1 = (RelativeLayout) findViewById(R.id.setting_typeface_layout1);
		rl2 = (RelativeLayout) findViewById(R.id.setting_typeface_layout2);
		iv0 = (ImageView) findViewById(R.id.setting_typeface_iv0);
		iv1 = (ImageView) findViewById(R.id.setting_typeface_iv1);
		iv2 = (ImageView) findViewById(R.id.setting_typeface_iv2);
		setTypefaceSize();
	}

	/**
	 * 设置字体标签
	 */
	private void setTypefaceSize() {
		int size = spu
				.getInt("PREFERENCE_FONT_SIZE", 1);
		// A stored value outside 0 to 2 matches no case and leaves the three images as the layout
		// defines them.
		switch (size) {
		case 0:
			iv0.setVisibility(View.VISIBLE);
			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
			break;
		case 1:
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.VISIBLE);
			iv2.setVisibility(View.GONE);
			break;
		case 2:
			iv0.setVisibility(View.GONE);
			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.VISIBLE);
			break;
		}
	}
}
