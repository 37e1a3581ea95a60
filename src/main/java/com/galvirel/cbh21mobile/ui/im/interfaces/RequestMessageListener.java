/*
 * Receives a request's outcome: a result string on success or an error string.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

public interface RequestMessageListener {
    public void onSuccess(String result);
    public void onError(String exception);
}
