package com.galvirel.cbh21mobile.common.executor;

import android.os.AsyncTask;

/**
 * AsyncTask串行与并行处理器接口
 * 
 */
public interface AsyncTaskExecInterface {

    /**
     * 执行AsyncTask
     * 
     * @param task
     *            异步任务
     * @param params
     *            参数列表
     */
    public <T> void execute(AsyncTask<T, ?, ?> task, T... params);

}
