/*
 * Shows a refreshing quote list for the market passed in the launching intent, with tappable
 * column headers that change the server-side sort. loadData posts a request carrying the chosen
 * header's field and order. The response goes first to finishLoad and then to refreshAdatper,
 * which fills the adapter and, unless the server sends a non-zero isRefresh, schedules another
 * loadData five seconds later. Header taps, pull gestures and the title bar refresh button all
 * share mItemState, mToRefresh and mRefreshTimer, and cancelRequest stops the polling timer before
 * the inherited cancellation.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollView;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.DaPanAndGangguAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockBankuaiInfo;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.DisplayUtil;
import com.galvirel.cbh21mobile.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 大盘、香港指数、行业指数、概念指数
 */
public class BankuaiDetailsActivity extends HttpPostActivity implements View.OnClickListener {
    private TitleBarLayout mTitlelayout;
    private Drawable mDrawableUp;
    private Drawable mDrawableDown;
    private CHScrollView mScrollView;
    private ListView mListView;
    private DaPanAndGangguAdapter mAdapter;
    private PullToRefreshScrollView mPullToRefreshScrollView;
    private ViewHolder mViewHolder;
    private Timer mRefreshTimer;

    /**
     * Records which pull gesture started the current load: 1 for pull-down, 2 for pull-up, 0
     * otherwise; finishLoad sets it back to 0.
     */
    private int mToRefresh = 0;
    private int mPage = 0;
    /**
     * Sort column currently chosen by a header tap; it stays null until the first tap, and while
     * null no sort parameters are sent.
     */
    private ItemState mItemState;
    private StockBankuaiInfo mItemType;
    /**
     * The highlighted header, kept so that tapping a different header can reset the old one's
     * arrow, colour and state.
     */
    private TextView mCurrentTextView;
    private TextView mLastTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stock_bankuai_details);
        mItemType = (StockBankuaiInfo) getIntent().getSerializableExtra("itemType");
        if (mItemType == null) {
            finish();
            return;
        }
        initView();
        initDrawable();
    }

    @Override
    protected void finishLoad() {
        mTitlelayout.setProgressBar(View.GONE);
        mToRefresh = 0;
        if (mPullToRefreshScrollView != null) {
            mPullToRefreshScrollView.onRefreshComplete();
        }
    }

    @Override
    protected void loadData() {
        mTitlelayout.setProgressBar(View.VISIBLE);
        BasePostRequest mRequest = new BasePostRequest(this, "http://www.baidu.com", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                finishLoad();
                refreshAdatper(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                finishLoad();
                error.printStackTrace();
            }
        });

        // element holds the header's field name, such as changeRate, and orderBy is 0 or 1; state
        // -1 is never sent, because onClick advances it before storing mItemState.
        Map<String, String> params = new HashMap<String, String>();
        if (mItemState != null) {
            params.put("element", mItemState.text);
            params.put("orderBy", String.valueOf(mItemState.state));
        }
        mRequest.setParams(params);
        // A Volley tag lets all requests carrying it be cancelled together through the queue's
        // cancelAll.
        mRequest.setTag(object);
        // The queue is taken lazily from the application singleton the first time a load is made.
        if (mRequestQueue == null) {
            mRequestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        mRequestQueue.add(mRequest);
    }

    /**
     * Parses the response twice: once as a plain JSONObject for the isRefresh flag, and once
     * through JsonUtil for the typed list.
     */
    private void refreshAdatper(String response) {
        try {
            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
            clzMap.put("list", StockDetailsInfo[].class);
            JSONObject json = new JSONObject(response);
            String isRefresh;
            // A missing or JSON-null isRefresh is treated as "0", which keeps polling on.
            if (json.isNull("isRefresh")) {
                isRefresh = "0";
            } else {
                isRefresh = json.getString("isRefresh").trim();
            }
            // clzMap tells JsonUtil to decode the "list" key as a StockDetailsInfo array.
            StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(response, clzMap).get("list");
            // An empty or missing list leaves the adapter showing the rows it already had.
            if (infos != null && infos.length > 0) {
                mAdapter.setInfos(infos);
                mAdapter.notifyDataSetChanged();

                if (mToRefresh == 2) {
                    mPage++;
                } else if (mToRefresh == 1) {
                    if (mPage > 1) {
                        mPage--;
                    }
                }
            }
            // Polling rule: an empty or "0" flag schedules exactly one more load after 5000 ms,
            // while any other value, for example "1", schedules none, so polling ends with this
            // response. Cancelling the previous timer first stops two reloads from stacking up,
            // for instance when the refresh button fires while a timer is still pending.
            if (TextUtils.isEmpty(isRefresh) || "0".equals(isRefresh)) {
                if (mRefreshTimer != null) {
                    mRefreshTimer.cancel();
                }
                mRefreshTimer = new Timer();
                mRefreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so the reload is posted
                        // to the UI thread, because loadData touches the title bar views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadData();
                            }
                        });
                    }
                }, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mTitlelayout = (TitleBarLayout) this.findViewById(R.id.title_bar);
        mTitlelayout.setTitleColor(this.getResources().getColor(R.color.white));
        // The login title is replaced a few lines later by the market name.
        mTitlelayout.setTitle(R.string.login);
        mTitlelayout.setLeftBtn(R.drawable.back, R.string.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankuaiDetailsActivity.this.finish();
            }
        });
        mTitlelayout.setTitle(mItemType.marketName);
        mTitlelayout.setRightViewGap(View.VISIBLE);
        mTitlelayout.setRefresh(R.drawable.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        mTitlelayout.setRightBtn(R.drawable.titile_search, R.string.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClick();
            }
        });

        mScrollView = (CHScrollView) this.findViewById(R.id.title_scroll);
        mListView = (ListView) this.findViewById(R.id.scroll_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's current array is copied into an ArrayList, because putExtra needs
                // a Serializable container; the tapped position goes with it.
                ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
                Collections.addAll(tables, mAdapter.getCurrentInfos());
                Intent in = new Intent(BankuaiDetailsActivity.this, OptionalDetailActivity.class);
                in.putExtra("market", tables);
                in.putExtra("position", position);
                BankuaiDetailsActivity.this.startActivity(in);
            }
        });
        mAdapter = new DaPanAndGangguAdapter(getLayoutInflater(), mScrollView);
        mListView.setAdapter(mAdapter);
        mPullToRefreshScrollView = (PullToRefreshScrollView) this.findViewById(R.id.scroll_vertical);
        // BOTH enables pull-down and pull-up, which mOnRefreshListener tells apart through
        // mToRefresh.
        mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshScrollView.setOnRefreshListener(mOnRefreshListener);

        // title init
        TextView tv = (TextView) this.findViewById(R.id.title_data1);
        // Each header is tagged with the server field it sorts by and state -1 (unsorted); onClick
        // reads and updates this tag.
        tv.setTag(new ItemState("newestValue", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data2);
        tv.setTag(new ItemState("changeRate", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data3);
        tv.setTag(new ItemState("changeValue", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data4);
        tv.setTag(new ItemState("total", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data5);
        tv.setTag(new ItemState("amount", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data6);
        tv.setTag(new ItemState("highest", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data7);
        tv.setTag(new ItemState("lowest", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data8);
        tv.setTag(new ItemState("handoff", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data9);
        tv.setTag(new ItemState("priceEarning", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data10);
        tv.setTag(new ItemState("totalValue", -1));
        tv.setOnClickListener(this);
        tv = (TextView) this.findViewById(R.id.title_data11);
        tv.setTag(new ItemState("circulatedStockValue", -1));
        tv.setOnClickListener(this);

        // listView
        mViewHolder = new ViewHolder();
        HorizontalScrollView scrollView = (HorizontalScrollView) this.findViewById(R.id.item_scroll);
        mViewHolder.shade = this.findViewById(R.id.shade);
        mViewHolder.mAnimation = AnimationUtils.loadAnimation(this, R.anim.stock_alpha);
        // Horizontal scrolling of the header CHScrollView is mirrored onto the item_scroll view
        // through smoothScrollTo.
        mScrollView.setOnScrollChangedListener(new OnScrollChangedListenerImp(scrollView));
        mViewHolder.name = (TextView) this.findViewById(R.id.item_title);
        mViewHolder.nameId = (TextView) this.findViewById(R.id.item_title2);
        mViewHolder.newest = (TextView) this.findViewById(R.id.item_data1);
        mViewHolder.change_rate = (TextView) this.findViewById(R.id.item_data2);
        mViewHolder.change_value = (TextView) this.findViewById(R.id.item_data3);
        mViewHolder.total = (TextView) this.findViewById(R.id.item_data4);
        mViewHolder.amount = (TextView) this.findViewById(R.id.item_data5);
        mViewHolder.highest = (TextView) this.findViewById(R.id.item_data6);
        mViewHolder.lowest = (TextView) this.findViewById(R.id.item_data7);
        mViewHolder.handoff = (TextView) this.findViewById(R.id.item_data8);
        mViewHolder.price_earning = (TextView) this.findViewById(R.id.item_data9);
        mViewHolder.total_value = (TextView) this.findViewById(R.id.item_data10);
        mViewHolder.circulated_stock_value = (TextView) this.findViewById(R.id.item_data11);

    }

    /**
     * Sets mToRefresh before loadData so the load knows which gesture started it.
     */
    private PullToRefreshBase.OnRefreshListener2<ScrollView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // 下拉刷新
            mToRefresh = 1;
            loadData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // 上拉加载更多
            mToRefresh = 2;
            loadData();
        }
    };

    /**
     * Bounds are set explicitly to 12 by 14 dp, because setCompoundDrawables, used in onClick,
     * draws a drawable with its own bounds instead of its intrinsic size.
     */
    private void initDrawable() {
        mDrawableUp = this.getResources().getDrawable(R.drawable.up);

        mDrawableUp.setBounds(0, 0, DisplayUtil.dip2px(this, 12), DisplayUtil.dip2px(this, 14));
        mDrawableDown = this.getResources().getDrawable(R.drawable.down);
        mDrawableDown.setBounds(0, 0, DisplayUtil.dip2px(this, 12), DisplayUtil.dip2px(this, 14));
    }

    @Override
    public void onClick(View v) {

        if (v instanceof TextView) {
            mLastTextView = mCurrentTextView;
            // Comparing ids skips the reset when the same header is tapped again, so repeated taps
            // toggle instead of restarting at -1.
            if (mLastTextView != null && mLastTextView.getId() != v.getId()) {
                ItemState iState = (ItemState) mLastTextView.getTag();
                if (iState != null) {
                    iState.state = -1;
                    mLastTextView.setTag(iState);
                    mLastTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mLastTextView.setTextColor(0xFF555555);
                }
            }
            mCurrentTextView = (TextView) v;
            ItemState itemState = (ItemState) mCurrentTextView.getTag();
            mCurrentTextView.getMeasuredHeight();
            if (itemState != null) {
                if (itemState.state == -1) {
                    itemState.state = 0;
                    mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
                } else if (itemState.state == 0) {
                    itemState.state = 1;
                    mCurrentTextView.setCompoundDrawables(null, null, mDrawableUp, null);
                } else if (itemState.state == 1) {
                    mCurrentTextView.setCompoundDrawables(null, null, mDrawableDown, null);
                    itemState.state = 0;
                }
                // The tapped header becomes the active sort and is highlighted orange before the
                // reload.
                mItemState = itemState;
                mCurrentTextView.setTag(itemState);
                mCurrentTextView.setTextColor(0xFFEE5909);
                this.mCurrentTextView.invalidate();
                mLastTextView = mCurrentTextView;
                loadData();
            }
        }
    }

    /**
     * Forwards touches to the header scroll view and returns false, so the touched view still
     * handles the event itself.
     */
    class ItemViewTouchLinstener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mScrollView.onTouchEvent(event);
            return false;
        }
    }

    /**
     * Mirrors each scroll position reported by the header CHScrollView onto the given
     * HorizontalScrollView.
     */
    class OnScrollChangedListenerImp implements CHScrollView.OnScrollChangedListener {
        HorizontalScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(HorizontalScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }

    /**
     * text is the server field name sent as element; state is -1 for unsorted, or 0 or 1 for the
     * order sent as orderBy.
     */
    class ItemState {

        String text;
        int state;

        public ItemState(String text, int state) {
            this.text = text;
            this.state = state;
        }
    }

    /**
     * Holds the detail row views and the fade animation and shade view that initView looks up.
     */
    public final class ViewHolder {
        public TextView name, nameId, newest, change_rate, change_value;
        public TextView total, amount, highest, lowest, handoff, price_earning;
        public TextView total_value, circulated_stock_value;

        public Animation mAnimation;
        public View shade;
    }

    @Override
    public void cancelRequest() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
        super.cancelRequest();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }
}
