/*
 * Supplies one PicsFragment page per TitleEntity to a ViewPager, built from the title's id and
 * name, and uses the title name as the page label. When the pager marks a page as primary, a
 * NewsBaseFragment page loads its data on the first such call after its view exists. Page state is
 * not saved, and the page-change callbacks only write log lines.
 */
package com.galvirel.cbh21mobile.ui.tupian.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.galvirel.cbh21mobile.ui.tupian.fragment.PicsFragment;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.NewsBaseFragment;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

public class PicFragmentAdapter extends FragmentStatePagerAdapter implements
		ViewPager.OnPageChangeListener {
	private final static String tag = "MyFragmentAdapter-->";
	/**
	 * Tab titles backing the pages; this stays null with the FragmentManager-only constructor,
	 * which getCount reports as zero pages.
	 */
	private ArrayList<TitleEntity> selectedTitles;

	public PicFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public PicFragmentAdapter(FragmentManager fm,
							  ArrayList<TitleEntity> selectedTitles) {
		super(fm);
		this.selectedTitles = selectedTitles;
	}

	public PicFragmentAdapter(Context context, FragmentManager fm,
			ArrayList<TitleEntity> selectedTitles) {
		super(fm);
		this.selectedTitles = selectedTitles;
	}
	
	
	/**
	 * Linear scan with no early exit, so with duplicate names the last matching index wins;
	 * returns -1 when no title matches.
	 */
	public int getFragmentItem(String name){
		int index = -1;
		for(int i=0;i<this.selectedTitles.size();i++){
			TitleEntity titleEntity = selectedTitles.get(i);
			if(titleEntity.getTitleName().equals(name)){
				index = i;
			}
		}
		return index;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		fragment= PicsFragment.newInstance(selectedTitles.get(position).getTitleId(),selectedTitles.get(position).getTitleName());
		return fragment;
	}

	@Override
	public int getCount() {
		return selectedTitles == null ? 0 : selectedTitles.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return selectedTitles.get(position).getTitleName();
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		MyUtil.writeLog(tag + position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		MyUtil.writeLog(tag + position);
	}

	@Override
	public void onPageSelected(int position) {
		MyUtil.writeLog(tag + position);
	}
	
	
	 /**
	  * Runs each time the pager settles on a page; while the fragment's view is still null the
	  * isFirst flag stays set, so a later call retries the load.
	  */
	 @Override  
     public void setPrimaryItem(ViewGroup container, int position, Object object)
     {  
         super.setPrimaryItem(container, position, object);  
         Logger.d("setPrimaryItem", object);
         if(object!=null&&object instanceof NewsBaseFragment)
     	 {
        	 Logger.d("NewsBaseFragment", "");
     		NewsBaseFragment fragment=(NewsBaseFragment)object;
     		 Logger.d("fragment.getView()", fragment.getView());
     		// load the page's data only once, the first time it becomes visible
     		if (fragment.isFirst&&fragment.getView()!=null) 
     		{	
     			fragment.loadData();
     		    fragment.isFirst=false;
     		}
     	}
     }

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
