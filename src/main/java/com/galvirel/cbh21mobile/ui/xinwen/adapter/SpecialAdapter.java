/*
 * Binds a sectioned list of special-topic news rows from a PushNewsEnity, where positions listed
 * in the separator set show a String header and every other position shows a SpecialEntity.
 * getView inflates one of two layouts per view type and caches its child views in a ViewHolder
 * stored as the view's tag. It then parses the entity's specialType and type strings to route to
 * either setCommonData for a plain row or setTuJiData for a picture-set row. The current entity is
 * passed to these helpers through the shared entity field. Every helper ends in setTitleColor,
 * which greys the title and description when the read-list DAO reports the entity as read.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.xinwen.entity.PushNewsEnity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.SpecialEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;

public class SpecialAdapter extends BaseAdapter {
    private static final String tag = "";

    // The Adapter data
    public ArrayList mContents;

    // Different data Type
    private static final int TYPE_ITEM = 0;
    /**
     * Returned by getItemViewType for positions found in mSeperators; the list view recycles views
     * only among rows with the same type value.
     */
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Must equal the number of distinct values getItemViewType can return (0 and 1), so the list
     * view keeps a separate recycle pool for each layout.
     */
    private static final int TYPE_MAX_COUNT = 2;

    // Is position a separator
    public TreeSet<Integer> mSeperators;
    // Inflater
    private LayoutInflater mLayoutInflater;
    private Activity mActivity;
    /**
     * Character cap for the plain-row description, overwritten on every setCommonData call from
     * the screen type before it is read.
     */
    int length=18;

    private ReadListDAO dao;

    /**
     * Keeps the same list and set objects the entity returns, so later changes made through
     * pushNewsEnity are visible here once notifyDataSetChanged is called.
     */
    public SpecialAdapter(Activity activity,PushNewsEnity pushNewsEnity) {
        this.mActivity = activity;
        this.mLayoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContents = pushNewsEnity.getContents();
        this.mSeperators = pushNewsEnity.getSeperators();
        dao = ReadListDAO.getInstance(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when its index is in the TreeSet. For example, with
        // separators {0, 4}, positions 0 and 4 use the group layout and positions 1–3 use the item
        // layout.
        return mSeperators.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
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
     * Holds the row being bound. getView assigns it before calling setCommonData or setTuJiData,
     * which read it instead of taking a parameter, so it is only meaningful during a single
     * getView call.
     */
    SpecialEntity entity;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With an empty content list there is no row to bind, so null is returned instead of a
        // view.
        if (getCount() == 0) {
            return null;
        } else {
            final int type = getItemViewType(position);
            ViewHolder holder;
            // A fresh view is inflated only when there is nothing to recycle. The item layout
            // holds both the plain and picture-set sections, so both init methods fill the holder
            // before it is attached.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                case TYPE_ITEM:
                    convertView = mLayoutInflater.inflate(
                            R.layout.news_special_item,
                            null);
                    // 初始化普通布局
                    initCommonLayout(convertView, holder);
                    // 初始化图集布局
                    initPicsLayout(convertView, holder);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mLayoutInflater.inflate(
                            R.layout.news_special_group, null);
                    holder.common_title = (TextView) convertView
                            .findViewById(R.id.ListHeader);
                    break;
                }
                // The holder is stored as the tag, so recycled views skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                // Because getViewTypeCount returns 2, a recycled view always comes from the same
                // type, so this holder matches the layout it was built for.
                holder = (ViewHolder) convertView.getTag();
            }
            // set data
            Object obj = mContents.get(position);
            switch (type) {
            // 新闻条目（普通或图集）
            case TYPE_ITEM:
                // Item positions must hold SpecialEntity objects; any other object fails this cast
                // with ClassCastException.
                this.entity = (SpecialEntity) obj;
                String specialType = entity.getSpecialType().trim(); // 0 普通 1 图集
                String type_ = entity.getType().trim(); // 图集新闻的样式，普通新闻 type = 0 0 1 2三种样式，1是报社原创,2是专题
    
                // specialType "0" selects a plain row and "1" a picture set; a non-numeric string
                // makes Integer.valueOf throw NumberFormatException out of getView, and any other
                // number matches no case.
                switch (Integer.valueOf(specialType)) {
                case 0: // 普通新闻
                    // 根据不同的type显示新闻条目的类型标识
                    int newsType = Integer.valueOf(type_);
                    setCommonData(holder, newsType);
                    break;

                case 1: // 图集新闻
                    setTuJiData(holder, Integer.valueOf(type_));
                    break;
                }
                break;
            case TYPE_SEPARATOR:
                // Header positions must hold the section title as a String.
                String s = (String) obj;
                // Header data
                holder.common_title.setText(s);
                break;
            }

        }
        
        return convertView;
    }
    
    /**
     * Fills the shared caption and follow count, calls the setDataType method for pictype 0, 1 or
     * 2, then shows only that variant's image area (picIV, LayoutType1 or LayoutType2) and hides
     * the other two. Recycled rows may have shown a different variant, so all three areas are set
     * on each bind.
     */
    private void setTuJiData(ViewHolder holder,Integer pictype ){
        String desc;
        String follow;
        desc = entity.getTitle().trim();
        follow = entity.getFollowNum().trim();
        switch (pictype) {
        case 0:  //type 0
            holder.picDesc.setText(desc);
            holder.picReplyCount.setText(follow+"评");
            setDataType0(holder);
            //设置布局隐藏显示
            holder.LayoutType1.setVisibility(View.GONE);
            holder.LayoutType2.setVisibility(View.GONE);
            holder.picIV.setVisibility(View.VISIBLE);
            // A follow count of "" or "0" hides the count label. For example, "12" is shown as
            // "12评".
            if (TextUtils.isEmpty(follow)||TextUtils.equals("0", follow)) {
                holder.picReplyCount.setVisibility(View.GONE);
            }else{
                holder.picReplyCount.setVisibility(View.VISIBLE);
            }
            break;
        case 1:
            desc = entity.getTitle().trim();
            follow = entity.getFollowNum().trim();
            holder.picDesc.setText(desc);
            holder.picReplyCount.setText(follow+"评");
            setDataType1(holder);
            //设置布局隐藏显示
            holder.LayoutType1.setVisibility(View.VISIBLE);
            holder.LayoutType2.setVisibility(View.GONE);
            holder.picIV.setVisibility(View.GONE);
            if (TextUtils.isEmpty(follow)||TextUtils.equals("0", follow)) {
                holder.picReplyCount.setVisibility(View.GONE);
            }else{
                holder.picReplyCount.setVisibility(View.VISIBLE);
            }
            break;
        case 2:
            desc = entity.getTitle().trim();
            follow = entity.getFollowNum().trim();
            holder.picDesc.setText(desc);
            holder.picReplyCount.setText(follow+"评");
            setDataType2(holder);
            //设置布局隐藏显示
            holder.LayoutType1.setVisibility(View.GONE);
            holder.LayoutType2.setVisibility(View.VISIBLE);
            holder.picIV.setVisibility(View.GONE);
            if (TextUtils.isEmpty(follow)||TextUtils.equals("0", follow)) {
                holder.picReplyCount.setVisibility(View.GONE);
            }else{
                holder.picReplyCount.setVisibility(View.VISIBLE);
            }
            break;
        }
    }
    
    
    
    /**
     * 
     * 初始化普通布局
     * @param convertView
     * @param holder
     */
    private void initCommonLayout(View convertView, ViewHolder holder) {
        // Looks up the plain-news section of the item layout; setCommonData relies on every field
        // set here being non-null.
        holder.common_layout = (RelativeLayout) convertView
                .findViewById(R.id.news_special_common_layout);
        holder.common_iv = (NetworkImageView) convertView
                .findViewById(R.id.news_special_common_iv);
        holder.common_title = (TextView) convertView
                .findViewById(R.id.news_special_common_title_text);
        holder.common_desc = (TextView) convertView
                .findViewById(R.id.news_special_common_desc_text);
        holder.common_follow = (TextView) convertView
                .findViewById(R.id.news_special_common_follow_text);
        holder.common_type_iv = (ImageView) convertView
                .findViewById(R.id.news_special_common_type_iv);
    }
    /**
     * 
     * 初始化图集布局
     * @param convertView
     * @param holder
     */
    private void initPicsLayout(View convertView, ViewHolder holder) {
        // Looks up the picture-set section, including the shared caption and count views and the
        // image views for all three variants, so any variant can be bound later on a recycled
        // view.
        holder.news_special_pic_layout = (RelativeLayout) convertView.findViewById(R.id.news_special_pic_layout);
        holder.picDesc = (TextView) convertView.findViewById(R.id.tuji_desc);
        holder.picReplyCount = (TextView) convertView.findViewById(R.id.tuji_reply_count_text);
        // 初始化 type0
        initType0(convertView,holder);
        // 初始化 type1
        initType1(convertView,holder);
        // 初始化 type2
        initType2(convertView,holder);
        
    }

    /**
     * 
     * 初始化type0图集的布局文件
     * @param holder
     */
    private void initType0(View convertView,ViewHolder holder) {
        holder.picIV = (NetworkImageView) convertView.findViewById(R.id.tuji_iv0);
    }

    /**
     * 
     * 初始化type1图集的布局文件
     * @param holder
     */
    private void initType1(View convertView,ViewHolder holder) {
        holder.LayoutType1 = (LinearLayout) convertView.findViewById(R.id.tuji_type1_layout);
        holder.type1_iv0 = (NetworkImageView) convertView.findViewById(R.id.tuji_type1_iv0);
        holder.type1_iv1 = (NetworkImageView) convertView.findViewById(R.id.tuji_type1_iv1);
        holder.type1_iv2 = (NetworkImageView) convertView.findViewById(R.id.tuji_type1_iv2);
    }
    /**
     * 
     * 初始化type2图集的布局文件
     * @param holder
     */
    private void initType2(View convertView,ViewHolder holder) {
        holder.LayoutType2 = (LinearLayout) convertView.findViewById(R.id.tuji_type2_layout);
        holder.type2_iv0 = (NetworkImageView) convertView.findViewById(R.id.tuji_type2_iv0);
        holder.type2_iv1 = (NetworkImageView) convertView.findViewById(R.id.tuji_type2_iv1);
        holder.type2_iv2 = (NetworkImageView) convertView.findViewById(R.id.tuji_type2_iv2);
    }
    
     /**
    *
    * 设置普通新闻的数据
    * @param holder
    * @param newsType
    */
   private void setCommonData(ViewHolder holder, int newsType) {
       // One item layout serves both row kinds, so the plain section is shown and the picture
       // section hidden on every bind.
       holder.common_layout.setVisibility(View.VISIBLE);
       holder.news_special_pic_layout.setVisibility(View.GONE);
       
       // newsType picks the badge beside the title: 0 hides it, and 1, 2, 4, 5 and 6 show it with
       // their own drawable.
       switch (newsType) {
           case 0: // 普通
               holder.common_type_iv.setVisibility(View.GONE);
               break;
           case 1: // 原创
               holder.common_type_iv.setVisibility(View.VISIBLE);
               holder.common_type_iv.setBackgroundResource(R.drawable.yuanchuang);
               break;
           case 2: // 专题
               holder.common_type_iv.setVisibility(View.VISIBLE);
               holder.common_type_iv.setBackgroundResource(R.drawable.zhuanti);
               break;
           case 3: // 图集
               holder.common_type_iv.setVisibility(View.VISIBLE);
               break;
           
           case 4: // 视频
               holder.common_type_iv.setVisibility(View.VISIBLE);
               holder.common_type_iv.setBackgroundResource(R.drawable.shipin);
               break;
           case 5: // 推广
               holder.common_type_iv.setVisibility(View.VISIBLE);
               holder.common_type_iv.setBackgroundResource(R.drawable.tuiguang);
               break;
           case 6: // 独家
               holder.common_type_iv.setVisibility(View.VISIBLE);
               holder.common_type_iv.setBackgroundResource(R.drawable.dujia);
               break;
       }
       String title = entity.getTitle();
       String desc = entity.getDesc();
       String follow = entity.getFollowNum();
       
       holder.common_title.setText(title);
       holder.common_follow.setText(follow+"评");
       // The description cap grows with the screen type that MyUtil reports, from 21 characters
       // for type 1 to 30 for type 5; unknown types fall back to 21.
       int type = MyUtil.getScreenType(mActivity);
       switch (type) {
       case 1:
           length = 21;
           break;
       case 2:
           length = 25;
           break;
       case 3:
           length = 28;
           break;
       case 4:
           length = 29;
           break;
       case 5:
           length = 30;
           break;
       default:
           length = 21;
           break;
       }
       // Over-long descriptions are cut and given an ellipsis. For example, at screen type 2 (cap
       // 25), a 30-character description shows its first 25 characters plus "...", 28 characters
       // in all.
       if(desc.length() > length){
           desc = desc.substring(0, length);
           holder.common_desc.setText(desc+"...");
       }else{
           holder.common_desc.setText(desc); 
       }
       // A missing or "0" follow count hides the count label.
       if(TextUtils.isEmpty(follow)||TextUtils.equals("0", follow)){    // 隐藏回复布局
           holder.common_follow.setVisibility(View.GONE);
       }else{
           holder.common_follow.setVisibility(View.VISIBLE);
       }
       String picList = entity.getPicUrls();
       ArrayList<String> list = new ArrayList<String>();
       try {
           // picUrls is expected to be a JSON array string; a parse failure, or any other
           // exception in this block, jumps to the catch.
           JSONArray array = new JSONArray(picList);
           // isNull(0) is true when the array is empty or its first element is JSON null, so "[]"
           // hides the thumbnail.
           if(array.isNull(0))
               holder.common_iv.setVisibility(View.GONE);
           else if(array==null || array.toString().equals("") ){
               holder.common_iv.setVisibility(View.GONE);
           }else{
               holder.common_iv.setVisibility(View.VISIBLE);
               for (int i = 0; i < array.length(); i++) {
                   list.add(array.get(i).toString());
               }
               holder.common_iv.setDefaultImageResId(R.drawable.newslist_item__common_defautl);
               // Only the first URL is loaded through the application's shared Volley ImageLoader.
               // The default resource is shown until it arrives or if it fails.
               holder.common_iv.setImageUrl(list.get(0), CBH21Application.getInstance().getImageLoader());
           }
       } catch (Exception e) {
           // On a parse failure the thumbnail falls back to the bundled default drawable and the
           // exception is logged.
           holder.common_iv.setImageResource(R.drawable.newslist_item__common_defautl);
           MyUtil.writeLog("NewsListAdapter-->setCommonData: "+e.toString());
       }
       setTitleColor(holder);
   }
    
    /**
     * Applies an InputFilter.LengthFilter to the description, sized by screen type; for example,
     * type 3 gives 25 characters. The filter drops any text past the cap without adding an
     * ellipsis.
     */
    private void setTextLength(ViewHolder holder){
       int type = MyUtil.getScreenType(mActivity);
       int length ;
       switch (type) {
       case 1:
           length = 18;
           break;
       case 2:
           length = 24;
           break;
       case 3:
           length = 25;
           break;
       case 4:
           length = 27;
           break;    
       default:
           length = 18;
           break;
       }
       InputFilter[] filter = { new InputFilter.LengthFilter(length) };
       holder.common_desc.setFilters(filter);
   }
   
   
   
    
