/*
 * Shows a market summary: a grid of market indices and four stock lists, covering top risers and
 * fallers overall and over five minutes. loadData, also run on pull-to-refresh, sends three POST
 * requests. Each response handler parses the JSON into StockDetailsInfo arrays, rounds their
 * numbers, gives them to the matching adapter, and calls finishLoad to end the refresh animation.
 * When a response carries isRefresh equal to "1", a one-shot Timer requests that endpoint again
 * after 30 seconds, 10 seconds or 5 minutes, so polling goes on only while the server keeps
 * asking. cancelRequest stops all three timers before the base class cancels its requests.
 */
package com.galvirel.cbh21mobile.ui.hangqing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshScrollView;
import com.galvirel.cbh21mobile.ui.hangqing.FiveMinStockActivity;
import com.galvirel.cbh21mobile.ui.hangqing.GeguDetailsActivity;
import com.galvirel.cbh21mobile.ui.hangqing.MarketActivity;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.MarketIndexAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.adapter.StockChangeAdapter;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZongHeFragment extends HttpPostFragment
{
    /**
     * Index grid backed by mMarketIndexAdapter; tapping a cell opens the detail screen for that
     * index.
     */
    private GridView mDPGridView;
    /**
     * Each list is paired with the adapter of the same name below. The up lists get goupList rows
     * and the Jump lists get downList rows, and the 5 suffix marks the lists filled from the
     * five-minute endpoint.
     */
    private ListView mGoUpListview;
    private ListView mGoUpListview5;
    private ListView mJumpListview;
    private ListView mJumpListview5;
    private MarketIndexAdapter mMarketIndexAdapter;
    private StockChangeAdapter mStockUpAdapter;
    private StockChangeAdapter mStockUp5Adapter;
    private StockChangeAdapter mStockJumpAdapter;
    private StockChangeAdapter mStockJump5Adapter;
    private PullToRefreshScrollView mPullDownScrollView;
    /**
     * One-shot re-poll timers, one per stream. A refresh handler cancels the old one and creates a
     * new Timer, because a cancelled Timer cannot schedule again. cancelRequest cancels them and
     * sets them to null.
     */
    private Timer mDapanAndPopular;
    private Timer mUpAndDown;
    private Timer mUpAndDown5;
    /**
     * Re-poll delays in milliseconds: 30 s for indices, 10 s for the up/down lists, 5 min for the
     * five-minute lists.
     */
    private final static long TIME30S = 30 * 1000;
    private final static long TIME10S = 10 * 1000;
    private final static long TIME5MIN = 5 * 60 * 1000;

    public static ZongHeFragment newInstance()
    {
        ZongHeFragment f = new ZongHeFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initView must run before initAdapter, because initAdapter calls setAdapter on the views
        // that initView looks up; the other order would hit null fields.
        View view = inflater.inflate(R.layout.hangqing_zonghe, container, false);
        initView(view);
        initAdapter();
        return view;
    }

    /**
     * Riser adapters draw in the up_deep colour and faller adapters in down_deep. Each adapter
     * starts empty until its first response arrives.
     */
    private void initAdapter()
    {
        mMarketIndexAdapter = new MarketIndexAdapter(getActivity());
        mStockUpAdapter = new StockChangeAdapter(getActivity(), getResources().getColor(R.color.up_deep));
        mStockUp5Adapter = new StockChangeAdapter(getActivity(), getResources().getColor(R.color.up_deep));
        mStockJumpAdapter = new StockChangeAdapter(getActivity(), getResources().getColor(R.color.down_deep));
        mStockJump5Adapter = new StockChangeAdapter(getActivity(), getResources().getColor(R.color.down_deep));
        mDPGridView.setAdapter(mMarketIndexAdapter);
        mGoUpListview.setAdapter(mStockUpAdapter);
        mGoUpListview5.setAdapter(mStockUp5Adapter);
        mJumpListview.setAdapter(mStockJumpAdapter);
        mJumpListview5.setAdapter(mStockJump5Adapter);
    }

    private void initView(View view)
    {
        mDPGridView = (GridView) view.findViewById(R.id.dp_gridview);
        mDPGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter's current array is read at tap time, so a tap opens whatever the
                // latest refresh stored.
                startActivity(mMarketIndexAdapter.getInfos(), position);
            }

        });
        mGoUpListview = (ListView) view.findViewById(R.id.go_up_listview);
        mGoUpListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                startActivity(mStockUpAdapter.getInfos(), position);
            }
        });
        mGoUpListview5 = (ListView) view.findViewById(R.id.go_up5_listview);
        mGoUpListview5.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                startActivity(mStockUp5Adapter.getInfos(), position);
            }
        });
        mJumpListview = (ListView) view.findViewById(R.id.jump_listview);
        mJumpListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                startActivity(mStockJumpAdapter.getInfos(), position);
            }
        });
        mJumpListview5 = (ListView) view.findViewById(R.id.jump5_listview);
        mJumpListview5.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                startActivity(mStockJump5Adapter.getInfos(), position);
            }
        });
        mPullDownScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh);
        // A pull reloads all three streams. The spinner is cleared by finishLoad, which each
        // success or error callback calls.
        mPullDownScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                loadData();
            }
        });
        view.findViewById(R.id.dp_more).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Switches the host MarketActivity to its dapan tab by checking that radio button.
                // Under any other host activity the click does nothing.
                Activity act = getActivity();
                if (act instanceof MarketActivity)
                {
                    RadioButton rb = (RadioButton) ((MarketActivity) act).mRadioGroup.findViewById(R.id.dapan);
                    rb.setChecked(true);
                }
            }
        });

        view.findViewById(R.id.go_up_more).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), GeguDetailsActivity.class);
                // Risers' link passes state 0 and the fallers' link passes state 1 to the same
                // screen.
                intent.putExtra("state", 0);
                getActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.jump_more).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), GeguDetailsActivity.class);
                intent.putExtra("state", 1);
                getActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.go_up_more5).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Same 0/1 pairing as above, for the five-minute list screen.
                Intent intent = new Intent(getActivity(), FiveMinStockActivity.class);
                intent.putExtra("state", 0);
                getActivity().startActivity(intent);
            }
        });
        view.findViewById(R.id.jump5_more).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), FiveMinStockActivity.class);
                intent.putExtra("state", 1);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Opens the detail screen with the whole list and the tapped index. For example, tapping the
     * third row passes position 2 with every row. A null or empty array does nothing. position is
     * not checked against the array length.
     */
    private void startActivity(StockDetailsInfo[] infos, int position)
    {
        if (infos != null && infos.length > 0)
        {
            // Copying into an ArrayList lets the rows go into the Intent as one serializable
            // extra.
            ArrayList<StockDetailsInfo> tables = new ArrayList<StockDetailsInfo>();
            Collections.addAll(tables, infos);
            Intent in = new Intent(getActivity(), OptionalDetailActivity.class); // 股票详情
            in.putExtra("market", tables);
            in.putExtra("position", position);
            startActivity(in);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Gives focus back to the scroll view each time the fragment resumes.
        mPullDownScrollView.requestFocus();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    /**
     * The three requests are independent and are not ordered. finishLoad therefore runs up to
     * three times per refresh, once per callback.
     */
    @Override
    public void loadData()
    {
        super.loadData();
        loadDapanAndPopular();
        loadUpAndDown();
        loadUpAndDown5();
    }


    /**
     * Unwraps BaseResult, reads marketIndexList as an array, formats each entry in place, and then
     * decides from isRefresh whether to poll again.
     */
    private void refreshDapanAndPopular(String response)
    {
        Logger.d("refreshDapanAndPopular", response);
        BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
        // If the wrapper fails to parse or data is empty, nothing updates and no new timer is set.
        // This stream then stops polling until loadData runs again.
        if (baseResult != null && !TextUtils.isEmpty(baseResult.data))
        {
            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
            clzMap.put("marketIndexList", StockDetailsInfo[].class);
            StockDetailsInfo[] infos = (StockDetailsInfo[]) JsonUtil.parseJsonMap(baseResult.data, clzMap).get("marketIndexList");
            // isRefresh starts empty, so a data string that JSONObject rejects leaves it empty and
            // schedules nothing. An absent or null key gives "0", which also schedules nothing.
            String isRefresh = "";
            try
            {
                JSONObject json = new JSONObject(baseResult.data);
                if (json.isNull("isRefresh"))
                {
                    isRefresh = "0";
                }
                else
                {
                    isRefresh = json.getString("isRefresh");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (infos != null)
            {
                for (StockDetailsInfo info : infos)
                {
                    info.newestValue = MyUtil.roundDecimal(info.newestValue, 2);
                    // Strips any "%" before rounding so the suffix added next appears once. For
                    // example, "1.234%" is rounded as "1.234" and ends with a single "%", not
                    // "%%".
                    if(!TextUtils.isEmpty(info.changeRate))
                    {
                        info.changeRate = info.changeRate.replace("%", "");
                    }
                    // Runs even when changeRate is empty, so the stored value always ends in "%"
                    // after this loop.
                    info.changeRate = MyUtil.roundDecimal(info.changeRate, 2) + "%";
                    // Total value keeps three decimal places, while price and change rate keep
                    // two.
                    info.totalValue = MyUtil.roundDecimal(info.totalValue, 3);
                }
                // Adapter rows are replaced only when the array parsed; otherwise the previous
                // rows stay on screen.
                mMarketIndexAdapter.setInfos(infos);
            }
            // Cancelling first keeps at most one pending re-poll for this stream, even when
            // loadData and a timer overlap.
            if (mDapanAndPopular != null)
            {
                mDapanAndPopular.cancel();
            }
            // Poll again only while the server asks for refreshing
            if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh))
            {
                // The TimerTask runs on the Timer's own background thread, and from there it
                // builds and queues the next request.
                mDapanAndPopular = new Timer();
                mDapanAndPopular.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        loadDapanAndPopular();
                    }
                }, TIME30S);
            }
        }
    }

    /**
     * Formats rows for the change lists in place. It marks each row with type 1, rounds price,
     * rate and change value to two places, and appends "%" to the rate. The array must be
     * non-null, which the callers check.
     */
    private void roundDecimal(StockDetailsInfo[] infos)
    {
        for (StockDetailsInfo info : infos)
        {
            info.type = 1;
            info.newestValue = MyUtil.roundDecimal(info.newestValue, 2);
            info.changeRate = MyUtil.roundDecimal(info.changeRate, 2) + "%";
            info.changeValue = MyUtil.roundDecimal(info.changeValue, 2);
        }
    }

    /**
     * One response carries both the risers (goupList) and the fallers (downList). Either list may
     * be missing on its own, and then only that adapter keeps its old rows.
     */
    private void refreshUpAndDown(String response)
    {
        Logger.d("refreshUpAndDown", response);
        BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
        if (baseResult != null && !TextUtils.isEmpty(baseResult.data))
        {
            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
            clzMap.put("goupList", StockDetailsInfo[].class);
            clzMap.put("downList", StockDetailsInfo[].class);
            Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data, clzMap);
            StockDetailsInfo[] infos = (StockDetailsInfo[]) retMap.get("goupList");
            StockDetailsInfo[] downInfos = (StockDetailsInfo[]) retMap.get("downList");
            // Same isRefresh rule as for the indices: only "1" schedules the next request, here
            // after 10 seconds.
            String isRefresh = "";
            try
            {
                JSONObject json = new JSONObject(baseResult.data);
                if (json.isNull("isRefresh"))
                {
                    isRefresh = "0";
                }
                else
                {
                    isRefresh = json.getString("isRefresh");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (infos != null)
            {
                roundDecimal(infos);
                mStockUpAdapter.setInfos(infos);
            }
            if (downInfos != null)
            {
                roundDecimal(downInfos);
                mStockJumpAdapter.setInfos(downInfos);
            }
            // Cancel before rescheduling so overlapping loads leave only one pending timer for
            // this stream.
            if (mUpAndDown != null)
            {
                mUpAndDown.cancel();
            }

            if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh))
            {
                mUpAndDown = new Timer();
                mUpAndDown.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        loadUpAndDown();
                    }
                }, TIME10S);
            }
        }
    }

    /**
     * Same flow as refreshUpAndDown, but it fills the five-minute adapters and polls again after 5
     * minutes.
     */
    private void refreshUpAndDown5(String response)
    {
        System.out.println("refreshUpAndDown5");
        BaseResult baseResult = JsonUtil.parseJson(response, BaseResult.class);
        if (baseResult != null && !TextUtils.isEmpty(baseResult.data))
        {
            Map<String, Class<?>> clzMap = new HashMap<String, Class<?>>();
            clzMap.put("goupList", StockDetailsInfo[].class);
            clzMap.put("downList", StockDetailsInfo[].class);
            Map<String, Object> retMap = JsonUtil.parseJsonMap(baseResult.data, clzMap);
            StockDetailsInfo[] infos = (StockDetailsInfo[]) retMap.get("goupList");
            StockDetailsInfo[] downInfos = (StockDetailsInfo[]) retMap.get("downList");
            // Only "1" re-polls; a parse failure or a missing key ends the five-minute polling.
            String isRefresh = "";
            try
            {
                JSONObject json = new JSONObject(baseResult.data);
                if (json.isNull("isRefresh"))
                {
                    isRefresh = "0";
                }
                else
                {
                    isRefresh = json.getString("isRefresh");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // A missing goupList or downList leaves that five-minute list showing its previous
            // rows.
            if (infos != null)
            {
                roundDecimal(infos);
                mStockUp5Adapter.setInfos(infos);
            }
            if (downInfos != null)
            {
                roundDecimal(downInfos);
                mStockJump5Adapter.setInfos(downInfos);
            }
            // Keeps at most one pending five-minute re-poll.
            if (mUpAndDown5 != null)
            {
                mUpAndDown5.cancel();
            }

            if (!TextUtils.isEmpty(isRefresh) && "1".equals(isRefresh))
            {
                mUpAndDown5 = new Timer();
                mUpAndDown5.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        loadUpAndDown5();
                    }
                }, TIME5MIN);
            }
        }
    }

    /**
     * Builds a POST with an empty parameter map and tags it with the inherited object, the same
     * tag used by all three requests. It takes the application queue if the field is still null,
     * then queues the request.
     */
    private void loadUpAndDown()
    {
        BasePostRequest mUpAndDownRequest = new BasePostRequest(getActivity(), "http://api.marketnews.example/api.php?m=changeList/changeList.smpauth", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                refreshUpAndDown(response);
                finishLoad();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On error the spinner is stopped and no timer is set, so this stream stops
                // polling until loadData or a pull runs again.
                finishLoad();
                error.printStackTrace();
            }
        });
        Map<String, String> params = new HashMap<String, String>();
        mUpAndDownRequest.setParams(params);
        mUpAndDownRequest.setTag(object);
        if (mRequestQueue == null)
        {
            mRequestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        mRequestQueue.add(mUpAndDownRequest);
    }

    private void loadUpAndDown5()
    {
        // Five-minute change request; success and error are handled as in loadUpAndDown.
        BasePostRequest mUpAndDown5Request = new BasePostRequest(getActivity(), "http://api.marketnews.example/api.php?m=fiveMinuteChangeIndex/fiveMinuteChangeIndex.smpauth", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                refreshUpAndDown5(response);
                finishLoad();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failure here ends five-minute polling in the same way.
                finishLoad();
                error.printStackTrace();
            }
        });
        Map<String, String> params = new HashMap<String, String>();
        mUpAndDown5Request.setParams(params);
        mUpAndDown5Request.setTag(object);
        if (mRequestQueue == null)
        {
            mRequestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        mRequestQueue.add(mUpAndDown5Request);
    }

    /**
     * Index request. Unlike the other two, it sets no parameter map before being queued.
     */
    private void loadDapanAndPopular()
    {
        BasePostRequest mDapanAndPopularRequest = new BasePostRequest(getActivity(), "http://api.marketnews.example/api.php?m=marketIndexList/marketIndexList.smpauth", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                refreshDapanAndPopular(response);
                finishLoad();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors end the spinner and leave the index stream without a timer.
                finishLoad();
                error.printStackTrace();
            }
        });
        mDapanAndPopularRequest.setTag(object);
        if (mRequestQueue == null)
        {
            mRequestQueue = CBH21Application.getInstance().getRequestQueue();
        }
        mRequestQueue.add(mDapanAndPopularRequest);
    }

    /**
     * Cancels and clears all three timers before the base class cancels its requests. Clearing the
     * fields lets the refresh handlers' null checks skip the cancel.
     */
    @Override
    public void cancelRequest()
    {
        if (mDapanAndPopular != null)
        {
            mDapanAndPopular.cancel();
            mDapanAndPopular = null;
        }
        if (mUpAndDown != null)
        {
            mUpAndDown.cancel();
            mUpAndDown = null;
        }
        if (mUpAndDown5 != null)
        {
            mUpAndDown5.cancel();
            mUpAndDown5 = null;
        }
        super.cancelRequest();
    }

    /**
     * setMenuVisibility can be called before onCreateView has set the scroll view, hence the null
     * check before requesting focus.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if (mPullDownScrollView != null)
        {
            mPullDownScrollView.requestFocus();
        }
    }

    /**
     * Ends the pull-to-refresh animation after the base class's own handling. The null check
     * covers callbacks that arrive when the view field was never set.
     */
    @Override
    public void finishLoad()
    {
        super.finishLoad();
        if (mPullDownScrollView != null)
        {
            mPullDownScrollView.onRefreshComplete();
        }
    }
}
