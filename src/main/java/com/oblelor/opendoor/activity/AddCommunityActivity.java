/*
 * Lets a logged-in user add a community address: pick a community name, then enter building, unit,
 * floor and room, and submit them with the stored phone number. Tapping the community field
 * fetches names from the server, using the device's longitude and latitude when a location fix
 * exists and empty coordinates otherwise; without a fix a SearchView replaces the field and
 * filters the names by prefix. Network calls run on plain background threads, which store results
 * in fields and post numbered messages to the handler. The handler then updates lists, toasts and
 * the loading dialog on its own thread. The location listener registered at start is removed in
 * onDestroy.
 */
package com.oblelor.opendoor.activity;

import android.Manifest;
import android.app.Dialog;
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
 * 添加社区
 */
public class AddCommunityActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Inputs for community, building, unit, floor and room; their trimmed text is copied into the
	 * matching string fields when the confirm image is tapped.
	 */
	private EditText mAddCom,mAddFloor, mAddUnit, mAddCeng, mAddRoom;
	private TextView mAddCall,mTitle;
	private ImageView mAddensure;
	private SearchView mSvAdd;
	LayoutInflater mInflater;

	/**
	 * Filled from the inputs just before submission and read by initAddParams on the request
	 * thread; phone comes from the settings preferences.
	 */
	private String comName, floorNum, unitNum, cengNum, roomNum, phone;
	private LocationManager locationManager;
	private String locationProvider;
	/**
	 * Null until a location fix arrives; whether both are set decides between the coordinate
	 * request and the empty-coordinate request.
	 */
	private String jingDu,weiDu;// 经纬度
	/**
	 * comLists holds the names the search popup shows and is reordered on each keystroke;
	 * comLists2 and newList are scratch lists rebuilt during filtering. All three stay null until
	 * message 600 arrives.
	 */
	private List<String> comLists,comLists2,newList;
	private String name;
	/**
	 * Positions in comLists of the names that start with the current search text.
	 */
	private List<Integer> index;
	private ListView listView;
	private PopupWindow pop;
	/**
	 * Request code passed with the location permission request.
	 */
	private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 301;
	/**
	 * Name of the entry picked from the search popup.
	 */
	private String svCom;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_community);
		mInflater = LayoutInflater.from(this);
		// Shown in the call field and sent as the phone parameter of the add request.
		phone = getStringSharePreferences("settings", "loginName");
		getLocation();// 获取经纬度
		initView();
	}

	/** 初始化界面 */
	private void initView() {
		mAddCom = (EditText) findViewById(R.id.et_add_community);
		mAddCall = (TextView) findViewById(R.id.tv_add_call);
		mAddFloor = (EditText) findViewById(R.id.et_add_floor);
		mAddUnit = (EditText) findViewById(R.id.et_add_unit);
		mAddCeng = (EditText) findViewById(R.id.et_add_ceng);
		mAddRoom = (EditText) findViewById(R.id.et_add_room);
		mAddensure = (ImageView) findViewById(R.id.iv_add_ensure);
		mTitle = (TextView) findViewById(R.id.title);
		mSvAdd = (SearchView) findViewById(R.id.sv_add_com);
		mTitle.setText("添加社区");
		mAddCall.setText(phone);
		// 设置点击事件
		mAddCom.setOnClickListener(this);
		mAddFloor.setOnClickListener(this);
		mAddUnit.setOnClickListener(this);
		mAddCeng.setOnClickListener(this);
		mAddRoom.setOnClickListener(this);
		mAddensure.setOnClickListener(this);
		mSvAdd.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {//提交的实时内容
				// index, newList and comLists are only created when message 600 brings names, so
				// typing before community data has loaded changes nothing.
				if (index == null) {
					return false;
				}
				// Every keystroke rebuilds the popup and the filtered order from scratch.
				index.clear();
				newList.clear();
				initSvAreaDialog();
				if (!pop.isShowing()) {
					pop.showAsDropDown(mSvAdd, 3, 4);
				}
				// Collects prefix matches in their current order; for names [A1, B1, A2] and text
				// "A", index becomes [0, 2] and newList becomes [A1, A2].
				for (int i = 0; i < comLists.size(); i++) {
					if(comLists.get(i).startsWith(newText)){
					index.add(i);
					}
				}
				for (int i = 0; i < index.size(); i++) {
					newList.add(comLists.get(index.get(i)));

				}
				
				// initList refills comLists2 with every name from allCommunities, so the removal
				// below always starts from the full set; in the example it leaves [B1] and newList
				// ends as [A1, A2, B1]. An empty query matches every name, so the order stays as
				// it was.
				initList();
				// 去掉已匹配的小区，剩下的排在匹配结果之后
				Iterator<String> it = comLists2.iterator();
				while (it.hasNext()) {
					String string = it.next();
					if (string.startsWith(newText)) {
						it.remove();
					}
				}
				newList.addAll(comLists2);
			
				// Copying back into comLists, which the adapter reads directly, lets
				// notifyDataSetChanged show the new order; the list still holds every name, only
				// reordered.
				comLists.clear();
				comLists.addAll(newList);
				adapter.notifyDataSetChanged();
				return false;
			}


			/**
			 *  初始化区域对话框
			 */
			private void initSvAreaDialog() {
				// Creates a new popup and adapter on each call; the popup is as wide as the search
				// view minus 4 pixels, and its height of 300 is replaced by 600.
				areaView = mInflater.inflate(R.layout.dialog_times, null, false);
				ListView communitySvListView = (ListView)areaView.findViewById(R.id.listview_exam_times);
				listView = communitySvListView;
				adapter = new mSvAdapter();
				communitySvListView.setAdapter(adapter);
				pop = new PopupWindow(areaView, mSvAdd.getWidth() - 4, 300);
				pop.setHeight(600);
				pop.setFocusable(true);
				pop.setBackgroundDrawable(new BitmapDrawable());
				communitySvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A pick swaps the search view back for the community field and writes the
						// chosen name into it, where the confirm step validates it.
						mSvAdd.setVisibility(View.GONE);
						mAddCom.setVisibility(View.VISIBLE);
						mAddCom.setText(comLists.get(position));
						 svCom = comLists.get(position);
						pop.dismiss();
					}
				});
			}

			private mSvAdapter adapter;
			class ViewHolder {
				public TextView time;
			}
			// Adapter over comLists that reads the list on every call, so changes show after
			// notifyDataSetChanged.
			class mSvAdapter extends BaseAdapter {

				private ViewHolder holder;
				@Override
				public int getCount() {
					return comLists.size();
				}

				@Override
				public Object getItem(int position) {
					return comLists.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}


				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows are inflated only when no recycled view is given; the holder kept in
					// the view's tag saves the text view lookup on reuse.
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

			private void initList() {
				comLists2.clear();
				if (allCommunities != null
						&& allCommunities.size() > 0) {
					for (int i = 0; i < allCommunities.size(); i++) {
						name = allCommunities.get(i).getName();
						comLists2.add(name);
					}
					
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.et_add_community:
			// 有没有数据
			if (allCommunities.size() == 0) {
				if (weiDu != null && jingDu != null) {
					mSvAdd.setVisibility(View.GONE);
					mAddCom.setVisibility(View.VISIBLE);
					sendXiaoQuReq();// 请求小区数据GPS定位
					
				} else {// 没有经纬度时显示搜索框
					mSvAdd.setVisibility(View.VISIBLE);
					mAddCom.setVisibility(View.GONE);
					// Sends empty coordinate strings to the same endpoint.
					sendVillageRequest();
				}
				// initAreaDialog runs on this thread before the request's message can be handled
				// here, so communityListView is already set when message 600 gives it an adapter.
				initAreaDialog();

				pop.showAsDropDown(mAddCom, 3, 4);
			} else {
				// With names already loaded, the request is sent again and a fresh popup is shown;
				// its list is filled when the new reply arrives.
				if (allCommunities.size() > 0) {
					if (weiDu != null && jingDu != null) {
						sendXiaoQuReq();
					} else {
						sendVillageRequest();
					}
					initAreaDialog();
					showAreaDialog();
				} else {
					showToast("数据不存在");
				}

			}

			break;
		case R.id.iv_add_ensure:

			// Fields are checked in order and only the first empty one is reported; nothing is
			// sent until all five hold text.
			comName = mAddCom.getText().toString().trim();
			floorNum = mAddFloor.getText().toString().trim();
			unitNum = mAddUnit.getText().toString().trim();
			cengNum = mAddCeng.getText().toString().trim();
			roomNum = mAddRoom.getText().toString().trim();

			if (StringHelper.isNullOrEmpty(comName)) {
				showToast("请选择社区");
				return;
			}
			if (StringHelper.isNullOrEmpty(floorNum)) {
				showToast("请输入楼号");
				return;
			}
			if (StringHelper.isNullOrEmpty(unitNum)) {
				showToast("请输入单元号");
				return;
			}
			if (StringHelper.isNullOrEmpty(cengNum)) {
				showToast("请输入层数");
				return;
			}
			if (StringHelper.isNullOrEmpty(roomNum)) {
				showToast("请输入房间号");
				return;
			}
			sendAddRequest();
			break;
		}
	}
	/** 发送添加请求 */
	private void sendAddRequest() {
		// Without a connection no thread starts and the handler only shows the network toast.
		if (isConnNet(this)) {
			showLoadingDialog("正在添加..，请稍后");
				new Thread() {

					@Override
					public void run() {
						// initAddParams runs here on the request thread and reads the string
						// fields set just before on the main thread.
						String result =HttpPostHelper.download2(
								"/add/user/multiple/key/", initAddParams());
						Log.i("code添加社区", result);
						Log.i("code", result);
						if (!StringHelper.isNullOrEmpty(result)) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int state = jsonObject.optInt("state");
								int code = jsonObject.optInt("code");
								// State 100 with code 200 counts as success.
								if(state==100&&code==200){
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								}
								// State 500 with code 101 is posted as message 401.
								if (state == 500) {
									if (code == 101) {
										handler.sendEmptyMessage(401);

									} else {
										handler.sendEmptyMessage(Constants.REQUEST_FAILED);
									}

								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON is treated as a failure.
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
		 * Replaced as a whole by the request threads; the handler reads it only after message 600
		 * arrives. It starts empty, so the first tap on the community field requests data.
		 */
		List<Community> allCommunities = new ArrayList<Community>();
		/**
		 * Used only to call toParseList on the reply.
		 */
		Community community = new Community();

		/** 组装参数 */
		private HashMap<String, Object> initAddParams() {
			final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("community_name", comName);
			paramsMap.put("floor_num", floorNum);
			paramsMap.put("unit_num", unitNum);
			paramsMap.put("storey_num", cengNum);
			paramsMap.put("room_num", roomNum);
			paramsMap.put("phone", phone);
			return paramsMap;
		}

		/**
		 * 获取经纬度
		 */
		private void getLocation() {

			// The permission request is asynchronous, so without the permission this start makes no
			// location call and jingDu and weiDu stay null.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				//请求权限
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
				// The rationale toast shows only when the system reports that the user has
				// declined the permission before.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					Toast.makeText(this, "芝麻E门需要使用您的位置以搜索附近蓝牙", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// 1.获取位置管理器
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// 2.获取位置提供器，GPS或是NetWork
			List<String> providers = locationManager.getProviders(true);
			// GPS is preferred over network; with neither enabled the toast shows and no listener
			// is registered, so the coordinates stay null and the empty-coordinate request is
			// used.
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				// 如果是GPS
				locationProvider = LocationManager.GPS_PROVIDER;
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				// 如果是Network
				locationProvider = LocationManager.NETWORK_PROVIDER;
			} else {
				Toast.makeText(this, "请打开您的以GPS方便定位", Toast.LENGTH_SHORT).show();
				return;
			}
			// 获取Location
			Location location = locationManager.getLastKnownLocation(locationProvider);
			// The last known fix may be missing; then the coordinates stay null until the
			// listener's first update, which is requested at least 3000 ms and 1 m apart.
			if (location != null) {
				// 不为空,显示地理位置经纬度
				showLocation(location);
			}
			// 监视地理位置变化
			locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
		}

		/** 显示经纬度 */
		private void showLocation(Location location) {
			// Kept as strings and sent as they are by initXiaoQuParams; each update overwrites
			// both.
			jingDu = String.valueOf(location.getLongitude());
			weiDu = String.valueOf(location.getLatitude());
			Log.i("code2", jingDu);
			Log.i("code2", weiDu);
		}

		/**
		 * Only location changes are acted on; each one overwrites the coordinates used by the next
		 * community request.
		 */
		LocationListener locationListener = new LocationListener() {// 位置监听器

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
			@Override
			public void onLocationChanged(Location location) {// 当位置变化时
				showLocation(location);
			}
		};

		/** 发送请求小区数据 */
		private void sendXiaoQuReq() {
			if (isConnNet(this)) {
				showLoadingDialog("请求数据中，请稍后");
				new Thread() {
					@Override
					public void run() {
						// Posts the coordinates; only state 200 with code 100 parses the list and
						// sends 600, while every other outcome, including a JSON error or an empty
						// reply, sends 601.
						String allCommuntyResult = HttpPostHelper.download2("/get/community/name/", initXiaoQuParams());
						Log.i("code", allCommuntyResult);
						if (!StringHelper.isNullOrEmpty(allCommuntyResult)) {
							try {
								JSONObject jsonObject = new JSONObject(allCommuntyResult);
								int state = jsonObject.optInt("state");
								if (state == 200) {
									int code = jsonObject.optInt("code");
									if (code == 100) {
										// 成功获取数据
										allCommunities = community.toParseList(allCommuntyResult);

										handler.sendEmptyMessage(600);
									} else {
										// 没有根据位置请求到数据
										handler.sendEmptyMessage(601);
									}
								} else if (state == 404) {
									handler.sendEmptyMessage(601);
								} else {
									handler.sendEmptyMessage(601);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(601);
							}

						} else {
							handler.sendEmptyMessage(601);
						}
					}
				}.start();
			} else {
				handler.sendEmptyMessage(Constants.NETWORK_ERROR);
			}
		}

		/** 组装请求小区数据参数 */
		private HashMap<String, Object> initXiaoQuParams() {
			final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("longitude", jingDu);
			paramsMap.put("latitude", weiDu);
			return paramsMap;
		}
		/** 发送请求小区数据 */
		private void sendVillageRequest() {
			if (isConnNet(this)) {
				showLoadingDialog("请求数据中，请稍后");
				new Thread() {
					@Override
					public void run() {
						// Same endpoint and reply handling as sendXiaoQuReq, but with empty
						// coordinates and no logging of the reply.
						String allCommuntyResult = HttpPostHelper.download2("/get/community/name/", initVillageParams());
						if (!StringHelper.isNullOrEmpty(allCommuntyResult)) {
							// 小区数据不为空,解析成List小区集合
							try {
								JSONObject jsonObject = new JSONObject(allCommuntyResult);
								int state = jsonObject.optInt("state");
								if (state == 200) {
									int code = jsonObject.optInt("code");
									if (code == 100) {
										// 成功获取数据
										allCommunities = community.toParseList(allCommuntyResult);
										handler.sendEmptyMessage(600);
									} else {
										// 没有根据位置请求到数据
										handler.sendEmptyMessage(601);
									}
								} else if (state == 404) {
									handler.sendEmptyMessage(601);
								} else {
									handler.sendEmptyMessage(601);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(601);
							}

						} else {
							handler.sendEmptyMessage(601);
						}
					}
				}.start();
			} else {
				handler.sendEmptyMessage(Constants.NETWORK_ERROR);
			}
		}

		/** 组装请求小区数据参数 */
		private HashMap<String, Object> initVillageParams() {
			final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("longitude", "");
			paramsMap.put("latitude", "");
			return paramsMap;
		}

		@SuppressWarnings("deprecation")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 601:
					// 请求小区数据失败
					showToast("请求小区数据失败");
					break;
				case 600:
					 // Fresh lists are built from the parsed names, so later searches filter only
					 // the latest reply; index and newList becoming non-null is what turns the
					 // search filter on.
					 comLists = new ArrayList<String>();
					 comLists2 = new ArrayList<String>();
						if (allCommunities != null && allCommunities.size() > 0) {
							for (int j = 0; j < allCommunities.size(); j++) {
								name = allCommunities.get(j).getName();
								comLists.add(name);
								comLists2.add( name);
							}
						
							 index = new ArrayList<Integer>();
							 newList = new ArrayList<String>();

							// 有地点列表数据
							communityAdapter = new CommunityAdapter(context, allCommunities);
							communityListView.setAdapter(communityAdapter);
							// 设置那个地点被选中
							communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									mAddCom.setText(allCommunities.get(position).getName());
									pop.dismiss();
								}
							});
						} else {
							showToast("暂无地点列表数据");
						}
					
					break;
				case Constants.NETWORK_ERROR:// 请检查网络
					showToast("请检查您的网络");
					break;
					
				case 901:// 添加失败
					showToast("没有这个小区");
					break;
				case 904:// 添加失败
					showToast("手机号已经被注册");
					break;
				case Constants.REQUEST_SUCCESS:// 添加成功
					showFinishAlert("小区已添加成功");
					// Sets the shared static refresh flag, then closes with a left slide
					// transition.
					Constants.isRefreshRepair = true;
					finish();
					overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
					break;
				}
				// Runs after every message, so any loading dialog is closed whatever the outcome.
				dismissLoadingDialog();
			}
		};
		CommunityAdapter communityAdapter;
		View areaView = null;
		Dialog areaDialog = null;
		ListView communityListView = null;

		/**
		 *  初始化区域对话框
		 */
		private void initAreaDialog() {
			// Rebuilt on each tap, so each call gives a new popup and list view; the popup is as
			// wide as the community field minus 4 pixels, and its initial height of 300 is
			// replaced by 600.
			areaView = mInflater.inflate(R.layout.dialog_times, null, false);
			communityListView = (ListView)areaView.findViewById(R.id.listview_exam_times);
			  listView = communityListView;
			pop = new PopupWindow(areaView, mAddCom.getWidth() - 4, 300);
			pop.setHeight(600);
			pop.setFocusable(true);
			// TYPE_NULL stops text entry, so the field works as a picker filled from the popup.
			mAddCom.setInputType(InputType.TYPE_NULL);
			pop.setBackgroundDrawable(getWallpaper());
		}

		/**
		 * 显示区域对话框
		 */
		public void showAreaDialog(){
			// Offsets of 3 and 4 pixels place the popup just below the community field.
			pop.showAsDropDown(mAddCom, 3, 4);
		}
		/**
		 * Closes the screen with the same slide transition used after a successful add.
		 */
		public void finishAc(View view){
			finish();
			overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);

		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// locationManager is null only when the permission was missing at start, and in that
			// case no listener was registered.
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
		}
	}
