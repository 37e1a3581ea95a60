/*
 * Shows the fragment chosen by a RadioGroup by driving a FragmentPagerAdapter directly against a
 * container, with no ViewPager.
 */
package com.galvirel.cbh21mobile.ui.zixuan.component;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class FragmentCheckedChangeLister implements RadioGroup.OnCheckedChangeListener{
    private FragmentPagerAdapter pagerAdapter;
    private ViewGroup container;

    public FragmentCheckedChangeLister(FragmentPagerAdapter pagerAdapter, ViewGroup container) {
        this.pagerAdapter = pagerAdapter;
        this.container = container;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // checkedId is used as the adapter position, so radio button ids must equal the positions
        // the adapter understands.
        Fragment currentFragment = (Fragment) pagerAdapter.instantiateItem(container, checkedId);

        // Position 0 is passed whatever was checked; the fragment argument is what becomes
        // primary. finishUpdate then commits the adapter's pending fragment transaction.
        pagerAdapter.setPrimaryItem(container, 0, currentFragment);
        pagerAdapter.finishUpdate(container);

    }
}
