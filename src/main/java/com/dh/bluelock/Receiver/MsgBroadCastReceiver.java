package com.dh.bluelock.Receiver;

import android.content.BroadcastReceiver;

/**
 * 接收服务广播的消息(scanDevice/bondDevice/connDevice/dataArrive/serviceAction)
 */
public abstract class MsgBroadCastReceiver extends BroadcastReceiver {
}
