/*
 * Is told about a change in connection state through the new ConnectionState value.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;

public interface IConnectionStatusCallback {
    public void connectionStateChanged(ConnectionState connectionState);
}
