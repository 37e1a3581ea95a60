/*
 * Posts one change to the user's stock list to a server as a Volley POST, and runs these uploads
 * strictly one after another. The constructor builds a ThreadPoolTask whose request carries the
 * token, the stock's market id, type and latest time, and the handle value. execute() gives that
 * task to the static serial executor. The serial executor passes tasks to the shared thread pool
 * one at a time, and only when the previous task has finished. The task's run() adds the request
 * to the application's request queue and then sleeps in a loop until either listener sets its
 * state flag. Because of that wait, the serial order covers the whole network round trip, not just
 * the enqueue.
 */
package com.galvirel.cbh21mobile.ui.common.db;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.network.BasePostRequest;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步请求-网络传自选股信息到服务器
 * 
 */
public class AsySelfStock {

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    /**
     * Names each pool thread "AsySelfStock #n", with n counting up from 1 across every thread this
     * factory creates, so these upload threads can be told apart in thread dumps and logs.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsySelfStock #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 10 waiting tasks. A ThreadPoolExecutor starts threads beyond the 5 core
     * threads only when this queue is full. It rejects a task with RejectedExecutionException when
     * all 128 threads are busy and 10 tasks are already waiting.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
            10);

    /**
     * An {@link Executor} that executes tasks one at a time in serial order.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);

    @SuppressLint("NewApi")
    private static class SerialExecutor implements Executor {
        /**
         * mTasks holds wrapped tasks that have not yet been given to the pool. mActive is the task
         * polled most recently, and it becomes null once a poll finds the deque empty.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        /**
         * Wraps r so that scheduleNext runs in a finally block, so the chain continues even if r
         * throws. Only the first call, when mActive is null, starts the chain. Example: if A and B
         * arrive together, A goes to the pool at once and B is submitted only when A's run()
         * returns.
         */
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized on the same executor as execute(), so polling the deque and setting mActive
         * cannot interleave with a new task being offered.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    private RequestQueue mQueue;
    private Runnable mTask;
    private StockDetailsInfo mTable;

    /**
     * Queues the upload task on the serial executor.
     */
    public void execute() {
        // Calling this again queues the same mTask. Its state is already 1 by then, so the second
        // run adds the request to the queue and returns without waiting.
        SERIAL_EXECUTOR.execute(mTask);
    }

    public AsySelfStock(Context context, StockDetailsInfo table, String token, int handle) {
        // Every instance shares the single RequestQueue held by the application object.
        mQueue=CBH21Application.getInstance().getRequestQueue();
        mTable = table;
        // mTable must be assigned before this line, because the ThreadPoolTask constructor reads
        // mTable's fields into the request parameters.
        mTask = new ThreadPoolTask(context.getApplicationContext(), token, handle);
    }

    class ThreadPoolTask implements Runnable {
        /**
         * Stays 0 while the request is pending and becomes 1 once either listener runs. It is
         * volatile so the pool thread polling in run() sees the write made on the thread that
         * delivers the Volley response.
         */
        private volatile int state = 0;
        private BasePostRequest request;

        public ThreadPoolTask(Context context, String token, int handle) {
            // 封装请求post方法（包括传入混合数据和请求地址）
            request = new BasePostRequest(
                    context,
                    "https://api.newsapp.example/api.php?m=selfStockManage/selfStockManage.smpauth",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            state = 1;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            state = 1;
                        }

                    });

            // Sends everything as strings: type and latestTime go through String.valueOf, while
            // token and marketId are put in unchanged.
            Map<String, String> map = new HashMap<String, String>();
            map.put("_tk", token);
            map.put("marketId", mTable.marketId);
            map.put("type", String.valueOf(mTable.type));
            map.put("timestamp", String.valueOf(mTable.latestTime));
            Logger.d("mTable.latestTime", mTable.latestTime);
            map.put("handle", String.valueOf(handle));
            request.setParams(map);
        }

        @Override
        public void run() {
            // Adding the request returns at once. The wait below keeps this pool thread, and with
            // it the serial executor's single slot, busy until a response or error arrives.
            mQueue.add(request);
            // 等待请求返回（成功或失败）后再执行下一个任务
            while (state == 0) {
                try {
                    // Checks the flag every 50 ms. An interrupt is printed, and waiting then
                    // resumes.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
