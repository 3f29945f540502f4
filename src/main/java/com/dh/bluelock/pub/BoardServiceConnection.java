/*
 * Receives the bound board service for one device, stores it in BlueLockPub.boardService,
 * initialises Bluetooth and connects to the device, then posts a bondDevice broadcast on the
 * shared handler. When the service disconnects, it disconnects the device and clears boardService,
 * so command methods report -1 again.
 */
package com.dh.bluelock.pub;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BoardServiceBinder;

final class BoardServiceConnection
        implements ServiceConnection
{
    private final String tag;

    final BlueLockPub owner;

    LEDevice device;

    public BoardServiceConnection(BlueLockPub owner, LEDevice device)
    {
        this.owner = owner;
        this.tag = "ServiceConn";
        this.device = device;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.owner.boardService = ((BoardServiceBinder)binder).getService();
        // A failed initBluetooth is only logged; the connect is attempted anyway.
        if (!this.owner.boardService.initBluetooth())
            Log.e(this.tag, "Unable to initialize Bluetooth");
        this.owner.boardService.connect(this.device.getDeviceAddr());
        this.owner.handler.postDelayed(new BondStateTask(this), 1L);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        if (this.owner.boardService != null)
            this.owner.boardService.disconnect();
        this.owner.boardService = null;
    }
}
