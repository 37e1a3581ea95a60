/*
 * Supplies one fragment per selected title to a state-saving fragment pager. getItem chooses the
 * fragment class from the title's numeric program id, and setPrimaryItem starts the first data
 * load of a NewsBaseFragment only once it is the current page and has a view. The page-change
 * callbacks only write log lines. saveState returns null and restoreState does nothing, so the
 * pager's fragment state is not carried over.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.galvirel.cbh21mobile.ui.tupian.fragment.PicsFragment;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.CommonNewsFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.HeadLineFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.NewsBaseFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.RecommandNewsFragment;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * @description 新闻频道适配器
 */
public class MyFragmentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
{

	/**
	 * 标签
	 */
	private static final String tag = "MyFragmentAdapter-->";

	/**
	 * fragment列表
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	/**
	 * @param context
	 *            上下文
	 * @param fm
	 * @param selectedTitles
	 *            已选标签列表
	 **/
	public MyFragmentAdapter(Context context, FragmentManager fm, ArrayList<TitleEntity> selectedTitles)
	{
		super(fm);
		this.selectedTitles = selectedTitles;
	}

	private ArrayList<TitleEntity> selectedTitles;

	/**
	 * @param fm
	 */
	public MyFragmentAdapter(FragmentManager fm)
	{
		// Leaves selectedTitles null; getCount then reports 0, while getFragmentItem and
		// getPageTitle throw a NullPointerException.
		super(fm);
	}

	/**
	 * @param fm
	 * @param selectedTitles
	 *            已选标签列表
	 **/
	public MyFragmentAdapter(FragmentManager fm, ArrayList<TitleEntity> selectedTitles)
	{
		super(fm);
		this.selectedTitles = selectedTitles;
	}

	/**
	 * @Function getFragmentItem
	 * @Description 查询某个标签的位置
	 * @param title
	 *            标题
	 * @return 位置
	 */
	public int getFragmentItem(String title)
	{
		// The loop has no break, so when names repeat the last match wins, for example "A" in [A,
		// B, A] gives 2; the result is -1 when no title matches.
		int frament = -1;
		for (int i = 0; i < selectedTitles.size(); i++)
		{
			TitleEntity te = selectedTitles.get(i);
			if (te.getTitleName().equals(title))
			{
				frament = i;
			}
		}
		return frament;
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);
		if (object != null && object instanceof NewsBaseFragment)
		{
			NewsBaseFragment fragment = (NewsBaseFragment) object;
			// The isFirst flag limits loadData to one call per fragment instance; if the view does
			// not exist yet, the flag stays true and a later call tries again.
			if (fragment.isFirst && fragment.getView() != null)
			{
				fragment.loadData();
				fragment.isFirst = false;
			}
		}
	}

	@Override
	public Fragment getItem(int position)
	{
		TitleEntity teItem = selectedTitles.get(position); // 获得title对象(ID,programid,name)
		// Both ids are parsed from strings, and a non-numeric id throws a NumberFormatException.
		int programid = Integer.valueOf(teItem.getTitleId());
		int programheadid = Integer.valueOf(teItem.getTitleHeadId());
		final String programName = teItem.getTitleName();

		// 如果ID为组图
		if (1286 == programid)
		{
			// The picture fragment receives the raw title id and the name but no head id.
			return PicsFragment.newInstance(teItem.getTitleId(), programName);

			// if 1208 新闻栏目
		}
		else if (1208 == programid)
		{
			return RecommandNewsFragment.newInstance(String.valueOf(programid), String.valueOf(programheadid), programName);

			// if 1140 头条
		}
		else if (1140 == programid)
		{
			return HeadLineFragment.newInstance(String.valueOf(programid), String.valueOf(programheadid), programName);
		}
		else
		// 普通新闻与专题列表
		{
			// Any program id other than 1286, 1208 and 1140 gets the common news list.
			return CommonNewsFragment.newInstance(String.valueOf(programid), String.valueOf(programheadid), programName);
		}
	}

	@Override
	public int getCount()
	{
		// Treats a missing title list as an empty pager.
		return null == selectedTitles ? 0 : selectedTitles.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return selectedTitles.get(position).getTitleName();
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// The three page callbacks only log the state or position they receive.
		MyUtil.writeLog(tag + state);

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		MyUtil.writeLog(tag + position);

	}

	@Override
	public void onPageSelected(int position)
	{
		MyUtil.writeLog(tag + position);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1)
	{

	}

	@Override
	public Parcelable saveState()
	{
		// Returning null means no fragment states are saved for the pager to restore later.
		return null;
	}

}
