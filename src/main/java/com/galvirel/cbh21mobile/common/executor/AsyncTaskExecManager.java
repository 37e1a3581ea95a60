/*
 * Chooses how an AsyncTask is started from the running SDK level. build returns an executor that
 * calls executeOnExecutor with the shared thread pool on Honeycomb and later, and plain execute
 * before that. Callers keep one object and call execute on it whatever the version.
 */
package com.galvirel.cbh21mobile.common.executor;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask处理器的构建类：3.0及以上系统的AsyncTask默认串行执行，这里交给线程池并行执行；
 * 3.0以下系统的AsyncTask本身就是并行的，直接执行
 * 
 */
public class AsyncTaskExecManager {

    /**
     * 按系统版本构建处理器
     * 
     * @return 处理器
     */
    public AsyncTaskExecInterface build() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombAsyncTaskExec();
        }
        return new DefaultAsyncTaskExec();
    }

    /**
     * 3.0以下：直接执行
     */
    private static class DefaultAsyncTaskExec implements AsyncTaskExecInterface {
        @Override
        public <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
            task.execute(params);
        }
    }

    /**
     * 3.0及以上：交给线程池并行执行
     */
    @SuppressLint("NewApi")
    private static class HoneycombAsyncTaskExec implements AsyncTaskExecInterface {
        @Override
        public <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
