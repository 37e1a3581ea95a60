/*
 * Shows a quote panel for one instrument. It reads an id, a display type and an optional StockBets
 * snapshot from its arguments, draws the snapshot into one of two tables, and fetches it with a
 * Volley POST when none was passed. When type is 0 the market table is filled and the detail
 * sections are hidden. Otherwise it fills the stock table, the money-flow figures, four order-size
 * bars and a trade-detail list, and the list comes from a second request. A connectivity receiver,
 * active between onResume and onPause, uses the inherited isDataRefreshed and isPauseAutoUpdate
 * flags to decide when a reconnect calls reloadData.
 */
package com.galvirel.cbh21mobile.ui.zixuan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.network.JsonParser;
import com.galvirel.cbh21mobile.ui.common.view.NoScrollListVew;
import com.galvirel.cbh21mobile.ui.zixuan.entity.StockBets;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TransactionDetail;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.RequestParamsUtil;

import java.util.List;
import java.util.Map;

public class HandicapFragment extends StockInfoFragment {
    /**
     * Label texts for the money-flow row; setStockBetsData picks one by the sign of the main net
     * inflow, and the zero case reuses the inflow label.
     */
    private static final String NET_IN_FLOW = "主力净流入";
    private static final String NET_OUT_FLOW = "主力净流出";
    /**
     * Table used when type is not 0; it is made visible in setStockBetsData and is never hidden
     * again in this class.
     */
    private TableLayout data1_stock;
    private TextView line1_col1_stock, line1_col2_stock, line2_col1_stock,
            line2_col2_stock, line3_col1_stock, line3_col2_stock,
            line4_col1_stock, line4_col2_stock, line5_col1_stock,
            line5_col2_stock, line6_col1_stock, line6_col2_stock,
            line7_col1_stock, line7_col2_stock, line8_col1_stock,
            line8_col2_stock, line9_col1_stock, line9_col2_stock,
            line10_col1_stock, line10_col2_stock, line11_col1_stock,
            line11_col2_stock;

    private TableLayout data1_market;
    private TextView line1_col1_market, line1_col2_market, line2_col1_market,
            line2_col2_market, line3_col1_market, line3_col2_market,
            line4_col1_market, line4_col2_market, line5_col1_market,
            line5_col2_market, line6_col1_market, line6_col2_market,
            line7_col1_market, line7_col2_market, line8_col1_market;

    /**
     * Each pair of bars shows one order size (huge, big, middle, small); only one bar of a pair
     * holds progress at a time, set by updateOrderColumns.
     */
    private ProgressBar up_column1, down_column1, up_column2, down_column2,
            up_column3, down_column3, up_column4, down_column4;
    private TextView up_label1, down_label1, up_label2, down_label2, up_label3,
            down_label3, up_label4, down_label4;
    private TextView inflow, outflow, in_or_out_label, in_or_out_flow;
    private NoScrollListVew transaction_detial_list;

    private TextView title2;
    private LinearLayout data2;
    private TextView title3;
    private LinearLayout data3;
    private View seperator3_3;

    private RequestQueue requestQueue;

    /**
     * Stays empty until onCreateView reads the arguments, so a request sent before that carries an
     * empty id.
     */
    private String kId = "";
    private Activity activity;
    /**
     * Holds whichever request was built last; the general and detail requests both write it.
     */
    private BasePostRequest request;
    /**
     * Replaced by each detail response; the adapter reads this field directly, so the list shows
     * the latest parsed list after a notify.
     */
    private List<TransactionDetail> transactionDetails;
    private TransactionDetailAdapter adapter;

    private LinearLayout loading;
    private LinearLayout content;
    private TextView tv_tips;

    private Drawable up_arrow, down_arrow;
    private int upColor, downColor, neutralColor;
    /**
     * 0 selects the market layout; any other value selects the stock-detail layout, and
     * requestGeneralData only chains a detail request when it is exactly 1.
     */
    private int type;

    /**
     * Set by setStockBetsData in the detail branch; true when the newest price is not above zero,
     * which blocks the chained detail request.
     */
    private boolean isSuspended = false;

