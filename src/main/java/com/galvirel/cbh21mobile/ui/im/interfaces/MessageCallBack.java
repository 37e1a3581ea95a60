/*
 * Reports a send's outcome as success or error, plus integer progress updates.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

public interface MessageCallBack {
    public void onSuccess();
    public void onError();
    public void onProgress(int progress);
}
