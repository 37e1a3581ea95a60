/*
 * Shows a swipeable detail screen for the list of stock entries passed in the intent extra
 * "market", with one OptionalDetailFragment per entry in a ViewPager. A page change can come from
 * a swipe, the prev/next bars or a result from the landscape screen. Each of these goes through
 * refreshPage, which updates the title, the prev/next state and the add/remove self-choice button
 * for the entry at stockPosition. The click handlers read the shared fields isSelfChoosen and
 * stockPosition when they fire. Membership lives in SelfStockDBHelper, and setting a warning first
 * requires the entry to be a member.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.config.Constant;
import com.galvirel.cbh21mobile.ui.base.BaseFragmentActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.component.DataTransferCallback;
import com.galvirel.cbh21mobile.ui.zixuan.entity.ChartDataElement;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.OptionalDetailFragment;
import com.galvirel.cbh21mobile.ui.zixuan.view.CustomViewPager;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OptionalDetailActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, DataTransferCallback {

    /**
     * Cached result of stockTableIsExists for the shown entry; refreshPage and refreshSelfChoosen
     * set it, add/remove flip it, and it decides both the button drawable and whether the warning
     * bar opens WarningActivity directly or asks first.
     */
    private boolean isSelfChoosen = false;

    /**
     * kId, title and type mirror the shown entry; title starts empty so setStockName can fill it
     * in when the entry has no name.
     */
    private String kId = "";
    private ArrayList<StockDetailsInfo> stockTables;
    private String title = "";
    private int type;

    /**
     * Latest price snapshot; setWarning copies its newest value and change rate into the entry,
     * and a null snapshot leaves the entry as it is.
     */
    private StockBets stockBets;
    /**
     * Index into stockTables of the shown page; it is read at click time by the warning handlers
     * and sent to the landscape screen.
     */
    private int stockPosition;

    private TitleBarLayout titleBar;

    private Button leftSecondBtn;
    private SelfStockDBHelper selfStockDBHelper;

    private CustomViewPager viewPager;
    private MyFragmentPageAdapter mAdapter;

    private LinearLayout selfwarning;

    private LinearLayout prev;
    private LinearLayout next;

    private ImageView prev_img;
    private ImageView next_img;

    private TextView prev_text;
    private TextView next_text;

    /**
     * Resolved once in onCreate, before the null-list branch can call setPrevEnable/setNextEnable.
     */
    private int textEnableColor;
    private int textDisableColor;

    /**
     * Built lazily and reused; its positive button reads stockPosition when clicked, so it acts on
     * the current page even after paging.
     */
    private AlertDialog addWarningDialog;

    /**
     * Taken from the FROM_PUSH extra; when true, leaving the screen starts MainActivity.
     */
    private boolean isStockPush = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.optional_detail_activity);

        selfStockDBHelper = SelfStockDBHelper.getInstance(this);
        textEnableColor=getResources().getColor(R.color.dark_grey);
        textDisableColor=getResources().getColor(R.color.lightgrey4);
        // Runs before the intent handling because the branch below uses titleBar and the prev/next
        // views that setView looks up.
        setView();
        Intent intent = getIntent();
        Serializable serialObj = intent.getSerializableExtra("market");
        isStockPush = intent.getBooleanExtra("FROM_PUSH", false);
        MyUtil.handPushMsg(this,intent);
        // Without a "market" extra stockTables stays null, so the adapter reports zero pages and
        // refreshPage does nothing.
        if (serialObj != null) {
            stockTables = (ArrayList<StockDetailsInfo>) serialObj;
            stockPosition = intent.getIntExtra("position", 0);
            if (stockTables == null) {
                stockTables = new ArrayList<StockDetailsInfo>();
                setPrevEnable(false);
                setNextEnable(false);
                titleBar.getLeftSecondBtn().setEnabled(false);
            }
        }
        // Builds the adapter and selects stockPosition, so it has to run after the extras are
        // read.
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads membership for the shown entry and rebinds the button; it is called after a
     * successful warning result, and any exception, such as a bad index, is printed and ignored.
     */
    private void refreshSelfChoosen() {
        try {
            StockDetailsInfo st = stockTables.get(stockPosition);
            isSelfChoosen = selfStockDBHelper.stockTableIsExists(st);
            int selfChooseDrawable = isSelfChoosen ? R.drawable.subtract_selector : R.drawable.add_selector;
            leftSecondBtn.setBackgroundResource(selfChooseDrawable);
            leftSecondBtn.setOnClickListener(new SelfChooseBtnOnClick(st));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clickability, enabled state, icon and text colour change together so the bar looks the way
     * it acts.
     */
    private void setPrevEnable(boolean isEnable){
        if(isEnable){
            prev.setClickable(true);
            prev.setEnabled(true);
            prev_img.setImageResource(R.drawable.prev);
            prev_text.setTextColor(textEnableColor);
        }else{
            prev.setClickable(false);
            prev.setEnabled(false);
            prev_img.setImageResource(R.drawable.prev_disabled);
            prev_text.setTextColor(textDisableColor);
        }
    }

    private void setNextEnable(boolean isEnable){
        if(isEnable){
            next.setClickable(true);
            next.setEnabled(true);
            next_img.setImageResource(R.drawable.next);
            next_text.setTextColor(textEnableColor);
        }else{
            next.setClickable(false);
            next.setEnabled(false);
            next_img.setImageResource(R.drawable.next_disabled);
            next_text.setTextColor(textDisableColor);
        }
    }

    private void setView() {
        titleBar = (TitleBarLayout) findViewById(R.id.title_bar);
        prev = (LinearLayout) findViewById(R.id.prev);
        next = (LinearLayout) findViewById(R.id.next);
        selfwarning = (LinearLayout) findViewById(R.id.selfwarning);
        prev_img = (ImageView) findViewById(R.id.prev_img);
        next_img = (ImageView) findViewById(R.id.next_img);
        prev_text = (TextView) findViewById(R.id.prev_text);
        next_text = (TextView) findViewById(R.id.next_text);
        leftSecondBtn = titleBar.getLeftSecondBtn();
        leftSecondBtn.setVisibility(View.VISIBLE);
        leftSecondBtn.setClickable(true);
        leftSecondBtn.setText(R.string.empty);



        viewPager = (CustomViewPager) findViewById(R.id.vPager);
        // A limit of 2 keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
    }

    private void setListener() {
        // The back key also ends up in finishActvity, so both exits behave the same for
        // push-launched screens.
        titleBar.setLeftBtn(0, R.string.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActvity();
            }
        });

        titleBar.setRightBtn(0, R.string.empty, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search replaces this screen instead of stacking on it, because finish follows
                // startActivity.
                Intent in = new Intent(OptionalDetailActivity.this, OptionalSearchActivity.class);
                startActivity(in);
                finish();
            }
        });

        // A member entry goes straight to the warning screen; otherwise a dialog offers to add it
        // to the self-chosen list and then set the warning. Any exception shows a failure toast.
        selfwarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isSelfChoosen) {
                        StockDetailsInfo ySdi = stockTables.get(stockPosition);
                        setWarning(ySdi);
                    }else{
                        if(addWarningDialog==null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OptionalDetailActivity.this);
                            builder.setMessage("设置提醒需要添加当前个股为自选股。");
                            builder.setTitle("提示");
                            builder.setPositiveButton("加自选及提醒", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                StockDetailsInfo nSdi = stockTables.get(stockPosition);
                                                addToSelfChoosen(nSdi);
                                                setWarning(nSdi);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            addWarningDialog = builder.create();
                        }
                        if(!addWarningDialog.isShowing()){
                            addWarningDialog.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(OptionalDetailActivity.this,"设置提醒失败" , Toast.LENGTH_SHORT).show();
                }
            }
        });

        // setCurrentItem runs before the page listener is registered, so refreshPage is called by
        // hand for the first page.
        FragmentManager fm = getSupportFragmentManager();
        mAdapter = new MyFragmentPageAdapter(fm);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(stockPosition);
        refreshPage(stockPosition);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Patches the entry with the cached price snapshot, then opens the warning screen for it; the
     * entry object in stockTables is the one changed.
     */
    private void setWarning(StockDetailsInfo sdi) throws Exception{
        if (stockBets != null) {
            sdi.newestValue = String.valueOf(stockBets
                    .getNewestValue());
            sdi.changeRate = stockBets.getsChangeRate();
        }
        WarningActivity.start(this, sdi);

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, which includes opening the landscape, search or warning screen on
        // top.
        selfStockDBHelper.asySelfStock();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Fires on swipes and on setCurrentItem calls made after registration, keeping the title and
     * buttons in step with the pager.
     */
    @Override
    public void onPageSelected(int position) {
        refreshPage(position);
    }

    /**
     * Holds the target index fixed when refreshPage binds it. At position 0 of 3 entries, prev
     * targets -1 and next targets 1, so the range check ignores prev.
     */
    class TurnPageOnClick implements View.OnClickListener {
        private int position;

        public TurnPageOnClick(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (position >= 0 && position < stockTables.size()) {
                viewPager.setCurrentItem(position);
                // setCurrentItem also triggers onPageSelected, so refreshPage may run twice for
                // the same position; the repeat only rebinds the same values.
                refreshPage(position);
            }
        }
    }

    /**
     * Updates the title, nav bars, listeners and self-choice button for the given position. For 5
     * entries at position 2, both bars are enabled with targets 1 and 3; at position 4, next is
     * disabled and its target 5 is ignored by TurnPageOnClick.
     */
    private void refreshPage(int position) {
        if(stockTables!=null) {
            StockDetailsInfo st = stockTables.get(position);
            kId = st.marketId;
            title = st.marketName;
            type = st.type;
            isSelfChoosen = selfStockDBHelper.stockTableIsExists(st);
            stockPosition = position;
            titleBar.setTitle(title);
            titleBar.setTitleSmall(kId);
            if (position > 0) {
                setPrevEnable(true);
            } else {
                setPrevEnable(false);
            }

            if (position < stockTables.size() - 1) {
                setNextEnable(true);
            } else {
                setNextEnable(false);
            }

            // New listeners are bound on each call so the targets always neighbour the current
            // position.
            prev.setOnClickListener(new TurnPageOnClick(position - 1));
            next.setOnClickListener(new TurnPageOnClick(position + 1));
            int selfChooseDrawable = isSelfChoosen ? R.drawable.subtract_selector : R.drawable.add_selector;
            leftSecondBtn.setBackgroundResource(selfChooseDrawable);
            leftSecondBtn.setOnClickListener(new SelfChooseBtnOnClick(st));
        }
    }

    /**
     * Keeps the entry captured at bind time but reads the activity's isSelfChoosen on click, so
     * repeated taps toggle between add and remove.
     */
    class SelfChooseBtnOnClick implements View.OnClickListener {

        private StockDetailsInfo stockTable;

        public SelfChooseBtnOnClick(StockDetailsInfo st) {
            stockTable = st;
        }

        @Override
        public void onClick(View v) {
            if (isSelfChoosen) {
                removeFromSelfChoosen(stockTable);
            } else {
                addToSelfChoosen(stockTable);
            }
        }
    }

    private void removeFromSelfChoosen(StockDetailsInfo stockTable) {
      // Both add and remove refuse entries whose marketName is not yet loaded, as setStockName may
      // still fill it in.
      if(MyUtil.isInsignificant(stockTable.marketName)){
          Toast.makeText(OptionalDetailActivity.this, "请稍后再操作，数据未加载完毕", Toast.LENGTH_SHORT).show();
      }else if (selfStockDBHelper.removeStockTable(stockTable)) {
            Toast.makeText(OptionalDetailActivity.this, "已将" + stockTable.marketName + "("
                    + stockTable.marketId + ")从自选股删除", Toast.LENGTH_SHORT).show();
            isSelfChoosen = false;
            titleBar.getLeftSecondBtn().setBackgroundResource(R.drawable.add_selector);
            List<String> deletedTags = new ArrayList<String>();
            // The push tag is built as "stock_" + marketId + "_" + type, e.g. marketId 600000 with
            // type 1 gives "stock_600000_1".
            deletedTags.add("stock_" + stockTable.marketId + "_" + stockTable.type);
            PushManager.delTags(getApplicationContext(), deletedTags);
        }
    }

    private void addToSelfChoosen(StockDetailsInfo stockTable) {
        if(MyUtil.isInsignificant(stockTable.marketName)){
            Toast.makeText(OptionalDetailActivity.this, "请稍后再操作，数据未加载完毕", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(OptionalDetailActivity.this, "已将" + stockTable.marketName + "("
                    + stockTable.marketId + ")加入自选股", Toast.LENGTH_SHORT).show();
            selfStockDBHelper.insert(stockTable);
            isSelfChoosen = true;
            titleBar.getLeftSecondBtn().setBackgroundResource(R.drawable.subtract_selector);
        }
    }

    /**
     * Only replaces a missing title (empty or "--"). It also backfills the shown entry's blank
     * marketName, which lets add/remove get past their not-loaded check.
     */
    public void setStockName(String stockName){
        if(TextUtils.isEmpty(title) || "--".equals(title)){
            title = stockName;

            titleBar.setTitle(title);
            try{
                if(!MyUtil.isInsignificant(stockName)&&stockTables != null){
                    StockDetailsInfo sdi = stockTables.get(stockPosition);
                    if(MyUtil.isInsignificant(sdi.marketName)){
                        sdi.marketName = stockName;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Page count follows stockTables and is zero while it is null; each page is built from the
     * entry at the same index.
     */
    public class MyFragmentPageAdapter extends FragmentPagerAdapter {

        public MyFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return (null != stockTables) ? stockTables.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            StockDetailsInfo st = stockTables.get(position);
            // Each fragment gets the pager as well as the entry's id, name and type.
            OptionalDetailFragment frag = OptionalDetailFragment.newInstance(st.marketId, st.marketName, st.type);
            frag.setViewPager(viewPager);
            return frag;
        }
    }

    @Override
    public void switchScreen(StockBets stockBets, int checkedButtonId) {
        Intent in = new Intent(OptionalDetailActivity.this, OptionalDetailActivityLandscape.class);
        in.putExtra("market", stockTables);
        in.putExtra("position", stockPosition);
        in.putExtra("stockBets", stockBets);
        in.putExtra("checkedButtonId", checkedButtonId);
        // The landscape screen gets the whole list and the current position, so it can page on its
        // own and hand back a new position through SWITCH_SCREEN_RESULT_CODE.
        startActivityForResult(in, Constant.SWITCH_SCREEN_REQUEST_CODE);
    }

    @Override
    public void switchScreen(int checkedButtonId) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is matched alone, whatever the request code. The returned list and
        // position replace the current ones, and a missing stockBets keeps the previous snapshot.
        if (Constant.SWITCH_SCREEN_RESULT_CODE == resultCode) {
            if (data != null) {
                try {
                    stockTables = (ArrayList<StockDetailsInfo>) data.getSerializableExtra("market");
                    stockPosition = data.getIntExtra("position", 0);
                    StockBets sb = (StockBets) data.getSerializableExtra("stockBets");
                    if (sb != null) {
                        stockBets = sb;
                    }

                    // The list and position may both have changed, so the pager is moved and
                    // refreshPage called explicitly.
                    viewPager.setCurrentItem(stockPosition);
                    refreshPage(stockPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Constant.SET_WARNING_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            refreshSelfChoosen();
        }
    }

    @Override
    public void turnPage(int turnTo) {

    }

    @Override
    public void finishUpPartRefresh() {

    }

    @Override
    public void finishDownPartRefresh() {

    }

    @Override
    public void finishPriceInfoRefresh() {
    }

    /**
     * Stores the snapshot that setWarning copies from; a landscape result without a snapshot
     * leaves this value in place.
     */
    public void setStockBets(StockBets stockBets) {
        this.stockBets = stockBets;
    }

    @Override
    public void resetPriceInfo(ChartDataElement chartDataElement) {
    }

    @Override
    public void resumePriceInfo() {
    }

    @Override
    public void notifyTx(boolean ifnot, long duration) {
    }

    @Override
    public void updateOrdersData(TimeChartData tcd) {
    }

    @Override
    public TimeChartData getOrdersData() {
        return null;
    }
    @Override
    public void onBackPressed() {
        // Routed through finishActvity so a screen opened from a push notification returns to
        // MainActivity.
        finishActvity();
    }

    /**
     * For push launches, MainActivity is started before finishing so the user lands in the app;
     * both branches apply the back animation after finish.
     */
    private void finishActvity(){
        if (isStockPush){
            Intent it = new Intent(OptionalDetailActivity.this, MainActivity.class);
            startActivity(it);
            finish();
            MyUtil.setBackActivityAnimation(this);
        }else{
            finish();
            MyUtil.setBackActivityAnimation(this);
        }
    }

}
