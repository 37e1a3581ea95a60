/*
 * Sends one outgoing chat or group message on a pool thread and keeps its stored row and the
 * caller's callback in step with the outcome. The constructor builds the packet up front with the
 * given packet id, a delivery receipt request and a delay stamp. run() then marks the row, waits
 * for authentication, and sends either the text packet or, for image bodies, the uploaded
 * picture's JSON. State changes are persisted through updateChat.
 */
package com.galvirel.cbh21mobile.ui.im.smack;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.entity.BaseResult;
import com.galvirel.cbh21mobile.network.UploadUtil;
import com.galvirel.cbh21mobile.ui.im.entity.ImageMessage;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;
import com.galvirel.cbh21mobile.util.JsonUtil;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.Date;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class SendMessageThread implements Runnable {
	
	private MessageCallBack mCallBack;
	private SmackableImpl mSmackableImpl;
	private MessageInterfaces mBody;
	private int mStatus;
	private MessageInfo mInfo;
	private Message mMessage;

	public SendMessageThread(SmackableImpl smackableImpl, MessageInfo info, MessageInterfaces body, MessageCallBack callBack){
		mSmackableImpl = smackableImpl;
		mBody = body;
		mInfo = info;
		mCallBack = callBack;
		// The status the message arrived with decides whether the first updateChat inserts a new
		// row (0) or updates an existing one.
		mStatus = info.status;
		Message.Type type = Message.Type.chat;
		// Type 1 maps to groupchat, and any other value is sent as one-to-one chat.
		if(info.type == 1){
			type = Message.Type.groupchat;
		}
		mMessage = new Message(mInfo.jid, type);
		mMessage.setFrom(mSmackableImpl.getCurrentJID());
		mMessage.setPacketID(mInfo.pid);
		mMessage.addExtension(new DeliveryReceiptRequest());
		mMessage.setBody(mInfo.message);
		DelayInformation di = new DelayInformation(new Date());
		mMessage.addExtension(di);
	}
	@Override
	public void run() {
		// Status 1 is written first. Setting mStatus to 3 right after makes every later updateChat
		// update that row instead of inserting a second one.
		updateChat(1);
		mStatus = 3;
		mInfo.status = -1;
		int interval = 0;
		if(null != mCallBack){
			mCallBack.onProgress(0);
		}
		// 等待登录认证，最多等到包回复超时
		while (!mSmackableImpl.isAuthenticated()) {
			try {
				synchronized (this) {
					wait(1000);
				}
			} catch (InterruptedException e) {
			}
			if(null != mCallBack){
				mCallBack.onProgress(0);
			}
			interval += 1000;
			if (interval >= SmackConfiguration.getPacketReplyTimeout()) {
				break;
			}
		}
		if (mSmackableImpl.isAuthenticated()) {
			mStatus = -1;
			mInfo.status = -1;
			// Image sends hand over entirely to sendImageMessage, which reports to the callback
			// and writes the final status itself.
			if(mBody instanceof ImageMessage){
				mInfo.status = -1;
				sendImageMessage();
				return;
			}
			Logger.d("mInfo.message", mInfo.message);
			Logger.d("mMessage", mMessage.getBody());
			try {
				mSmackableImpl.mXMPPConnection.sendPacket(mMessage);
			} catch (Exception e) {
				updateChat(3);
				if(null != mCallBack){
					mCallBack.onError();
				}
				return;
			}
			// On success only the in-memory status becomes 1, because no updateChat call follows
			// on this path.
			mInfo.status = 1;
			if(null != mCallBack){
				mCallBack.onSuccess();
			}
		} else {
			updateChat(3);
			if(null != mCallBack){
				mCallBack.onError();
			}
		}
		Logger.d("message", mMessage.toXML());
	}
	
	private void sendImageMessage(){
		ImageMessage msg = (ImageMessage)mBody;
		Logger.d("本地URL", msg.localUrl);
		// Blocks this pool thread until the upload returns its raw response text.
		String result = UploadUtil.uploadPhoto(CBH21Application.getInstance(), msg.localUrl, "https://api.upload.example/api.php?m=picture/picture.smpauth", new UploadProgressListener());
		final BaseResult baseResult = JsonUtil.parseJson(result, BaseResult.class);
		Logger.d("上传图片结果", baseResult);
		int status;
		// The upload counts as successful only when errno is "0" and data is non-empty. The data
		// value becomes the picture URLs carried in the sent JSON.
		if(null != baseResult && "0".equals(baseResult.errno) && !TextUtils.isEmpty(baseResult.data)){
			msg.picUrls = baseResult.data;
			if (mSmackableImpl.isAuthenticated()) {
				mMessage.setBody(null);
				mMessage.setBody(msg.buildJson().toString());
				Logger.d("mInfo.message", mInfo.message);
				Logger.d("mMessage", mMessage.getBody());
				try {
					mSmackableImpl.mXMPPConnection.sendPacket(mMessage);
				} catch (Exception e) {
					// A failed send writes status 3 and returns, which skips the final updateChat
					// below.
					updateChat(3);
					if(null != mCallBack){
						mCallBack.onError();
					}
					return;
				}
				status = 1;
				if(null != mCallBack){
					mCallBack.onSuccess();
				}
			}else {
				status = 3;
				if(null != mCallBack){
					mCallBack.onError();
				}
			}
			// The row is written with buildJson(true) rather than with the body that was sent.
			mInfo.message = msg.buildJson(true).toString();
			Logger.d("message", mMessage.toXML());
		} else {
			status = 3;
			// The toast is posted to the UI thread because this code runs on a pool thread. It
			// shows the server's msg only when a result was parsed.
			CBH21Application.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(null!=baseResult){
						MyUtil.toastShort(CBH21Application.getInstance(), baseResult.msg);
					}
				}
			});
			if(null != mCallBack){
				mCallBack.onError();
			}
		}
		updateChat(status);
	}
	
	private void updateChat(int status){
		mInfo.status = status;
		// Only a message that arrived with status 0 is inserted, and only on the first call, since
		// run() then sets mStatus to 3.
		if(mStatus == 0){
			mSmackableImpl.mDatabaseManager.insertChat(mInfo.jid, mInfo);
		}else{
			ContentValues cv = new ContentValues();
			cv.put("message", mInfo.message);
			cv.put("status", mInfo.status);
			mSmackableImpl.mDatabaseManager.updateChat(mInfo.jid, mInfo, cv);
		}
	}
	
	public class UploadProgressListener implements MultipartEntityBuilder.ProgressListener {
		public long lenght;
		@Override
		public void transferred(long num) {
			Logger.d("上传了多少", num);
			// Nothing is reported until lenght is above zero. Integer division gives 0 or 1: with
			// lenght 1000, num 500 yields 0, and num 1200 is clamped to 1000 and yields 1.
			if (lenght > 0) {
				long now;
				if (num > lenght) {
					now = lenght;
				} else {
					now = num;
				}
				mCallBack.onProgress((int) (now / lenght));
			}
		}
	}

}