/**
    *
    * 根据是否已读设置标题和描述的颜色
    *
    */
   private  void setTitleColor(ViewHolder holder){
       // Asks the read-list DAO whether this entity was already opened; the entity field must be
       // set before this call.
       boolean hasRead = dao.queryReadSpecialList(entity);
       // Resets both colors to black first, because a recycled view may still carry the grey from
       // a previously read row.
       holder.common_title.setTextColor(mActivity.getResources().getColor(R.color.black));
       holder.common_desc.setTextColor(mActivity.getResources().getColor(R.color.black));
       if(hasRead){
           holder.common_title.setTextColor(mActivity.getResources().getColor(R.color.black2));
           holder.common_desc.setTextColor(mActivity.getResources().getColor(R.color.black2));
       }
   }  
   
   /**
    * 
    * 设置type0图集的数据
    * @param holder
    */
   private void setDataType0(ViewHolder holder){
       // Loads the first picIV URL from the picUrls JSON array. An empty array leaves the image
       // untouched, and a parse error shows the variant's default drawable.
       JSONArray array;
       try {
           array = new JSONArray(entity.getPicUrls());
           ArrayList<String> urls = new ArrayList<String>();
           for (int i = 0; i < array.length(); i++) {
               urls.add(array.get(i).toString());
           }
           if (urls.size() > 0) {
           	holder.picIV.setImageUrl(urls.get(0),CBH21Application.getInstance().getImageLoader());
           }
      } catch (Exception e) {
          MyUtil.writeLog("setDataType0: "+e.toString());
          holder.picIV.setImageResource(R.drawable.tuji_type0_default);
      }
       // Shows the picture section and hides the plain one, the reverse of setCommonData.
       holder.common_layout.setVisibility(View.GONE);
       holder.news_special_pic_layout.setVisibility(View.VISIBLE);
       setTitleColor(holder);
   }
   
   /**
    * 
    * 设置type1图集的数据
    * @param holder
    */
   private void setDataType1(ViewHolder holder){
       JSONArray array;
       try {
           array = new JSONArray(entity.getPicUrls());
           ArrayList<String> list = new ArrayList<String>();
           for (int i = 0; i < array.length(); i++) {
               list.add(array.get(i).toString());
           }
           // The three-image strip is filled only when at least three URLs exist; with fewer, the
           // three views are left unchanged.
           if (list.size() > 2) {
        		   holder.type1_iv0.setImageUrl(list.get(0),CBH21Application.getInstance().getImageLoader());
        		   holder.type1_iv1.setImageUrl(list.get(1),CBH21Application.getInstance().getImageLoader());
        		   holder.type1_iv2.setImageUrl(list.get(2),CBH21Application.getInstance().getImageLoader());
           	}
      } catch (Exception e) {
          MyUtil.writeLog("setDataType1: "+e.toString());
          // On a parse failure the three slots fall back to bundled default drawables.
          holder.type1_iv0.setImageResource(R.drawable.tuji_type1_default);
          holder.type1_iv1.setImageResource(R.drawable.tuji_type2_default);
          holder.type1_iv2.setImageResource(R.drawable.tuji_type2_default);
      }
       holder.common_layout.setVisibility(View.GONE);
       holder.news_special_pic_layout.setVisibility(View.VISIBLE);
       setTitleColor(holder);
   }
   
   /**
    * 
    * 设置type2图集的数据
    * @param holder
    */
   private void setDataType2(ViewHolder holder){
       JSONArray array;
       try {
           array = new JSONArray(entity.getPicUrls());
           ArrayList<String> list = new ArrayList<String>();
           for (int i = 0; i < array.length(); i++) {
               list.add(array.get(i).toString());
           }
           // Same three-URL rule as setDataType1, applied to the type 2 strip.
           if (list.size() > 2) {
        		   holder.type2_iv0.setImageUrl(list.get(0),CBH21Application.getInstance().getImageLoader());
        		   holder.type2_iv1.setImageUrl(list.get(1),CBH21Application.getInstance().getImageLoader());
        		   holder.type2_iv2.setImageUrl(list.get(2),CBH21Application.getInstance().getImageLoader());
           	}
      } catch (Exception e) {
          MyUtil.writeLog("setDataType2: "+e.toString());
          holder.type2_iv0.setImageResource(R.drawable.tuji_type2_default);
          holder.type2_iv1.setImageResource(R.drawable.tuji_type2_default);
          holder.type2_iv2.setImageResource(R.drawable.tuji_type1_default);
      }
       holder.common_layout.setVisibility(View.GONE);
       holder.news_special_pic_layout.setVisibility(View.VISIBLE);
       setTitleColor(holder);
   }

    /**
     * View holders
     */
    class ViewHolder {
        //普通布局
        RelativeLayout common_layout;
        /**
         * Thumbnail for plain rows, loaded from the first entry of picUrls.
         */
        NetworkImageView common_iv;
        TextView common_title;
        TextView common_desc;
        TextView common_follow;
        ImageView common_type_iv;
        
        //新闻图集布局
        RelativeLayout news_special_pic_layout;
        TextView picDesc;
        TextView picReplyCount;
        
        //type 0
        NetworkImageView picIV;
        // type 1
        LinearLayout LayoutType1;
        /**
         * The first three picUrls entries go, in order, to type1_iv0, type1_iv1 and type1_iv2.
         */
        NetworkImageView type1_iv0;
        NetworkImageView type1_iv1;
        NetworkImageView type1_iv2;
  
        // type 2
        LinearLayout LayoutType2;
        NetworkImageView type2_iv0;
        NetworkImageView type2_iv1;
        NetworkImageView type2_iv2;
    }
}
