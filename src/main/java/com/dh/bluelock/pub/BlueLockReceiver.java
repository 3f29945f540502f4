/*
 * Routes the package's lock broadcasts back into BlueLockPub. For connDevice and serviceAction it
 * parses dataArg1 as an integer; any other action except scanDevice and bondDevice is passed on as
 * reply data with its dataType.
 */
package com.dh.bluelock.pub;

import android.content.Context;
import android.content.Intent;

import com.dh.bluelock.Receiver.MsgBroadCastReceiver;

final class BlueLockReceiver extends MsgBroadCastReceiver
{
    final BlueLockPub owner;

    BlueLockReceiver(BlueLockPub owner)
    {
        this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String dataType = intent.getExtras().getString("dataType");
        String dataArg1 = intent.getExtras().getString("dataArg1");
        // scanDevice and bondDevice broadcasts are dropped here.
        if ((!action.equals("scanDevice")) && (!action.equals("bondDevice")))
        {
            // dataArg1 must hold a decimal integer for connDevice and serviceAction, or
            // Integer.parseInt throws.
            if (action.equals("connDevice"))
                this.owner.onDeviceConnStatus(Integer.parseInt(dataArg1));
            else if (action.equals("serviceAction"))
            {
                if (this.owner.callBack != null)
                    this.owner.callBack.servicefoundCallBack(0, Integer.parseInt(dataArg1));
            }
            else
                this.owner.onDataArrived(dataType, dataArg1);
        }
    }
}
