/*
 * Lets a user reset a forgotten password by phone in two steps: first request a verification code,
 * then submit the phone, the typed code, the new password and the tag that the code reply
 * returned. Both requests run on worker threads. Each posts a result code to the main-thread
 * Handler, which shows a toast, dismisses the loading dialog and closes the screen on success. The
 * phone, code, password and tag fields are shared between onClick, the worker threads and the
 * parameter builders. The code request needs the temUserId saved in the "settings" preferences at
 * login, and the reset reuses the tag from the code reply.
 */
package com.oblelor.opendoor;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码页面
 */
public class FindPassActivity extends BaseActivity implements View.OnClickListener {

	// 处理结果
	public static final int CODE_FAILED = 500;// 验证码请求失败
	/**
	 * These values are Handler message codes that share one switch with the Constants codes, so
	 * they must stay distinct from them or the case labels clash.
	 */
	public static final int CODE_ERROR = 501;// 验证码错误
	public static final int CODE_PHONE_REGISTERED = 502;// 该手机已被注册，不符合发送验证码
	public static final int CODE_REQ_SUCCESS = 503;// 验证码请求成功
	public static final int CODE_OUT_TIME = 504;// 验证码已失效
	public static final int PHONE_ERROR = 505;// 手机号不正确

	Button btn_find;
	View find_pass;
	TextView btn_get_code;
	EditText et_login_name, et_code, et_login_pass, et_login_repass;

	/**
	 * onClick fills these before starting a request, and the worker threads read them later
	 * through the parameter builders.
	 */
	String userPhone, userCode, userPass;
	int fcode = 0;

	/**
	 * Starts empty and is set only by a successful code reply, so a reset sent without a prior
	 * code request carries an empty tag.
	 */
	String tag = "";
	TextView find_pass_title;
	private TimeCount time;
	TextView btn_login_text;
	ImageView btn_login_img;
	private ImageView iv_return;

	/**
	 * A value of 0 makes onClick refuse to request a code.
	 */
	int temUserId = 0;

	View top_return;
	TextView returnAc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		initView();
		// Runs for 60 s, ticking every 1 s. For example, 42,500 ms remaining shows "42秒" because
		// onTick divides by 1000 with integer division.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象

