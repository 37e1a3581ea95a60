/*
 * Screen that requires an ItemEntity under "itemType" and finishes at once without one. Otherwise
 * it titles the bar with the entity's name, wires the search button and checks the first
 * indicator. The refresh button only shows the title-bar progress bar, and changes in the
 * indicator group cause no action in the shown code.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.ItemEntity;

public class FundflowActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	private TitleBarLayout mTitleBar;
	private ItemEntity mItemEntity;

	private RadioGroup mRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_fund_flow);
		mItemEntity = (ItemEntity) getIntent().getSerializableExtra("itemType");
		// The return stops initView from using the null entity after finish.
		if (mItemEntity == null) {
			finish();
			return;
		}
		initView();
	}

	private void initView() {
		mTitleBar = (TitleBarLayout) findViewById(R.id.title_bar);
		mTitleBar.setTitle(mItemEntity.name);
		mTitleBar.setRightViewGap(View.VISIBLE);

		mTitleBar.setRefresh(R.drawable.refresh, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTitleBar.setProgressBar(View.VISIBLE);
			}
		});

		mTitleBar.setRightBtn(R.drawable.titile_search, R.string.empty,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchClick();
					}
				});
		mRadioGroup = (RadioGroup) findViewById(R.id.indicators);
		// The listener is attached before indicator1 is checked, so that initial check is
		// delivered to onCheckedChanged.
		mRadioGroup.setOnCheckedChangeListener(this);
		((RadioButton) mRadioGroup.findViewById(R.id.indicator1))
				.setChecked(true);
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}
}
