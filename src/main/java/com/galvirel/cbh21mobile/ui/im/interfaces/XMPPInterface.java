/*
 * Declares the client-facing API of the chat connection: connect and disconnect, status as a
 * ConnectionState or a string, and the same roster, message and friend operations as Smackable.
 * Unlike Smackable, its roster edits declare no checked exception and requestMessage delivers its
 * result to a RequestMessageListener. Callers follow events through three listener kinds, each
 * with a register and a remove method: IConnectionStatusCallback for state changes,
 * MessageListener for incoming messages and errors, and RosterChangerListener for roster updates.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

import com.galvirel.cbh21mobile.ui.im.data.DatabaseManager;
import com.galvirel.cbh21mobile.ui.im.entity.FriendsInfo;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;

import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Presence;

public interface XMPPInterface {

    public DatabaseManager getDatabaseManager();

    public void setStatusFromConfig();

    /**
     * Only disconnect reports a result; connect returns nothing, so its outcome is read through
     * getConnectionStatus, isAuthenticated or a registered IConnectionStatusCallback.
     */
    boolean disconnect();

    public void connect();

    public ConnectionState getConnectionStatus();

    public void sendPresenceRequest(String to, Presence.Type type);

    public void addRosterGroup(String group);

    public void addRosterItem(String jid, String alias, String group);

    public void removeRosterItem(String jid);

    public void moveRosterItemToGroup(String jid, String group);

    public void requestMessage(String res, RequestMessageListener listener);

    public Map<String, GroupInfo> getGroups();

    public void registerConnectionStatusCallback(IConnectionStatusCallback callback);

    public void unregisterConnectionStatusCallback(IConnectionStatusCallback callback);

    public void registerNewMessage(MessageListener listener);

    public void removeNewMessageListener(MessageListener listener);

    public void registerRosterChanged(RosterChangerListener rosterChanger);

    public void unRegisterrosterChanged(RosterChangerListener rosterChanger);

    public boolean isAuthenticated();

    public Map<String, FriendsInfo> getFriends();

    public void searchFriend();

    public void renameRosterItem(String jid, String groupName);

    public void sendMessage(MessageInfo message, MessageInterfaces paTel, MessageCallBack messageCallBack);

    public String getCurrentJID();

    public Connection getConnection();

    public void renameRosterGroup(String group, String newGroup);

    public void addFriends(String jid, RequestMessageListener listener);

    public String getConnectionStatusString();

    public void updateFriends(String user, String body, RequestMessageListener listener);

    public void deleteFriends(String jid, RequestMessageListener listener);
}
