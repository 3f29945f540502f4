/*
 * Lets the signed-in user grant access to up to three other phone numbers, each entered with a
 * relation text in one of three rows that has its own submit button. On creation it reads the
 * user's own number from the "settings" preferences and posts it to "/intimate/list/" on a
 * background thread. Entries already on the server fill the first rows and grey out those rows'
 * buttons. A button tap checks its row, disables the button and posts the row to "/intimate/" from
 * a new thread. Worker threads report only through handler messages, so all toasts and view
 * changes run in handleMessage.
 */
package com.oblelor.opendoor;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.IntImacy;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the three row buttons and owns the handler that the worker
 * threads post their results to.
 */
public class CloseActivity extends BaseActivity implements OnClickListener{

	private EditText phone1;
	private EditText phone2;
	private EditText phone3;
	/**
	 * The user's own number, sent as "phone" in every request this class makes.
	 */
	private String phone;
	private EditText et_phone_name1;
	private EditText et_phone_name2;
	private EditText et_phone_name3;
	/**
	 * insurf, insurf12 and insurf2 are the submit buttons of rows one, two and three, bound to
	 * btn_insurf, btn_insurf1 and btn_insurt2.
	 */
	private Button insurf;
	private Button insurf1;
	private Button insurf12;
	private Button  insurf2;
	private Button delect1;
	/**
	 * phonenum, phonenum2 and phonenum3 hold the trimmed numbers captured in onClick. The request
	 * builders read them later from the worker thread.
	 */
	private String phonenum;
	private String phonenum2;
	private String phonenum3;
	private String phone_name;
	/**
	 * phone_name1 to phone_name3 hold the trimmed relation texts of the three rows, sent as
	 * "relation".
	 */
	private String phone_name1;
	private String phone_name2;
	private String phone_name3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must come after setContentView, because its findViewById calls search the
		// layout set here.
		setContentView(R.layout.layout_close);
		initView();
	}

	private void initView() {
		View title = View.inflate(this, R.layout.layout_top_return, null);
		// Read before sendIntimateListReq runs at the end of this method, since initListParams
		// sends this value.
		phone = getStringSharePreferences("settings", "phone");
		System.out.println(phone+"我的手机号");
		TextView title_main = (TextView) findViewById(R.id.title);
		title_main.setText("亲密授权");
		
		insurf = (Button) findViewById(R.id.btn_insurf);
		insurf12 = (Button) findViewById(R.id.btn_insurf1);
		insurf2 = (Button) findViewById(R.id.btn_insurt2);
		insurf.setOnClickListener(this);
		insurf12.setOnClickListener(this);
		insurf2.setOnClickListener(this);
		phone1 = (EditText) findViewById(R.id.et_phone1);
		phone2 = (EditText) findViewById(R.id.et_phone2);
		phone3 = (EditText) findViewById(R.id.et_phone3);
		et_phone_name1 = (EditText) findViewById(R.id.et_phone_name);
		et_phone_name2 = (EditText) findViewById(R.id.et_phone_name2);
		et_phone_name3 = (EditText) findViewById(R.id.et_phone_name3);
		sendIntimateListReq();
		
		
		
	}
	//请求亲密用户列表
	private ArrayList<IntImacy> parseList;
	/**
	 * Handling of the list request on the worker thread. State 200 with code 100 stores the parsed
	 * list and sends INTIMATE_LIST_SUCCESS. State 200 with any other code sends INTIMATE_EXISTS.
	 * State 404 maps code 103 to INTIMATE_FAILED and 104 to INTIMATE_OWNER, and other 404 codes
	 * send nothing. An empty reply, bad JSON or any other state sends INTIMATE_FAILED.
	 */
	private void sendIntimateListReq() {

		if (isConnNet(this)) {
			new Thread() {
				private int logincodes;
				
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/intimate/list/",initListParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						System.out.println("result"+result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							// optInt gives 0 when "state" is missing or not a number, so such a
							// reply falls to the final else and shows INTIMATE_FAILED.
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									IntImacy im = new IntImacy();
									// Written on the worker thread before the message is sent, so
									// the INTIMATE_LIST_SUCCESS case reads the list after it has been
									// assigned.
									parseList =  im.toParseList(result);
									handler.sendEmptyMessage(INTIMATE_LIST_SUCCESS);
									System.out.println(parseList);
								}else{
									handler.sendEmptyMessage(INTIMATE_EXISTS);
								}
							}
							else if (code == 404) {
								logincodes = jsonObject.optInt("code");
								if (logincodes == 103) {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}else if (logincodes == 104) {
									handler.sendEmptyMessage(INTIMATE_OWNER);
								}
							}else {
								handler.sendEmptyMessage(INTIMATE_FAILED);
							} 
						
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(INTIMATE_FAILED);
						}

					} else {
						handler.sendEmptyMessage(INTIMATE_FAILED);
					}

				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	//请求授权
	private void sendIntimateReq1() {

		// Posts row one to "/intimate/" on a new thread. Unlike the list request, state 200 with a
		// code other than 100 gives INTIMATE_FAILED, and state 404 with code 105 gives
		// INTIMATE_EXISTS. A state other than 200 or 404 sends no message.
		if (isConnNet(this)) {
			new Thread() {
				private int logincodes;
				
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/intimate/",initIntimateParams1());
					System.out.println(result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									System.out.println("result"+result);
									handler.sendEmptyMessage(INTIMATE_SUCCESS_1);
									
								}else {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}
							}
							// A separate if rather than else-if. A state cannot be both 200 and
							// 404, so at most one of the two branches runs.
							if (code == 404) {
								logincodes = jsonObject.optInt("code");
								if (logincodes == 103) {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}else if(logincodes ==104){
									handler.sendEmptyMessage(INTIMATE_OWNER);
								}
								if (logincodes == 105) {
									handler.sendEmptyMessage(INTIMATE_EXISTS);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(INTIMATE_FAILED);
						}

					} else {
						handler.sendEmptyMessage(INTIMATE_FAILED);
					}

				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	
	
	
	/**
	 * Same request and outcomes as sendIntimateReq1, for row two, ending in INTIMATE_SUCCESS_2.
	 * The 404 path checks in two steps: with state 404 and code 105, logincodes becomes 105 and
	 * fails the 103 test, then the state-404 branch sends INTIMATE_EXISTS. With code 103 the first
	 * test sends INTIMATE_FAILED and the second branch is skipped.
	 */
	private void sendIntimateReq2() {

		if (isConnNet(this)) {
			new Thread() {
				private int logincodes;
				
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/intimate/",initIntimateParams2());
					System.out.println(result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									handler.sendEmptyMessage(INTIMATE_SUCCESS_2);
								}else {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}
							}
							else if (code == 404) {
								logincodes = jsonObject.optInt("code");
							}
								// For state 200, logincodes is still the field default 0, so
								// neither this test nor the state-404 branch below fires.
								if (logincodes == 103) {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}
								else if (code == 404) {
									logincodes = jsonObject.optInt("code");
									if (logincodes == 103) {
										handler.sendEmptyMessage(INTIMATE_FAILED);
									}else if(logincodes ==104){
										handler.sendEmptyMessage(INTIMATE_OWNER);
									}
									if (logincodes == 105) {
										handler.sendEmptyMessage(INTIMATE_EXISTS);
									}
						} 
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(INTIMATE_FAILED);
					}

				} else {
					handler.sendEmptyMessage(INTIMATE_FAILED);
				}

			}
		}.start();
	} else {
		handler.sendEmptyMessage(Constants.NETWORK_ERROR);
	}
}
	
	
	/**
	 * Row-three copy of sendIntimateReq2, ending in INTIMATE_SUCCESS_3, with the same two-step 404
	 * handling.
	 */
	private void sendIntimateReq3() {

		if (isConnNet(this)) {
			new Thread() {
				private int logincodes;
				
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/intimate/",initIntimateParams3());
					System.out.println(result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									handler.sendEmptyMessage(INTIMATE_SUCCESS_3);
								}else {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}
							}
							else if (code == 404) {
								logincodes = jsonObject.optInt("code");
							}
								if (logincodes == 103) {
									handler.sendEmptyMessage(INTIMATE_FAILED);
								}
								else if (code == 404) {
									logincodes = jsonObject.optInt("code");
									if (logincodes == 103) {
										handler.sendEmptyMessage(INTIMATE_FAILED);
									}else if(logincodes ==104){
										handler.sendEmptyMessage(INTIMATE_OWNER);
									}
									if (logincodes == 105) {
										handler.sendEmptyMessage(INTIMATE_EXISTS);
									}
						} 
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(INTIMATE_FAILED);
					}

				} else {
					handler.sendEmptyMessage(INTIMATE_FAILED);
				}

			}
		}.start();
	} else {
		handler.sendEmptyMessage(Constants.NETWORK_ERROR);
	}
}
	
	/**
	 * Builds the form for row one: own number as "phone", relation as "relation", entered number
	 * as "iphone". The values come from fields set in onClick, so this must run after that case
	 * has stored them.
	 */
	private HashMap<String, Object> initIntimateParams1() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("relation", phone_name1);
		paramsMap.put("iphone", phonenum);
		return paramsMap;
	}
	
	/**
	 * Row-two form, using phonenum2 and phone_name2.
	 */
	private HashMap<String, Object> initIntimateParams2() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("relation", phone_name2);
		paramsMap.put("iphone", phonenum2);
		return paramsMap;
	}
	
	/**
	 * Row-three form, using phonenum3 and phone_name3.
	 */
	private HashMap<String, Object> initIntimateParams3() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("relation", phone_name3);
		paramsMap.put("iphone", phonenum3);
		return paramsMap;
	}
	
	/**
	 * The list request needs only the user's own number.
	 */
	private HashMap<String, Object> initListParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		return paramsMap;
	}
	
	
	/**
	 * Both close methods take a View and call overridePendingTransition right after finish, so the
	 * exit uses the left-slide animations instead of the default.
	 */
	public void finishAc(View view){
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	
	public void returnperson(View v){
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	

	/**
	 * These are msg.what codes for the handler. Each needs a distinct value, and they must stay
	 * final with constant initializers to be usable as case labels.
	 */
	private final int NOTICE_SUCCESS = 3;
	private final int INTIMATE_SUCCESS_1 = 6;
	private final int INTIMATE_LIST_SUCCESS = 4;
	private final int INTIMATE_SUCCESS_2 = 7;
	private final int NOTICE_SUCCESS_SS = 5;
	private final int INTIMATE_SUCCESS_3 = 8;
	private final int INTIMATE_FAILED = 9;
	private final int INTIMATE_OWNER = 1;
	private final int INTIMATE_EXISTS = 11;
	/**
	 * Built during activity construction, so it is bound to the main thread's looper. That lets
	 * handleMessage touch views that the worker threads must not.
	 */
	Handler handler = new Handler() {
	
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Shared by every failure path, including empty replies and JSON errors, so the same
			// toast appears whatever the cause.
			case INTIMATE_FAILED:
				showToast("授权失败,请检查手机号是否为注册手机号");
				break;
			case INTIMATE_EXISTS:
				showToast("当前用户已经被授权");
				break;
			case INTIMATE_OWNER:
				showToast("当前亲密用户已是业主用户身份，不能关联");
					break;
			case INTIMATE_SUCCESS_1:
				showToast("授权成功");
				break;
			case INTIMATE_SUCCESS_2:
				showToast("授权成功");
				break;
			case INTIMATE_SUCCESS_3:
				showToast("授权成功");
				break;
			// Fills rows in list order with each entry's d_user_id and relation, and disables the
			// buttons of filled rows. For example, two entries fill rows one and two, grey insurf
			// and insurf12, and leave insurf2 active. A size of 0 or above 3 matches no branch and
			// changes nothing.
			case INTIMATE_LIST_SUCCESS:
				if (parseList.size() == 1) {
					phone1.setText(parseList.get(0).getD_user_id());
					et_phone_name1.setText(parseList.get(0).getRelation());
					insurf.setBackgroundColor(Color.GRAY);
					insurf.setEnabled(false);
				}
				if (parseList.size() == 2) {
					phone1.setText(parseList.get(0).getD_user_id());
					et_phone_name1.setText(parseList.get(0).getRelation());
					phone2.setText(parseList.get(1).getD_user_id());
					et_phone_name2.setText(parseList.get(1).getRelation());
					insurf.setBackgroundColor(Color.GRAY);
					insurf.setEnabled(false);
					insurf12.setBackgroundColor(Color.GRAY);
					insurf12.setEnabled(false);
				}
				if (parseList.size() == 3) {
					phone1.setText(parseList.get(0).getD_user_id());
					et_phone_name1.setText(parseList.get(0).getRelation());
					phone2.setText(parseList.get(1).getD_user_id());
					et_phone_name2.setText(parseList.get(1).getRelation());
					phone3.setText(parseList.get(2).getD_user_id());
					et_phone_name3.setText(parseList.get(2).getRelation());
					insurf.setBackgroundColor(Color.GRAY);
					insurf.setEnabled(false);
					insurf12.setBackgroundColor(Color.GRAY);
					insurf12.setEnabled(false);
					insurf2.setBackgroundColor(Color.GRAY);
					insurf2.setEnabled(false);
				}
				break;
		}
		};
	};

	@Override
	public void onClick(View v) {
		// Each case reads and trims its row, then checks the number with isPhoneNumberValid and
		// requires a non-empty relation. On failure it shows a toast and returns with the button
		// still enabled. On success the button is greyed and disabled before the request starts,
		// so another tap cannot start a second request. Nothing in this class enables it again.
		switch (v.getId()) {
		case R.id.btn_insurf:
			phonenum = phone1.getText().toString().trim();
			phone_name1 = et_phone_name1.getText().toString().trim();
			if(!StringHelper.isPhoneNumberValid(phonenum)){
				showToast("请输入正确手机号");
				return;
			}
			if(StringHelper.isNullOrEmpty(phone_name1)){
				showToast("请输入授权关系");
				System.out.println(phone_name1);
				return;
			}
			showToast("授权中");
			insurf.setBackgroundColor(Color.GRAY);
			insurf.setEnabled(false);
			initIntimateParams1();
			sendIntimateReq1();
			break;
	// Row two, same checks as row one, then sendIntimateReq2.
	case R.id.btn_insurf1:
		phonenum2 = phone2.getText().toString().trim();
		phone_name2 = et_phone_name2.getText().toString().trim();
		if(!StringHelper.isPhoneNumberValid(phonenum2)){
			showToast("请输入正确手机号");
			return;
		}
		if(StringHelper.isNullOrEmpty(phone_name2)){
			System.out.println(phone_name2);
			showToast("请输入授权关系");
			return;
		}
		showToast("授权中");
		insurf12.setBackgroundColor(Color.GRAY);
		insurf12.setEnabled(false);
		initIntimateParams1();
		sendIntimateReq2();
		break;
	// Row three, same checks as row one, then sendIntimateReq3.
	case R.id.btn_insurt2:
		phonenum3 = phone3.getText().toString().trim();
		phone_name3 = et_phone_name3.getText().toString().trim();
		if(!StringHelper.isPhoneNumberValid(phonenum3)){
			showToast("请输入正确手机号");
			return;
		}
		if(StringHelper.isNullOrEmpty(phone_name3)){
			System.out.println(phone_name3);
			showToast("请输入授权关系");
			return;
		}
		showToast("授权中");
		insurf2.setBackgroundColor(Color.GRAY);
		insurf2.setEnabled(false);
		initIntimateParams1();
		sendIntimateReq3();
		break;
	default:
		break;
		}
	}
}
