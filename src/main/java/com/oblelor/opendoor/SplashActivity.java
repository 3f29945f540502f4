/*
 * Startup screen: onCreate loads the stored credentials, records whether this is the first launch
 * and the screen size, and schedules OPEN_MAIN for 1500 ms later. When that message arrives the
 * handler picks the next screen: the welcome guide on first launch, the login screen when no user
 * id is stored, or an automatic login on a background thread against "/login" using the saved
 * phone and password. The login thread reports back only through mHandler messages; on success the
 * parsed UserInfo is written to the "settings" preferences before MainActivity opens. Every path
 * finishes this activity, except the auto-login branch, which first waits for the thread's reply.
 */
package com.oblelor.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.base.Myapplication;
import com.oblelor.opendoor.base.WelcomeActivity;
import com.oblelor.opendoor.entity.UserInfo;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Private message codes for the delayed start and a successful auto-login; PASSWORD_ERROR is
	 * public and is sent for a login reply with code 102.
	 */
	private final int OPEN_MAIN = 3001;
	public static final int PASSWORD_ERROR = 401;
	private final int LOGIN_SUCCESS = 4001;
	private int userId = 0;
	private String username = "", password = "";
	boolean isFirstIn = false;
	/**
	 * Replaced on the worker thread by the parsed login reply, then read on the main thread by
	 * setPreferences after LOGIN_SUCCESS arrives.
	 */
	UserInfo userInfo = new UserInfo();

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_MAIN:
				if (isFirstIn) {// 第一次启动程序引导界面
					openActivity(WelcomeActivity.class);
					finish();
				} else {
					// Example: with isFirst non-zero and a stored userid of 7, the auto-login runs
					// here, while a userid of 0 sends the user to LoginActivity.
					if (userId != 0) {// 不是第一次启动，但是已经登录过，自动登录
						sendLoginReq();
					} else {
						openActivity(LoginActivity.class);
						finish();
					}
				}
				break;
			case LOGIN_SUCCESS:
				setPreferences();
				openActivity(MainActivity.class);
				finish();
				break;
			// A failed auto-login with a stored id still opens MainActivity with the previously
			// saved preferences after a toast; only PASSWORD_ERROR forces a return to the login
			// screen.
			case Constants.REQUEST_FAILED:
				if (userId != 0) {
					showToast("自动登录异常~");
					openActivity(MainActivity.class);
					finish();
				} else {
					openActivity(LoginActivity.class);
					finish();
				}
				break;
			case Constants.NETWORK_ERROR:
				if (userId != 0) {
					showToast("自动登录异常~");
					openActivity(MainActivity.class);
					finish();
				} else {
					openActivity(LoginActivity.class);
					finish();
				}
				showToast("请检查您的网络");
				break;
			case PASSWORD_ERROR:
				openActivity(LoginActivity.class);
				finish();
				break;
			}
		};
	};

	/**
	 * Copies the login reply into "settings", storing the user id under both "userid" and
	 * "temUserId", plus the phone and password that were sent, so the next start can log in again
	 * without input.
	 */
	private void setPreferences() {
		setStringSharedPreferences("settings", "community", userInfo.getCommunity());
		setIntSharedpreferences("settings", "eq_state", userInfo.getEq_state());
		setStringSharedPreferences("settings", "equipment", userInfo.getEquipment());
		setStringSharedPreferences("settings", "floor", userInfo.getFloor());
		setStringSharedPreferences("settings", "unit", userInfo.getUnit());
		setIntSharedpreferences("settings", "userid", userInfo.getUserid());
		setStringSharedPreferences("settings", "username", userInfo.getYl_name());
		setStringSharedPreferences("settings", "yl", userInfo.getYl_num());
		setStringSharedPreferences("settings", "loginName", username);// 记住用户名
		setStringSharedPreferences("settings", "loginPass", password);// 记住密码
		// 设置友邻圈默认显示头像
		setStringSharedPreferences("settings", "userhead", userInfo.getYl_icon());
		setIntSharedpreferences("settings", "temUserId", userInfo.getUserid());
		setStringSharedPreferences("settings", "phone", userInfo.getPhone());
		setStringSharedPreferences("settings", "main_equips", userInfo.getMain_equips());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Myapplication.getInstance().addActivity(this);
		// Full-screen window with the loading drawable as its background; no layout is set, so
		// that drawable is what shows during the 1500 ms wait.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.loading02));
		userId = getIntSharePreferences("settings", "userid");
		username = getStringSharePreferences("settings", "loginName");
		password = getStringSharePreferences("settings", "loginPass");
		// Posted before isFirstIn is assigned, which works because the delayed message is handled
		// on this same main thread only after onCreate has returned.
		openMainActivity();
		// 判断是否是第一次打开
		if (0 == (getIntSharePreferences("settings", "isFirst"))) {
			isFirstIn = true;
		} else {
			isFirstIn = false;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is kept in static Constants fields for use elsewhere.
		Constants.windowWidth = dm.widthPixels;
		Constants.windowHeight = dm.heightPixels;
	}

	/**
	 * 发送登陆请求
	 */
	private void sendLoginReq() {
		if (isConnNet(SplashActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/login", initLoginParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// State 200 with code 100 means success and code 102 a wrong password;
							// everything else, including an empty reply or unparsable JSON,
							// becomes REQUEST_FAILED.
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {
									userInfo = userInfo.toParseObject(result);
									// user_state is stored here on the worker thread before
									// LOGIN_SUCCESS is sent, while the rest of the profile is
									// saved by setPreferences on the main thread.
									setIntSharedpreferences("settings", "user_state", userInfo.getUser_state());
									mHandler.sendEmptyMessage(LOGIN_SUCCESS);
								} else if (loginCode == 102) {
									mHandler.sendEmptyMessage(PASSWORD_ERROR);
								} else {
									mHandler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404) {
								mHandler.sendEmptyMessage(Constants.REQUEST_FAILED);
							} else {
								mHandler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					} else {
						mHandler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * @return 设置登录参数
	 */
	private HashMap<String, Object> initLoginParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// The saved login name is sent as "phone", with the saved password as "passwd".
		paramsMap.put("phone", username);
		paramsMap.put("passwd", password);
		return paramsMap;
	}

	private void openMainActivity() {
		mHandler.sendEmptyMessageDelayed(OPEN_MAIN, 1500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, reporting this activity's lifecycle to the JPush
		// SDK.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
