/*
 * Receives GATT events for BluetoothBoardService and writes the results into its fields:
 * connection state, characteristic lookup and incoming data. Each connection change is posted to
 * replyHandler as what 1 and each successful discovery as what 2, while packets are passed to
 * handleReceivedData.
 */
package com.dh.bluelock.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.dh.bluelock.util.LockFrameUtil;

final class BoardGattCallback extends BluetoothGattCallback {
    final BluetoothBoardService service;

    BoardGattCallback(BluetoothBoardService service) {
        this.service = service;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String rs = "*********DeviceAddr: " + service.deviceAddress + " oldState: " + status + " newState: " + newState;
        LockFrameUtil.initialize();

        // Stored before any branch, so the message below reports the new state, including a
        // disconnect.
        service.connectionState = newState;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.connectStartTime = System.currentTimeMillis();
            // 连结之前特征未准备好
            if (service.txCharacteristic == null || service.rxCharacteristic == null) {
                // Before discovery this lookup usually fails, which arms the retry timer and
                // starts service discovery.
                service.findSerialCharacteristics();
            }

            LockFrameUtil.initialize();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Both characteristics are cleared to force a new lookup after reconnecting, and
            // close() also drops gatt and deviceAddress.
            service.txCharacteristic = null;
            service.rxCharacteristic = null;
            LockFrameUtil.initialize();
            service.close();
        }

        final Message msg = new Message();
        msg.what = 1;
        msg.obj = service.connectionState + "";
        service.replyHandler.sendMessage(msg);
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // 初始化后特征未准备好
        service.findSerialCharacteristics();
        // On success the lookup is repeated and the state is posted as what 2. A failed discovery
        // posts nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            service.findSerialCharacteristics();

            final Message message = service.replyHandler.obtainMessage(2);
            message.obj = service.connectionState + "";
            message.sendToTarget();
        } else {
            String rs = "onServicesDiscovered received: " + status;
            LockFrameUtil.initialize();
        }
    }

    @Override
    // Result of a characteristic read operation
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.findSerialCharacteristics();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.handleReceivedData(characteristic);
        }
    }

    @Override
    // Characteristic notification
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Packets that arrive before the lookup has succeeded still go to handleReceivedData.
        if (service.txCharacteristic == null || service.rxCharacteristic == null) {
            service.findSerialCharacteristics();
        }
        service.handleReceivedData(characteristic);
    }

}
