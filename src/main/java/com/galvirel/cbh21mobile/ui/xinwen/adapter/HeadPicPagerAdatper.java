/*
 * Builds the pages of a headline picture pager, mapping each pager position onto an entry by
 * taking the position modulo the list size, so getCount can report more pages than there are
 * entries and the banner cycles through them. For each page, instantiateItem inflates a layout and
 * fills in the title, the formatted time, a type badge and the image. It also sets a click that
 * opens a screen chosen by the entry's type and a long click that sends HEAD_ACTION_DOWN to the
 * supplied handler. The page count comes only from the four-argument constructor or setCount, and
 * replacing the list does not change it.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.view.NetworkImageView2;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsSpecialActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.HeadPicEntity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/**
 * 头图适配器
 */
public class HeadPicPagerAdatper extends DiscoverMPagerAdapter {

    private static final String tag = "HeadPicPagerAdatper-->";

    /**
     * 上下文
     */
    Context context;

    /**
     * 数目
     */
    int count;

    /**
     * Holds only the most recently inflated page, because every instantiateItem call overwrites
     * it.
     */
    RelativeLayout headLayout;

    /**
     * 长按消息
     */
    public final int HEAD_ACTION_DOWN = 0x6d;

    public final int HEAD_ACTION_UP = 0x6e;

    /**
     * Receives HEAD_ACTION_DOWN from the long-click listener, so it must be non-null before any
     * page is long-pressed.
     */
    Handler handler;

    private LayoutInflater mInflater;

    public ArrayList<HeadPicEntity> headPicEntityList;

    /**
     * Replaces the list and asks the pager to rebuild its pages, but leaves count as it was; the
     * new list must be non-empty for instantiateItem to work.
     */
    public void setHeadPicEntitys(ArrayList<HeadPicEntity> headPicEntityList) {
        this.headPicEntityList = headPicEntityList;
        this.notifyDataSetChanged();
    }

