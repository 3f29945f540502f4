/*
 * Ends a timed scan. It clears the flag and stops the scan before calling scanDeviceEndCallBack,
 * so a scanDevice call made from that callback starts a new scan at once.
 */
package com.dh.bluelock.pub;

final class StopScanTask
        implements Runnable
{
    final BlueLockPub owner;

    StopScanTask(BlueLockPub owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        this.owner.scanning = false;
        this.owner.adapter.stopLeScan(this.owner.scanCallback);
        if (this.owner.callBack != null) {
            this.owner.callBack.scanDeviceEndCallBack(0);
        }
    }
}
