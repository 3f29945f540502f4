/*
 * Forwards each Message's what code and obj, cast to String, to
 * BluetoothBoardService.dispatchMessage on this Handler's looper thread; any other obj type throws
 * ClassCastException.
 */
package com.dh.bluelock.service;

import android.os.Handler;
import android.os.Message;

/**
 * 把GATT回调的结果(what 1:连接状态 2:发现服务 3:收到数据 4:特征查找结果)交给服务分发
 */
final class ReplyHandler extends Handler {
	final BluetoothBoardService service;

	ReplyHandler(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.dispatchMessage(msg.what, (String) msg.obj);
	}
}
