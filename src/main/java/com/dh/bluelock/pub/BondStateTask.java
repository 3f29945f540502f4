/*
 * Posted by BoardServiceConnection after it connects; on the handler's thread it sends the
 * bondDevice broadcast with the device address.
 */
package com.dh.bluelock.pub;

final class BondStateTask
        implements Runnable
{
    final BoardServiceConnection connection;

    BondStateTask(BoardServiceConnection connection)
    {
        this.connection = connection;
    }

    public final void run()
    {
        this.connection.owner.broadcast("bondDevice", "DEVICE_BONDED_STATE", this.connection.device.getDeviceAddr());
    }
}
