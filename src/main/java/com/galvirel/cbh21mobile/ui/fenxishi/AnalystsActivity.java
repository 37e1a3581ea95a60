/*
 * Screen whose content is the launch layout, with all other behavior coming from BaseActivity.
 */
package com.galvirel.cbh21mobile.ui.fenxishi;

import android.os.Bundle;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseActivity;

/**
 * 分析师
 */
public class AnalystsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);
	}
}
