/*
 * Runs outgoing work for BluetoothBoardService on this handler's thread. A what 5 message writes
 * one hex chunk to the serial characteristic. A what 12 message repeats service discovery every 2
 * s until both characteristics are found or the session is gone.
 */
package com.dh.bluelock.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dh.bluelock.util.LockFrameUtil;

final class BoardMessageHandler extends Handler {
    final BluetoothBoardService service;

    BoardMessageHandler(BluetoothBoardService service) {
        this.service = service;
    }

    /**
     * 消息处理
     * 
     * @param msg
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void handleMessage(Message msg) {
        final String msgStr = (String) msg.obj;
        switch (msg.what) {
            // 底板命令发送
            case 5:
                // An empty chunk only shows a toast and is never written.
                if (msgStr == null || msgStr.isEmpty()) {
                    Toast.makeText(service, "cmdStr is null or empty.", Toast.LENGTH_SHORT).show();
                    break;
                }
                String rs = "send CMD str: " + msgStr;
                LockFrameUtil.initialize();

                // Chunks scheduled before a disconnect are dropped here and not retried.
                if (BluetoothProfile.STATE_CONNECTED != service.connectionState) {
                    String dis = "device is disconnected." + msgStr;
                    LockFrameUtil.initialize();
                    return;
                }
                // a disconnect on the binder thread may clear these fields meanwhile
                final BluetoothGattCharacteristic tx = service.txCharacteristic;
                final BluetoothGatt gatt = service.gatt;
                if (tx == null) {
                    Log.e(BluetoothBoardService.TAG, "characteristicTX is null");
                    return;
                }

                // The hex chunk is decoded to bytes and set as the value before the single write
                // request.
                tx.setValue(LockFrameUtil.hexToBytes(msgStr));
                if (service.bluetoothAdapter != null && gatt != null) {
                    gatt.writeCharacteristic(tx);
                }
                break;
            case 12:
                // Any other pending retry is removed first, so only one timer stays armed.
                service.commandHandler.removeMessages(12);
                // The loop stops once both characteristics exist or the session has been closed.
                if ((service.txCharacteristic != null && service.rxCharacteristic != null) || service.gatt == null) {
                    return;
                }
                service.commandHandler.sendEmptyMessageDelayed(12, 2000);
                service.gatt.discoverServices();
                break;
            default:
                break;
        }
    }
}
