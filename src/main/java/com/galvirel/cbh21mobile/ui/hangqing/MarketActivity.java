/*
 * Shows the market-centre screen. A title bar with a search button sits above a radio-button tab
 * strip, and one fragment at a time fills a shared container. A FragmentPagerAdapter is driven by
 * hand rather than by a pager. Each tab change detaches the current fragment and instantiates the
 * one keyed by the checked button's resource id. getItem maps that id to a stock-list, index or
 * composite fragment. Checking the default tab in initView loads the first fragment.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.fragment.BaseFragment;
import com.galvirel.cbh21mobile.ui.hangqing.fragment.DaPanAndGangguFragment;
import com.galvirel.cbh21mobile.ui.hangqing.fragment.StockListFragment;
import com.galvirel.cbh21mobile.ui.hangqing.fragment.ZongHeFragment;

/**
 * 行情中心
 */
public class MarketActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

    public TitleBarLayout mTitleBar;
    public RadioGroup mRadioGroup;
    /**
     * Fragment currently attached to the container; it stays null until the first tab is checked.
     */
    public BaseFragment mFragment;
    private RelativeLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hangqing_main);
        initView();
    }


    private void initView() {
        mTitleBar=(TitleBarLayout)findViewById(R.id.title_bar);
        mTitleBar.setTitle(R.string.market_center);
        mTitleBar.setRightBtn(R.drawable.titile_search, R.string.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClick();
            }
        });
        mContainer = (RelativeLayout) findViewById(R.id.container);
        mRadioGroup = (RadioGroup) findViewById(R.id.indicators);
        // The listener must be set before the default button is checked below. Checking it then
        // runs onCheckedChanged and loads the first fragment.
        mRadioGroup.setOnCheckedChangeListener(this);

        RadioButton button = (RadioButton) mRadioGroup.findViewById(R.id.zonghe);
        button.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mTitleBar.setProgressBar(View.GONE);
        // Detaches the previous tab's fragment so its view leaves the shared container.
        if (mFragment != null) mFragmentPagerAdapter.destroyItem(mContainer, 0, mFragment);
        // The radio button's resource id serves as the adapter position, so each tab gets its own
        // fragment key in the fragment manager. A tab visited before is reattached instead of
        // being created again through getItem.
        mFragment = (BaseFragment) mFragmentPagerAdapter.instantiateItem(mContainer, checkedId);
        mFragmentPagerAdapter.setPrimaryItem(mContainer, 0, mFragment);
        // Commits the pending detach and attach as one fragment transaction; without this call
        // neither change takes effect.
        mFragmentPagerAdapter.finishUpdate(mContainer);
    }


    public void showProgress(){
        mTitleBar.setProgressBar(View.VISIBLE);
    }
    public void hideProgress(){
        mTitleBar.setProgressBar(View.GONE);
    }


    public final FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(
            getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            // Positions are the tab buttons' resource ids, not indexes. The two stock-list tabs
            // and the index tab pass that id on to their fragment, and any other id, including the
            // composite tab, gets a ZongHeFragment.
            switch (position) {
                case R.id.sh:
                case R.id.shzh:
                    f = StockListFragment.newInstance(position);
                    break;
                case R.id.dapan:
                    f = DaPanAndGangguFragment.newInstance(position);
                    break;
                default:
                    f = ZongHeFragment.newInstance();
                    break;
            }
            return f;
        }

        public CharSequence getPageTitle(int position) {
            return "";
        }
    };



}
