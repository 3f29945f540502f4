package com.oblelor.opendoor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 友邻圈未读消息数：每30秒向服务器查询一次，以广播发给FriendFragment
 */
public class ReceiveMsgNum extends Service {

	public static final String ACTION = "com.oblelor.opendoor.ReceiveMsgNum";
	private static final long INTERVAL = 30 * 1000;

	private volatile String phone, community;
	private volatile boolean isRunning;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			phone = intent.getStringExtra("phone");
			community = intent.getStringExtra("community");
		}
		if (thread == null) {
			isRunning = true;
			thread = new Thread() {
				@Override
				public void run() {
					while (isRunning) {
						requestMsgNum();
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			thread.start();
		}
		return START_NOT_STICKY;
	}

	private void requestMsgNum() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community", community);
		String result = HttpPostHelper.download2("/get/message/num/", paramsMap);
		if (StringHelper.isNullOrEmpty(result)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.optInt("state") == 100 && jsonObject.optInt("code") == 200 && isRunning) {
				Intent intent = new Intent(ACTION);
				intent.setPackage(getPackageName());
				intent.putExtra("msgNums", jsonObject.optInt("num"));
				sendBroadcast(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
	}
}