    /**
     * Puts the factory values into the argument Bundle, which Android keeps when it recreates the
     * fragment; onCreateView reads them back under the same three keys.
     */
    public static HandicapFragment newInstance(String kId, int type, StockBets sb) {
        HandicapFragment fragment = new HandicapFragment();
        Bundle args = new Bundle();
        args.putString("kId", kId);
        args.putInt("type", type);
        args.putSerializable("stockBets", sb);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Colours and arrow drawables are resolved once here, so every later render reuses them
        // without touching resources again.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        requestQueue = CBH21Application.getInstance().getRequestQueue();
        upColor = getResources().getColor(R.color.up_deep);
        downColor = getResources().getColor(R.color.down_deep2);
        neutralColor = getResources().getColor(R.color.black);
        upColor2 = getResources().getColor(R.color.up_deep);
        // The net-flow row uses this second pair; its up colour shares the resource of upColor,
        // but its down colour comes from a different resource than downColor.
        downColor2 = getResources().getColor(R.color.blue_light);
        up_arrow = getResources().getDrawable(R.drawable.raise);
        down_arrow = getResources().getDrawable(R.drawable.slide);
    }

    /**
     * loading, noData and showData each make exactly one of the loading, content and tip views
     * visible.
     */
    private void loading() {
        loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        tv_tips.setVisibility(View.GONE);
    }

    /**
     * Only a failure with the network up marks the data as refreshed; after a failure while
     * offline the flag stays as it was, so the connectivity receiver can reload once a network
     * appears.
     */
    private void noData() {
        String tips = "";
        if (MyUtil.hasInternet(activity)) {
            tips = "没有相关数据";
            isDataRefreshed = true;
        } else {
            tips = "未连接网络";
        }
        loading.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        tv_tips.setText(tips);
        tv_tips.setVisibility(View.VISIBLE);
    }