		// This is the userid that LoginActivity stores after a successful login.
		temUserId = getIntSharePreferences("settings", "temUserId");
	}

	TextView titleView;
	private void initView() {
		find_pass = View.inflate(context, R.layout.layout_top_return, null);
		find_pass_title = (TextView) findViewById(R.id.title);
		find_pass_title.setText("找回密码"); 
		btn_get_code = (TextView) findViewById(R.id.btn_get_code);
		btn_get_code.setOnClickListener(this);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_code = (EditText) findViewById(R.id.et_code);
		et_login_pass = (EditText) findViewById(R.id.et_login_pass);
		et_login_repass = (EditText) findViewById(R.id.et_login_repass);
		btn_find = (Button) findViewById(R.id.btn_find);
		btn_find.setOnClickListener(this);


		top_return = View.inflate(context, R.layout.layout_top_return, null);
		returnAc = (TextView) findViewById(R.id.returnAc);
		returnAc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnfindpass();
			}
		});
	}

	protected void returnfindpass() {
		finish();
		overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	/** 发送找回密码请求 */
	private void sendFindPassReq() {
		// Without a connection, NETWORK_ERROR goes straight to the Handler and no loading dialog
		// is shown.
		if (isConnNet(this)) {
			showLoadingDialog("正在重置密码中，请稍后");
			// The HTTP call runs off the main thread, so every outcome is reported only through
			// handler messages.
			new Thread() {
				public void run() {
					// 发送post请求，获取服务器返回的JSON数据
					String reString = HttpPostHelper.download2(
							"/forgetpasswd/", initFindParams());
					if (!StringHelper.isNullOrEmpty(reString)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(reString);
							// Both state 200 and state 404 are decoded through "code". 101, 102
							// and 104 give the same messages under either state, but code 100
							// counts as success only under 200.
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else if (loginCode == 101) {
									handler.sendEmptyMessage(CODE_ERROR);
								}else if (loginCode == 102) {
									handler.sendEmptyMessage(CODE_OUT_TIME);
								} else if (loginCode == 104) {
									handler.sendEmptyMessage(PHONE_ERROR);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404) {
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 101) {
									handler.sendEmptyMessage(CODE_ERROR);
								}else if (loginCode == 102) {
									handler.sendEmptyMessage(CODE_OUT_TIME);
								} else if (loginCode == 104) {
									handler.sendEmptyMessage(PHONE_ERROR);
								}else {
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

				};
			}.start();

		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/** 组装 找回密码参数 */
	private HashMap<String, Object> initFindParams() {
		// The "fcode" key carries the code the user typed, and "tag" carries the value saved from
		// the last successful code reply.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", userPhone);
		paramsMap.put("npasswd", userPass);
		paramsMap.put("fcode", userCode);
		paramsMap.put("tag", tag);
		return paramsMap;
	}

	/** 发送验证码 */
	private void sendCodeReq() {
		// This request shows no loading dialog, because the countdown started in onClick is the
		// visible feedback.
		if (isConnNet(this)) {
			new Thread() {
				public void run() {
					// 发送post请求，获取服务器返回的JSON数据
					String reString = HttpPostHelper.download2(
							"/sendcode/", initCodeParams());
					if (!StringHelper.isNullOrEmpty(reString)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(reString);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {
									// Written on the worker thread; initFindParams reads tag later
									// when the reset is sent.
									fcode = jsonObject.optInt("fcode");
									tag = jsonObject.optString("tag");
									handler.sendEmptyMessage(CODE_REQ_SUCCESS);
								} else if (loginCode == 101) {
									handler.sendEmptyMessage(CODE_PHONE_REGISTERED);
								}
							} else if (code == 404) {
								handler.sendEmptyMessage(CODE_FAILED);
							} else {
								handler.sendEmptyMessage(CODE_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(CODE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(CODE_FAILED);
					}

				};
			}.start();

		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/** 组装 验证码参数 */
	private HashMap<String, Object> initCodeParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", temUserId);
		paramsMap.put("phone", userPhone);
		return paramsMap;
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread, where toasts and finish are allowed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_FAILED:
				showToast("请求验证码失败,稍后请重试");
				break;
			case CODE_ERROR:
				showToast("验证码不正确");
				break;
			case CODE_PHONE_REGISTERED:
				showToast("您的手机号已被注册");
				break;
			case CODE_OUT_TIME:
				showToast("验证码已失效");
				break;
			
			// The server accepted the new password, so the screen closes with the same slide-out
			// animation used by the other exits.
			case Constants.REQUEST_SUCCESS:
				showToast("密码重置成功，请重新登录");
				finish();
				overridePendingTransition(R.anim.finish_left_in,
						R.anim.finish_left_out);
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case PHONE_ERROR:
				showToast("手机号码不正确");
				break;
			}
			// Runs for every message, including unmatched ones, so the dialog opened by
			// sendFindPassReq is always dismissed.
			dismissLoadingDialog();
		}
	};

	/**
	 * 活动返回
	 * 
	 * @param view
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key finishes the screen; repeated key events fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.finish_left_in,
					R.anim.finish_left_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 验证码倒计时 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button that onClick disabled before starting the timer.
			btn_get_code.setText("重新获取");
			btn_get_code.setEnabled(true);
			btn_get_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Set on every tick so the button stays unclickable until onFinish.
			btn_get_code.setClickable(false);
			btn_get_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_get_code:
			// 发送验证码
			userPhone = et_login_name.getText().toString();
			if (StringHelper.isNullOrEmpty(userPhone)) {
				showToast("请输入手机号码");
				return;
			}
			if (!StringHelper.isPhoneNumberValid(userPhone)) {
				showToast("抱歉，您输入的手机号格式不正确");
				return;
			}
			// Without a stored user id, /sendcode/ cannot be called, because initCodeParams sends
			// that id.
			if(temUserId == 0){
				showToast("您的用户标识不存在,首次登录成功后才会为您分配");
				return;
			}
			// The button is locked and the timer started before the request, so taps are blocked
			// for 60 s whatever the server replies.
			btn_get_code.setEnabled(false);
			time.start();// 开始计时
			sendCodeReq();
			break;
		case R.id.btn_login:
		// A view with id btn_login is handled the same way as the reset button.
		case R.id.btn_find:
			// 找回密码
			userPhone = et_login_name.getText().toString().trim();
			userCode = et_code.getText().toString().trim();
			userPass = et_login_pass.getText().toString().trim();
			if (StringHelper.isNullOrEmpty(userPhone)) {
				showToast("请输入您的手机号");
				return;
			}
			if (!StringHelper.isPhoneNumberValid(userPhone)) {
				showToast("请输入正确的手机号");
				return;
			}

			if (StringHelper.isNullOrEmpty(userCode)) {
				showToast("请输入您收到的验证码");
				return;
			}

			if (StringHelper.isNullOrEmpty(userPass)) {
				showToast("请输入您的密码");
				return;
			}

			if (StringHelper.isNullOrEmpty(et_login_repass.getText()
					.toString().trim())) {
				showToast("请再次输入您的密码");
				return;
			}
			// Both entries are compared after trimming, so "abc " and "abc" count as equal.
			if (!userPass.equals(et_login_repass.getText().toString().trim())) {
				showToast("两次输入的密码不一致");
				return;
			}
			sendFindPassReq();
			break;
		}
	}

}
