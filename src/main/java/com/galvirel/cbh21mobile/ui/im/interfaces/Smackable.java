/*
 * Declares what a chat backend built on the Smack XMPP library offers: connection state and last
 * error, the logged-in JID and raw Connection, sending messages and presence, roster group and
 * item edits, and friend add, update and delete with results delivered to a
 * RequestMessageListener. Events reach an XMPPServiceCallback set through registerCallback;
 * unRegisterCallback takes no argument, so it does not name which callback it drops. The roster
 * item edits renameRosterItem, removeRosterItem, addRosterItem and moveRosterItemToGroup declare
 * XMPPException, so callers have to handle that failure themselves.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

import android.util.Pair;

import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;

import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public interface Smackable {

    public DatabaseManager getDatabaseManager();

    public void registerCallback(XMPPServiceCallback callBack);

    public void unRegisterCallback();

    public ConnectionState getConnectionState();

    public String getLastError();

    public boolean isAuthenticated();

    public void searchFriend();

    public void requestAuthorizationForRosterItem(String jed_id);

    public String getCurrentJID();

    public Connection getConnection();

    public void sendMessage(MessageInfo message, MessageInterfaces paTel, MessageCallBack messageCallBack);

    public void sendPresenceRequest(String to, Presence.Type type);

    public void renameRosterItem(String jid, String groupName) throws XMPPException;

    public void removeRosterItem(String fromJid) throws XMPPException;

    public void addRosterGroup(String group);

    public void addRosterItem(String jid, String alias, String group) throws XMPPException;

    public void moveRosterItemToGroup(String jid, String group) throws XMPPException;

    public void addFriends(String jid, RequestMessageListener listener);

    public Map<String, GroupInfo> getGroups();

    /**
     * Returns its outcome directly as a Boolean and String pair, where
     * XMPPInterface.requestMessage reports through a listener instead.
     */
    public Pair<Boolean, String> requestMessage(String res);

    public void setStatusFromConfig();

    /**
     * Takes the ConnectionState the caller wants, rather than reporting the current one as
     * getConnectionState does.
     */
    public void requestConnectionState(ConnectionState connectionState);

    public void renameRosterGroup(String group, String newGroup);

    public void sendServerPing();

    public void updateFriends(String user, String body, RequestMessageListener listener);

    public void deleteFriends(String jid, RequestMessageListener listener);

    public Map<String, FriendsInfo> getFriends();

}
