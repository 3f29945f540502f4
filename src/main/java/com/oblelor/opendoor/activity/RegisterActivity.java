/*
 * Runs a resident sign-up screen: the user picks a community, building, unit, floor and room from
 * drop-down lists, chooses owner or tenant, and types a name, phone number and password, which are
 * then posted to the server. On create it fills fixed number lists and tries to read the device
 * location. Tapping the community field fetches community names on a background thread, sending
 * the coordinates when both are known. Every background request reports back by posting a
 * what-code to the shared handler, which updates the UI and dismisses the loading dialog. A
 * successful registration finishes with result code 3, carrying the phone and password back.
 */
package com.oblelor.opendoor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.adapter.CommunityAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.Community;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so one onClick dispatches every field and image tap by view id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    /**
     * What-codes posted to the handler by the two community requests; they share one switch with
     * the Constants codes, and Java rejects duplicate case labels, so the values must stay
     * distinct from those.
     */
    public static final int REQ_COMMUNITY_SUCCESS = 600;
    public static final int REQ_COMMUNITY_FAILED = 601;
    public static final int REGISTER_NOT_XIAOQU = 901;
    public static final int REGISTER_NOT_LNUM = 902;
    public static final int REGISTER_NOT_FLOOR = 903;
    /**
     * Posted by sendRegisterReq when the server answers state 500 with code 101.
     */
    public static final int PHONE_REGISTERED = 401;
    public static final int REGISTER_NOT_PHONE_REGISTERED = 904;

    private EditText mEtCommunity;/*S社区*/
    private EditText mEtBuilding;/*楼号*/
    private EditText mEtUnit;/*单元号*/
    private EditText mEtFloor;/*层数*/
    private EditText mEtRoom;/*房号*/
    private ImageView mIvOwner;/*业主*/
    private ImageView mIvTenant;/*租户*/
    private EditText mEtName;/*真实姓名*/
    private EditText mEtUsername;/*用户名*/
    private EditText mEtPassword;/*密码*/
    private ImageView mIvEnroll;/*确定按钮*/
    private TextView mTitle;
    private SearchView mSvCommunity;

    /**
     * Option lists for the four number pickers, holding decimal strings that start at "1", so a
     * picker row at position p always shows the value p + 1.
     */
    private List<String> cengList;
    private List<String> buildingList;
    private List<String> unitList;
    private List<String> roomList;
    boolean isDeleteFloor = false;
    LayoutInflater mInflater;
    String cName="";
    private String roomNum;
    private String unitNum;
    private String floorNum;
    private String buildingNum;
    private String communityName;
    private String mName;
    private String userName;
    private String passWord;
    /**
     * Both are false until an identity image is tapped; each tap sets one and clears the other,
     * and onClick refuses to register while both are false.
     */
    public boolean isOwner;
    public boolean isTenant;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mInflater = LayoutInflater.from(this);

        cengList = new ArrayList<String>();
        // Floors and buildings run 1 to 200; the unit and room loops below stop at 50.
        for (int i = 1; i <= 200; i++) {
            cengList.add(i + "");
        }
        buildingList = new ArrayList<String>();
        for (int i = 1; i <= 200; i++) {
            buildingList.add(i + "");
        }
        unitList = new ArrayList<String>();
        for (int i = 1; i <= 50; i++) {
            unitList.add(i + "");
        }
        roomList = new ArrayList<String>();
        for (int i = 1; i <= 50; i++) {
            roomList.add(i + "");
        }

        // Runs before initView; the coordinates may stay unset here and be filled later by the
        // listener, so onClick checks them at tap time rather than now.
        getLocation();/*获得地址（定位）*/

        initView();
    }

    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Picks GPS if it is enabled, otherwise the network provider. If neither is enabled, it shows
     * a toast and returns without registering any listener, so the coordinates stay null. The
     * permission request is asynchronous, so without the permission it returns after asking, and
     * the coordinates stay null too.
     */
    private void getLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "芝麻E门需要使用您的位置以搜索附近蓝牙", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        //获取地理位置管理器
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            Toast.makeText(this, "请打开您的以GPS方便定位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Seeds the coordinates from the cached fix so a community request can use them before the
        // first update arrives; a null cached fix simply leaves them unset.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            //显示当前设备的位置信息
            showLocation(location);
        }
        // Asks for updates no more often than every 3000 ms and only after a move of at least 1
        // metre; onDestroy removes this listener.
        locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);

    }

    /**
     * String forms of latitude and longitude, null until the first fix; onClick reads their
     * nullness to pick sendXiaoQuReq or sendVillageRequest.
     */
    private String weiDu;
    private String jingDu;
    /**
     * Overwrites both coordinates on every fix, whether it comes from the cached location or from
     * a listener callback.
     */
    private void showLocation(Location location) {
        jingDu = String.valueOf(location.getLongitude());
        weiDu = String.valueOf(location.getLatitude());
        Log.i("code2", jingDu);
        Log.i("code2", weiDu);

    }

    /**
     * Request code passed with the coarse-location permission request in getLocation.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 301;

    /**
     * Binds the form views, sets the title and routes taps on the five location fields and the
     * three images to onClick; the search box gets its own query listener.
     */
    private void initView() {
        mEtCommunity = (EditText) findViewById(R.id.et_register_community);
        mEtBuilding = (EditText) findViewById(R.id.et_register_building);
        mEtUnit = (EditText) findViewById(R.id.et_register_unit);
        mEtFloor = (EditText) findViewById(R.id.et_register_floor);
        mEtRoom = (EditText) findViewById(R.id.et_register_room);
        mIvOwner = (ImageView) findViewById(R.id.iv_register_owner);
        mIvTenant = (ImageView) findViewById(R.id.iv_register_tenant);
        mEtName = (EditText) findViewById(R.id.et_register_name);
        mEtUsername = (EditText) findViewById(R.id.et_register_username);
        mEtPassword = (EditText) findViewById(R.id.et_register_password);
        mSvCommunity = (SearchView) findViewById(R.id.sv_community_name);

        mIvEnroll = (ImageView) findViewById(R.id.iv_register_enroll);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText("注册");

        mEtCommunity.setOnClickListener(this);
        mEtBuilding.setOnClickListener(this);
        mEtUnit.setOnClickListener(this);
        mEtFloor.setOnClickListener(this);

        mIvOwner.setOnClickListener(this);
        mIvTenant.setOnClickListener(this);
        mIvEnroll.setOnClickListener(this);
        mEtRoom.setOnClickListener(this);

        // Live prefix search over the community names. Matching names are moved to the front of
        // comLists and all other names follow. comLists, index and newList are only created when a
        // community list arrives, so before a successful request this listener changes nothing.
        mSvCommunity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Holds the adapter of the most recent search popup, so notifyDataSetChanged only
            // refreshes the list that was built last.
            private mSvAdapter adapter;

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String str) {
                // The handler creates comLists and comLists2 before index, in the same success
                // branch, so a non-null index also guarantees both name lists exist.
                if (index == null) {
                    return false;
                }
                index.clear();
                newList.clear();
                // Each keystroke builds a fresh popup and adapter, replacing pop and the adapter
                // field, before the lists are reordered below.
                initSvAreaDialog();
                if (!pop.isShowing()) {
                    pop.showAsDropDown(mSvCommunity, 3, 4);
                }
                //1.根据输入框字符串到数据中查询所有以这个字符串开头的数据
                //2.择取出这些数据在数据中的索引

                for (int i = 0; i < comLists.size(); i++) {
                    // startsWith is case-sensitive, and an empty query matches every name, so
                    // clearing the box keeps the current order. Example: with comLists [Amy, Bel,
                    // Ann] and query "A", index becomes [0, 2] and newList [Amy, Ann].
                    if (comLists.get(i).startsWith(str)) {
                        index.add(i);
                    }
                }

                //3.将新的数据保存到集合中
                for (int i = 0; i < index.size(); i++) {
                    newList.add(comLists.get(index.get(i)));
                }

                //重新填充全部小区名，再去掉已匹配的，追加到匹配结果之后
                initList();

                // comLists2 now holds every name in server order; dropping the matches leaves only
                // the others, such as [Bel], which are appended to give [Amy, Ann, Bel].
                Iterator<String> it = comLists2.iterator();
                while (it.hasNext()) {
                    String string = it.next();
                    if (string.startsWith(str)) {
                        it.remove();
                    }

                }

                newList.addAll(comLists2);

                // The reordered list becomes the source for both the adapter and the next
                // keystroke's matching, so matches keep the order they had after the previous
                // query, not the server order.
                comLists.clear();
                comLists.addAll(newList);
                //4.更新适配器
                adapter.notifyDataSetChanged();
                return false;
            }

            // Inflates the shared list layout into a new popup whose rows come from comLists
            // through mSvAdapter.
            private void initSvAreaDialog() {
                areaView = mInflater.inflate(R.layout.dialog_times, null, false);
                ListView communitySvListView = (ListView) areaView.findViewById(R.id.listview_exam_times);
                listView = communitySvListView;

                adapter = new mSvAdapter();
                communitySvListView.setAdapter(adapter);
                // Width is the search box width minus 4 px; the 300 px height given here is
                // replaced by 600 on the next line.
                pop = new PopupWindow(areaView, mSvCommunity.getWidth() - 4, 300);//设置popwindow的宽和高
                pop.setHeight(600);
                pop.setFocusable(true);//popwindow获取焦点
                pop.setBackgroundDrawable(new BitmapDrawable());


                communitySvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes comLists, the same list the adapter draws, so the
                        // chosen row and the stored name agree. Choosing a name hides the search
                        // box and shows the text field again, holding that name.
                        mSvCommunity.setVisibility(View.GONE);
                        mEtCommunity.setVisibility(View.VISIBLE);
                        mEtCommunity.setText(comLists.get(position).toString());
                        svCom = comLists.get(position).toString();
                        pop.dismiss();
                        isDeleteFloor = true;


                    }
                });

            }

            // Reloads comLists2 with every community name in server order; it stays empty when
            // allCommunities is null or empty.
            private void initList() {
                comLists2.clear();
                if (allCommunities != null && allCommunities.size() > 0) {
                    for (int i = 0; i < allCommunities.size(); i++) {
                        name = allCommunities.get(i).getName();
                        comLists2.add(name);

                    }
                }
            }


            class ViewHolder {
                public TextView time;
            }

            // Draws comLists in its current order, so a reorder followed by notifyDataSetChanged
            // is enough to refresh the rows.
            class mSvAdapter extends BaseAdapter {
                private ViewHolder holder;

                @Override
                public int getCount() {
                    return comLists.size();
                }

                @Override
                public Object getItem(int arg0) {
                    return comLists.get(arg0);
                }

                @Override
                public long getItemId(int arg0) {
                    return arg0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row already carries its holder as a tag, so only new rows are
                    // inflated.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.sv_listview_item, null, false);
                        holder = new ViewHolder();
                        holder.time = (TextView) convertView.findViewById(R.id.sv_text_time);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.time.setText(comLists.get(position));

                    return convertView;
                }
            }
        });

    }

    private String svCom;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_register_community:
                // A tap always refetches, whether or not a list is loaded: with both coordinates
                // known it asks for nearby communities and keeps the text field; otherwise it asks
                // without them and shows the search box. The popup is built synchronously here,
                // and the handler only runs the response after this method returns, so
                // communityListView exists when the adapter is attached.
                if (allCommunities.size()==0) {
                    if (weiDu!=null&&jingDu!=null) {
                        mSvCommunity.setVisibility(View.GONE);
                        mEtCommunity.setVisibility(View.VISIBLE);
                        sendXiaoQuReq();
                    } else {
                        mSvCommunity.setVisibility(View.VISIBLE);
                        mEtCommunity.setVisibility(View.GONE);
                        sendVillageRequest();
                    }

                    initAreaDialog();
                    pop.showAsDropDown(mEtCommunity, 3, 4);
                }else if (allCommunities.size() > 0) {
                    if (weiDu!=null&&jingDu!=null) {
                        sendXiaoQuReq();
                    } else {
                        sendVillageRequest();

                    }
                    initAreaDialog();
                    showAreaDialog();
                } else {
                    showToast("数据不存在");
                }
                break;
            case R.id.et_register_building:
                // A new popup and list are built on each tap, and the item listener is attached to
                // that new list after it is shown; picking position 0 writes "1".
                initBuildingDialog();
                pop.showAsDropDown(mEtBuilding, 3, 4);
                buildingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // 把选中的条目内容,设置给输入框
                        mEtBuilding.setText(buildingList.get(position));
                        // 让对话框消失
                        pop.dismiss();
                    }
                });
                break;
            case R.id.et_register_unit:
                // Same pattern as the building picker, drawing from unitList.
                initUnitDialog();
                pop.showAsDropDown(mEtUnit, 3, 4);

                unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // 把选中的条目内容,设置给输入框
                        mEtUnit.setText(unitList.get(position));

                        // 让对话框消失
                        pop.dismiss();
                    }
                });
                break;
            case R.id.et_register_floor:
                // Same pattern, drawing from cengList; initCengDialog scrolls the list so it does
                // not open at floor 1.
                initCengDialog();
                pop.showAsDropDown(mEtFloor, 3, 4);

                cengListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // 把选中的条目内容,设置给输入框
                        mEtFloor.setText(cengList.get(position));

                        // 让对话框消失
                        pop.dismiss();

                    }
                });
                break;
            case R.id.et_register_room:
                // Same pattern, drawing from roomList.
                initRoomDialog();
                pop.showAsDropDown(mEtRoom, 3, 4);
                roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        mEtRoom.setText(roomList.get(position));
                        pop.dismiss();
                    }
                });
                break;
            case R.id.iv_register_owner:
                // The two images act as a radio pair: the chosen one gets the selected background
                // and the other gets the plain dot.
                mIvOwner.setBackgroundResource(R.mipmap.xuanze);
                mIvTenant.setBackgroundResource(R.mipmap.yuandian);
                isOwner = true;
                isTenant = false;
                break;
            case R.id.iv_register_tenant:
                mIvOwner.setBackgroundResource(R.mipmap.yuandian);
                mIvTenant.setBackgroundResource(R.mipmap.xuanze);
                isOwner = false;
                isTenant = true;
                break;
            case R.id.iv_register_enroll:
                // Every value is trimmed first, so input made only of spaces reaches the checks
                // below as an empty string.
                communityName = mEtCommunity.getText().toString().trim();/*社区名*/
                buildingNum =mEtBuilding.getText().toString().trim();/*楼号*/
                unitNum = mEtUnit.getText().toString().trim();/*单元号*/
                floorNum =mEtFloor.getText().toString().trim();/*层数*/
                roomNum = mEtRoom.getText().toString().trim();/*房号*/
                mName = mEtName.getText().toString().trim();/*真实姓名*/
                userName = mEtUsername.getText().toString().trim();/*登陆名*/
                passWord = mEtPassword.getText().toString().trim();/*登陆密码*/

                // Checks run in form order and stop at the first failure, showing one toast; the
                // request is sent only when all of them pass.
                if (StringHelper.isNullOrEmpty(communityName)) {
                    showToast("请选择您所在的社区");
                } else if (StringHelper.isNullOrEmpty(buildingNum)) {
                    showToast("请选择您所在的楼号");
                } else if (StringHelper.isNullOrEmpty(unitNum)) {
                    showToast("请选择您所在的单元号");
                } else if (StringHelper.isNullOrEmpty(floorNum)) {
                    showToast("请选择您所在的层数 ");
                } else if (StringHelper.isNullOrEmpty(roomNum)) {
                    showToast("请选择您所在的房间号 ");
                } else if (isOwner == false && isTenant == false) {
                    showToast("请选择您的身份");
                } else if (StringHelper.isNullOrEmpty(mName)) {
                    showToast("请输入您的姓名");
                } else if (StringHelper.isNullOrEmpty(userName)) {
                    showToast("请输入您的登录名");
                } else if (!StringHelper.isPhoneNumberValid(userName)) {
                    showToast("请输入正确的手机号码");
                } else if (StringHelper.isNullOrEmpty(passWord)) {
                    showToast("请输入您的登录密码");
                } else {
                    sendRegisterReq();
                }
                break;
        }
    }
    /**
     * Posts the form on a background thread and maps the reply to handler codes; with no
     * connection it posts NETWORK_ERROR at once and shows no loading dialog.
     */
    private void sendRegisterReq() {
        if (isConnNet(this)) {
            showLoadingDialog("正在注册，请稍后");
            new Thread() {
                @Override
                public void run() {
                    String result = HttpPostHelper.download2("/register/", initRegisterParams());
                    Log.i("code20", result);
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            int code = jsonObject.optInt("code");
                            // Only state 200 with code 100 counts as success; state 500 with code
                            // 101 means the phone is taken, and 500 with 102, a parse error or an
                            // empty reply map to REQUEST_FAILED. Any other pair posts no message.
                            if ((state == 200) && (code == 100)) {
                                handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
                            }
                            if (state == 500) {
                                if (code == 101) {
                                    handler.sendEmptyMessage(PHONE_REGISTERED);
                                }

                                if (code == 102) {
                                    handler.sendEmptyMessage(Constants.REQUEST_FAILED);
                                }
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
     * Keys follow the server's names: the building number goes under "floor_num" and the floor
     * under "storey_num".
     */
    private HashMap<String, Object> initRegisterParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("community_name", communityName);/*S社区*/
        paramsMap.put("floor_num",buildingNum);/*楼号*/
        paramsMap.put("unit_num", unitNum);/*单元号*/
        paramsMap.put("storey_num", floorNum);/*层数*/
        paramsMap.put("room_num", roomNum);/*房号*/
        paramsMap.put("name", mName);/*真实姓名*/
        paramsMap.put("phone", userName);/*登陆名*/
        paramsMap.put("password", passWord);/*登陆密码*/

        // Owner sends "0" and tenant sends "1"; validation in onClick guarantees that one of the
        // two is set.
        if (isOwner) {
            paramsMap.put("user_type", "0");
        }
        if (isTenant) {
            paramsMap.put("user_type", "1");
        }
        return paramsMap;
    }

    /**
     * Builds the room picker, and the other picker builders follow the same steps: inflate the
     * shared list layout, attach the matching adapter, and replace pop with a popup the field's
     * width minus 4 px wide and 600 px tall.
     */
    private void initRoomDialog() {
        roomView = mInflater.inflate(R.layout.dialog_times, null, false);
        roomListView = (ListView) roomView.findViewById(R.id.listview_exam_times);
        roomListView.setAdapter(new MyRoomAdapter());
        // TYPE_NULL stops the field from accepting typed text, so a tap opens this list instead of
        // the keyboard.
        mEtRoom.setInputType(InputType.TYPE_NULL);
        listView = roomListView;
        pop = new PopupWindow(roomView, mEtRoom.getWidth() - 4, 300);//设置popwindow的宽和高
        pop.setFocusable(true);//popwindow获取焦点
        pop.setBackgroundDrawable(getWallpaper());
        pop.setHeight(600);
    }

    /**
     * Unit picker, built the same way as initRoomDialog.
     */
    private void initUnitDialog() {
        unitView = mInflater.inflate(R.layout.dialog_times, null, false);
        unitListView = (ListView) unitView.findViewById(R.id.listview_exam_times);
        unitListView.setAdapter(new MyUnitdapter());
        mEtUnit.setInputType(InputType.TYPE_NULL);
        listView = unitListView;
        pop = new PopupWindow(unitView, mEtUnit.getWidth() - 4, 300);//设置popwindow的宽和高
        pop.setFocusable(true);//popwindow获取焦点
        pop.setBackgroundDrawable(getWallpaper());
        pop.setHeight(600);
    }

    /**
     * Building picker, built the same way as initRoomDialog.
     */
    private void initBuildingDialog() {
        buildingView = mInflater.inflate(R.layout.dialog_times, null, false);
        buildingListView = (ListView) buildingView.findViewById(R.id.listview_exam_times);
        buildingListView.setAdapter(new MyBuildingAdapter());
        mEtBuilding.setInputType(InputType.TYPE_NULL);
        listView = buildingListView;
        pop = new PopupWindow(buildingView, mEtBuilding.getWidth() - 4, 300);//设置popwindow的宽和高
        pop.setFocusable(true);//popwindow获取焦点
        pop.setBackgroundDrawable(getWallpaper());
        pop.setHeight(600);
    }

    private void initCengDialog() {
        cengView = mInflater.inflate(R.layout.dialog_times, null, false);
        cengListView = (ListView) cengView.findViewById(R.id.listview_exam_times);
        cengListView.setAdapter(new MyCengAdapter());
        // Scrolls to position 12, so the list opens with floor "13" at the top.
        cengListView.setSelection(12);
        mEtFloor.setInputType(InputType.TYPE_NULL);
        listView = cengListView;
        pop = new PopupWindow(cengView, mEtFloor.getWidth() - 4, 300);//设置popwindow的宽和高
        pop.setFocusable(true);//popwindow获取焦点
        pop.setBackgroundDrawable(getWallpaper());
        pop.setHeight(600);
    }

    View areaView = null;
    Dialog areaDialog = null;
    ListView communityListView = null;
    CommunityAdapter communityAdapter = null;

    /**
     * Shows whatever pop currently holds, so it must follow initAreaDialog to show the community
     * list.
     */
    public void showAreaDialog() {
        pop.showAsDropDown(mEtCommunity, 3, 4);
    }

    /**
     * Leaves the list without an adapter; the handler attaches one when REQ_COMMUNITY_SUCCESS
     * arrives, so until then the popup is empty.
     */
    private void initAreaDialog() {
        areaView = mInflater.inflate(R.layout.dialog_times, null, false);
        communityListView = (ListView) areaView.findViewById(R.id.listview_exam_times);
        listView = communityListView;

        pop = new PopupWindow(areaView, mEtCommunity.getWidth() - 4, 300);//设置popwindow的宽和高
        pop.setHeight(600);
        pop.setFocusable(true);//popwindow获取焦点
        mEtCommunity.setInputType(InputType.TYPE_NULL);
        pop.setBackgroundDrawable(getWallpaper());


    }

    /**
     * community is used only as a parser through toParseList. allCommunities starts empty and is
     * replaced from a background thread before the success message is posted.
     */
    Community community = new Community();
    List<Community> allCommunities = new ArrayList<>();

    /**
     * Requests community names without a location; used when either coordinate is still null.
     */
    private void sendVillageRequest() {
        if (isConnNet(this)) {
//网络状态正常就加载对话框
            showLoadingDialog("请求数据中，请稍后");
            new Thread() {
                @Override
                public void run() {
                    String result = HttpPostHelper.download2("/get/community/name/", initVillageParams());
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            // Only state 200 with code 100 succeeds. Any other code, any other
                            // state, a JSON error or an empty reply all post REQ_COMMUNITY_FAILED.
                            if (state == 200) {
                                int code = jsonObject.optInt("code");

                                if (code == 100) {
                                    // The list is assigned before the message is sent, so the
                                    // handler reads the new list when it runs.
                                    allCommunities = community.toParseList(result);
                                    handler.sendEmptyMessage(REQ_COMMUNITY_SUCCESS);
                                } else {
                                    handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                                }
                            } else if (state == 404) {
                                handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                            } else {
                                handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    /**
     * Sends the same two keys as initXiaoQuParams, but without coordinates.
     */
    private HashMap<String, Object> initVillageParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("longitude", "");/*经度*/
        paramsMap.put("latitude", "");/*纬度*/
        return paramsMap;
    }

    /**
     * Same flow and reply mapping as sendVillageRequest, but it sends the current coordinates and
     * logs the raw reply.
     */
    private void sendXiaoQuReq() {
        if (isConnNet(this)) {
//网络状态正常就加载对话框
            showLoadingDialog("请求数据中，请稍后");
            new Thread() {
                @Override
                public void run() {
                    String result = HttpPostHelper.download2("/get/community/name/", initXiaoQuParams());
                    Log.i("code", result);
                    if (!StringHelper.isNullOrEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int state = jsonObject.optInt("state");
                            if (state == 200) {
                                int code = jsonObject.optInt("code");

                                if (code == 100) {
                                    allCommunities = community.toParseList(result);

                                    handler.sendEmptyMessage(REQ_COMMUNITY_SUCCESS);
                                } else {
                                    handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                                }
                            } else if (state == 404) {
                                handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                            } else {
                                handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(Constants.NETWORK_ERROR);
        }
    }

    /**
     * Reads the coordinates at call time, on the background thread.
     */
    private HashMap<String, Object> initXiaoQuParams() {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("longitude", jingDu);/*经度*/
        paramsMap.put("latitude", weiDu);/*纬度*/
        return paramsMap;
    }

    /**
     * comLists is the order shown by the search popup, and comLists2 is scratch space for
     * reloading names in server order; both are created by the handler on success.
     */
    private List<String> comLists;
    private List<String> comLists2;
    private String name;

    /**
     * Created on the main thread, so messages posted from the request threads run here on the UI
     * thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case REQ_COMMUNITY_SUCCESS://请求地点成功

                    // Both name lists are rebuilt from the parsed communities; index and newList
                    // are created only when at least one community came back, which turns on the
                    // search listener.
                    comLists = new ArrayList<String>();
                    comLists2 = new ArrayList<String>();
                    if (allCommunities != null && allCommunities.size() > 0) {
                        for (int i = 0; i < allCommunities.size(); i++) {
                            name = allCommunities.get(i).getName();
                            comLists.add(name);
                            comLists2.add(name);
                        }

                        index = new ArrayList<Integer>();
                        newList = new ArrayList<String>();
                        // Attaches to the list built by the latest initAreaDialog. Its item click
                        // maps the position through allCommunities in server order, not through
                        // the reordered comLists.
                        communityAdapter = new CommunityAdapter(context, allCommunities);
                        communityListView.setAdapter(communityAdapter);

                        communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                mEtCommunity.setText(allCommunities.get(position).getName());
                                pop.dismiss();
                                isDeleteFloor = true;


                            }
                        });
                    } else {
                        showToast("暂无地点列表数据");
                    }
                    break;
                case REQ_COMMUNITY_FAILED:
                    showToast("请求小区数据失败");
                    break;
                case Constants.REQUEST_SUCCESS:
                    // Shows the success dialog, whose buttons and cancel all finish this screen.
                    showFinishAlert("   请尽快去物业注册开门权限！");

                    break;
                case Constants.REQUEST_FAILED:
                    showToast("请求异常，稍后请重试");
                    break;
                case Constants.NETWORK_ERROR:
                    showToast("请检查您的网络");
                    break;
                case PHONE_REGISTERED:
                    showToast("手机号已被注册");
                    break;
            }
            // Runs after every code, including the ones not listed, so the loading dialog shown by
            // a request is closed whatever the outcome.
            dismissLoadingDialog();
        }

        ;
    };

    /**
     * locationManager is set only when getLocation got past the permission check, so that is the
     * only case in which updates are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Only new fixes matter here; each one replaces both stored coordinates.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle arg2) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }
    };

    /**
     * Lists and root views of the four number pickers, replaced each time their builder runs.
     */
    ListView roomListView = null;
    ListView unitListView = null;
    ListView buildingListView = null;
    ListView cengListView = null;
    private View roomView;
    private View unitView;
    private View buildingView;
    private View cengView;


    /**
     * Caches a row's text view so recycled rows skip findViewById.
     */
    class RoomHolder {
        TextView textView;
    }

    /**
     * Adapts roomList to rows of the listview_times layout; the unit, building and floor adapters
     * below repeat this with their own lists.
     */
    class MyRoomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return roomList.size();
        }

        @Override
        public Object getItem(int position) {
            return roomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoomHolder holder;
            if (convertView == null) {
                holder = new RoomHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.listview_times, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text_time);

                convertView.setTag(holder);
            } else {
                holder = (RoomHolder) convertView.getTag();
            }
            holder.textView.setText(roomList.get(position));
            return convertView;
        }

    }

    class UnitHolder {
        TextView textView;
    }

    /**
     * Unit picker adapter, backed by unitList.
     */
    class MyUnitdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return unitList.size();
        }

        @Override
        public Object getItem(int position) {
            return unitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitHolder holder;
            if (convertView == null) {
                holder = new UnitHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.listview_times, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text_time);

                convertView.setTag(holder);
            } else {
                holder = (UnitHolder) convertView.getTag();
            }
            holder.textView.setText(unitList.get(position));
            return convertView;
        }

    }

    class BuildingHolder {
        TextView textView;
    }

    /**
     * Building picker adapter, backed by buildingList.
     */
    class MyBuildingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buildingList.size();
        }

        @Override
        public Object getItem(int position) {
            return buildingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BuildingHolder holder;
            if (convertView == null) {
                holder = new BuildingHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.listview_times, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text_time);

                convertView.setTag(holder);
            } else {
                holder = (BuildingHolder) convertView.getTag();
            }
            holder.textView.setText(buildingList.get(position));
            return convertView;
        }

    }

    /**
     * Used by the floor adapter; the search listener declares its own ViewHolder class, which
     * hides this one inside that anonymous class.
     */
    class ViewHolder {
        TextView textView;
    }

    /**
     * Floor picker adapter, backed by cengList.
     */
    class MyCengAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cengList.size();
        }

        @Override
        public Object getItem(int position) {
            return cengList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(),
                        R.layout.listview_times, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.text_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(cengList.get(position));
            return convertView;
        }

    }

    /**
     * One popup field is shared by all five pickers and the search box, so each builder replaces
     * the previous reference.
     */
    private ListView listView;
    private PopupWindow pop;


    /**
     * Working lists for the search reorder: index holds the positions of the matches in comLists,
     * and newList holds the reordered names.
     */
    private List<String> newList;
    private List<Integer> index;


    /**
     * Closes the screen with the same exit animation the success dialog uses.
     */
    public void finishAc(View view) {
        finish();
        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
    }

    /**
     * Falls back to a fixed error text when the message is empty. The confirm button, the cancel
     * button and a back-press cancel all do the same thing: they return the phone and password and
     * finish.
     */
    @Override
    protected  void showFinishAlert(String message) {
        String realMessage =
                StringHelper.isNullOrEmpty(message) ? "The activity meet some error, must finish now." : message;
        new AlertDialog.Builder(this)
                .setTitle("注册成功") //提示框标题
                .setIcon(android.R.drawable.ic_dialog_info) //提示框的图标
                .setMessage(realMessage) //提示框消息
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("userName", userName);
                        intent.putExtra("userPass", passWord);
                        // Result code 3 with the "userName" and "userPass" extras is what the
                        // launching screen receives after a registration.
                        setResult(3, intent);
                        finish();
                        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
                    }
                })//提示框"OK"按钮
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("userName", userName);
                        intent.putExtra("userPass", passWord);
                        setResult(3, intent);
                        finish();
                        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
                        dialog.dismiss();
                    }
                })/*提示框"cancel"按钮*/
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.putExtra("userName", userName);
                        intent.putExtra("userPass", passWord);
                        setResult(3, intent);
                        finish();
                        overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);

                    }
                })/*点击提示框范围之外的反应*/
                .show();
    }
}
