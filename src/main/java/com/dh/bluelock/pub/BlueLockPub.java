/*
 * Keeps one shared lock client that scans for BLE devices, binds a board service, sends command
 * frames and turns replies into calls on a single result callback. bleLockInit builds the
 * singleton and registers its receiver. Scan results go from LeScanForwarder through
 * ScanResultTask to scanDeviceCallBack, and StopScanTask ends the scan. connectDevice binds the
 * service through BoardServiceConnection, which fills boardService; each command method checks
 * boardService and its connection state before sending a frame. Package-local broadcasts come back
 * through BlueLockReceiver to onDeviceConnStatus, onDataArrived or the service-found callback.
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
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

/**
 * Implements both the public lock API and the data-read callback, so the same object sends
 * commands and decodes their replies.
 */
public class BlueLockPub implements ServiceDataReadCallBack, BlueLockPubImp
{

    /**
     * Application context, used for broadcasts, receiver registration and service binding.
     */
    private Context context;

    /**
     * Set once in bleLockInit from the system BluetoothManager; the scan and enable paths read it.
     */
    BluetoothAdapter adapter;

    private final int scanTimeout = 10;

    /**
     * Created in bleLockInit on the calling thread's Looper; scan results, the scan stop and the
     * bond broadcast all run on it.
     */
    Handler handler;

    /**
     * True from startLeScan until stopScanDevice or StopScanTask clears it; scanDevice reads it so
     * it doesn't start a second scan while the adapter is on.
     */
    boolean scanning;

    /**
     * The same LeScanForwarder object is passed to both startLeScan and stopLeScan, and the stop
     * only matches a scan started with that exact callback.
     */
    BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * The five actions BlueLockReceiver dispatches on.
     */
    private IntentFilter msgFilter;

    private IntentFilter stateFilter;

    private BlueLockReceiver receiver;

    /**
     * unregisterReceiver throws for a receiver that isn't registered, so both registering and
     * unregistering check this flag first.
     */
    private boolean receiverRegistered = false;

    /**
     * The single listener for all results; it may be null, and each path checks it before calling.
     */
    BlueLockPubCallBack callBack;

    /**
     * Null until BoardServiceConnection binds, and again after bleLockUnInit or a service
     * disconnect; while it is null, command methods report -1.
     */
    BluetoothBoardService boardService;

    /**
     * Kept so a later connectDevice or bleLockUnInit can release the previous binding.
     */
    private BoardServiceConnection serviceConnection;

    /**
     * The singleton, created lazily by bleLockInit.
     */
    private static BlueLockPub instance = null;

    /**
     * Sends an intent limited to this app's package by setPackage. It carries dataType and payload
     * under the keys that BlueLockReceiver reads, dataType and dataArg1.
     */
    public final void broadcast(String action, String dataType, String payload)
    {
        Intent intent = new Intent(action);
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("dataType", dataType);
        intent.putExtra("dataArg1", payload);
        this.context.sendBroadcast(intent);
    }

    public void bleInit(Context context)
    {
    }

