/*
 * Shows a fixed menu of market categories in a list, picking one of two menus from an integer
 * passed through the fragment arguments. newInstance stores the type in the argument bundle,
 * onCreate reads it back, and onCreateView builds the matching ItemEntity labels with consecutive
 * ids from zero and hands them to GeguAndBankuaiItemAdapter. loadData has nothing to fetch and
 * goes straight to finishLoad, which hides the title bar's progress bar when the host is a
 * MarketActivity.
 */
package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.MarketActivity;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.GeguAndBankuaiItemAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.ItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 板块/个股fragment
 */
public class BankuaiAndGeguFragment extends BaseFragment {

    private ListView mListView;
    /**
     * Stays 0 when no arguments were set, so a fragment built without newInstance shows the first
     * menu.
     */
    private int mType = 0;

    /** 0:板块 1：个股 */
    public static BankuaiAndGeguFragment newInstance(int type) {
        // The type travels in the arguments bundle rather than a field set by the caller, so
        // onCreate gets it again when the system recreates the fragment.
        BankuaiAndGeguFragment fragment = new BankuaiAndGeguFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt("type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.hangqing_gegubankuai_fragement, viewgroup,false);
        mListView = (ListView) view.findViewById(R.id.list);
        List<ItemEntity> mList = new ArrayList<ItemEntity>();
        Resources res = getResources();
        // Only 0 selects the six-entry menu; every other value, such as 1 or 2, gets the
        // sixteen-entry menu with ids 0 to 15.
        if(mType == 0){
            // Each entry's id equals its position in the list; labels come from string resources,
            // so they follow the device locale.
            mList.add(new ItemEntity(res.getString(R.string.hangye_bankuai), 0));
            mList.add(new ItemEntity(res.getString(R.string.idea_bankuai), 1));
            mList.add(new ItemEntity(res.getString(R.string.area_bankuai), 2));
            mList.add(new ItemEntity(res.getString(R.string.hangye_fund), 3));
            mList.add(new ItemEntity(res.getString(R.string.idea_fund), 4));
            mList.add(new ItemEntity(res.getString(R.string.area_fund), 5));
        }else{
            mList.add(new ItemEntity(res.getString(R.string.shanghai_shenzhen_a), 0));
            mList.add(new ItemEntity(res.getString(R.string.stock_index_futures), 1));
            mList.add(new ItemEntity(res.getString(R.string.treasury_bond_futures), 2));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_a), 3));
            mList.add(new ItemEntity(res.getString(R.string.shenzhen_a), 4));
            mList.add(new ItemEntity(res.getString(R.string.small_middle_market), 5));
            mList.add(new ItemEntity(res.getString(R.string.growth_enterprise_market), 6));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_b), 7));
            mList.add(new ItemEntity(res.getString(R.string.shenzhen_b), 8));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_delisted), 9));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_warning), 10));
            mList.add(new ItemEntity(res.getString(R.string.shenzhen_delisted), 11));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_fund), 12));
            mList.add(new ItemEntity(res.getString(R.string.shenzhen_fund), 13));
            mList.add(new ItemEntity(res.getString(R.string.shanghai_securities), 14));
            mList.add(new ItemEntity(res.getString(R.string.shenzhen_securities), 15));
        }

        // The list is rebuilt each time the view is created and handed to the adapter together
        // with this fragment's inflater.
        GeguAndBankuaiItemAdapter adapter = new GeguAndBankuaiItemAdapter(layoutInflater,
                mList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ItemEntity item = (ItemEntity) parent.getAdapter().getItem(position);
            }
        });

        return view;
    }

    @Override
    public void loadData() {
        // Nothing is fetched, so the loading indicator is cleared at once.
        finishLoad();
    }

    @Override
    public void finishLoad() {
        // getActivity returns null while the fragment is detached; instanceof is false for null,
        // so no progress-bar call happens then.
        Activity activity = getActivity();
        if (activity instanceof MarketActivity) {
            ((MarketActivity) activity).mTitleBar.setProgressBar(View.GONE);
        }
    }
}
