/*
 * Main screen of the door app: a three-tab pager plus an open-door button that finds a nearby
 * Bluetooth lock through BlueLockPub, connects to it and opens it when its ID is in the authorized
 * list. onCreate builds that list from two cached JSON results, turning each decimal device_num
 * into an uppercase hex ID, then queues a JPush alias and tags. A tap on the button starts a chain
 * run by the handler and the lock callbacks. scanDeviceCallBack connects, readDeviceInfoCallBack
 * or servicefoundCallBack opens, and openCloseDeviceCallBack reports the result and uploads an
 * unlock record. Three flags, isFirstScann, isFirseOpen and isOpenSuccess, together with the
 * delayed messages 6 and SCAN_OUT_TIME, block repeated attempts and reset the button when a step
 * stalls.
 */
package com.oblelor.opendoor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.oblelor.opendoor.adapter.MyPagerAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.base.Myapplication;
import com.oblelor.opendoor.entity.UserInfo;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the lock library's callback (blueLockPubCallBack is set in onCreate and
 * handed over in onResume), so every BlueLockPubCallBack method must be implemented, even where it
 * does nothing.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BlueLockPubCallBack {
    private final String TAG = "MainActivity";

    String equipment0 = "";
    private String OPEN_DOOR = "opendoor";
    private LinearLayout mHome;
    private LinearLayout mOpenDoor;
    private LinearLayout mFriend;
    private LinearLayout mPerson;
    private ViewPager mViewPager;
    private MyPagerAdapter adapter;
    private TextView mTitletext;
    /**
     * Icon switched to open_select while an attempt runs and back to open_not_select when it ends.
     */
    private ImageView mIvOpenDoor;
    private BlueLockPub blueLockPub;
    private BlueLockPubCallBack blueLockPubCallBack;
    /**
     * Uppercase hex IDs of the locks this user may open; filled in onCreate and tested with
     * contains() against the IDs the lock reports.
     */
    ArrayList<String> list = null;
    /**
     * Set when an open attempt starts or succeeds; cleared by message 6, SCAN_OUT_TIME, failed
     * opens and exceptions.
     */
    boolean isOpenSuccess = false;
    /**
     * Request code passed with the coarse location permission request in onCreate.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 301;
    /**
     * While false, the next scanDeviceCallBack is acted on; it is set there, so later scan results
     * of the same attempt are ignored.
     */
    boolean isFirstScann = false;
    private final String NEWTITLE_RESULT = "inforesult";
    private final String NEWDEVICE_RESULT = "deviceresult";
    private String deviceList;
    private String is_authorization;
    private String quanxian;
    UserInfo userInfo = new UserInfo();
    private String community;
    /**
     * Set on the first connected report (connStatus 2), so the 30-second reset is queued only once
     * per connection.
     */
    boolean isFirseOpen = false;

    private String equString;
    private String equipments;
    private Long newDeviceNumValue;
    private Long equ1;
    private String phone;
    private String name;
    private String equipment1;
    private String equipment10;
    /**
     * ID of the lock just opened; initOpenParams reads it, so openCloseDeviceCallBack sets it
     * before calling sendOpenRecord.
     */
    private String equipment9;

    private String preferences;
    /**
     * Device found by the current scan; only scanDeviceCallBack stores one, and the disconnect
     * paths clear it.
     */
    LEDevice leDevice;
    /**
     * Message that starts a BLE scan; it is removed whenever a device is found, connected or the
     * scan ends, so a queued scan does not restart.
     */
    private final int MST_WHAT_START_SCAN_DEVICE = 300;
    /**
     * devices and qxlist are parallel: index i of each comes from the same device_list entry.
     */
    List<String> devices = new ArrayList<String>();
    List<String> qxlist = new ArrayList<String>();
    /**
     * Parallel lists from the auth array; onCreate reads newqxlist.get(i) for
     * newdevicelist.get(i), which holds because both are filled in the same loop.
     */
    List<String> newdevicelist = new ArrayList<String>();
    List<String> newqxlist = new ArrayList<String>();
    /**
     * Posted after successful requests; no handler case matches 100, so it falls to default.
     */
    public static final int GETDEVICE_SUCCESS = 100;
    /**
     * Fired 5 s after a tap or a successful disconnect to reset the flags and icon;
     * scanDeviceCallBack removes it once a device is found.
     */
    public static final int SCAN_OUT_TIME = 801;
    public static final int ADVERTISE_EQ = 903;

    private Long deviceNumValue;
    private String id;
    private String equipmnents;
    private String qxlists;
    /**
     * ID of the lock being handled, taken from the scan, the device info or leDevice; compared
     * with list before opening.
     */
    private String scanEquipment;


    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                // Queued 30 s after several steps of an attempt; whichever queued copy fires first
                // clears all three flags and re-enables the button.
                case 6:
                    isFirseOpen = false;
                    isFirstScann = false;
                    isOpenSuccess = false;
                    mOpenDoor.setClickable(true);
                    break;

                case MST_WHAT_START_SCAN_DEVICE:
                    // Results come back through scanDeviceCallBack and scanDeviceEndCallBack.
                    blueLockPub.scanDevice(800);
                    break;
                // Posted 1 s after readDeviceInfoCallBack. If the lock is still connected and
                // scanEquipment is authorized, the open is issued again and the link dropped;
                // otherwise the button and icon are reset.
                case 800:
                    if (checkIfDeviceOnLine() == true) {
                        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
                        // After the loop equString holds the last ID in list, or keeps its old
                        // value when list is empty.
                        for (int i = 0; i < list.size(); i++) {
                            equString = list.get(i);
                        }
                        if (list.contains(scanEquipment)) {
                            blueLockPub.openDevice(leDevice,scanEquipment, "12345678");
                            // Disconnect is requested right after openDevice, without waiting for
                            // openCloseDeviceCallBack.
                            blueLockPub.disconnectDevice(leDevice);
                            mOpenDoor.setClickable(true);
                        } else {
                            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                            mOpenDoor.setClickable(true);
                        }
                    } else {
                        isFirstScann = false;

                        isFirseOpen = false;
                        isOpenSuccess = false;
                        mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                        mOpenDoor.setClickable(true);
                    }

                    break;

                case SCAN_OUT_TIME:
                    isFirstScann = false;
                    isOpenSuccess = false;
                    isFirseOpen = false;
                    mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                    mOpenDoor.setClickable(true);
                    break;


                case MSG_SET_ALIAS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;

                case MSG_SET_TAGS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
                    break;

                default:
                    break;

            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Myapplication.getInstance().addActivity(this);

        // Read here only for the log; the same key is parsed again further down.
        String result = Constants.getString(MainActivity.this, NEWDEVICE_RESULT, "");
        Log.i("code新增小区设备", result);
        try {
            String loginResult = Constants.getString(MainActivity.this, NEWTITLE_RESULT, "");
            // Created before parsing, so a JSON failure below still leaves a list, possibly empty,
            // for the contains() checks.
            list = new ArrayList<String>();
            // A cache that is not a JSON object with a device_list array throws here, and the
            // catch skips the rest of this block.
            JSONObject jsonObject = new JSONObject(loginResult);
            JSONArray jsonArray = jsonObject.getJSONArray("device_list");

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    deviceList = jsonArray.get(i).toString();
                    JSONObject js_dev = new JSONObject(deviceList);
                    String deviceNum = js_dev.getString("device_num");
                    String is_authorization = js_dev.getString("is_authorization");
                    devices.add(deviceNum);
                    qxlist.add(is_authorization);
                }
            }
            if (devices != null && devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    String deviceNumString = devices.get(i);
                    // Each decimal device_num becomes the uppercase hex form the lock reports,
                    // e.g. "255" → 255L → "ff" → "FF"; no leading zeros are added.
                    deviceNumValue = Long.valueOf(deviceNumString);
                    equ1 = deviceNumValue.longValue();
                    String hex = Long.toHexString(equ1);
                    equipment1 = hex.toUpperCase();
                    list.add(equipment1);
                }
            }

            // Only the first entry's flag is kept in quanxian.
            if (qxlist.size() > 0) {
                quanxian = qxlist.get(0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // phone and community must be read before initView, whose setAlias and setTags trim them.
        phone = getStringSharePreferences("settings", "loginName");
        community = getStringSharePreferences("settings", "community");
        name = getStringSharePreferences("settings", "username");

        try {
            // Second source of IDs: entries of the auth array are added to list only when
            // is_authorization is "1", whereas every device_list entry above was added.
            String deviceResult = Constants.getString(context, NEWDEVICE_RESULT, "");
            JSONObject jss = new JSONObject(deviceResult);
            JSONArray jsonArray = jss.getJSONArray("auth");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authItem = jsonArray.get(i).toString();
                    JSONObject dev1 = new JSONObject(authItem);
                    String newdeviceNum = dev1.getString("device_num");
                    String newqx = dev1.getString("is_authorization");
                    newdevicelist.add(newdeviceNum);
                    newqxlist.add(newqx);
                }

                if (newdevicelist != null && newdevicelist.size() > 0) {
                    for (int i = 0; i < newdevicelist.size(); i++) {
                        String newDeviceNumString = newdevicelist.get(i);
                        newDeviceNumValue = Long.valueOf(newDeviceNumString);
                        // e.g. "4096" → "1000", the same form as the IDs above.
                        String hex = Long.toHexString(newDeviceNumValue);
                        equipment10 = hex.toUpperCase();
                        if ((newqxlist != null && newqxlist.size() > 0)) {
                            String s = newqxlist.get(i);
                            if (s.equals("1")) {
                                list.add(equipment10);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The library instance must exist before initView wires the clicks, since a tap uses it;
        // the callback is installed on it in onResume.
        blueLockPub = BlueLockPub.bleLockInit(getApplicationContext());
        blueLockPubCallBack = this;
        initView();
        mHome.setSelected(true);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // Coarse location is requested when it is not granted yet, because Android needs it to
        // return BLE scan results.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                Toast.makeText(this, "芝麻E门需要使用您的位置以搜索附近蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must run after onCreate has read phone and community: it queues the JPush alias and tags
     * from them and uses community as the first title.
     */
    private void initView() {
        setAlias();
        setTags();

        mHome = (LinearLayout) findViewById(R.id.layout_home);
        mOpenDoor = (LinearLayout) findViewById(R.id.layout_open_door);
        mFriend = (LinearLayout) findViewById(R.id.layout_friend);
        mPerson = (LinearLayout) findViewById(R.id.layout_person);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
        mTitletext = (TextView) findViewById(R.id.title_text);
        mTitletext.setText(community);
        mIvOpenDoor = (ImageView) findViewById(R.id.imageview_open_door);

        adapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // Keeps up to three pages on each side alive, so all three tabs stay built while
        // switching.
        mViewPager.setOffscreenPageLimit(3);
        mHome.setOnClickListener(this);
        mOpenDoor.setOnClickListener(this);
        mFriend.setOnClickListener(this);
        mPerson.setOnClickListener(this);
        mHome.setSelected(true);
        // Keeps the tab highlight and title in step when the user swipes; onClick sets the same
        // state when a tab is tapped.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    mHome.setSelected(true);
                    mFriend.setSelected(false);
                    mPerson.setSelected(false);
                    mTitletext.setText(community);
                } else if (position == 1) {
                    mHome.setSelected(false);
                    mFriend.setSelected(true);
                    mPerson.setSelected(false);
                    mTitletext.setText("友邻");
                } else if (position == 2) {
                    mHome.setSelected(false);
                    mFriend.setSelected(false);
                    mPerson.setSelected(true);
                    mTitletext.setText("个人中心");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;

    /**
     * Splits community on commas into an ordered set without duplicates, e.g. "A,B,A" → {A, B}. An
     * empty value, or any item failing isValidTagAndAlias, cancels the whole call, so no partial
     * set is sent.
     */
    private void setTags() {
        // 检查tag的有效性
        String tag = community.trim();
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // ","隔开的多个 转换成 Set
        String[] sArray = tag.split(",");
        Set<String> tagSet = new LinkedHashSet<String>();
        for (String sTagItme : sArray) {
            if (!StringHelper.isValidTagAndAlias(sTagItme)) {
                return;
            }
            tagSet.add(sTagItme);
        }

        //调用JPush API设置Tag
        handler.sendMessage(handler.obtainMessage(MSG_SET_TAGS, tagSet));

    }

    /**
     * Uses the login phone number as the push alias; skipped when it is blank or fails
     * isValidTagAndAlias.
     */
    private void setAlias() {
        // 检查 alias 的有效性
        String alias = phone.trim();
        if (TextUtils.isEmpty(alias)) {
            return;
        }

        if (!StringHelper.isValidTagAndAlias(alias)) {
            return;
        }

        //调用JPush API设置Alias
        handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS, alias));

    }

    /**
     * Result handler for alias registration. Code 0 is logged as success. 6002 re-posts
     * MSG_SET_ALIAS after 60 000 ms when the network is up, and this repeats for as long as 6002
     * comes back. Other codes are only logged.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (StringHelper.isConnected(getApplicationContext())) {
                        // 1000 * 60 = 60 000 ms; the alias re-sent is the one JPush passed back.
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }
    };

    /**
     * Same scheme for tags, but it re-posts the tag set instead of the alias.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (StringHelper.isConnected(getApplicationContext())) {
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_home:
                mViewPager.setCurrentItem(0);
                mHome.setSelected(true);
                mFriend.setSelected(false);
                mPerson.setSelected(false);
                mTitletext.setText(community);
                break;
            case R.id.layout_open_door:
                // Runs on its own thread, so the is_authorization read next may still be the value
                // stored by an earlier request.
                sendImpowerRequest();
                preferences = getStringSharePreferences("settings", "is_authorization");

                // A stored "0" blocks the attempt; any other stored value goes on to Bluetooth.
                if (preferences.equals("0")) {
                    showToast("请先去物业完成授权");
                } else {
                    isFirstScann = false;
                    isOpenSuccess = false;
                    BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                    boolean enabled = blueadapter.isEnabled();
                    // If Bluetooth is off, the system enable dialog is shown (request code 1,
                    // handled in onActivityResult) and the user must tap again.
                    if (enabled == false) {
                        // 蓝牙还没有开启
                        Intent enableBT = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBT, 1);
                        mOpenDoor.setClickable(true);
                    } else {
                        if (!isOpenSuccess) {
                            // A device left from a previous attempt is disconnected, and the
                            // queued scan is cancelled by calling the end callback directly.
                            if (leDevice != null) {
                                blueLockPub.disconnectDevice(leDevice);
                                blueLockPubCallBack.scanDeviceEndCallBack(0);
                                handler.sendEmptyMessageDelayed(6, 30 * 1000);
                            }
                            isOpenSuccess = true;//已在开锁过程中-
                            //30秒 自动开启
                            handler.sendEmptyMessageDelayed(6, 30 * 1000);
                            handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5 * 1000);
                            //发送消息进行连接
                            handler.sendEmptyMessageDelayed(MST_WHAT_START_SCAN_DEVICE, 500);
                        }
                        // The button stays disabled until a reset message or a callback re-enables
                        // it.
                        mOpenDoor.setClickable(false);
                        mIvOpenDoor.setImageResource(R.mipmap.open_select);
                    }
                }

                break;
            case R.id.layout_friend:
                mViewPager.setCurrentItem(1);
                mHome.setSelected(false);
                mFriend.setSelected(true);
                mPerson.setSelected(false);
                mTitletext.setText("友邻");
                break;
            case R.id.layout_person:
                mViewPager.setCurrentItem(2);
                mHome.setSelected(false);
                mFriend.setSelected(false);
                mPerson.setSelected(true);
                mTitletext.setText("个人中心");
                break;
        }
    }

    /**
     * Refreshes the stored is_authorization flag from the server. Only a reply with state 200 and
     * code 100 is used, and then the first data entry's flag is saved under settings. Unparsable
     * and empty replies post Constants.REQUEST_FAILED, and no network posts
     * Constants.NETWORK_ERROR.
     */
    private void sendImpowerRequest() {
        final List<String> isqxlist = new ArrayList<String>();
        if (isConnNet(this)) {
            new Thread() {
                public void run() {
                    String result = HttpPostHelper.download2("/get/auth/", initAuthParams());

                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            if (state == 200 && code == 100) {
                                JSONArray data = jsonObject.getJSONArray("data");
                                if (data != null && data.length() > 0) {
                                    for (int i = 0; i < data.length(); i++) {
                                        String item = data.get(i).toString();
                                        JSONObject object = new JSONObject(item);
                                        is_authorization = object.getString("is_authorization");
                                        isqxlist.add(is_authorization);
                                    }
                                    // Each pass writes entry 0 again, so the saved value is the
                                    // first entry's flag.
                                    for (int i = 0; i < isqxlist.size(); i++) {
                                        if (isqxlist.size() > 0 && isqxlist != null) {
                                            String s = isqxlist.get(0);
                                            setStringSharedPreferences("settings", "is_authorization", s);
                                        }
                                    }
                                }
                                handler.sendEmptyMessage(GETDEVICE_SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    /**
     * Request body for the auth refresh: the community name and phone read in onCreate.
     */
    private HashMap<String, Object> initAuthParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("community_name", community);
        paramsMap.put("phone", phone);
        return paramsMap;
    }

    /**
     * The library's start-up result is not used.
     */
    @Override
    public void onBleInit(int result) {

    }

    /**
     * Called by the lock library after connectDevice. Queued scans are cancelled first, and the
     * rest runs on the UI thread because it touches views. With result 0, connStatus 2 marks the
     * first connection and queues the 30 s reset, 1 shows a wait toast, and any other value drops
     * leDevice and queues a new scan. With a non-zero result, any status but 1 ends the attempt
     * and resets the button.
     */
    @Override
    public void connectDeviceCallBack(final int result, final int connStatus) {
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);//如果还在扫描则停止扫描
        blueLockPubCallBack.scanDeviceEndCallBack(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (result == 0) {
                        if (2 == connStatus) {
                            if (!isFirseOpen) {
                                isFirseOpen = true;//已在开锁过程中-
                                blueLockPubCallBack.scanDeviceEndCallBack(0);
                                handler.sendEmptyMessageDelayed(6, 30 * 1000);
                            }
                        } else if (1 == connStatus) {
                            showToast("正在连接锁设备\n请稍后......");
                        } else {
                            leDevice = null;
                            blueLockPub.disconnectDevice(leDevice);
                            isFirseOpen = false;
                            handler.sendEmptyMessage(MST_WHAT_START_SCAN_DEVICE);

                            mOpenDoor.setClickable(true);
                        }

                    } else {
                        if (1 == connStatus) {
                            showToast("正在连接锁设备\n请稍后......");
                        } else {
                            blueLockPub.disconnectDevice(leDevice);
                            mOpenDoor.setClickable(true);
                            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                        }
                    }
                }
                catch (Exception e)
                {
                    showToast("遇到异常了");
                    isFirseOpen = false;
                    isFirstScann = false;
                    isOpenSuccess = false;
                    mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                    mOpenDoor.setClickable(true);
                }
            }
        });
    }

    @Override
    public void connectingDeviceCallBack(int status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

            }
        });
    }


    /**
     * Checks the authorized list before opening: an unknown scanEquipment ends the attempt with an
     * authorization toast. For a known one, result 0 with serviceState 1 refreshes scanEquipment
     * from leDevice and opens it; other states only show a progress toast, and non-zero results
     * show the code.
     */
    @Override
    public void servicefoundCallBack(int result, final int serviceState) {
        for (int i = 0; i < list.size(); i++) {

        }
        if (!list.contains(scanEquipment)) {
            showToast("请先去物业处完成授权");
            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
            mOpenDoor.setClickable(true);
        } else {
            if (result == 0) {
                if (serviceState == 1) {
                    scanEquipment = leDevice.getDeviceId();
                    blueLockPub.openDevice(leDevice,scanEquipment, "12345678");
                    mOpenDoor.setClickable(true);
                } else {
                    showToast("正在开门");
                }
            } else {
                showToast("servicefound err code: " + result);
            }
        }
    }


    /**
     * Clears leDevice and any queued scan at once. Then, on the UI thread and for result 0, it
     * re-enables the button, resets the icon and queues SCAN_OUT_TIME in 5 s, which clears the
     * flags. leDevice is nulled before the runnable is posted, so the inner disconnect runs only
     * if a new scan stored a device in between.
     */
    @Override
    public void disconnectDeviceCallBack(final int result, int connStatus) {
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
        leDevice = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (result == 0) {
                        handler.sendEmptyMessageDelayed(SCAN_OUT_TIME, 5 * 1000);
                        mOpenDoor.setClickable(true);
                        if (leDevice!=null){
                            blueLockPub.disconnectDevice(leDevice);
                            leDevice = null;
                            mOpenDoor.setClickable(true);
                        }

                        mOpenDoor.setClickable(true);
                        mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                        leDevice = null;

                    }
                    leDevice = null;
                }
                catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * Also called directly by this class to cancel a queued scan start.
     */
    @Override
    public void scanDeviceEndCallBack(int totalNum) {
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
    }

    /**
     * On success it records the reported ID, queues the 1 s follow-up check (message 800) and
     * opens at once if the ID is in list. Example: a lock reporting "FF" opens when onCreate
     * produced "FF" from device_num 255.
     */
    @Override
    public void readDeviceInfoCallBack(int result, String deviceId, int deviceStatus) {
        if (result == 0) {
            scanEquipment = deviceId;
            handler.sendEmptyMessageDelayed(800, 1 * 1000);
            if (list != null && list.contains(deviceId)) {
                blueLockPub.openDevice(leDevice,deviceId, "12345678");
            }
        }
    }

    /**
     * Request code 1 matches the Bluetooth enable intent; the outcome is only printed, and the
     * open attempt is not resumed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // 确认是否成功开启了蓝牙
            if (resultCode == RESULT_OK) {
                // 已经成功的开启了蓝牙、
                System.out.println("蓝牙打开");
            } else if (resultCode == RESULT_CANCELED) {
                // 没有打开蓝牙
                System.out.println("蓝牙取消");
            }
        }
    }

    /**
     * Reports the open result. Code 0 disconnects, stores the ID in equipment9 before
     * sendOpenRecord reads it, plays R.raw.km, uploads the record, and sets all three flags with
     * the button disabled, so scan results are ignored until message 6 resets 30 s later. Codes 1
     * and 11 show failure or not-registered toasts. Every non-zero code clears the flags and
     * re-enables the button.
     */
    @Override
    public void openCloseDeviceCallBack(int code, int stautus) {
        if (code == 0) {
            blueLockPub.disconnectDevice(leDevice);
            equipment9 = leDevice.getDeviceId();
            showToast("开锁成功");
            MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.km);
            mediaPlayer.start();
            sendOpenRecord();
            isOpenSuccess = true;
            isFirseOpen = true;
            isFirstScann = true;
            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
            mOpenDoor.setClickable(false);
        } else if (code == 1) {
            dismissLoadingDialog();
            showToast("开锁失败");
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
            mOpenDoor.setClickable(true);
        } else if (11 == code) {
            showToast("设备未注册");
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
            mOpenDoor.setClickable(true);
        } else {
            isOpenSuccess = false;
            isFirseOpen = false;
            isFirstScann = false;
            mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
            mOpenDoor.setClickable(true);
        }
    }


    /**
     * Uploads one unlock record on a background thread. Only state 100 with code 200 counts as
     * success and posts GETDEVICE_SUCCESS. Unparsable and empty replies post
     * Constants.REQUEST_FAILED, and no network posts Constants.NETWORK_ERROR.
     */
    private void sendOpenRecord() {
        if (isConnNet(MainActivity.this)) {
            new Thread() {
                public void run() {
                    String result = HttpPostHelper.download2("/put/unlock/record/16/", initOpenParams());
                    Log.i("code20", result);
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            if (state == 100 && code == 200) {
                                handler.sendEmptyMessage(GETDEVICE_SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    /**
     * equipment9 must already hold the opened lock's ID.
     */
    private HashMap<String, Object> initOpenParams() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phone", phone);
        paramsMap.put("community_name", community);
        paramsMap.put("device_num", equipment9);
        paramsMap.put("username", name);
        return paramsMap;
    }

    @Override
    public void readInputStatusCallBack(int result, int isOn) {

    }

    @Override
    public void readDeviceConfigCallBack(int result, int doorTime, int inputTime, int knockInterval,
                                         int knockNum) {


    }


    @Override
    public void setDeviceConfigCallBack(int result) {

    }

    @Override
    public void resetDeviceCallBack(int result) {

    }

    /**
     * Only the first report after isFirstScann is cleared is handled. With result 0 the timeout
     * and the queued scan are cancelled, the device is stored and connected, and a 30 s reset is
     * queued; connectDeviceCallBack continues the chain. A non-zero result says no door is nearby
     * and re-enables the button.
     */
    @Override
    public void scanDeviceCallBack(LEDevice device, int result, int rssi) {
        if (!isFirstScann) {
            isFirstScann = true;
            if (result == 0) {
                handler.removeMessages(SCAN_OUT_TIME);
                handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
                leDevice = device;
                scanEquipment = leDevice.getDeviceId();
                blueLockPubCallBack.scanDeviceEndCallBack(0);
                blueLockPub.connectDevice(leDevice);
                handler.sendEmptyMessageDelayed(6, 30 * 1000);
                showToast("正在开锁请稍后");
                mOpenDoor.setClickable(true);

            } else {
                showToast("附近没有可以打开的门!");
                mIvOpenDoor.setImageResource(R.mipmap.open_not_select);
                mOpenDoor.setClickable(true);
            }
        }
    }

    @Override
    public void modifyDeviceNamCallBack(int result) {

    }

    @Override
    public void modifyDevicePasswordCallBack(int result) {

    }

    @Override
    public void registeDeviceCallBack(int result) {


    }

    /**
     * True only when leDevice exists and the library reports status 2; status 0 and any other
     * value return false. It also cancels a queued scan start.
     */
    private boolean checkIfDeviceOnLine() {
        handler.removeMessages(MST_WHAT_START_SCAN_DEVICE);
        boolean status = false;
        if (leDevice == null) {
            status = false;
        } else {
            if (2 == blueLockPub.getDeviceStatus(leDevice)) {
                status = true;
            } else if (0 == blueLockPub.getDeviceStatus(leDevice)) {
                System.out.println("有问题====");
                status = false;
            } else {
                System.out.println("有问题====2");
            }
        }
        return status;
    }

    /**
     * Set by the first back press and cleared by a timer after 3000 ms; a second press while it is
     * set exits the app.
     */
    private boolean isWaitingExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isWaitingExit) {
                isWaitingExit = false;
                //关闭所有acitvity,清空栈
                Myapplication.getInstance().exit();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                isWaitingExit = true;
                // java.util.Timer runs the reset on its own background thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isWaitingExit = false;
                    }
                }, 3000);

            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Installs this activity as the library callback each time it comes to the front.
     */
    protected void onResume() {
        blueLockPub.setResultCallBack(blueLockPubCallBack);
        super.onResume();
    }

    /**
     * Releases the library only when a device is still held; with leDevice null, nothing is torn
     * down here.
     */
    protected void onDestroy() {
        if (leDevice != null) {
            BlueLockPub.bleLockUnInit();
            blueLockPub.disconnectDevice(leDevice);
            leDevice=null;
            mOpenDoor.setClickable(true);
        }
        super.onDestroy();
    }

}
