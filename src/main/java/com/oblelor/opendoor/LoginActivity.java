/*
 * Logs a user in with a phone number and password. After the input is checked, a worker thread
 * posts to /login and reports the outcome to a main-thread Handler. On success the parsed UserInfo
 * is written field by field into the "settings" preferences, including the temUserId that
 * FindPassActivity reads, and MainActivity is opened. The screen also links to registration, whose
 * result prefills the login fields, and to password recovery. Exiting the app takes a second back
 * press within 3 s of the first.
 */
package com.oblelor.opendoor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.base.Myapplication;
import com.oblelor.opendoor.entity.UserInfo;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Handler message codes used together with the Constants codes in one switch.
	 */
	public static final int PASSWORD_ERROR = 401; // 密码错误
	public static final int LOGIN_SUCCESS = 402;

	/** 标题栏 */
	TextView titleView;
	TextView registerBtn = null;
	TextView findPassBtn = null;
	ImageView loginBtn = null;

	EditText et_login_name, // 用户姓名|手机
			et_login_pass; // 密码
	/**
	 * onClick sets these before sendLoginReq, and both initLoginParams and setPreferences read
	 * them.
	 */
	String userName = "", passWord = "";
	private String OPEN_DOOR = "opendoor";
	/**
	 * Replaced on the worker thread by the parsed login reply before LOGIN_SUCCESS is posted.
	 */
	UserInfo userInfo = new UserInfo();
	
	/**
	 * Key under which the raw login reply is kept through Constants.putString.
	 */
	private final String NEWTITLE_RESULT = "inforesult";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	
	private void initView() {
		titleView = (TextView) findViewById(R.id.title_);
		titleView.setText("登录");
		registerBtn = (TextView) findViewById(R.id.btn_to_register);
		findPassBtn = (TextView) findViewById(R.id.btn_to_findpass);
		Button loginBtn = (Button) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		findPassBtn.setOnClickListener(this);
		et_login_name = (EditText) findViewById(R.id.et_login_name);

		et_login_pass = (EditText) findViewById(R.id.et_login_pass);
	}

	/** 保存用户信息到sharepreference */
	private void setPreferences() {
		// Called only from the Handler after a successful parse, so every getter reads the
		// server's reply.
		setStringSharedPreferences("settings", "community",
				userInfo.getCommunity());
		System.out.println("小区名称======================" + userInfo.getCommunity());
		setIntSharedpreferences("settings", "eq_state", userInfo.getEq_state());
		setStringSharedPreferences("settings", "equipment",
				userInfo.getEquipment());
		setStringSharedPreferences("settings", "floor", userInfo.getFloor());
		setStringSharedPreferences("settings", "unit", userInfo.getUnit());
		setIntSharedpreferences("settings", "userid", userInfo.getUserid());
		setStringSharedPreferences("settings", "username",
				userInfo.getYl_name());
		setStringSharedPreferences("settings", "yl", userInfo.getYl_num());
		setStringSharedPreferences("settings", "car_equipment",
				userInfo.getCar_equipment());
		setIntSharedpreferences("settings", "car_state", userInfo.getCar_state());
		setStringSharedPreferences("settings", "loginName", userName);
		setStringSharedPreferences("settings", "main_equips",
				userInfo.getMain_equips());
		setIntSharedpreferences("settings", "user_state", userInfo.getUser_state());
		setStringSharedPreferences("settings", "phone", userInfo.getPhone());
		setStringSharedPreferences("settings", "loginPass", passWord);
		setStringSharedPreferences("settings", "userhead", userInfo.getYl_icon());  
 
		// 将临时用户ID保存到sharepreference,下次找回密码
		setIntSharedpreferences("settings", "temUserId", userInfo.getUserid());

		// Resets the long value stored under the "opendoor" key to 0 on every successful login.
		Constants.putLong(getApplicationContext(), OPEN_DOOR, 0L);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			userName = et_login_name.getText().toString().trim();
			passWord = et_login_pass.getText().toString().trim();
			if (StringHelper.isNullOrEmpty(userName)) {
				showToast("您还没有输入登录名哦~");
				return;
			}
			if (!StringHelper.isPhoneNumberValid(userName)) {
				showToast("请输入正确的手机号");
				return;
			}
			if (StringHelper.isNullOrEmpty(passWord)) {
				showToast("您还没有输入登录密码哦~");
				return;
			}
			
			sendLoginReq();

			break;
		case R.id.btn_to_register:// 注册
			Intent intent = new Intent(this, RegisterActivity.class);
			// Request code 2 pairs with the check in onActivityResult.
			startActivityForResult(intent, 2);
			break;
		case R.id.btn_to_findpass:
			openActivity(FindPassActivity.class);
			break;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a registration result (request 2, result 3) that carries data prefills the fields,
		// so the user can tap login straight away.
		if (requestCode == 2 && resultCode == 3 && data != null) {
			String userName = data.getStringExtra("userName");
			String userPass = data.getStringExtra("userPass");
			et_login_name.setText(userName);
			et_login_pass.setText(userPass);
		}
	}

	/** 发送登录请求 */
	private void sendLoginReq() {
		if (isConnNet(this)) {
			showLoadingDialog("正在登录，请稍后");
			new Thread() {
				public void run() {
					// 发送post请求，获取服务器返回的JSON数据
					String reString = HttpPostHelper.download2(
							"/login", initLoginParams());
					System.out.println("登录拿到的数据========="+reString);
					if (!StringHelper.isNullOrEmpty(reString)) {
						 
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(reString);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								// The raw reply is stored whenever the state is 200, before the
								// code is checked, so a rejected login also overwrites it.
								Constants.putString(context, NEWTITLE_RESULT, reString);
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {
									// Assigned before the message is sent, so the Handler sees the
									// parsed object when it calls setPreferences.
									userInfo = userInfo.toParseObject(reString); 
									handler.sendEmptyMessage(LOGIN_SUCCESS);
								} else if (loginCode == 102) {
									handler.sendEmptyMessage(PASSWORD_ERROR);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404) {
								int loginCode = jsonObject.optInt("code");
								// Code 102 counts as a wrong password under both state 200 and
								// state 404; any other combination is a generic failure.
								if (loginCode == 102) {
									handler.sendEmptyMessage(PASSWORD_ERROR);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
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
			// 提示用户网络不可用
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/** 组装登陆参数 */
	private HashMap<String, Object> initLoginParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", userName);
		paramsMap.put("passwd", passWord);
		return paramsMap;
	}

	/**
	 * Runs on the main thread, and each message ends by dismissing the loading dialog opened in
	 * sendLoginReq.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 登录成功
			case LOGIN_SUCCESS:
				// 保存用户信息
				setPreferences();
				openActivity(MainActivity.class);
				// Finishing after opening MainActivity keeps the login screen off the back stack.
				finish();
				break;
			case PASSWORD_ERROR:
				showToast("账号或者密码不正确");
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			}
			dismissLoadingDialog();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// A second back press while the flag is set exits through the application object.
			if (isWaitingExit) {
				isWaitingExit = false;
				Myapplication.getInstance().exit();
			} else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				isWaitingExit = true;
				// Clears the flag 3000 ms later on a timer thread. For example, presses at 0 s and
				// 2 s exit the app, but presses at 0 s and 4 s only show the toast twice.
				new Timer().schedule(new TimerTask() {
					public void run() {
						isWaitingExit = false;
					}
				}, 3000);
			}
		} else {
			isHandle = super.onKeyDown(keyCode, event);
		}

		return isHandle;
	}

	/**
	 * True only in the 3 s window after a first back press.
	 */
	private boolean isWaitingExit = false;

}
