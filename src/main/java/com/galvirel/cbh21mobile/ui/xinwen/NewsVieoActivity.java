/*
 * Empty placeholder screen: onCreate only calls the base class and sets no layout.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.os.Bundle;

import com.galvirel.cbh21mobile.ui.base.BaseActivity;

public class NewsVieoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
