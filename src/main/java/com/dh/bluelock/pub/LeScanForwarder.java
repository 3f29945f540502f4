package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanForwarder
        implements BluetoothAdapter.LeScanCallback
{
    final BlueLockPub owner;

    LeScanForwarder(BlueLockPub paramBlueLockPub)
    {
        this.owner = paramBlueLockPub;
    }

    public final void onLeScan(BluetoothDevice paramBluetoothDevice, int paramInt, byte[] paramArrayOfByte)
    {
        this.owner.handler.postDelayed(new ScanResultTask(this, paramBluetoothDevice, paramInt), 1L);
    }
}
