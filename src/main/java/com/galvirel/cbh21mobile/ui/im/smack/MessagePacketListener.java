/*
 * Turns each incoming Smack Message packet into a MessageInfo, stores it and notifies the service
 * callback. Error packets update the delivery status of an earlier send. Chat and groupchat
 * messages with a body go to the recent list and chat table under a conversation key. For chat
 * that key is the sender, and for groupchat it is the room. Groupchat system invites also join the
 * room and save its details.
 */
package com.galvirel.cbh21mobile.ui.im.smack;

import android.content.ContentValues;

import com.galvirel.cbh21mobile.ui.im.entity.BaseMessage;
import com.galvirel.cbh21mobile.ui.im.entity.GroupInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;

public class MessagePacketListener implements PacketListener {
	
	private SmackableImpl mSmackableImpl;
	
	public MessagePacketListener(SmackableImpl smackableImpl){
		mSmackableImpl = smackableImpl;
	}
	
	@Override
	public void processPacket(Packet packet) {
		try {
			if (packet instanceof Message) {
				Message msg = (Message) packet;
				MessageInfo info = new MessageInfo();
				// Incoming messages start with the sender's bare address and direction 0.
				info.jid = StringUtils.parseBareAddress(msg.getFrom());
				info.direction = 0;
				Logger.d("msg", msg.toXML());
				// Prefers the urn:xmpp:delay stamp and falls back to the legacy jabber:x:delay
				// extension when the first is absent or not positive. If neither gives a positive
				// time, the receive time is used.
				DelayInformation timestamp = (DelayInfo)msg.getExtension("delay", "urn:xmpp:delay");
				if(null != timestamp){
					Logger.d("timestamp", timestamp.toXML());
					Logger.d("timestamp", timestamp.getStamp().getTime());
				}
				if (null == timestamp
						|| timestamp.getStamp().getTime() < 1)
					timestamp = (DelayInformation) msg
							.getExtension("x", "jabber:x:delay");
				if (null != timestamp) {
					info.date = timestamp.getStamp().getTime();
				}
				if (info.date < 1)
					info.date = System.currentTimeMillis();
				info.message = msg.getBody();
				info.pid = msg.getPacketID();
				if(msg.getType()==Message.Type.error){
					// Marks the earlier send with this packet id as failed. Listeners hear about
					// it only when a stored message was actually changed.
					if(mSmackableImpl.changeMessageDeliveryStatus(info.jid, info.pid, 3, 1)){
						mSmackableImpl.mServiceCallBack.messageError(info, info.jid, true);
					}
					Logger.d("msg发送失败", info.toString());
					return;
				}
				
				// Packets without a body, such as receipts or typing notices, are not stored.
				if (null != info.message) {
					info.status = 0;
					String joinJid = null;
					if (msg.getType() == Message.Type.chat) {
						
						info.type = 0;
						joinJid = info.jid;
					} else if (msg.getType() == Message.Type.groupchat) {
						info.type = 1;
						// from 形如 房间jid/成员jid
						String[] jids = msg.getFrom().split("/");
						if(null != jids && jids.length>1){
							joinJid = StringUtils.parseBareAddress(jids[0]);
							info.jid = StringUtils.parseBareAddress(jids[1]);
						}else{
							joinJid = info.jid;
						}
						// The room echoes this user's own messages back, and those are dropped so
						// they are not stored twice.
						if(StringUtils.parseBareAddress(mSmackableImpl.getCurrentJID()).equals(info.jid))return;
						BaseMessage temp = JsonUtil.parseJSonObject(BaseMessage.class, info.message);
						// 系统邀请消息：加入群聊并保存群信息
						if(null != temp && 1 == temp.isSys
								&& 99 == temp.messageType){
							MultiUserChat mChat = new MultiUserChat(mSmackableImpl.mXMPPConnection, joinJid);
							try {
								mChat.join(mSmackableImpl.getCurrentJID());
								GroupInfo gInfo = new GroupInfo();
								gInfo.roomJid = joinJid;
								gInfo.roomName = temp.invite;
								gInfo.member = temp.data;
								mSmackableImpl.getGroups().put(joinJid, gInfo);
								ContentValues cv = new ContentValues();
								cv.put("roomJid", joinJid);
								cv.put("roomName", gInfo.roomName);
								cv.put("member", gInfo.member);
								mSmackableImpl.getDatabaseManager().updateGroups(cv, joinJid);
							} catch (XMPPException e) {
								// A failed join is only logged, and the invite message is still
								// stored below.
								e.printStackTrace();
							}
						}
						
					} else {
						// Normal, headline and other types are ignored.
						return;
					}
					mSmackableImpl.mDatabaseManager.updateRecent(joinJid, info.pid, info.direction, info.message, info.date, info.status, 0L, info.type);
					mSmackableImpl.mDatabaseManager.insertChat(joinJid, info);
					if (info.direction == 0) {
						mSmackableImpl.mServiceCallBack.newMessage(info, joinJid, true);
					}
				}
			}
		} catch (Exception ce) {
			 // Every failure is swallowed here so that no exception reaches Smack's packet
			 // dispatch.
			 ce.printStackTrace();
		}
	}

}
