package com.galvirel.cbh21mobile.ui.common.adapter;

/**
 * Supplies an icon resource per page index for an indicator.
 */
public interface IconPagerAdapter {
    /**
     * 获取PageView的Icon
     * 
     * @param index
     * @return resId
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