    private void showData() {
        loading.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        tv_tips.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read again on each view creation, so a recreated view starts from the
        // snapshot passed to newInstance rather than from a newer one received later.
        if (getArguments() != null) {
            kId = getArguments().getString("kId");
            type = getArguments().getInt("type");
            mSb = (StockBets) getArguments().getSerializable("stockBets");
        }

        View view = inflater.inflate(R.layout.handicap_fragment, container,
                false);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        content = (LinearLayout) view.findViewById(R.id.content);
        tv_tips = (TextView) view.findViewById(R.id.tv_tips);

        data1_stock = (TableLayout) view.findViewById(R.id.data1_stock);
        data1_market = (TableLayout) view.findViewById(R.id.data1_market);

        // 表1
        line1_col1_stock = (TextView) view.findViewById(R.id.line1_col1_stock);
        line1_col2_stock = (TextView) view.findViewById(R.id.line1_col2_stock);
        line2_col1_stock = (TextView) view.findViewById(R.id.line2_col1_stock);

        line2_col2_stock = (TextView) view.findViewById(R.id.line2_col2_stock);
        line3_col1_stock = (TextView) view.findViewById(R.id.line3_col1_stock);
        line3_col2_stock = (TextView) view.findViewById(R.id.line3_col2_stock);

        line4_col1_stock = (TextView) view.findViewById(R.id.line4_col1_stock);
        line4_col2_stock = (TextView) view.findViewById(R.id.line4_col2_stock);
        line5_col1_stock = (TextView) view.findViewById(R.id.line5_col1_stock);

        line5_col2_stock = (TextView) view.findViewById(R.id.line5_col2_stock);
        line6_col1_stock = (TextView) view.findViewById(R.id.line6_col1_stock);
        line6_col2_stock = (TextView) view.findViewById(R.id.line6_col2_stock);

        line7_col1_stock = (TextView) view.findViewById(R.id.line7_col1_stock);
        line7_col2_stock = (TextView) view.findViewById(R.id.line7_col2_stock);
        line8_col1_stock = (TextView) view.findViewById(R.id.line8_col1_stock);

        line8_col2_stock = (TextView) view.findViewById(R.id.line8_col2_stock);
        line9_col1_stock = (TextView) view.findViewById(R.id.line9_col1_stock);
        line9_col2_stock = (TextView) view.findViewById(R.id.line9_col2_stock);

        line10_col1_stock = (TextView) view
                .findViewById(R.id.line10_col1_stock);
        line10_col2_stock = (TextView) view
                .findViewById(R.id.line10_col2_stock);
        line11_col1_stock = (TextView) view
                .findViewById(R.id.line11_col1_stock);

        line11_col2_stock = (TextView) view
                .findViewById(R.id.line11_col2_stock);

        // 表2

        line1_col1_market = (TextView) view
                .findViewById(R.id.line1_col1_market);
        line1_col2_market = (TextView) view
                .findViewById(R.id.line1_col2_market);
        line2_col1_market = (TextView) view
                .findViewById(R.id.line2_col1_market);

        line2_col2_market = (TextView) view
                .findViewById(R.id.line2_col2_market);
        line3_col1_market = (TextView) view
                .findViewById(R.id.line3_col1_market);
        line3_col2_market = (TextView) view
                .findViewById(R.id.line3_col2_market);

        line4_col1_market = (TextView) view
                .findViewById(R.id.line4_col1_market);
        line4_col2_market = (TextView) view
                .findViewById(R.id.line4_col2_market);
        line5_col1_market = (TextView) view
                .findViewById(R.id.line5_col1_market);

        line5_col2_market = (TextView) view
                .findViewById(R.id.line5_col2_market);
        line6_col1_market = (TextView) view
                .findViewById(R.id.line6_col1_market);
        line6_col2_market = (TextView) view
                .findViewById(R.id.line6_col2_market);

        line7_col1_market = (TextView) view
                .findViewById(R.id.line7_col1_market);
        line7_col2_market = (TextView) view
                .findViewById(R.id.line7_col2_market);
        line8_col1_market = (TextView) view
                .findViewById(R.id.line8_col1_market);

        // 买卖成交量比
        up_column1 = (ProgressBar) view.findViewById(R.id.up_column1);
        up_label1 = (TextView) view.findViewById(R.id.up_label1);
        down_column1 = (ProgressBar) view.findViewById(R.id.down_column1);
        down_label1 = (TextView) view.findViewById(R.id.down_label1);

        up_column2 = (ProgressBar) view.findViewById(R.id.up_column2);
        up_label2 = (TextView) view.findViewById(R.id.up_label2);
        down_column2 = (ProgressBar) view.findViewById(R.id.down_column2);
        down_label2 = (TextView) view.findViewById(R.id.down_label2);

        up_column3 = (ProgressBar) view.findViewById(R.id.up_column3);
        up_label3 = (TextView) view.findViewById(R.id.up_label3);
        down_column3 = (ProgressBar) view.findViewById(R.id.down_column3);
        down_label3 = (TextView) view.findViewById(R.id.down_label3);

        up_column4 = (ProgressBar) view.findViewById(R.id.up_column4);
        up_label4 = (TextView) view.findViewById(R.id.up_label4);
        down_column4 = (ProgressBar) view.findViewById(R.id.down_column4);
        down_label4 = (TextView) view.findViewById(R.id.down_label4);

        // 资金流向
        inflow = (TextView) view.findViewById(R.id.inflow);
        outflow = (TextView) view.findViewById(R.id.outflow);
        in_or_out_label = (TextView) view.findViewById(R.id.in_or_out_label);
        in_or_out_flow = (TextView) view.findViewById(R.id.in_or_out_flow);

        // 成交明细
        transaction_detial_list = (NoScrollListVew) view
                .findViewById(R.id.transaction_detial_list);

        title2 = (TextView) view.findViewById(R.id.title2);
        data2 = (LinearLayout) view.findViewById(R.id.data2);
        title3 = (TextView) view.findViewById(R.id.title3);
        data3 = (LinearLayout) view.findViewById(R.id.data3);
        seperator3_3 = view.findViewById(R.id.seperator3_3);

        // With no snapshot the panel stays in the loading state until the request answers; with
        // one, it is drawn at once and marked refreshed so the connectivity receiver does not
        // fetch it again.
        if (mSb == null) {
            requestGeneralData();
        } else {
            isDataRefreshed = true;
            setStockBetsData(mSb);
        }

        return view;
    }

    /**
     * Shared placeholder for missing values: it resets the colour as well, so a cell coloured by
     * an earlier render does not keep its up or down tint.
     */
    private void invalidTextView(TextView textView) {
        textView.setTextColor(neutralColor);
        textView.setText("--");
    }

