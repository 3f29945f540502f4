/*
 * Returns the same BluetoothBoardService object given to the constructor, so a client can call it
 * directly; an object reference like this only works inside one process.
 */
package com.dh.bluelock.service;

import android.os.Binder;

/**
 * 本地绑定用的Binder, 绑定方通过它取得服务
 */
public class BoardServiceBinder extends Binder {
	private final BluetoothBoardService service;

	public BoardServiceBinder(BluetoothBoardService service) {
		this.service = service;
	}

	public BluetoothBoardService getService() {
		return service;
	}
}
