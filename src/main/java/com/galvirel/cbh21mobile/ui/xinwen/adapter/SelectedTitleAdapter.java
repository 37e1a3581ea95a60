/*
 * Supplies a PagedDragDropGrid with the user's selected titles, all on one page, as tappable and
 * draggable tiles. A tap on any tile except the first two moves that title to the
 * UnselectedAdapter, removes it from this list and persists the new index values through TitleDAO.
 * A long press hands control to the grid's drag handling, and a completed swap renumbers and saves
 * the whole list. Removal renumbers the stored unselected titles first, then marks the removed
 * title unselected with an index taken from the "TitleCount" preference.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.PagedDragDropGrid;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class SelectedTitleAdapter implements PagedDragDropGridAdapter {
	PagedDragDropGrid gridview;
	ArrayList<TitleEntity> list;
	private LayoutInflater mInflater;
	Activity activity;
	UnselectedAdapter adapter;
	TitleDAO dao;
	SharedPreferencesUtil spu;
	public SelectedTitleAdapter(Activity ac, PagedDragDropGrid gv, ArrayList<TitleEntity> l,UnselectedAdapter at) {
		super();
		this.adapter=at;
		this.activity =ac;
	    this.gridview =gv;
		this.list = l;
		mInflater=LayoutInflater.from(activity);
		dao=TitleDAO.getInstance(activity);
		spu=new SharedPreferencesUtil(ac, "common_sp");
	}

	/**
	 * Everything is on a single page, so itemCountInPage ignores its page argument.
	 */
	public int pageCount() {
		return 1;
	}

	public int itemCountInPage(int page) {
		return list.size();
	}

	public View view(int page, int index) {
		View convertView=mInflater.inflate(R.layout.news_title_edit_items, null);
		TextView tvTitle=(TextView)convertView.findViewById(R.id.column_tv_newstitle);
		tvTitle.setText( list.get(index).getTitleName() );
		// Positions 0 and 1 are fixed tiles: they get a transparent background here, and
		// showDelColumnAnim ignores taps on them.
		if( index==0 || index==1 ){			
			tvTitle.setBackgroundResource(activity.getResources().getColor(R.color.transparent));
		}
		// Titles longer than four characters use size 13 and shorter ones size 15, both converted
		// with MyUtil.dp2sp.
		if( tvTitle.getText().length()>4)
			tvTitle.setTextSize(MyUtil.dp2sp(activity,13.0F));
		else
			tvTitle.setTextSize(MyUtil.dp2sp(activity,15.0F));
		// The position is stored as the tag so that the click handler can find the title again.
		convertView.setTag(index);
		convertView.setOnClickListener(onClickListener);
		convertView.setOnLongClickListener(onLongClickListener);
		return convertView;
	}
	
	private android.view.View.OnClickListener onClickListener=new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showDelColumnAnim(v);
		}
	};
	
	private android.view.View.OnLongClickListener onLongClickListener=new android.view.View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Long-press drag is handled entirely by the grid; its return value tells Android
			// whether the event was consumed.
			return gridview.onLongClick(v);
		}
	};
	
	private void showDelColumnAnim(View v){
		int index=Integer.parseInt(v.getTag().toString());
		if( index==0||index==1)
			return ;		
		// The title is passed to the other adapter first, while list.get(index) still refers to
		// it, because deleteItem then removes it from the list.
		adapter.addItems(list.get(index));//将点击的Item添加到底部列表中
		
		deleteItem(0,index);//删除上部列表中的Item
	}

	public int rowCount() {
		return -1;
	}

	public int columnCount() {
		return -1;
	}

	public void printLayout() {

	}

	/**
	 * After the swap, every title's index is set to its list position. Example: swapping items 2
	 * and 4 of five leaves indexes 0 to 4 in the new order, and the whole list is then saved.
	 */
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {

		TitleEntity te=list.get(itemIndexA);
		TitleEntity te2=list.get(itemIndexB);		
		list.set(itemIndexA, te2);
		list.set(itemIndexB, te);	
		for( int i=0;i<list.size();i++){
			TitleEntity t=list.get(i);
			t.setTitleIndex(""+i);
		}
		//更新所有栏目的index信息
		dao.updateSelectedTitle(list); 
	}

	public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
		gridview.notifyDataSetChanged();
	}

	public void moveItemToNextPage(int pageIndex, int itemIndex) {
		gridview.notifyDataSetChanged();
	}

	public int deleteDropZoneLocation() {
		return 2;
	}

	public boolean showRemoveDropZone() {
		return false;
	}

	@Override
	public void deleteItem(int pageIndex,int itemIndex) {		
		updateUnselectedIndex();	
		updateSelectedIndex(itemIndex);
		gridview.notifyDataSetChanged();
	}
	
	private void updateSelectedIndex(int itemIndex){//更新已选中的
		TitleEntity title=list.get(itemIndex);
		title.setTitleType("TYPE_UNSELECTED");//将TitleType改为未选中状态 将置顶添加的项排在末尾
		// With the default "TitleCount" of 15, the removed title gets index 14.
		int position=spu.getInt("TitleCount", 15)-1;
		title.setTitleIndex(position+"");
		dao.updateSelectedTitle(title);
		list.remove(itemIndex);//已经选择了的栏目
		
		// Only entries from itemIndex onward are renumbered. Example: removing index 3 from six
		// items turns the old positions 4 and 5 into 3 and 4.
		for(int i=itemIndex;i<list.size();i++){
			TitleEntity entity=list.get(i);
			entity.setTitleIndex(""+i);
		}
		dao.updateSelectedTitle(list);
	}
	
	private void updateUnselectedIndex(){
		ArrayList<TitleEntity> titles=dao.getSelectedTitle("TYPE_UNSELECTED");
		for( int i=0;i<titles.size();i++){
			TitleEntity t=titles.get(i);			
			// Each stored index must be numeric, because Integer.valueOf throws on any other text;
			// every unselected index is decreased by one.
			int titleIndex=Integer.valueOf(t.getTitleIndex());		
			
			t.setTitleIndex((titleIndex-1)+"");
		}
		dao.updateSelectedTitle(titles);
	}
}