    /**
     * Renders a snapshot into the table chosen by type. Order counts and the outer and inner dish
     * values come from the inherited mFragmentDtc when it has order data; otherwise the counts
     * stay 0 and both dish texts stay empty, which shows as placeholders.
     */
    private void setStockBetsData(StockBets sb) {
        float yesterdayPrice = sb.getYesterdayPrice();
        long huge = 0, big = 0, middle = 0, small = 0;
        String outerDish = "", innerDish = "";
        if (mFragmentDtc != null && mFragmentDtc.getOrdersData() != null) {
            huge = mFragmentDtc.getOrdersData().getHugeOrder();
            big = mFragmentDtc.getOrdersData().getBigOrder();
            middle = mFragmentDtc.getOrdersData().getMiddleOrder();
            small = mFragmentDtc.getOrdersData().getSmallOrder();

            // The snapshot's own outer dish value wins; the order data is used only when
            // MyUtil.isInsignificant flags the snapshot value.
            if (MyUtil.isInsignificant(sb.getOuterDish())) {
                outerDish = mFragmentDtc.getOrdersData().getOuterDish();
            } else {
                outerDish = sb.getOuterDish();
            }

            if (MyUtil.isInsignificant(sb.getInnerDish())) {
                innerDish = mFragmentDtc.getOrdersData().getInnerDish();
            } else {
                innerDish = sb.getInnerDish();
            }
        }
        // Market layout: prices are coloured against yesterday's close, and the line4 second
        // column is always a placeholder in this branch.
        if (type == 0) {
            // 行情
            data1_market.setVisibility(View.VISIBLE);
            hideDetailLayouts();

            // Example: a newest price of 10.5 against a close of 10.0 is coloured upColor; 9.8
            // would be downColor; exactly 10.0 would be neutral.
            compareAndAsign(sb.getNewestValue(), yesterdayPrice,
                    line1_col1_market);
            compareChangeValueAndAsign(sb.getChangeValue(),
                    sb.getsChangeRate(), line1_col2_market);
            compareAndAsign(sb.getTodayPrice(), yesterdayPrice,
                    line2_col1_market);
            checkAndSetTextView(line2_col2_market,
                    String.valueOf(sb.getYesterdayPrice()));
            compareAndAsign(sb.getHeightPrice(), yesterdayPrice,
                    line3_col1_market);
            compareAndAsign(sb.getLowPrice(), yesterdayPrice,
                    line3_col2_market);
            checkAndSetTextView(line4_col1_market, sb.getQuantityRatio());
            invalidTextView(line4_col2_market);
            checkAndSetTextView(line5_col1_market, sb.getsVolume());
            checkAndSetTextView(line5_col2_market, sb.getsVolumePrice());
            // The colour is set before the value, so a placeholder still overrides it with the
            // neutral colour when the value is missing.
            line6_col1_market.setTextColor(upColor);
            checkAndSetTextView(line6_col1_market, outerDish);
            line6_col2_market.setTextColor(downColor);
            checkAndSetTextView(line6_col2_market, innerDish);
            line7_col1_market.setTextColor(upColor);
            checkAndSetTextView(line7_col1_market, sb.getChangeUpValue());
            checkAndSetTextView(line7_col2_market, sb.getSameDish());
            line8_col1_market.setTextColor(downColor);
            checkAndSetTextView(line8_col1_market, sb.getChangeDownValue());
        } else {
            // 详情
            data1_stock.setVisibility(View.VISIBLE);

            // A newest price above zero is treated as trading; zero or below takes the suspended
            // branch, which shows placeholders and hides the detail sections.
            if (sb.getNewestValue() > 0) {
                isSuspended = false;
                compareAndAsign(sb.getNewestValue(), yesterdayPrice,
                        line1_col1_stock);
                compareChangeValueAndAsign(sb.getChangeValue(),
                        sb.getsChangeRate(), line1_col2_stock);
                // Passes the change value as both the colour source and the shown number, so this
                // cell shows the change coloured by its own sign.
                compareChangeValueAndAsign(sb.getChangeValue(),
                        sb.getChangeValue(), line2_col1_stock);
                checkAndSetTextView(line2_col2_stock, sb.getsTurnOverRate());
                compareAndAsign(sb.getHeightPrice(), yesterdayPrice,
                        line3_col1_stock);
                compareAndAsign(sb.getLowPrice(), yesterdayPrice,
                        line3_col2_stock);
                checkAndSetTextView(line4_col1_stock, sb.getsVolume());
                checkAndSetTextView(line4_col2_stock, sb.getsVolumePrice());

                line6_col1_stock.setTextColor(upColor);
                checkAndSetTextView(line6_col1_stock, outerDish);
                line6_col2_stock.setTextColor(downColor);
                checkAndSetTextView(line6_col2_stock, innerDish);

                // 资金流向
                inflow.setText(sb.getMainIn());
                outflow.setText(sb.getMainOut());
                if (sb.getMainNetIn() > 0) {
                    in_or_out_label.setText(NET_IN_FLOW);
                    in_or_out_flow.setTextColor(upColor2);
                    in_or_out_flow.setText(String.valueOf(sb.getMainNetIn()));
                } else if (sb.getMainNetIn() < 0) {
                    in_or_out_label.setText(NET_OUT_FLOW);
                    in_or_out_flow.setTextColor(downColor2);
                    in_or_out_flow.setText(String.valueOf(Math.abs(sb
                            .getMainNetIn())));
                } else {
                    in_or_out_label.setText(NET_IN_FLOW);
                    in_or_out_flow.setTextColor(neutralColor);
                    in_or_out_flow.setText(String.valueOf(sb.getMainNetIn()));
                }

                // Bars and the detail request run only for a trading stock; a suspended one keeps
                // whatever the bars and list showed before.
                updateOrderColumns(huge, big, middle, small);
                requestDetailData();
                showDetailLayouts();
            } else {
                isSuspended = true;
                invalidTextView(line1_col1_stock);
                invalidTextView(line1_col2_stock);
                invalidTextView(line2_col1_stock);
                invalidTextView(line2_col2_stock);
                invalidTextView(line3_col1_stock);
                invalidTextView(line3_col2_stock);
                invalidTextView(line4_col1_stock);
                invalidTextView(line4_col2_stock);
                invalidTextView(line6_col1_stock);
                invalidTextView(line6_col2_stock);

                hideDetailLayouts();
            }
            // Limit prices and the ratio rows below are filled whether or not the stock is
            // suspended; the limits arrive as text and are parsed with MyUtil.parseFloat before
            // they are compared with yesterday's close.
            compareAndAsign(MyUtil.parseFloat(sb.getUpStop()), yesterdayPrice,
                    line5_col1_stock);
            compareAndAsign(MyUtil.parseFloat(sb.getDownStop()), yesterdayPrice,
                    line5_col2_stock);
            checkAndSetTextView(line7_col1_stock, sb.getQuantityRatio());
            checkAndSetTextView(line7_col2_stock, sb.getEarningsThree());
            checkAndSetTextView(line8_col1_stock, sb.getPeRatioA());
            checkAndSetTextView(line8_col2_stock, sb.getPeRatioB());
            checkAndSetTextView(line9_col1_stock, sb.getNetAsset());
            checkAndSetTextView(line9_col2_stock, sb.getPbRatio());
            checkAndSetTextView(line10_col1_stock, sb.getTotalStock());
            checkAndSetTextView(line10_col2_stock, sb.getTotalPrice());
            checkAndSetTextView(line11_col1_stock, sb.getFlowOfEquity());
            checkAndSetTextView(line11_col2_stock, sb.getFlowPrice());
        }
        // Switches to the content view for both layouts, even when every cell ended up as a
        // placeholder.
        showData();
    }

