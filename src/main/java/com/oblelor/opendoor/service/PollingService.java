/*
 * Runs a background query loop for subclasses. Each onStartCommand passes its intent to
 * readExtras, and the first call starts a worker thread that calls request. request builds
 * parameters through path, posts them with HttpPostHelper and hands the parsed reply to onReply.
 * An empty reply or JSON that fails to parse counts as not done. A true from onReply makes the
 * service stop itself, and onDestroy clears isRunning and interrupts the sleep.
 */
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
 * 定时向服务器查询的后台服务：在工作线程上每隔 interval 毫秒查询一次，直到 onReply 返回 true 或服务停止
 */
public abstract class PollingService extends Service {

	private final long interval;
	protected volatile boolean isRunning;
	private Thread thread;

	protected PollingService(long interval) {
		this.interval = interval;
	}

	/** 读取启动参数 */
	protected abstract void readExtras(Intent intent);

	/** 查询的路径与参数 */
	protected abstract String path(HashMap<String, Object> paramsMap);

	/** 处理一次回复，返回 true 时停止查询 */
	protected abstract boolean onReply(JSONObject reply);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			readExtras(intent);
		}
		// Later starts only refresh the extras, which the running loop reads on its next query; no
		// second thread is started.
		if (thread == null) {
			isRunning = true;
			thread = new Thread() {
				@Override
				public void run() {
					// The first query runs at once; after that the gap is interval plus however
					// long the blocking post took.
					while (isRunning) {
						if (request()) {
							stopSelf();
							return;
						}
						try {
							Thread.sleep(interval);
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

	private boolean request() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		String result = HttpPostHelper.download2(path(paramsMap), paramsMap);
		if (StringHelper.isNullOrEmpty(result)) {
			return false;
		}
		try {
			return onReply(new JSONObject(result));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 在本应用内发送广播 */
	protected void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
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
