/*
 * Polls the unread-count endpoint every 30 seconds with the phone and community from the start
 * intent, and broadcasts the count under ACTION on each reply with state 100 and code 200. onReply
 * never returns true, so polling ends only when the service is stopped.
 */
package com.oblelor.opendoor.service;

import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 友邻圈未读消息数：每30秒向服务器查询一次，以广播发给FriendFragment
 */
public class ReceiveMsgNum extends PollingService {

	public static final String ACTION = "com.oblelor.opendoor.ReceiveMsgNum";

	private volatile String phone, community;

	public ReceiveMsgNum() {
		super(30 * 1000);
	}

	@Override
	protected void readExtras(Intent intent) {
		phone = intent.getStringExtra("phone");
		community = intent.getStringExtra("community");
	}

	@Override
	protected String path(HashMap<String, Object> paramsMap) {
		paramsMap.put("phone", phone);
		paramsMap.put("community", community);
		return "/get/message/num/";
	}

	@Override
	protected boolean onReply(JSONObject reply) {
		// The isRunning check drops a reply that arrives after onDestroy.
		if (reply.optInt("state") == 100 && reply.optInt("code") == 200 && isRunning) {
			Intent intent = new Intent(ACTION);
			intent.putExtra("msgNums", reply.optInt("num"));
			broadcast(intent);
		}
		return false;
	}
}
