/*
 * Queues each outgoing message as its own SendMessageThread on a cached thread pool, all sharing
 * one SmackableImpl. Sends can therefore run at the same time, and nothing fixes the order in
 * which messages go out.
 */
package com.galvirel.cbh21mobile.ui.im.smack;

import com.galvirel.cbh21mobile.ui.im.entity.MessageInfo;
import com.galvirel.cbh21mobile.ui.im.entity.MessageInterfaces;
import com.galvirel.cbh21mobile.ui.im.interfaces.MessageCallBack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatManager {
	
	private ExecutorService sendThreadPool;
	
	private SmackableImpl mSmackableImpl;
	
	public ChatManager(SmackableImpl smackableImpl){
		mSmackableImpl = smackableImpl;
		// A cached pool creates threads as needed and reuses idle ones, so a slow image upload
		// does not block later text sends.
		sendThreadPool =  Executors.newCachedThreadPool();
	}
	
	/**
	 * 发消息
	 *
	 * @param info
	 *            要发送的消息
	 * @param body
	 *            消息内容
	 * @param callBack
	 *            发送结果回调
	 */
	public void sendMessage(MessageInfo info, MessageInterfaces body, MessageCallBack callBack){
		sendThreadPool.execute(new SendMessageThread(mSmackableImpl, info, body, callBack));
	}
	
	public void shutdown(){
		// Interrupts sends that are running and drops queued ones without reporting them to their
		// callbacks.
		sendThreadPool.shutdownNow();
	}
}
