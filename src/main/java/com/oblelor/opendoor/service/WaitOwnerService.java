/*
 * Polls the visitor-state endpoint every 3 seconds with the visitor and owner phones until the
 * reply carries one of two final state/code pairs. It broadcasts that pair under ACTION, then
 * tells the base loop to stop.
 */
package com.oblelor.opendoor.service;

import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 访客等待业主授权：每3秒向服务器查询一次，业主同意(100/200)或拒绝(101/500)后
 * 以广播发给VisitorLoginActivity，并停止查询
 */
public class WaitOwnerService extends PollingService {

	public static final String ACTION = "com.oblelor.opendoor.WaitOwnerService";

	private volatile String vphone, ownerphone;

	public WaitOwnerService() {
		super(3 * 1000);
	}

	@Override
	protected void readExtras(Intent intent) {
		vphone = intent.getStringExtra("vphone");
		ownerphone = intent.getStringExtra("ownerphone");
	}

	@Override
	protected String path(HashMap<String, Object> paramsMap) {
		paramsMap.put("vphone", vphone);
		paramsMap.put("ownerphone", ownerphone);
		return "/get/visitor/state/";
	}

	@Override
	protected boolean onReply(JSONObject reply) {
		int state = reply.optInt("state");
		int code = reply.optInt("code");
		// Any other pair, such as state 100 with code 500, is treated as still pending, and the
		// query repeats.
		if (((state == 100 && code == 200) || (state == 101 && code == 500)) && isRunning) {
			Intent intent = new Intent(ACTION);
			intent.putExtra("state", state);
			intent.putExtra("code", code);
			broadcast(intent);
			return true;
		}
		return false;
	}
}
