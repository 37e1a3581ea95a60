/*
 * Binds a mixed list of section-header strings and NewsEntity rows taken from a PushNewsEnity,
 * using a separator-position set to pick between a header layout and a news-row layout. Each news
 * row holds two sections, a text-and-thumbnail section and a picture-grid section, and the
 * entity's numeric type code decides which is visible and which badge is drawn. Read state comes
 * from ReadListDAO: read rows are drawn in a grey colour, and a tap opens an activity chosen by
 * the same type code, greys the row and records it as read. The description limit is kept in a
 * shared field that setCommonData resets from the screen type before each use.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsSpecialActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;

public class PushNewsListAdapter extends BaseAdapter {
	private static final String tag="PushNewsListAdapter-->";
	private Activity mActivity;
	private ArrayList mContents;
	/**
	 * Positions in mContents that are drawn as headers rather than news rows; getItemViewType only
	 * tests membership here.
	 */
	private TreeSet<Integer> mSeperators;	
	private LayoutInflater mLayoutInflater;
	private static final int TYPE_ITEM=0;
	private static final int TYPE_SEPARATOR=1;
	/**
	 * ListView keeps one recycle pool per id below this count, so it must be one more than the
	 * largest id: 2 here, for ids 0 and 1.
	 */
	private static final int TYPE_MAX_COUNT=TYPE_SEPARATOR+1;
	/**
	 * Picture URLs from the most recent setCommonData call; replaced with a new list on every
	 * call.
	 */
	private ArrayList<String> list;
	private ReadListDAO dao;
	private String cachePath;
	
	public PushNewsListAdapter(Activity activity, PushNewsEnity pne ){
		super();
		this.mActivity=activity;
		mLayoutInflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContents=pne.getContents();
		mSeperators=pne.getSeperators();
		dao=ReadListDAO.getInstance(mActivity);
		// Bitmaps saved by getLoadImage go to an external "/cache" subfolder when the SD card is
		// mounted, otherwise to the internal cache dir.
		if( FileTools.checkSDcardMounted() )
			cachePath=mActivity.getExternalCacheDir().getPath()+"/cache";
		else
			cachePath=mActivity.getCacheDir().getPath();		
	}

	@Override
	public int getItemViewType(int position) {
		return mSeperators.contains(position)?TYPE_SEPARATOR:TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {			
		return mContents.size();
	}


	@Override
	public Object getItem(int positon) {
		return mContents.get(positon);
	}

	@Override
	public long getItemId(int positon) {
		return positon;
	}
	
	/**
	 * Shared description limit; setCommonData assigns it from the screen type before reading it,
	 * so the initial 18 is never used for truncation there.
	 */
	int length=18;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if( getCount()==0)
			return null;
		int type=getItemViewType(position);
		ViewHolder holder=null;
		// A recycled convertView always comes from the same type's pool, so the ViewHolder in its
		// tag matches the layout that type inflates.
		if( convertView==null ){
			holder=new ViewHolder();
			switch( type ){
			case  TYPE_ITEM:							
				convertView=mLayoutInflater.inflate(R.layout.news_headline_item, null);
				
				// Both sections are looked up in the same row layout, so a recycled row can show
				// any type code just by switching visibility.
				initCommonLayout(convertView,holder);
				
				initTujiLayout(convertView,holder);
				break;
			case TYPE_SEPARATOR:
				// Header rows fill only common_title, from a different view id; every other holder
				// field stays null for this type.
				convertView=mLayoutInflater.inflate(R.layout.news_special_group, null);									
				holder.common_title=(TextView)convertView.findViewById(R.id.ListHeader);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		final Object obj=mContents.get(position);
		switch( type ){
		case  TYPE_ITEM:			
			if( obj instanceof NewsEntity ){
				final NewsEntity newsEntity=(NewsEntity)obj;					
				final String type2=newsEntity.getType().trim();
				// The trimmed type string must parse as an integer or Integer.valueOf throws
				// NumberFormatException. Each case sets visibility for both sections and the badge
				// because the row may be recycled from another type code.
				switch( Integer.valueOf(type2)){
				case 0://纯文本
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_type_iv.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					setCommonData(holder,newsEntity);					
					break;
				case 1://原创
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);					
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.yuanchuang);
					setCommonData(holder,newsEntity);
					break;
				case 2://专题
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.zhuanti);
					setCommonData(holder,newsEntity);
					break;
				case 3://图集
					holder.common_layout.setVisibility(View.GONE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.tuji_layout.setVisibility(View.VISIBLE);
					setTujiData(holder,newsEntity,position);
					break;
				case 4://视频
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.shipin);
					setCommonData(holder,newsEntity);
					break;
				case 5://推广
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.tuiguang);
					setCommonData(holder,newsEntity);
					break;
				case 6://独家
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.dujia);
					setCommonData(holder,newsEntity);
					break;
				case 7://活动
					holder.tuji_layout.setVisibility(View.GONE);
					holder.common_layout.setVisibility(View.VISIBLE);
					holder.common_type_iv.setVisibility(View.VISIBLE);
					holder.common_type_iv.setBackgroundResource(R.drawable.huodong);
					setCommonData(holder,newsEntity);
					break;
				default:
					break;
				}		
				
				// Colours are reset to black before the read check so that a recycled row does not
				// keep the grey of the entity it showed before.
				final boolean hasRead=dao.queryReadNewsList(newsEntity);
				holder.common_title.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.common_desc.setTextColor(mActivity.getResources().getColor(R.color.black));
				holder.tuji_title.setTextColor(mActivity.getResources().getColor(R.color.black));
				if( hasRead  ){
					holder.common_title.setTextColor(mActivity.getResources().getColor(R.color.black2));
					holder.common_desc.setTextColor(mActivity.getResources().getColor(R.color.black2));
					holder.tuji_title.setTextColor(mActivity.getResources().getColor(R.color.black2));
				}
							
				
				// The listener is attached again on every bind so that it captures this row's
				// entity and holder, not the ones from a recycled row.
				setListener(convertView, newsEntity,holder);
							
				
			}
		
			break;
		case TYPE_SEPARATOR:
			
			
			// Header entries are expected to be Strings; for any other object the header keeps its
			// previous text.
			if( obj instanceof String ){
				final String title=(String)obj;											
				holder.common_title.setText(title);
											
			}
		default:
			break;
		}		
		
		return convertView;
	}

	/**
	 * Chooses the destination by type code: 2 opens NewsSpecialActivity, 3 opens
	 * ImagePagerActivity, 5 and 7 open AboutActivity, and every other code opens
	 * NewsDetailActivity. The entity travels under the "NewsEntity" extra.
	 */
	private void setListener(View convertView,final NewsEntity newsEntity,final ViewHolder holder){	
		
		convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent();	
					switch( Integer.valueOf(newsEntity.getType().trim()) ){
					case 2://专题				
						intent.setClass(mActivity,NewsSpecialActivity.class);						
						break;
					case 3://图集
						intent.setClass(mActivity,ImagePagerActivity.class);
						break;
					case 5://推广
						intent.setClass(mActivity, AboutActivity.class);
						break;
					case 7://活动
						intent.setClass(mActivity, AboutActivity.class);
						break;
					default:						
						intent.setClass(mActivity,NewsDetailActivity.class);
						break;
					}					
					
					MyUtil.writeLog(newsEntity.toString());
					intent.putExtra("NewsEntity", newsEntity );
					mActivity.startActivity(intent);
					MyUtil.setActivityAnimation(mActivity);
					
					// The row is greyed at once, without waiting for the next getView call, and
					// saving to the DAO makes queryReadNewsList keep it grey on later binds.
					holder.common_title.setTextColor(mActivity.getResources().getColor(R.color.black2));
					holder.common_desc.setTextColor(mActivity.getResources().getColor(R.color.black2));
					holder.tuji_title.setTextColor(mActivity.getResources().getColor(R.color.black2));
					dao.saveReadNewsList(newsEntity);					
				}
				
			});	
	}
	
	/**
	 * Parses the JSON picture list, truncates the description to the screen-dependent limit, and
	 * shows the first picture URL through Volley's NetworkImageView.
	 */
	private void setCommonData(final ViewHolder holder, final NewsEntity newsEntity){		
		
		String title=newsEntity.getTitle().trim();
		String desc=newsEntity.getDesc().trim();
		String follow=newsEntity.getFollowNum().trim();
		String picList=newsEntity.getPicUrls();		
		list=new ArrayList<String>();	
		
		try{
			// An empty or null picList gives an empty array, so the thumbnail is hidden instead of
			// a parse exception being thrown.
			JSONArray array=TextUtils.isEmpty(picList)?new JSONArray():new JSONArray(picList);
			for( int i=0;i<array.length();i++){
				list.add(array.get(i).toString());
			}
			
			// Example: screen type 3 sets the limit to 28, so a 40-character description shows its
			// first 28 characters plus "...", while a description of 28 characters or fewer is
			// shown whole.
			int type=MyUtil.getScreenType(mActivity);			
			switch( type ){  //描述文字的最大长度随屏幕类型而定
			case 1:
				length=21;
				break;
			case 2:
				length=25;
				break;
			case 3:
				length=28;
				break;
			case 4:
				length=29;
				break;
			case 5:
				length=30;
				break;
			default:
				length=21;
				break;
			}
			if( desc.length()<=length){
				holder.common_desc.setText(desc);
			}else{
				desc=desc.substring(0, length );
				holder.common_desc.setText(desc+"...");				
			}
			holder.common_title.setText(title);
			holder.common_follow.setText(follow+"评");
			
			// The comment count is hidden when it is empty or exactly "0"; a value such as "00"
			// would still be shown.
			if( TextUtils.isEmpty(follow) || TextUtils.equals("0", follow ))
				holder.common_follow.setVisibility(View.GONE);
			else
				holder.common_follow.setVisibility(View.VISIBLE);
			
			// Only the first URL is used. The placeholder shows while the image loads and again if
			// loading fails.
			if( list.isEmpty() ){
				holder.common_iv.setVisibility(View.GONE);
			}else{				
				holder.common_iv.setVisibility(View.VISIBLE);
				holder.common_iv.setDefaultImageResId(R.drawable.newslist_item__common_defautl);
				holder.common_iv.setErrorImageResId(R.drawable.newslist_item__common_defautl);
				holder.common_iv.setImageUrl(list.get(0),CBH21Application.getInstance().getImageLoader());
			}
		}catch(Exception e ){				
			holder.common_iv.setImageResource(R.drawable.newslist_item__common_defautl);
			MyUtil.writeLog( tag + "setCommonData: " + e.toString() );
		}
	}		
	
	/**
	 * Limits common_desc with a LengthFilter by screen type: types 1 through 4 map to 18, 24, 25
	 * and 27 characters, and any other type maps to 18.
	 */
	private void setTextLength(final ViewHolder holder ){
		int type=MyUtil.getScreenType(mActivity);
		int length=18;
		switch( type ){  //描述文字的最大长度随屏幕类型而定
		case 1:
			length=18;
			break;
		case 2:
			length=24;
			break;
		case 3:
			length=25;
			break;
		case 4:
			length=27;
			break;
		default:
			length=18;
			break;
		}
		holder.common_desc.setFilters( new InputFilter[]{new InputFilter.LengthFilter(length)} );
	}
	
		/**
		 * Parses every picture URL and gives them, with the entity and row position, to a new
		 * NewsListItemTujiAdapter on each bind. An empty picList does not parse as JSON, so the
		 * title and grid are not bound in that case.
		 */
		private void setTujiData(final ViewHolder holder, final NewsEntity newsEntity, int position){		
			
			String title=newsEntity.getTitle().trim();
			String follow=newsEntity.getFollowNum().trim();
			String picList=newsEntity.getPicUrls();	
			ArrayList<String> list2=new ArrayList<String>();
			try{
			JSONArray array=new JSONArray(picList);
			for( int i=0;i<array.length();i++){
				list2.add(array.get(i).toString());
			}
			
			holder.tuji_title.setText(title);
			holder.tuji_follow.setText(follow+"评");
			
			if( TextUtils.isEmpty(follow) || TextUtils.equals("0", follow ))
				holder.tuji_follow.setVisibility(View.GONE);
			else
				holder.tuji_follow.setVisibility(View.VISIBLE);		
			NewsListItemTujiAdapter adapter=new NewsListItemTujiAdapter(mActivity, list2, newsEntity, position);
			holder.tuji_gv.setAdapter(adapter);
			
			}catch( Exception e ){	
				
			}
		}
	
	private void initCommonLayout(View convertView,ViewHolder holder){
		holder.common_layout=(RelativeLayout)convertView.findViewById(R.id.newslist_item_common_layout);
		holder.common_iv=(NetworkImageView)convertView.findViewById(R.id.newslist_item_common_iv);
		holder.common_type_iv=(ImageView)convertView.findViewById(R.id.newslist_item_common_type_iv);
		holder.common_title=(TextView)convertView.findViewById(R.id.newslist_item_common_title_text);
		holder.common_desc=(TextView)convertView.findViewById(R.id.newslist_item_common_desc_text);
		holder.common_follow=(TextView)convertView.findViewById(R.id.newslist_item_common_follow_text);
		holder.divide_line=convertView.findViewById(R.id.divide_line);
	}
	
	private void initTujiLayout(View convertView,ViewHolder holder){
		holder.tuji_layout=(RelativeLayout)convertView.findViewById(R.id.newslist_item_tuji_layout);
		
		holder.tuji_title=(TextView)convertView.findViewById(R.id.newslist_item_tuji_title_text);
		holder.tuji_follow=(TextView)convertView.findViewById(R.id.newslist_item_tuji_follow_text);
		holder.tuji_gv=(GridView)convertView.findViewById(R.id.newlist_item_tuji_gv);
		
		holder.divide_line2=convertView.findViewById(R.id.divide_line2);
	}
	
	/**
	 * Requests the URL through the application's shared ImageLoader and sets the result on
	 * common_iv, using the default drawable on error or when there is no bitmap. When the SD card
	 * is mounted, each loaded bitmap is also saved under cachePath using the MyUtil.getFormatUrl
	 * name. Volley can call onResponse immediately with a null bitmap before the load completes,
	 * so the default may appear first and then be replaced.
	 */
	private ImageLoader getLoadImage( final ImageView common_iv ,final String url){	
		ImageLoader imageLoader=CBH21Application.getInstance().getImageLoader();
		imageLoader.get(url, new ImageLoader.ImageListener(){
			@Override
			public void onErrorResponse(VolleyError error) {					
				common_iv.setImageResource(R.drawable.newslist_item__common_defautl);
			}
			@Override
			public void onResponse( ImageLoader.ImageContainer response, boolean isImmediate) {					
				if( response.getBitmap()!=null ){
					common_iv.setImageBitmap(response.getBitmap());
					if( FileTools.checkSDcardMounted() )
						BitmapUtil.saveImg(response.getBitmap(), cachePath, MyUtil.getFormatUrl(url));
				}
				else{
					common_iv.setImageResource(R.drawable.newslist_item__common_defautl);
				}
			}}	
				);
		return imageLoader;
	}
	
	/**
	 * Caches the views found at inflate time. Item rows fill the common and tuji fields, while
	 * header rows fill only common_title.
	 */
	class ViewHolder{	
		RelativeLayout common_layout;
		NetworkImageView common_iv;
		ImageView common_type_iv;
		TextView common_title;
		TextView common_follow;
		TextView common_desc;	
		View divide_line;
		
		RelativeLayout tuji_layout;
		TextView tuji_title;
		TextView tuji_follow;
		GridView tuji_gv;
		View divide_line2;
	}
}
