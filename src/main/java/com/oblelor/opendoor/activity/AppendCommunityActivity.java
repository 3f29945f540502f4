/*
 * Shows the user's rooms so one can be chosen. On creation, and on resume when a shared refresh
 * flag is set, it posts the saved phone number to a user-info endpoint on a worker thread. It
 * caches the raw reply and parses user_info_dict into auth entries and user devices. The worker
 * only writes temDatas and devicetemDatas and then messages the main-thread handler. The handler
 * copies them into allDatas and deviceallDatas and refreshes the adapter, which reads only
 * deviceallDatas. Tapping the add row opens AddCommunityActivity for a result.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.AuthDetail;
import com.oblelor.opendoor.entity.CommunityDetail;
import com.oblelor.opendoor.entity.CommunityItem;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.utils.JsonUtil;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppendCommunityActivity extends BaseActivity implements View.OnClickListener {
	
	private String phone;
	private String name1;
	private final static int REQUEST_CODE = 1;
	/**
	 * The handler acts only on this code; the failure and network codes that getAddList sends fall
	 * through its switch with no effect.
	 */
	public static final int USER_INFO_SUCCESS = 901;
	private ListView mSelectCom;
	private RelativeLayout mAdd;
	private LinearLayout mNewCom;
	private TextView mTitle;
	private MyAdapter myAdapter;



	/**
	 * temDatas and devicetemDatas are written by the worker thread; allDatas and deviceallDatas
	 * are main-thread copies made by the handler.
	 */
	List<AuthDetail> allDatas = new ArrayList<>();
	List<AuthDetail> temDatas = new ArrayList<>();
	List<CommunityDetail> deviceallDatas = new ArrayList<>();
	List<CommunityDetail> devicetemDatas = new ArrayList<>();
	/**
	 * Parallel to newqxlist: index i in both holds the device number and authorization value of
	 * the same auth entry. Each successful load appends to both, and neither is cleared.
	 */
	List<String> newdevicelist = new ArrayList<>();
	List<String> newqxlist = new ArrayList<>();
	/**
	 * Key under which the raw successful reply is stored through Constants.putString.
	 */
	private final String NEWDEVICE_RESULT = "deviceresult";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_append_community);
		phone = getStringSharePreferences("settings", "loginName");
		initView();
		getAddList();
	}
	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("选择小区");
		mSelectCom = (ListView) findViewById(R.id.lv_select_community);
		mAdd = (RelativeLayout) findViewById(R.id.rl_add_community);
		mAdd.setOnClickListener(this);
		// myAdapter is null on the first call, so the adapter is created and attached once; the
		// else branch only refreshes it.
		if(myAdapter == null){
			myAdapter = new MyAdapter();
			mSelectCom.setAdapter(myAdapter);
		} else{
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_add_community:
			Intent intent = new Intent();
			intent.setClass(this, AddCommunityActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;

		default:
			break;
		}
	}
	/**
	 * Rows come only from deviceallDatas, so the list stays empty until the handler copies in the
	 * first non-empty device list.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return deviceallDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceallDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflation and the five view lookups happen only when no recycled row is given; later
			// calls reuse the cached ViewHolder.
			if(convertView == null){
				convertView = View.inflate(AppendCommunityActivity.this, R.layout.selectcommunity_listview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvAddCom = (TextView) convertView.findViewById(R.id.tv_add_name);
				viewHolder.mTvFloorNum = (TextView) convertView.findViewById(R.id.tv_floor_num);
				viewHolder.mTvUnitaNum = (TextView) convertView.findViewById(R.id.tv_unit_num);
				viewHolder.mTvCengNum = (TextView) convertView.findViewById(R.id.tv_ceng_num);
				viewHolder.mTvRoomNum = (TextView) convertView.findViewById(R.id.tv_room_num);
				convertView.setTag(viewHolder);
			} else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every field is set on each call because a recycled row may still show another
			// position's values.
			viewHolder.tvAddCom.setText(deviceallDatas.get(position).getCommunity_name());
			viewHolder.mTvFloorNum.setText(deviceallDatas.get(position).getFloor_num());
			viewHolder.mTvUnitaNum.setText(deviceallDatas.get(position).getUnit_num());
			viewHolder.mTvRoomNum.setText(deviceallDatas.get(position).getRoom_num());
			viewHolder.mTvCengNum.setText(deviceallDatas.get(position).getStorey_num());
			return convertView;
		}
	}
	static class ViewHolder {
		TextView tvAddCom;
		TextView mTvFloorNum;
		TextView mTvUnitaNum;
		TextView mTvCengNum;
		TextView mTvRoomNum;

	}

	private void getAddList() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/get/user/info/for/demo/", initUserInfoParams());
					Log.i("code添加小区",result);
					if (!(StringHelper.isNullOrEmpty(result))) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							// Success needs code 200 and state 100 together; 404, any other code,
							// or a state other than 100 all send REQUEST_FAILED.
							if (code == 200) {
								if (state == 100) {
									// The raw reply is cached before parsing, so it stays stored
									// even if the parsing below throws.
									Constants.putString(context, NEWDEVICE_RESULT, result);



									// getJSONObject throws JSONException when the key is missing,
									// which the catch below reports as REQUEST_FAILED.
									JSONObject objiect = jsonObject.getJSONObject("user_info_dict");
									CommunityItem communityData = JsonUtil.parseJsonToBean(objiect.toString(),
											CommunityItem.class);//解析的目标类
									temDatas = communityData.auth;
									devicetemDatas = communityData.user_device;
									// Sent after both lists are assigned, so the handler reads the
									// newly parsed data.
									handler.sendEmptyMessage(USER_INFO_SUCCESS);
								} else {
										handler.sendEmptyMessage(Constants.REQUEST_FAILED);
									}
							} else if(code == 404){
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
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case USER_INFO_SUCCESS:
					// A null or empty auth list keeps the previous allDatas rather than clearing
					// it, and the loop below still appends those entries again.
					if (temDatas != null && temDatas.size() > 0) {
						allDatas.clear();
						allDatas.addAll(temDatas);
					}
					for (int i = 0; i < allDatas.size(); i++) {
						AuthDetail detail = allDatas.get(i);
						newdevicelist.add(detail.getDevice_num());
						newqxlist.add(detail.getIs_authorization());
					}
					// notifyDataSetChanged is called only here, so a null or empty device list
					// leaves the shown rows unchanged.
					if (devicetemDatas != null && devicetemDatas.size() > 0) {
						deviceallDatas.clear();
						deviceallDatas.addAll(devicetemDatas);
						myAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};
	//用户信息查询接口参数
	private HashMap<String, Object> initUserInfoParams(){
		HashMap<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("phone", phone);
		return paramsMap;
	}
	public void finishAc(View view){
        finish();
        overridePendingTransition(R.anim.finish_left_in,R.anim.finish_left_out);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The static flag is reset before reloading, so one setting triggers one reload. onResume
		// also runs right after onCreate, so a flag already set at first start causes a second
		// request.
		if(Constants.isRefreshRepair){
			Constants.isRefreshRepair= false;
			isRefresh = true;
			getAddList();
		}
	}

	boolean isRefresh=false;
}
