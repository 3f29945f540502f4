package com.dh.bluelock.pub;

import android.content.Context;
import android.content.Intent;

import com.dh.bluelock.Receiver.MsgBroadCastReceiver;

final class BlueLockReceiver extends MsgBroadCastReceiver
{
    final BlueLockPub owner;

    BlueLockReceiver(BlueLockPub paramBlueLockPub)
    {
        this.owner = paramBlueLockPub;
    }

    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        String str1 = paramIntent.getAction();
        String str2 = paramIntent.getExtras().getString("dataType");
        String str3 = paramIntent.getExtras().getString("dataArg1");
        if ((!str1.equals("scanDevice")) && (!str1.equals("bondDevice")))
        {
            if (str1.equals("connDevice"))
                this.owner.onDeviceConnStatus(Integer.parseInt(str3));
            else if (str1.equals("serviceAction"))
            {
                if (this.owner.callBack != null)
                    this.owner.callBack.servicefoundCallBack(0, Integer.parseInt(str3));
            }
            else
                this.owner.onDataArrived(str2, str3);
        }
    }
}