    /**
     * The second and third sections and their separator are shown only for a trading stock in the
     * detail layout.
     */
    private void showDetailLayouts() {
        title2.setVisibility(View.VISIBLE);
        data2.setVisibility(View.VISIBLE);
        title3.setVisibility(View.VISIBLE);
        data3.setVisibility(View.VISIBLE);
        seperator3_3.setVisibility(View.VISIBLE);
    }

    private void hideDetailLayouts() {
        title2.setVisibility(View.GONE);
        data2.setVisibility(View.GONE);
        title3.setVisibility(View.GONE);
        data3.setVisibility(View.GONE);
        seperator3_3.setVisibility(View.GONE);
    }

    /**
     * Scales each of the four signed order values against the largest absolute value, in
     * thousandths. Example: huge 500, big -2000, middle 100, small 0 gives max 2000, so the huge
     * bar gets 250, the big down bar 1000, the middle bar 50, and the small bars are cleared.
     */
    public void updateOrderColumns(long huge, long big, long middle, long small) {
        // max is a double, so the divisions below are floating point; when all four values are 0,
        // each ratio is 0/0, which is NaN, and casting NaN to int gives 0.
        double max = Math.abs(huge);
        if (max < Math.abs(big)) {
            max = Math.abs(big);
        }
        if (max < Math.abs(middle)) {
            max = Math.abs(middle);
        }
        if (max < Math.abs(small)) {
            max = Math.abs(small);
        }
        int huge_pg = (int) ((Math.abs(huge) / max) * 1000);
        // A positive value fills the up bar and shows its number on the down-side label; a
        // negative value does the reverse. The opposite bar is cleared in each branch so no
        // progress from an earlier call remains on it.
        if (huge > 0) {
            up_column1.setProgress(huge_pg);
            down_column1.setProgress(0);
            up_label1.setVisibility(View.INVISIBLE);
            down_label1.setVisibility(View.VISIBLE);
            down_label1.setText(String.valueOf(huge));
        } else if (huge == 0) {
            up_column1.setProgress(0);
            down_column1.setProgress(0);
            down_label1.setVisibility(View.VISIBLE);
            up_label1.setVisibility(View.INVISIBLE);
            down_label1.setText("0");
        } else {
            down_column1.setProgress(huge_pg);
            up_column1.setProgress(0);
            down_label1.setVisibility(View.INVISIBLE);
            up_label1.setVisibility(View.VISIBLE);
            up_label1.setText(String.valueOf(huge));
        }

        int big_pg = (int) ((Math.abs(big) / max) * 1000);
        if (big > 0) {
            up_column2.setProgress(big_pg);
            down_column2.setProgress(0);
            up_label2.setVisibility(View.INVISIBLE);
            down_label2.setVisibility(View.VISIBLE);
            down_label2.setText(String.valueOf(big));
        } else if (big == 0) {
            up_column2.setProgress(0);
            down_column2.setProgress(0);
            down_label2.setVisibility(View.VISIBLE);
            up_label2.setVisibility(View.INVISIBLE);
            down_label2.setText("0");
        } else {
            down_column2.setProgress(big_pg);
            up_column2.setProgress(0);
            down_label2.setVisibility(View.INVISIBLE);
            up_label2.setVisibility(View.VISIBLE);
            up_label2.setText(String.valueOf(big));
        }

        int middle_pg = (int) ((Math.abs(middle) / max) * 1000);
        if (middle > 0) {
            up_column3.setProgress(middle_pg);
            down_column3.setProgress(0);
            up_label3.setVisibility(View.INVISIBLE);
            down_label3.setVisibility(View.VISIBLE);
            down_label3.setText(String.valueOf(middle));
        } else if (middle == 0) {
            up_column3.setProgress(0);
            down_column3.setProgress(0);
            down_label3.setVisibility(View.VISIBLE);
            up_label3.setVisibility(View.INVISIBLE);
            down_label3.setText("0");
        } else {
            down_column3.setProgress(middle_pg);
            up_column3.setProgress(0);
            down_label3.setVisibility(View.INVISIBLE);
            up_label3.setVisibility(View.VISIBLE);
            up_label3.setText(String.valueOf(middle));
        }

        int small_pg = (int) ((Math.abs(small) / max) * 1000);
        if (small > 0) {
            up_column4.setProgress(small_pg);
            down_column4.setProgress(0);
            up_label4.setVisibility(View.INVISIBLE);
            down_label4.setVisibility(View.VISIBLE);
            down_label4.setText(String.valueOf(small));
        } else if (small == 0) {
            up_column4.setProgress(0);
            down_column4.setProgress(0);
            down_label4.setVisibility(View.VISIBLE);
            up_label4.setVisibility(View.INVISIBLE);
            down_label4.setText("0");
        } else {
            down_column4.setProgress(small_pg);
            up_column4.setProgress(0);
            down_label4.setVisibility(View.INVISIBLE);
            up_label4.setVisibility(View.VISIBLE);
            up_label4.setText(String.valueOf(small));
        }
    }

