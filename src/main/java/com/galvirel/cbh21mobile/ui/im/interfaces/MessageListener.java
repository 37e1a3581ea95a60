/*
 * Receives incoming messages with their sender and an isDirector flag, and message errors with the
 * sender JID and a squelch flag.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;

public interface MessageListener {
    public void newMessage(MessageInfo messageInfo, String from, boolean isDirector);

    public void messageError(MessageInfo messageInfo, String fromJId, boolean squelchErrorList);
}
