/*
 * Handles one scan result on the handler thread. Devices without an address or a name are skipped.
 * The rest are announced with a scanDevice broadcast and, when a callback is set, passed on as an
 * LEDevice carrying their signal strength.
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothDevice;

import com.dh.bluelock.object.LEDevice;

final class ScanResultTask
        implements Runnable
{
    final LeScanForwarder forwarder;

    private final BluetoothDevice device;

    private final int rssi;

    ScanResultTask(LeScanForwarder forwarder, BluetoothDevice device, int rssi)
    {
        this.forwarder = forwarder;
        this.device = device;
        this.rssi = rssi;
    }

    public final void run()
    {
        // A device that reports no name is dropped here, even when its address is valid, so it
        // never reaches scanDeviceCallBack.
        if ((this.device == null) || ((this.device.getAddress() == null) || (this.device.getName() == null) || (this.device.getAddress().isEmpty()) || (this.device.getName().isEmpty()))) return;
        this.forwarder.owner.broadcast("scanDevice", "", this.device.getAddress());
        if (this.forwarder.owner.callBack != null)
        {
            LEDevice leDevice = new LEDevice(this.device.getAddress(), this.device.getName());
            leDevice.setRssi(this.rssi);
            // The rssi is given twice, once inside the LEDevice and once as an argument.
            this.forwarder.owner.callBack.scanDeviceCallBack(leDevice, 0, this.rssi);
        }
    }
}