    public HeadPicPagerAdatper(Context context, int count, ArrayList<HeadPicEntity> headPicEntityList, Handler handler) {
        this.count = count;
        this.headPicEntityList = headPicEntityList;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Leaves count at 0, so the pager shows no pages until setCount is called.
     */
    public HeadPicPagerAdatper(Context context, ArrayList<HeadPicEntity> headPicEntityList, Handler handler) {
        this.headPicEntityList = headPicEntityList;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // Returns the configured count, not the list size; for example, with a count of 1000 and 5
        // entries, pages cycle through the 5 entries.
        return count;
    }

    /**
     * Gives the number of distinct entries, as opposed to the page count from getCount.
     */
    public int getRealCount() {
        return headPicEntityList.size();
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added to the container and returned.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Folds the pager position onto the list, for example position 7 with 5 entries gives p =
        // 2; an empty list throws an ArithmeticException here.
        final int p = (position % headPicEntityList.size());
        mInflater = LayoutInflater.from(context);
        // The page is inflated without a parent and added to the container at the end of this
        // method.
        headLayout = (RelativeLayout) mInflater.inflate(R.layout.head_pic_item, null);

        NetworkImageView2 iv = (NetworkImageView2) headLayout.findViewById(R.id.head_pic_netview);
        TextView headTitle = (TextView) headLayout.findViewById(R.id.head_pic_title);
        TextView headTime = (TextView) headLayout.findViewById(R.id.head_pic_time);
        ImageView headType = (ImageView) headLayout.findViewById(R.id.head_pic_type);

        final HeadPicEntity head = headPicEntityList.get(p);

        headTitle.setText(head.getDesc());

        Long timeStamp = null;
        try {
            // Turns seconds into milliseconds by appending three zeros, for example "1400000000"
            // becomes 1400000000000; a null or non-numeric value fails to parse and the current
            // time is used instead.
            timeStamp = Long.valueOf(head.getAddtime() + "000");
        } catch (Exception e) {
            timeStamp = System.currentTimeMillis();
        }

        headTime.setText(MyUtil.getPaserTime(timeStamp, "yyyy-MM-dd HH:mm"));

        // A null or empty type is treated as 0, as in the click handler; a non-numeric type
        // throws here. Values outside 0 to 7 leave the badge as the layout defines it.
        switch (head.getType() == null || head.getType().equals("") ? 0 : Integer.valueOf(head.getType())) {
        case 0:
            headType.setVisibility(View.GONE);
            break;
        case 1:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.yuanchuang);
            break;
        case 2:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.zhuanti);
            break;
        case 3:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.tuji);
            break;
        case 4:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.shipin);
            break;
        case 5:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.tuiguang);
            break;
        case 6:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.dujia);
            break;
        case 7:
            headType.setVisibility(View.VISIBLE);
            headType.setBackgroundResource(R.drawable.huodong);
            break;
        }

        if (head != null) {
            // A null or blank URL shows the default drawable as the background; otherwise the
            // image loads through the application's shared image loader.
            if (head.getPicUrl() == null || ("").equals(head.getPicUrl().trim())) {
                iv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.head_pic_default));
            } else {
                iv.setImageUrl(head.getPicUrl(), CBH21Application.getInstance().getImageLoader());
                iv.setDefaultImageResId(R.drawable.head_pic_default);
            }
        }

        headLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the click listener does not fire for
                // the same touch.
                handler.sendEmptyMessage(HEAD_ACTION_DOWN);
                return true;
            }
        });

        headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty type maps to 0 and therefore to the article detail screen; a
                // non-numeric type throws a NumberFormatException when parsed.
                String type = head.getType();
                if (type == null || type.equals("")) {
                    type = "0";
                }
                int headType = Integer.valueOf(type);
                Intent it = new Intent();
                NewsEntity news = new NewsEntity();
                // Type 2 opens a special, 3 a picture pager, and 5 and 7 an ad screen that also
                // records the type; every other value, including 1, 4 and 6, opens the article
                // detail with the article id.
                switch (headType) {
                case 2:
                    it.setClass(context, NewsSpecialActivity.class);
                    news.setSpecialId(head.getSpecialId());
                    break;
                case 3:
                    it.setClass(context, ImagePagerActivity.class);
                    news.setPicsId(head.getPicsId());
                    break;
                case 5:
                    it.setClass(context, AdvActivity.class);
                    news.setAdUrl(head.getAdUrl());
                    news.setAdId(head.getAdId());
                    news.setType(headType + "");
                    break;
                case 7:
                    it.setClass(context, AdvActivity.class);
                    news.setAdUrl(head.getAdUrl());
                    news.setAdId(head.getAdId());
                    news.setType(headType + "");
                    break;
                default:
                    it.setClass(context, NewsDetailActivity.class);
                    news.setArticleId(head.getArticleId());
                    break;
                }
                // The program id is set in every branch, and the filled entity travels to the
                // chosen screen under the "NewsEntity" extra.
                news.setProgramId(head.getProgramId());
                it.putExtra("NewsEntity", news);
                context.startActivity(it);
                MyUtil.setActivityAnimation(context);

                // Two analytics events follow: one with the program name and the 1-based slot
                // within the real list (p = 2 reports 3), and one with the program name and the
                // type name.
                String programName = MyUtil.getProgramName(context, head.getProgramId());
                String typeName = MyUtil.getTypeName(context, headType);
                // 头条点击事件
                StatService.onEvent(context, "news_click", programName + ":" + context.getResources().getString(R.string.xin_wen_tou_tu) + ":" + (p + 1));
                StatService.onEvent(context, "news_newstype", programName + ":" + typeName);
            }
        });

        // Adding the view and returning that same view is what isViewFromObject and destroyItem
        // rely on.
        container.addView(headLayout);
        return headLayout;
    }

}
