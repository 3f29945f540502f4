/*
 * Drives a visitor's Bluetooth unlock from one screen. A tap checks that Bluetooth is on, then
 * queues a scan start, a 5 s scan timeout and a 30 s overall reset on the handler. The lock
 * library then reports through the callback methods in order: scan result, connect status, then
 * service found or device info read, and finally the open result. Each callback issues the next
 * library call or resets state. The flags isFirstScann, isFirseOpen and isOpenSuccess are shared
 * by the click handler, the callbacks and the handler, and the timeouts and failed opens clear
 * them and re-enable the button. A separate background request posts the visitor phone and time to
 * the server and relays the parsed outcome to the handler.
 */
package com.oblelor.opendoor.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes taps on its own open button and receives every lock-library event itself, so all state
 * lives in this one instance.
 */
public class VisitorOpenDooer extends BaseActivity implements View.OnClickListener, BlueLockPubCallBack {

    /**
     * Values of unlock_state in the server reply, reused as handler message codes.
     */
    public static final int REQUEST_DISPOSE = 101    ;
    public static final int REQUEST_NODISPOSE = 102    ;
    public static final int OWNER_IMPOWER = 103;
    public static final int OWNER_REFUSE = 104   ;
    /**
     * Handler message queued 5 s after a tap; if no device has been found by then it clears the
     * flags and re-enables the button.
     */
    public static final int SCAN_OUT_TIME = 801;
    private BlueLockPub blueLockPub;
    private int mEquipment;
    private String equipment;
    private int mState;
    private String time;
    private String phone;
    private String equipment1;
    private Long equ1;
    private String equString;
    /**
     * Device id passed to openDevice; taken from the scanned device and overwritten by the MAC
     * address from readDeviceInfoCallBack.
     */
    private String scanEquipment;
    private ImageView mOpenDoor;
    private int mEqState;
    private ArrayList<String> arrayList;
    TextView visitorODTitleView;
    /**
     * Device kept from the first accepted scan result; cleared on disconnect and on a failed
     * connect status.
     */
    LEDevice leDevice;
    private BlueLockPubCallBack blueLockPubCallBack;
    /**
     * Set when a tap starts a scan cycle and again on a successful unlock; cleared by the timeouts
     * and failed results.
     */
    boolean isOpenSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitoropendoor);
        /*   请求定位权限,用于搜索附近的蓝牙设备 */
        if (ContextCompat.checkSelfPermission(VisitorOpenDooer.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The rationale toast is shown right after the request, only when the user has already
            // declined once.
            ActivityCompat.requestPermissions(VisitorOpenDooer.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            // 用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "芝麻E门需要使用您的位置以搜索附近蓝牙", Toast.LENGTH_SHORT).show();
            }
        }

        Intent intent = this.getIntent();
        // phone and time are only read by initOpenParams, where time must be non-null or replace
        // throws.
        phone = intent.getStringExtra("vphone");
        time = intent.getStringExtra("time");
        // Creates the library handle that every later scan, connect, open and disconnect call goes
        // through.
        blueLockPub = blueLockPub.bleLockInit(getApplicationContext());
        // The activity itself is the callback target; onResume registers it with the library, and
        // several methods call scanDeviceEndCallBack on it directly just to drop a queued scan
        // start.
        blueLockPubCallBack = this;
        initView();
    }

    //开门发送的请求
    private void sendOpenRequest() {
        if (isConnNet(this)) {
            // The HTTP call runs off the UI thread; results reach the screen only as handler
            // messages.
            new Thread() {
                private ArrayList<String> equipmentList;

                @Override
                public void run() {
                    // A null or empty reply is treated like any other failure and ends in
                    // REQUEST_FAILED.
                    String result = HttpPostHelper.download2("/visit/unlock/",
                            initOpenParams());

                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only state 200 with code 100 is a valid answer; any other state or
                            // code, or malformed JSON, sends REQUEST_FAILED.
                            int state = jsonObject.optInt("state");
                            if (state == 200) {
                                int code = jsonObject.optInt("code");
                                if (code == 100) {
                                    // Only unlock_state 101 or 102 sends a message; any other
                                    // value sends nothing at all.
                                    mState = jsonObject.optInt("unlock_state");
                                    if (mState == REQUEST_DISPOSE) {
                                        // equipmentList is rebuilt for each entry, so the message carries
                                        // only the last entry's equipment list. If datas is empty,
                                        // msg.obj is null.
                                        JSONArray array = jsonObject.optJSONArray("datas");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            mEqState = object.getInt("eq_state");
                                            equipment = object.getString("equipment");
                                            JSONArray jsonArray = object.getJSONArray("main_equipments");
                                            equipmentList = new ArrayList<>();
                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                // An entry's main_equipment values come first and
                                                // its own equipment id is appended last, so main
                                                // values a and b with equipment c give [a, b, c].
                                                equipmentList.add(jsonArray.getJSONObject(j).opt("main_equipment").toString());
                                            }
                                            equipmentList.add(equipment);
                                        }
                                        Message msg = new Message();
                                        msg.what = REQUEST_DISPOSE;
                                        msg.obj = equipmentList;
                                        handler.sendMessage(msg);
                                    }
                                    if (mState == REQUEST_NODISPOSE) {
                                        handler.sendEmptyMessage(REQUEST_NODISPOSE);
                                    }
                                } else {
                                    handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                                }
                            } else if (state == 404) {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            } else {
                                handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                    }
                }

                private HashMap<String, Object> initOpenParams() {
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("vphone", phone);
                    // Spaces are encoded by hand, so a time "x y" is sent as "x%20y".
                    paramsMap.put("time", time.replace(" ", "%20"));
                    return paramsMap;
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    private void initView() {
        View.inflate(this, R.layout.layout_top_return, null);
        visitorODTitleView = (TextView) findViewById(R.id.title);
        visitorODTitleView.setText("授权开门");
        mOpenDoor = (ImageView) this.findViewById(R.id.btn_visitor_opendoor);
        mOpenDoor.setOnClickListener(this);
    }

    //关闭activity方法
    public void finishAc(View v) {
        this.finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    public void returnperson(View v) {
        this.finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_visitor_opendoor:
                // Clearing isFirstScann lets scanDeviceCallBack accept the next result, since it
                // only acts on the first one after a reset.
                isFirstScann = false;
                isOpenSuccess = false;
                //   判断手机是否开启蓝牙
                BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                // With Bluetooth off the system enable dialog is shown and the tap ends here; the
                // user has to tap again once it is on.
                if (blueadapter.isEnabled() == false) {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    VisitorOpenDooer.this.startActivityForResult(enableBT, 1);
                    mOpenDoor.setClickable(true);
                    break;
                }
                // isOpenSuccess was cleared just above, so this branch runs on every tap that gets
                // past the Bluetooth check.
                if (isOpenSuccess == false) {
                    // A device left from an earlier attempt is disconnected first, and the direct
                    // scanDeviceEndCallBack call removes any queued scan start.
                    if (leDevice != null) {
                        blueLockPub.disconnectDevice(leDevice);
                        blueLockPubCallBack.scanDeviceEndCallBack(0);
                        handler.sendEmptyMessageDelayed(6, 30000);
                    }
                    isOpenSuccess = true;
                    // Message 6 resets everything after 30 s, SCAN_OUT_TIME gives up after 5 s,
                    // and the scan itself starts after 500 ms; with a leftover device two message
                    // 6 copies are queued.
                    handler.sendEmptyMessageDelayed(6, 30000);
                    handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5000);  //扫描设备5秒超时
                    handler.sendEmptyMessageDelayed(MST_WHAT_START_SCAN_DEVICE, 500);
                }
                // The button stays disabled until a callback or one of the timers re-enables it.
                mOpenDoor.setClickable(false);
        }
    }


    /**
     * Request code passed only to requestPermissions in onCreate.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 301;

    @Override
    public void onBleInit(int arg0) {

    }

    /**
     * Built during activity construction on the main thread, so its messages run there; the
     * network thread and the lock callbacks post to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_DISPOSE:
                    break;
                case REQUEST_NODISPOSE://无需处理
                    break;
                case MST_WHAT_START_SCAN_DEVICE:  //开始搜索设备
                    blueLockPub.scanDevice(800);
                    break;
                // Sent 1500 ms after device info is read: if the library still reports the device
                // connected, it is opened again and disconnected, otherwise the flags are cleared
                // so the next tap starts fresh.
                case 800:  //设备在线则开锁
                    if (checkIfDeviceOnLine()) {
                        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
                        blueLockPub.openDevice(leDevice, scanEquipment, "12345678");
                        blueLockPub.disconnectDevice(leDevice);
                        mOpenDoor.setClickable(true);
                    } else {
                        isFirstScann = false;
                        isFirseOpen = false;
                        isOpenSuccess = false;
                        mOpenDoor.setClickable(true);
                    }
                    break;
                case SCAN_OUT_TIME: //扫描超时,重置状态
                    isFirstScann = false;
                    isOpenSuccess = false;
                    isFirseOpen = false;
                    mOpenDoor.setClickable(true);
                    break;
                // Message 6 is queued by a tap, a scan hit and the first connected status, and no
                // code removes it, so it also fires after a success and makes the button clickable
                // again.
                case 6:  //超时
                    isFirseOpen = false;
                    isFirstScann = false;
                    isOpenSuccess = false;
                    mOpenDoor.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    };

    private String OPEN_DOOR = "opendoor";
    /**
     * Scan-start message code; the connect, disconnect and scan callbacks remove it so a queued
     * scan does not start while a connection is under way.
     */
    private final int MST_WHAT_START_SCAN_DEVICE = 300;
    private ArrayList<String> lists = null;
    /**
     * Set on the first connected status so the 30 s reset is queued once per attempt; cleared by
     * every reset path.
     */
    boolean isFirseOpen = false;
    boolean isFirstScann = false;  //是否搜了蓝牙,搜到了,就不再搜索

    @Override
    public void connectDeviceCallBack(int bleState, final int connStatus) {
        // The queued scan start is dropped at once, before the status handling is posted to the UI
        // thread.
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
        blueLockPubCallBack.scanDeviceEndCallBack(0);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // When bleState is 0 and connStatus is 2, only the first such callback arms the 30
                    // s reset. Status 1 only shows progress. Any other status drops the device and
                    // rescans immediately.
                    if (bleState == 0) {
                        if (2 == connStatus) {
                            if (!isFirseOpen) {
                                isFirseOpen = true;
                                blueLockPubCallBack.scanDeviceEndCallBack(0);
                                handler.sendEmptyMessageDelayed(6, 30000);
                            }
                        } else if (1 == connStatus) {

                            showToast("正在连接锁设备\n请稍后......");

                        } else {
                            blueLockPub.disconnectDevice(leDevice);
                            leDevice = null;
                            isFirseOpen = false;
                            handler.sendEmptyMessage(MST_WHAT_START_SCAN_DEVICE);
                            mOpenDoor.setClickable(true);
                        }
                    } else {
                        // When bleState is not 0, status 1 still means connecting. Anything else
                        // disconnects without rescanning.
                        if (1 == connStatus) {

                            showToast("正在连接锁设备\n请稍后......");

                        } else {
                            blueLockPub.disconnectDevice(leDevice);
                            mOpenDoor.setClickable(true);
                        }
                    }
                } catch (Exception e) {
                    showToast("遇到异常了");
                    isFirseOpen = false;
                    isFirstScann = false;
                    isOpenSuccess = false;
                    mOpenDoor.setClickable(true);
                }
            }
        });
    }

    @Override
    public void connectingDeviceCallBack(int arg0) {
        VisitorOpenDooer.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void disconnectDeviceCallBack(final int errCode, int errReason) {
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
        // leDevice is cleared before the UI block runs; on errCode 0 that block re-enables the
        // button and queues the 5 s SCAN_OUT_TIME reset that clears the flags.
        leDevice = null; //断开连接
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (errCode == 0) {
                        handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5000);
                        mOpenDoor.setClickable(true);
                        if (leDevice != null) {

                            blueLockPub.disconnectDevice(leDevice);
                            leDevice = null;
                            mOpenDoor.setClickable(true);
                        }
                        mOpenDoor.setClickable(true);
                        leDevice = null;
                    }

                    leDevice = null;
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void modifyDeviceNamCallBack(int arg0) {

    }

    @Override
    public void modifyDevicePasswordCallBack(int arg0) {

    }

    @Override
    public void openCloseDeviceCallBack(int errCode, final int errReason) {  //开锁回调
        // Success is judged by errReason, but the failure branches test errCode.
        if (errReason == 0) {   //成功
            blueLockPub.disconnectDevice(leDevice);
            showToast("开锁成功");
            // Plays R.raw.km as audible confirmation of the unlock, and releases the player when it ends.
            final MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.km);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
            // All three flags set keep scanDeviceCallBack from acting and the button disabled
            // until a queued timer resets them.
            isOpenSuccess = true;
            isFirseOpen = true;
            isFirstScann = true;
            mOpenDoor.setClickable(false);
        } else if (errCode == 1) {   //失败
            dismissLoadingDialog();
            showToast("开锁失败");
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mOpenDoor.setClickable(true);
        } else if (11 == errCode) {
            // Code 11 gets its own message; any other combination, including errCode 0 with a
            // non-zero errReason, resets without a message.
            showToast("设备未注册");
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mOpenDoor.setClickable(true);
        } else {
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mOpenDoor.setClickable(true);
        }


    }

    @Override
    public void readDeviceConfigCallBack(int arg0, int arg1, int arg2, int arg3, int arg4) {

    }

    @Override
    public void readDeviceInfoCallBack(int errorCode, String macAddress, int arg2) {//读取设备信息后，执行开门动作
        // On success the MAC address replaces scanEquipment, the open is sent at once, and message
        // 800 is queued to check 1.5 s later whether the device is still connected.
        if (errorCode == 0) {  //成功
            scanEquipment = macAddress;
            handler.sendEmptyMessageDelayed(800, 1500);
            blueLockPub.openDevice(leDevice, macAddress, "12345678");

        }
    }

    @Override
    public void readInputStatusCallBack(int arg0, int arg1) {

    }

    @Override
    public void registeDeviceCallBack(int code) {

    }

    @Override
    public void resetDeviceCallBack(int arg0) {

    }

    @Override
    public void scanDeviceCallBack(LEDevice device, int result, int arg2) {
        // Only the first result after a reset is acted on; isFirstScann stays true, so later
        // results are ignored until a tap or timer clears it.
        if (!isFirstScann) {
            isFirstScann = true;
            if (result == 0) {  //扫描到设备
                handler.removeMessages(SCAN_OUT_TIME);
                handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
                // The device is kept, scanning stops and the connection starts; progress continues
                // in connectDeviceCallBack.
                leDevice = device; //获取设备信息

                scanEquipment = leDevice.getDeviceId();
                blueLockPubCallBack.scanDeviceEndCallBack(0);
                blueLockPub.connectDevice(leDevice);
                handler.sendEmptyMessageDelayed(6, 30000);
                showToast("正在开锁请稍后");
                mOpenDoor.setClickable(true);
            } else {
                // A failed result still sets isFirstScann, so later results are ignored until the
                // 5 s SCAN_OUT_TIME clears it.
                showToast("附近没有可以打开的门!");
                mOpenDoor.setClickable(true);
            }
        }
    }

    @Override
    public void scanDeviceEndCallBack(int arg0) {
        // Called by the library and directly by this class; either way it only drops a queued scan
        // start.
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
    }

    /**
     * Returns true only when the library reports status 2 for the kept device; no device, status 0
     * or any other status gives false, and the queued scan start is dropped in every case.
     */
    private boolean checkIfDeviceOnLine() {
        boolean flag = false;
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
        if (leDevice == null) {
            flag = false;

        } else if (2 == blueLockPub
                .getDeviceStatus(leDevice)) {
            flag = true; //只要连接设备就为true
        } else if (0 == blueLockPub
                .getDeviceStatus(leDevice)) {
            flag = false;//设备没有连接
            System.out.println("有问题====");
        } else {
            flag = false;
            System.out.println("有问题====2");
        }
        return flag;
    }

    @Override
    public void servicefoundCallBack(int result, int foundStateDetail) {
        if (result == 0) {
            // foundStateDetail equal to 1 triggers the open. Other values only show progress.
            if (foundStateDetail == 1) {
                // Relies on leDevice still being set from the scan; the id is re-read from it just
                // before the open request.
                scanEquipment = leDevice.getDeviceId();
                //请求开锁
                blueLockPub.openDevice(leDevice, scanEquipment, "12345678");
                mOpenDoor.setClickable(true);
            } else {
                showToast("正在开门");
            }
        } else {
            showToast("servicefound err code: " + result);
        }
    }

    @Override
    public void setDeviceConfigCallBack(int resultCode) {
//      设备设置
    }

    @Override
    protected void onResume() {
        // Registering on each resume makes this activity the library's callback target again
        // whenever it returns to the foreground.
        blueLockPub.setResultCallBack(blueLockPubCallBack);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The library is uninitialised and the device dropped only when a device is held; with
        // none, neither call is made.
        if (leDevice != null) {
            blueLockPub.bleLockUnInit();
            blueLockPub.disconnectDevice(leDevice);  //断开连接
            leDevice = null;
            mOpenDoor.setClickable(true);
        }
        super.onDestroy();
    }
}
