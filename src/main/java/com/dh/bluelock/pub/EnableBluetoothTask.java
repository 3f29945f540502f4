/*
 * Runs on its own thread, started by bleLockInit when the adapter is off, and asks the adapter to
 * turn on.
 */
package com.dh.bluelock.pub;

/**
 * 　　@function : 自动开启蓝牙的线程
 */

final class EnableBluetoothTask
        implements Runnable
{
    final BlueLockPub owner;

    EnableBluetoothTask(BlueLockPub owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        this.owner.adapter.enable();
    }


}
