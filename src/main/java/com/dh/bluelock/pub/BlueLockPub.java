package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.callback.ServiceDataReadCallBack;
import com.dh.bluelock.imp.BlueLockPubImp;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.util.LockFrameUtil;

import java.util.List;

public class BlueLockPub implements ServiceDataReadCallBack, BlueLockPubImp
{

    private Context context;

    BluetoothAdapter adapter;

    private final int scanTimeout = 10;

    Handler handler;

    boolean scanning;

    BluetoothAdapter.LeScanCallback scanCallback;

    private IntentFilter msgFilter;

    private IntentFilter stateFilter;

    private BlueLockReceiver receiver;

    private boolean receiverRegistered = false;

    BlueLockPubCallBack callBack;

    BluetoothBoardService boardService;

    private BoardServiceConnection serviceConnection;

    private static BlueLockPub instance = null;

    public final void broadcast(String paramString1, String paramString2, String paramString3)
    {
        Intent localIntent = new Intent(paramString1);
        localIntent.setPackage(this.context.getPackageName());
        localIntent.putExtra("dataType", paramString2);
        localIntent.putExtra("dataArg1", paramString3);
        this.context.sendBroadcast(localIntent);
    }

    public void bleInit(Context paramContext)
    {
    }

    public static BlueLockPub bleLockInit(Context paramContext)
    {
        if (instance == null)
        {
            instance = new BlueLockPub(paramContext);
            instance.scanCallback = new LeScanForwarder(instance);
            instance.receiver = new BlueLockReceiver(instance);
            instance.adapter = ((BluetoothManager)instance.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            instance.handler = new Handler();
            instance.msgFilter = new IntentFilter();
            instance.msgFilter.addAction("scanDevice");
            instance.msgFilter.addAction("bondDevice");
            instance.msgFilter.addAction("connDevice");
            instance.msgFilter.addAction("dataArrive");
            instance.msgFilter.addAction("serviceAction");
            instance.stateFilter = new IntentFilter();
            instance.stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            if (!instance.adapter.isEnabled())
            {
                new Thread(new EnableBluetoothTask(instance)).start();
            }
        }
        if (!instance.receiverRegistered)
        {
            if (!instance.receiverRegistered)
            {
                if (Build.VERSION.SDK_INT >= 33)
                {
                    instance.context.registerReceiver(instance.receiver, instance.msgFilter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    instance.context.registerReceiver(instance.receiver, instance.msgFilter);
                }
                instance.receiverRegistered = true;
            }
            instance.receiverRegistered = true;
        }
        return instance;
    }

    public static void bleLockUnInit()
    {
        if (instance.receiverRegistered)
        {
            if (instance.receiverRegistered)
            {
                instance.context.unregisterReceiver(instance.receiver);
            }
            instance.receiverRegistered = false;
        }
        if (instance.serviceConnection != null)
        {
            instance.context.unbindService(instance.serviceConnection);
            instance.serviceConnection = null;
        }
        if (instance.boardService != null)
        {
            instance.boardService.stopSelf();
            instance.boardService = null;
        }
    }

    private BlueLockPub(Context paramContext)
    {
        this.context = paramContext.getApplicationContext();

    }

    public void closeDevice(LEDevice paramLEDevice, String paramString1, String paramString2)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.openCloseDeviceCallBack(-1, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithCurrentTime(paramLEDevice.getDeviceId(), paramString2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void closeDeviceUserId(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.openCloseDeviceCallBack(-1, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndData(paramLEDevice.getDeviceId(), paramString2, paramString3));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void connectDevice(LEDevice paramLEDevice)
    {
        if (this.boardService != null)
        {
            this.boardService.connect(paramLEDevice.getDeviceAddr());
            broadcast("bondDevice", "DEVICE_BONDED_STATE", paramLEDevice.getDeviceAddr());
        }
        else
        {
            Intent localIntent = new Intent(this.context, BluetoothBoardService.class);
            if (this.serviceConnection != null)
            {
                this.context.unbindService(this.serviceConnection);
            }
            this.serviceConnection = new BoardServiceConnection(this, paramLEDevice);
            this.context.bindService(localIntent, this.serviceConnection, 1);
        }
    }

    public void disconnectDevice(LEDevice paramLEDevice)
    {
        if (this.boardService != null)
            this.boardService.disconnect();
    }

    public int getDeviceStatus(LEDevice paramLEDevice)
    {
        return this.boardService == null ? 0 : this.boardService.getConnectionState();
    }

    public void modifyDeviceName(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.modifyDeviceNamCallBack(-1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildRenameFrame(paramString1, paramString2, paramString3));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.modifyDeviceNamCallBack(-2);
            }
        }
    }

    public void modifyDevicePassword(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.modifyDevicePasswordCallBack(-1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildPasswordFrame(paramString1, paramString2, paramString3));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.modifyDevicePasswordCallBack(-2);
            }
        }
    }

    public void onDataArrived(String paramString1, String paramString2)
    {
        if (this.callBack != null)
        {
            if (paramString1.equals("15"))
                try
                {
                    List localList = LockFrameUtil.parseDeviceInfoReply(paramString2);
                    this.callBack.readDeviceInfoCallBack(LockFrameUtil.parseHex((String)localList.get(1)), (String)localList.get(0), LockFrameUtil.parseHex((String)localList.get(2)));
                    return;
                }
                catch (Exception localException4)
                {
                    this.callBack.readDeviceInfoCallBack(-3, "", 0);
                    return;
                }
            if (paramString1.equals("16"))
                try
                {
                    List localList3 = LockFrameUtil.parseSetConfigReply(paramString2);
                    this.callBack.setDeviceConfigCallBack(LockFrameUtil.parseHex((String)localList3.get(1)));
                    return;
                }
                catch (Exception localException3)
                {
                    this.callBack.setDeviceConfigCallBack(-3);
                    return;
                }
            if (paramString1.equals("17"))
            {
                int i = 0;
                int j = 0;
                int k = 1;
                int m = 0;
                int n = 0;
                try
                {
                    List localList2 = LockFrameUtil.parseReadConfigReply(paramString2);
                    k = LockFrameUtil.parseHex((String)localList2.get(1));
                    j = LockFrameUtil.parseHex((String)localList2.get(2));
                    i = LockFrameUtil.parseHex((String)localList2.get(3));
                    m = LockFrameUtil.parseHex((String)localList2.get(4));
                    n = LockFrameUtil.parseHex((String)localList2.get(5));
                    this.callBack.readDeviceConfigCallBack(k, j, i, m, n);
                }
                catch (Exception localException2)
                {
                    this.callBack.readDeviceConfigCallBack(k, j, i, m, n);
                }
            }
            else if (paramString1.equals("18"))
            {
                int n = 1;
                try
                {
                    List localList1 = LockFrameUtil.parsePasswordReply(paramString2);
                    n = LockFrameUtil.parseHex((String)localList1.get(1));
                    this.callBack.modifyDevicePasswordCallBack(n);
                }
                catch (Exception localException1)
                {
                    this.callBack.modifyDevicePasswordCallBack(n);
                }
            }
            else if (paramString1.equals("19"))
            {
                int i1 = 1;
                try
                {
                    List localList6 = LockFrameUtil.parseNameReply(paramString2);
                    i1 = LockFrameUtil.parseHex((String)localList6.get(1));
                    this.callBack.modifyDeviceNamCallBack(i1);
                }
                catch (Exception localException5)
                {
                    this.callBack.modifyDeviceNamCallBack(i1);
                }
            }
            else if (paramString1.equals("1A"))
            {
                int i2 = 1;
                int i3 = -1;
                try
                {
                    List localList5 = LockFrameUtil.parseInputStatusReply(paramString2);
                    i2 = LockFrameUtil.parseHex((String)localList5.get(1));
                    i3 = LockFrameUtil.parseHex((String)localList5.get(2));
                    this.callBack.readInputStatusCallBack(i2, i3);
                }
                catch (Exception localException6)
                {
                    this.callBack.readInputStatusCallBack(i2, i3);
                }
            }
            else if (paramString1.equals("1B"))
            {
                int i4 = 1;
                try
                {
                    List localList4 = LockFrameUtil.parseOpenCloseReply(paramString2);
                    i4 = LockFrameUtil.parseHex((String)localList4.get(1));
                    this.callBack.openCloseDeviceCallBack(i4, 0);
                }
                catch (Exception localException7)
                {
                    this.callBack.openCloseDeviceCallBack(i4, 0);
                }
            }
            else if (paramString1.equals("1C"))
            {
                int i5 = 1;
                try
                {
                    List localList3 = LockFrameUtil.parseOpenCloseStateReply(paramString2);
                    i5 = LockFrameUtil.parseHex((String)localList3.get(1));
                    this.callBack.openCloseDeviceCallBack(i5, 0);
                }
                catch (Exception localException8)
                {
                    this.callBack.openCloseDeviceCallBack(i5, 0);
                }
            }
            else if ((paramString1.equals("1E")) || (paramString1.equals("1F")))
            {
                int i6 = 1;
                int i7 = 0;
                try
                {
                    List localList2 = LockFrameUtil.parseOpenCloseStateReply(paramString2);
                    i6 = LockFrameUtil.parseHex((String)localList2.get(1));
                    i7 = LockFrameUtil.parseHex((String)localList2.get(2));
                    this.callBack.openCloseDeviceCallBack(i6, i7);
                }
                catch (Exception localException9)
                {
                    this.callBack.openCloseDeviceCallBack(i6, i7);
                }
            }
            else if (paramString1.equals("7F"))
            {
                int i8 = 1;
                try
                {
                    List localList1 = LockFrameUtil.parseResetReply(paramString2);
                    i8 = LockFrameUtil.parseHex((String)localList1.get(1));
                    this.callBack.resetDeviceCallBack(i8);
                }
                catch (Exception localException10)
                {
                    this.callBack.resetDeviceCallBack(i8);
                }
            }
            else if (paramString1.equals("7E"))
            {
                int i9 = 1;
                try
                {
                    List localList6 = LockFrameUtil.parseRegisterReply(paramString2);
                    i9 = LockFrameUtil.parseHex((String)localList6.get(1));
                    this.callBack.registeDeviceCallBack(i9);
                }
                catch (Exception localException11)
                {
                    this.callBack.registeDeviceCallBack(i9);
                }
            }
        }
    }

    public void onDeviceConnStatus(int paramInt)
    {
        if (this.callBack != null)
            switch (paramInt)
            {
                case 0:
                    this.callBack.connectDeviceCallBack(0, paramInt);
                    this.callBack.disconnectDeviceCallBack(0, paramInt);
                    break;
                case 2:
                    this.callBack.connectDeviceCallBack(0, paramInt);
                    break;
                case 1:
                    this.callBack.connectDeviceCallBack(0, paramInt);
                    this.callBack.connectingDeviceCallBack(0);
                    break;
                default:
                    break;
            }
    }

    public void openDevice(LEDevice paramLEDevice, String paramString1, String paramString2)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.openCloseDeviceCallBack(-1, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTime(paramLEDevice.getDeviceId(), paramString2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void openDeviceExt(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.openCloseDeviceCallBack(-1, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndValue(paramLEDevice.getDeviceId(), paramString1, paramString3));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void openDeviceUserId(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.openCloseDeviceCallBack(-1, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndValue(paramLEDevice.getDeviceId(), paramString3, new StringBuilder(String.valueOf(paramString2)).append("ffffffff").toString()));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void readDeviceConfig(LEDevice paramLEDevice, String paramString1, String paramString2)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.readDeviceConfigCallBack(-1, 0, 0, 0, 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrame(paramString1, paramString2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readDeviceConfigCallBack(-2, 0, 0, 0, 0);
            }
        }
    }

    public void readDeviceInfo(LEDevice paramLEDevice, String paramString)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.readDeviceInfoCallBack(-1, "00000000", 0);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildBroadcastFrame(paramString));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readDeviceInfoCallBack(-2, "00000000", 0);
            }

        }
    }

