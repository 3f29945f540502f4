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
 * 访客等待业主授权：每3秒向服务器查询一次，业主同意(100/200)或拒绝(101/500)后
 * 以广播发给VisitorLoginActivity，并停止查询
 */
public class WaitOwnerService extends Service {

	public static final String ACTION = "com.oblelor.opendoor.WaitOwnerService";
	private static final long INTERVAL = 3 * 1000;

	private volatile String vphone, ownerphone;
	private volatile boolean isRunning;
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			vphone = intent.getStringExtra("vphone");
			ownerphone = intent.getStringExtra("ownerphone");
		}
		if (thread == null) {
			isRunning = true;
			thread = new Thread() {
				@Override
				public void run() {
					while (isRunning) {
						if (requestState()) {
							stopSelf();
							return;
						}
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

	/**
	 * 查询一次业主的答复，有结果时发广播并返回true
	 */
	private boolean requestState() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("vphone", vphone);
		paramsMap.put("ownerphone", ownerphone);
		String result = HttpPostHelper.download2("/get/visitor/state/", paramsMap);
		if (StringHelper.isNullOrEmpty(result)) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.optInt("state");
			int code = jsonObject.optInt("code");
			if (((state == 100 && code == 200) || (state == 101 && code == 500)) && isRunning) {
				Intent intent = new Intent(ACTION);
				intent.setPackage(getPackageName());
				intent.putExtra("state", state);
				intent.putExtra("code", code);
				sendBroadcast(intent);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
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
