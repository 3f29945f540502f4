/*
 * Shows a full-screen splash for 1.5 seconds, then either opens the login screen or tries an
 * automatic login with the phone and password saved in the "settings" preferences. onCreate reads
 * those values and posts a delayed OPEN_MAIN message. The handler then opens the login screen on
 * first run, or calls sendLoginReq, whose worker thread posts one result code back to the same
 * handler. Each result code opens one activity and finishes the splash.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.oblelor.opendoor.LoginActivity;
import com.oblelor.opendoor.MainActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.base.Myapplication;
import com.oblelor.opendoor.entity.UserInfo;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	/**
	 * All case labels in the handler's switch must differ, so none of these codes can equal
	 * Constants.REQUEST_FAILED or NETWORK_ERROR.
	 */
	public static final int PASSWORD_ERROR = 401;

	private final int OPEN_MAIN = 3001;
	private final int LOGIN_SUCCESS = 4001;
	private int userId = 0;
	private String username = "";
	private String password = "";

	boolean isFirstIn = false;

	UserInfo userInfo = new UserInfo();

	/**
	 * Writes back the three values read in onCreate; only LOGIN_SUCCESS calls it.
	 */
	private void setPreferences() {
		setStringSharedPreferences("settings", "community",
				userInfo.getCommunity_name());
		setStringSharedPreferences("settings", "loginName", username);
		setStringSharedPreferences("settings", "loginPass", password);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Myapplication.getInstance().addActivity(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.mipmap.loading06));

		username = getStringSharePreferences("settings", "loginName");
		password = getStringSharePreferences("settings", "loginPass");
		userInfo.setCommunity_name(getStringSharePreferences("settings",
				"community"));

		// The message is delayed 1500 ms, so isFirstIn below is set before the handler reads it.
		openMainActivity();
		// A stored 0 for "isFirst" counts as the first run, which sends the user to the login
		// screen without a login request.
		if (getIntSharePreferences("settings", "isFirst") == 0) {
			isFirstIn = true;
		} else {
			isFirstIn = false;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constants.windowWidth = dm.widthPixels;
		Constants.windowHeight = dm.heightPixels;

	}

	/**
	 * Built on the main thread, so it uses the main looper and handleMessage runs there even for
	 * messages posted by the login thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 登陆
			case LOGIN_SUCCESS:
				setPreferences();
				openActivity(MainActivity.class);
				finish();
				break;

			case PASSWORD_ERROR:
				openActivity(LoginActivity.class);
				finish();
				break;

			case OPEN_MAIN:
				if (isFirstIn) {
					openActivity(LoginActivity.class);
					finish();
					break;
				}
				// With userId set to 1, the check below always calls sendLoginReq, and the failure
				// cases further down open MainActivity rather than the login screen.
				userId = 1;
				if (userId != 0) {
					sendLoginReq();
				} else {
					openActivity(LoginActivity.class);
					finish();
				}
				break;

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

			default:
				break;
			}
		}
	};

	/**
	 * Checks the connection on the caller's thread, then posts to /login/ on a new thread. State
	 * 200 with code 100 gives LOGIN_SUCCESS, and state 200 with code 102 gives PASSWORD_ERROR; any
	 * other reply, an empty one or bad JSON gives REQUEST_FAILED.
	 */
	private void sendLoginReq() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/login/",
							initLoginParams());
					Log.i("code13", "进这个方法了66");
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// optInt gives 0 for a missing key, so a reply without "state" ends in
							// REQUEST_FAILED.
							int state = jsonObject.optInt("state");
							int resCode = jsonObject.optInt("code");
							if (state == 200) {
								if (resCode == 100) {
									handler.sendEmptyMessage(LOGIN_SUCCESS);
								} else if (resCode == 102) {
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
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initLoginParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", username);
		paramsMap.put("password", password);
		return paramsMap;
	}

	private void openMainActivity() {
		handler.sendEmptyMessageDelayed(OPEN_MAIN, 1500);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