    /**
     * Returns the one shared instance. Only the first call builds its parts, but every call
     * registers the receiver again if bleLockUnInit removed it. Call it on a thread that has a
     * Looper, because new Handler() binds to the current thread's Looper.
     */
    public static BlueLockPub bleLockInit(Context context)
    {
        if (instance == null)
        {
            instance = new BlueLockPub(context);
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
            // Turning the adapter on is left to a separate thread, so this call returns without
            // waiting for Bluetooth to come up.
            if (!instance.adapter.isEnabled())
            {
                new Thread(new EnableBluetoothTask(instance)).start();
            }
        }
        if (!instance.receiverRegistered)
        {
            // From Android 13 a receiver registered at runtime must say whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                instance.context.registerReceiver(instance.receiver, instance.msgFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                instance.context.registerReceiver(instance.receiver, instance.msgFilter);
            }
            instance.receiverRegistered = true;
        }
        return instance;
    }

    /**
     * Undoes bleLockInit and connectDevice in this order: the receiver is removed, the binding is
     * released and the service is stopped. The instance itself stays, so a later bleLockInit
     * registers the receiver on it again. boardService is null afterwards, so commands report -1
     * until connectDevice binds again.
     */
    public static void bleLockUnInit()
    {
        if (instance.receiverRegistered)
        {
            instance.context.unregisterReceiver(instance.receiver);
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

    /**
     * Private, so instances come only from bleLockInit. Keeping the application context lets the
     * static singleton outlive any Activity passed in.
     */
    private BlueLockPub(Context context)
    {
        this.context = context.getApplicationContext();

    }

    /**
     * Every command method follows the same pattern. It reports -1 to the matching callback when
     * the service isn't bound, and -2 when the service is bound but not STATE_CONNECTED. Otherwise
     * it sends the frame and reports nothing at this point. Here the frame comes from
     * buildFrameWithCurrentTime with the device id and app code.
     */
    public void closeDevice(LEDevice device, String mac, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithCurrentTime(device.getDeviceId(), appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    /**
     * Same checks and error codes as closeDevice, with userId added to the frame builder's input.
     */
    public void closeDeviceUserId(LEDevice device, String mac, String appCode, String userId)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndData(device.getDeviceId(), appCode, userId));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    /**
     * When the service is already bound, this connects at once and announces the address with a
     * bondDevice broadcast. Otherwise it binds a new BoardServiceConnection holding this device,
     * and the connect happens later in onServiceConnected, after this method has returned.
     */
    public void connectDevice(LEDevice device)
    {
        if (this.boardService != null)
        {
            this.boardService.connect(device.getDeviceAddr());
            broadcast("bondDevice", "DEVICE_BONDED_STATE", device.getDeviceAddr());
        }
        else
        {
            Intent intent = new Intent(this.context, BluetoothBoardService.class);
            if (this.serviceConnection != null)
            {
                // Releases the earlier binding first, so only one BoardServiceConnection is bound
                // at a time.
                this.context.unbindService(this.serviceConnection);
            }
            this.serviceConnection = new BoardServiceConnection(this, device);
            this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnectDevice(LEDevice device)
    {
        if (this.boardService != null)
            this.boardService.disconnect();
    }

    /**
     * With no bound service this returns 0, the value of BluetoothProfile.STATE_DISCONNECTED;
     * otherwise it returns the service's own state value.
     */
    public int getDeviceStatus(LEDevice device)
    {
        return this.boardService == null ? 0 : this.boardService.getConnectionState();
    }

    /**
     * Unlike the open and close commands, the rename frame is built from mac rather than the
     * device id. Both the not-ready codes and onDataArrived's type 19 reply go to
     * modifyDeviceNamCallBack.
     */
    public void modifyDeviceName(LEDevice device, String mac, String appCode, String newName)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildRenameFrame(mac, appCode, newName));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.modifyDeviceNamCallBack(-2);
            }
        }
    }

    /**
     * Built from mac like the rename frame; both the not-ready codes and onDataArrived's type 18
     * reply go to modifyDevicePasswordCallBack.
     */
    public void modifyDevicePassword(LEDevice device, String mac, String appCode, String newPassword)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildPasswordFrame(mac, appCode, newPassword));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.modifyDevicePasswordCallBack(-2);
            }
        }
    }

    /**
     * Decodes a reply by its type code and calls the matching callback. Nothing happens when no
     * callback is set or the type matches no branch. Types 15 and 16 report -3 if anything in
     * their try block throws. The other types still call their callback, with the preset defaults
     * for any field that wasn't parsed.
     */
    public void onDataArrived(String dataType, String data)
    {
        if (this.callBack != null)
        {
            if (dataType.equals("15"))
                try
                {
                    // The callback takes the parsed field 1 first, then field 0 unchanged as a
                    // string, then the parsed field 2.
                    List fields = LockFrameUtil.parseDeviceInfoReply(data);
                    this.callBack.readDeviceInfoCallBack(LockFrameUtil.parseHex((String)fields.get(1)), (String)fields.get(0), LockFrameUtil.parseHex((String)fields.get(2)));
                    return;
                }
                catch (Exception e)
                {
                    this.callBack.readDeviceInfoCallBack(-3, "", 0);
                    return;
                }
            if (dataType.equals("16"))
                try
                {
                    List fields = LockFrameUtil.parseSetConfigReply(data);
                    this.callBack.setDeviceConfigCallBack(LockFrameUtil.parseHex((String)fields.get(1)));
                    return;
                }
                catch (Exception e)
                {
                    this.callBack.setDeviceConfigCallBack(-3);
                    return;
                }
            if (dataType.equals("17"))
            {
                // These defaults are what the callback gets for fields not reached. For example,
                // if field 1 parses to 0 and field 2 throws, the callback receives state 0 and
                // then delay, mode, way and code all 0.
                int inputMode = 0;
                int inputDelayTime = 0;
                int state = 1;
                int outputWay = 0;
                int outputWiegandCode = 0;
                try
                {
                    List fields = LockFrameUtil.parseReadConfigReply(data);
                    // Field 0 is skipped; fields 1 to 5 fill the callback's five arguments in
                    // order.
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    inputDelayTime = LockFrameUtil.parseHex((String)fields.get(2));
                    inputMode = LockFrameUtil.parseHex((String)fields.get(3));
                    outputWay = LockFrameUtil.parseHex((String)fields.get(4));
                    outputWiegandCode = LockFrameUtil.parseHex((String)fields.get(5));
                    this.callBack.readDeviceConfigCallBack(state, inputDelayTime, inputMode, outputWay, outputWiegandCode);
                }
                catch (Exception e)
                {
                    this.callBack.readDeviceConfigCallBack(state, inputDelayTime, inputMode, outputWay, outputWiegandCode);
                }
            }
            else if (dataType.equals("18"))
            {
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parsePasswordReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.modifyDevicePasswordCallBack(state);
                }
                catch (Exception e)
                {
                    this.callBack.modifyDevicePasswordCallBack(state);
                }
            }
            else if (dataType.equals("19"))
            {
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parseNameReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.modifyDeviceNamCallBack(state);
                }
                catch (Exception e)
                {
                    this.callBack.modifyDeviceNamCallBack(state);
                }
            }
            else if (dataType.equals("1A"))
            {
                int state = 1;
                // status starts at -1, the same value readInputStatus reports when it cannot send.
                int status = -1;
                try
                {
                    List fields = LockFrameUtil.parseInputStatusReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    status = LockFrameUtil.parseHex((String)fields.get(2));
                    this.callBack.readInputStatusCallBack(state, status);
                }
                catch (Exception e)
                {
                    this.callBack.readInputStatusCallBack(state, status);
                }
            }
            else if (dataType.equals("1B"))
            {
                // Types 1B and 1C always pass 0 as the second argument; only 1E and 1F read a
                // reason from the reply.
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parseOpenCloseReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.openCloseDeviceCallBack(state, 0);
                }
                catch (Exception e)
                {
                    this.callBack.openCloseDeviceCallBack(state, 0);
                }
            }
            else if (dataType.equals("1C"))
            {
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parseOpenCloseStateReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.openCloseDeviceCallBack(state, 0);
                }
                catch (Exception e)
                {
                    this.callBack.openCloseDeviceCallBack(state, 0);
                }
            }
            else if ((dataType.equals("1E")) || (dataType.equals("1F")))
            {
                // Types 1E and 1F use the same parser as 1C, but also read field 2 as the error
                // reason.
                int state = 1;
                int errReason = 0;
                try
                {
                    List fields = LockFrameUtil.parseOpenCloseStateReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    errReason = LockFrameUtil.parseHex((String)fields.get(2));
                    this.callBack.openCloseDeviceCallBack(state, errReason);
                }
                catch (Exception e)
                {
                    this.callBack.openCloseDeviceCallBack(state, errReason);
                }
            }
            else if (dataType.equals("7F"))
            {
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parseResetReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.resetDeviceCallBack(state);
                }
                catch (Exception e)
                {
                    this.callBack.resetDeviceCallBack(state);
                }
            }
            else if (dataType.equals("7E"))
            {
                int state = 1;
                try
                {
                    List fields = LockFrameUtil.parseRegisterReply(data);
                    state = LockFrameUtil.parseHex((String)fields.get(1));
                    this.callBack.registeDeviceCallBack(state);
                }
                catch (Exception e)
                {
                    this.callBack.registeDeviceCallBack(state);
                }
            }
        }
    }

    /**
     * Maps a connection state to callbacks. Disconnected calls connectDeviceCallBack and then
     * disconnectDeviceCallBack. Connected calls only connectDeviceCallBack. Connecting calls
     * connectDeviceCallBack and then connectingDeviceCallBack. Any other value, such as
     * STATE_DISCONNECTING, is ignored. Example: state 1, STATE_CONNECTING, gives
     * connectDeviceCallBack(0, 1) and then connectingDeviceCallBack(0).
     */
    public void onDeviceConnStatus(int state)
    {
        if (this.callBack != null)
            switch (state)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    this.callBack.connectDeviceCallBack(0, state);
                    this.callBack.disconnectDeviceCallBack(0, state);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    this.callBack.connectDeviceCallBack(0, state);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    this.callBack.connectDeviceCallBack(0, state);
                    this.callBack.connectingDeviceCallBack(0);
                    break;
                default:
                    break;
            }
    }

    /**
     * Same checks and error codes as closeDevice; the frame comes from buildFrameWithTime.
     */
    public void openDevice(LEDevice device, String mac, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTime(device.getDeviceId(), appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    /**
     * Same checks and error codes as closeDevice; value2 is the extra input to the timed frame.
     */
    public void openDeviceExt(LEDevice device, String appCode, String value1, String value2)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndValue(device.getDeviceId(), appCode, value2));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    public void openDeviceUserId(LEDevice device, String mac, String userId, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                // The user id gets the fixed suffix ffffffff before framing, so userId 1234
                // becomes 1234ffffffff.
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithTimeAndValue(device.getDeviceId(), appCode, userId + "ffffffff"));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.openCloseDeviceCallBack(-2, 0);
            }
        }
    }

    /**
     * When it cannot send, it reports -1 or -2 as the state, with all four config values 0.
     */
    public void readDeviceConfig(LEDevice device, String mac, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrame(mac, appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readDeviceConfigCallBack(-2, 0, 0, 0, 0);
            }
        }
    }

    /**
     * When it cannot send, it reports state -1 or -2, with the device string 00000000 and 0 as the
     * third value.
     */
    public void readDeviceInfo(LEDevice device, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildBroadcastFrame(appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readDeviceInfoCallBack(-2, "00000000", 0);
            }

        }
    }

    /**
     * When it cannot send, it reports -1 or -2 with status -1.
     */
    public void readInputStatus(LEDevice device, String mac, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix1A(device.getDeviceId(), appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.readInputStatusCallBack(-2, -1);
            }
        }
    }

    /**
     * The frame is built from mac, the app code and value. Both the not-ready codes and
     * onDataArrived's type 7E reply go to registeDeviceCallBack.
     */
    public void registeDevice(LEDevice device, String mac, String appCode, String value)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix7E(mac, appCode, value));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.registeDeviceCallBack(-2);
            }
        }
    }

    /**
     * Both the not-ready codes and onDataArrived's type 7F reply go to resetDeviceCallBack.
     */
    public void resetDevice(LEDevice device, String mac, String appCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildFrameWithPrefix7F(device.getDeviceId(), appCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.resetDeviceCallBack(-2);
            }
        }
    }

    /**
     * Starts an LE scan that StopScanTask ends after scanTime milliseconds; for example,
     * scanDevice(10000) stops the scan at the current uptime plus 10000 ms. It runs when no scan
     * is marked active, and also whenever the adapter is off. It works on the singleton's fields,
     * which is this same object because the constructor is private.
     */
    public void scanDevice(int scanTime)
    {
        if ((!instance.adapter.isEnabled()) || (!instance.scanning))
        {
            // the scan is stopped again after scanTime milliseconds; an earlier scan's stop is dropped
            instance.handler.removeCallbacksAndMessages(StopScanTask.class);
            instance.handler.postAtTime(new StopScanTask(instance), StopScanTask.class, SystemClock.uptimeMillis() + scanTime);
            // The flag is set before startLeScan, so a second scanDevice while the adapter is on
            // returns early.
            instance.scanning = true;
            instance.adapter.startLeScan(instance.scanCallback);
        }
    }

    /**
     * The four config values go to buildSetConfigFrame unchanged. Both the not-ready codes and
     * onDataArrived's type 16 reply go to setDeviceConfigCallBack.
     */
    public void setDeviceConfig(LEDevice device, String mac, String appCode, int inputDelayTime, int inputMode, int outputWay, int outputWiegandCode)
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
            if (BluetoothProfile.STATE_CONNECTED == this.boardService.getConnectionState())
            {
                this.boardService.sendCommand(LockFrameUtil.buildSetConfigFrame(mac, appCode, inputDelayTime, inputMode, outputWay, outputWiegandCode));
            }
            else
            {
                if (this.callBack != null)
                    this.callBack.setDeviceConfigCallBack(-2);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null silences every result path.
     */
    public void setResultCallBack(BlueLockPubCallBack callBack)
    {
        this.callBack = callBack;
    }

    /**
     * Stops the scan only if one is marked active, so calling this twice stops it once.
     */
    public void stopScanDevice()
    {
        if (this.scanning)
        {
            this.adapter.stopLeScan(this.scanCallback);
            this.scanning = false;
        }
    }
}