    public void readInputStatus(LEDevice paramLEDevice, String paramString1, String paramString2)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.readInputStatusCallBack(-1, -1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix1A(paramLEDevice.getDeviceId(), paramString2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readInputStatusCallBack(-2, -1);
            }
        }
    }

    public void registeDevice(LEDevice paramLEDevice, String paramString1, String paramString2, String paramString3)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.registeDeviceCallBack(-1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix7E(paramString1, paramString2, paramString3));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.registeDeviceCallBack(-2);
            }
        }
    }

    public void resetDevice(LEDevice paramLEDevice, String paramString1, String paramString2)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.resetDeviceCallBack(-1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix7F(paramLEDevice.getDeviceId(), paramString2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.resetDeviceCallBack(-2);
            }
        }
    }

    public void scanDevice(int paramInt)
    {
        if ((!instance.adapter.isEnabled()) || (!instance.scanning))
        {
            // the scan is stopped again after paramInt milliseconds; an earlier scan's stop is dropped
            instance.handler.removeCallbacksAndMessages(StopScanTask.class);
            instance.handler.postAtTime(new StopScanTask(instance), StopScanTask.class, SystemClock.uptimeMillis() + paramInt);
            instance.scanning = true;
            instance.adapter.startLeScan(instance.scanCallback);
        }
    }

    public void setDeviceConfig(LEDevice paramLEDevice, String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
        if (this.boardService == null)
        {
            if (this.callBack != null)
            {
                this.callBack.setDeviceConfigCallBack(-1);
            }
        }
        else
        {
            if (2 == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildTimedFrame(paramString1, paramString2, paramInt1, paramInt2, paramInt3, paramInt4));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.setDeviceConfigCallBack(-2);
            }
        }
    }

    public void setResultCallBack(BlueLockPubCallBack paramBlueLockPubCallBack)
    {
        this.callBack = paramBlueLockPubCallBack;
    }

    public void stopScanDevice()
    {
        if (this.scanning)
        {
            this.adapter.stopLeScan(this.scanCallback);
            this.scanning = false;
        }
    }
}
