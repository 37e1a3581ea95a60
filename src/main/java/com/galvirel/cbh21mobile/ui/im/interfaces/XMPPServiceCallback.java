/*
 * Service-side listener told of connection changes without the new state, of new messages and
 * message errors with an alias and friend flag, and of roster changes.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;

public interface XMPPServiceCallback {

    public void connectionStateChanged();

    public void newMessage(MessageInfo message, String alias, boolean isFriend);

    public void rosterChanged();

    public void messageError(MessageInfo message, String alias, boolean isFriend);
}