    /**
     * Fetches the snapshot for the current type and id. On success it draws the data, tells the
     * inherited pull-to-refresh it has finished and marks the data refreshed; on failure it shows
     * the tip view and also ends the refresh.
     */
    public void requestGeneralData() {
        // The loading state is shown before the request is queued, so the old content is hidden
        // for the whole round trip.
        loading();
        Map<String, String> params = RequestParamsUtil.getStockBetsRequestParams(type, kId);
        request = new BasePostRequest(activity, "http://api.finance.example/api.php?m=stockBets/stockBets.smpauth",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                mSb = JsonParser.parseStockBets(response);
                setStockBetsData(mSb);
                showData();
                // Reads isSuspended only after setStockBetsData has updated it for this response,
                // so a suspended stock does not ask for trade details.
                if (!isSuspended && 1 == type) {
                    requestDetailData();
                }
                finishDownPartRefresh();
                isDataRefreshed = true;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                noData();
                finishDownPartRefresh();
            }
        });
        request.setParams(params);
        // Tagging with the fragment lets onDestroy cancel this request together with any pending
        // detail request.
        request.setTag(this);
        requestQueue.add(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the pause flag here lets a connectivity change that arrives while the fragment
        // is in the foreground trigger a reload.
        isPauseAutoUpdate = false;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering here and unregistering in onPause keeps the two calls paired; Android throws
        // when unregistering a receiver that is not registered.
        getActivity().registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPauseAutoUpdate = true;
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every queued request tagged with this fragment, so no response callback
            // touches the views after the fragment is destroyed.
            requestQueue.cancelAll(this);
        }
    }

    /**
     * Reloads on a connectivity broadcast only when a network is available, the data has not been
     * refreshed yet and the fragment is not paused.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if ((info != null && info.isAvailable()) && !isDataRefreshed && !isPauseAutoUpdate) {
                reloadData();
            }
        }

    };

    /**
     * Requests trade details for the current id; the response replaces transactionDetails and
     * refreshes the list, and an error is only printed, leaving the previous list in place.
     */
    private void requestDetailData() {
        // The second argument is a fixed 2, passed to the request-param helper for every detail
        // request.
        Map<String, String> params2 = RequestParamsUtil.getFiveAndDetailRequestParams(kId, 2);
        request = new BasePostRequest(activity, "http://api.finance.example/api.php?m=fiveAndDetail/fiveAndDetail.smpauth",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                transactionDetails = JsonParser.parseTransactionDetail(response);
                refreshDetail();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.setParams(params2);
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Creates the adapter on the first detail response, attaches it to the current list view when
     * it is not yet attached, and otherwise only notifies it, because the adapter reads the field,
     * which each response replaces.
     */
    private void refreshDetail() {
        if (adapter == null) {
            adapter = new TransactionDetailAdapter();
        }
        if (transaction_detial_list.getAdapter() != adapter) {
            transaction_detial_list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter that reads the outer transactionDetails field rather than holding its own copy;
     * refreshDetail first attaches it after that field has been set by a response, so getCount has
     * a list to read.
     */
    private class TransactionDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactionDetails.size();
        }

        @Override
        public Object getItem(int position) {
            return transactionDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getCount() == 0) {
                return null;
            }

            // Reuses the holder stored in the recycled row's tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.transaction_detail_item, null);
                holder.tv_col1 = (TextView) convertView.findViewById(R.id.tv_col1);
                holder.tv_col2 = (TextView) convertView.findViewById(R.id.tv_col2);
                holder.iv_col2 = (ImageView) convertView.findViewById(R.id.iv_col2);
                holder.tv_col3 = (TextView) convertView.findViewById(R.id.tv_col3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TransactionDetail td = transactionDetails.get(position);
            holder.tv_col1.setText(td.getOne());

            float immePrice = td.getTwo();

            // The trade price is coloured against mSb's yesterday price, so mSb must already be
            // set when rows are drawn.
            if (immePrice > mSb.getYesterdayPrice()) {
                holder.tv_col2.setTextColor(upColor);
            } else if (immePrice < mSb.getYesterdayPrice()) {
                holder.tv_col2.setTextColor(downColor);
            } else {
                holder.tv_col2.setTextColor(neutralColor);
            }

            holder.tv_col2.setText(td.getsTwo());

            // The arrow compares each trade with the row above it; the first row has nothing above
            // it and so gets no arrow.
            int rs = largerThanPreviousImmePrice(position, immePrice);
            if (rs == 1) {
                holder.iv_col2.setImageDrawable(up_arrow);
                holder.iv_col2.setVisibility(View.VISIBLE);
            } else if (rs == -1) {
                holder.iv_col2.setImageDrawable(down_arrow);
                holder.iv_col2.setVisibility(View.VISIBLE);
            } else {
                holder.iv_col2.setVisibility(View.INVISIBLE);
            }
            // The volume column is coloured only by the sign of the price type, not by the price
            // itself.
            if (td.getPriceType() > 0) {
                holder.tv_col3.setTextColor(upColor);
            } else if (td.getPriceType() < 0) {
                holder.tv_col3.setTextColor(downColor);
            } else {
                holder.tv_col3.setTextColor(neutralColor);
            }
            holder.tv_col3.setText(String.valueOf(td.getThree()));

            return convertView;
        }

    }

    /**
     * Row cache holding the four child views of one transaction row, stored in the row's tag.
     */
    private class ViewHolder {
        TextView tv_col1;
        TextView tv_col2;
        ImageView iv_col2;
        TextView tv_col3;
    }

    /**
     * Returns 1 when the price is above the previous row's price, -1 when it is below, and 0 when
     * it is equal, at position 0 or out of range. Example: 10.6 after 10.5 gives 1, and the row
     * shows the up arrow.
     */
    private int largerThanPreviousImmePrice(int position, float thisPrice) {
        if (position > 0 && position < transactionDetails.size()) {
            float previousPrice = transactionDetails.get(position - 1).getTwo();
            if (thisPrice > previousPrice) {
                return 1;
            } else if (thisPrice < previousPrice) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Hides the whole root view when the menu is not visible, so an off-screen page in a pager
     * does not show stale content.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lets the host push a new snapshot; the superclass stores it and this fragment redraws at
     * once with the current type.
     */
    @Override
    public void setStockBets(StockBets sb) {
        super.setStockBets(sb);
        setStockBetsData(sb);
    }

    /**
     * Colours the cell by the sign of the change and shows the given number as text; the overload
     * below takes text that is already formatted.
     */
    private void compareChangeValueAndAsign(float changeValue, float value, TextView textView) {
        if (changeValue > 0) {
            textView.setTextColor(upColor);
        } else if (changeValue < 0) {
            textView.setTextColor(downColor);
        } else {
            textView.setTextColor(neutralColor);
        }

        checkAndSetTextView(textView, String.valueOf(value));
    }

    private void compareChangeValueAndAsign(float changeValue, String value, TextView textView) {
        if (changeValue > 0) {
            textView.setTextColor(upColor);
        } else if (changeValue < 0) {
            textView.setTextColor(downColor);
        } else {
            textView.setTextColor(neutralColor);
        }

        checkAndSetTextView(textView, value);
    }

    /**
     * Colours the cell by comparing a price with a reference, normally yesterday's close, then
     * shows the price through checkAndFillZero.
     */
    private void compareAndAsign(float compareFrom, float compareTo, TextView textView) {
        if (compareFrom > compareTo) {
            textView.setTextColor(upColor);
        } else if (compareFrom < compareTo) {
            textView.setTextColor(downColor);
        } else {
            textView.setTextColor(neutralColor);
        }

        checkAndFillZero(textView, compareFrom);
    }

    /**
     * Entry point used by the connectivity receiver; it repeats the full general request, which
     * shows the loading state again.
     */
    @Override
    public void reloadData() {
        requestGeneralData();
    }

    /**
     * The float is turned into text only to ask MyUtil.isInsignificant whether it counts as
     * missing; otherwise the value is shown through MyUtil.formatToTwoDecimal.
     */
    private void checkAndFillZero(TextView tv, float value) {
        if (MyUtil.isInsignificant(String.valueOf(value))) {
            invalidTextView(tv);
        } else {
            tv.setText(MyUtil.formatToTwoDecimal(value));
        }
    }

    /**
     * Any value flagged by MyUtil.isInsignificant becomes the neutral placeholder, so callers may
     * set a colour first without worrying about missing data.
     */
    private void checkAndSetTextView(TextView tv, String value) {
        if (MyUtil.isInsignificant(value)) {
            invalidTextView(tv);
        } else {
            tv.setText(value);
        }
    }

    /**
     * Colours for the net-flow row, set in onCreate and read only in setStockBetsData.
     */
    int upColor2, downColor2;
}
