/*
 * The callback given to startLeScan. Each result is reposted with a 1 ms delay onto BlueLockPub's
 * handler, so ScanResultTask handles it on that thread rather than the scan callback's thread.
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanForwarder
        implements BluetoothAdapter.LeScanCallback
{
    final BlueLockPub owner;

    LeScanForwarder(BlueLockPub owner)
    {
        this.owner = owner;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        this.owner.handler.postDelayed(new ScanResultTask(this, device, rssi), 1L);
    }
}
