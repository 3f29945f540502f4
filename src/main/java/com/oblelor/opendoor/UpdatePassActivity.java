/*
 * Changes the password: submit trims both fields and checks each is non-empty and 6 to 16
 * characters long, then posts the user id and both values to "/changepasswd/" on a background
 * thread. The thread maps the reply to a message code for the handler, which runs on the main
 * thread. On success the stored user id is reset to 0 and the login screen opens, so
 * SplashActivity goes to login rather than auto-login on the next start. A reply with code 101
 * shows a toast that the new password must differ from the old one, and the loading dialog is
 * dismissed after each message.
 */
package com.oblelor.opendoor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 重置密码界面
 */
public class UpdatePassActivity extends BaseActivity implements OnClickListener {
	TextView titleView;
	/**
	 * newPass and newRePass are filled in onClick and read later by initUpdateParams on the worker
	 * thread.
	 */
	String newPass = "";
	String newRePass = "";
	String prePass = "";
	int userId = 0;
	String phone = "";
	EditText et_new_pass, et_new_pass_re;
	ImageView btn_login;
	public static final int PASSWORD_ERROR = 401;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pass);
		// The request identifies the account by this user id.
		userId = getIntSharePreferences("settings", "userid");
		phone = getStringSharePreferences("settings", "phone");
		System.out.println("我的电话：" + phone);
		initView();
	}

	protected void returnUpdatePassActivity() {
		UpdatePassActivity.this.finish();
		((Activity) context).overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("修改密码");
		et_new_pass = (EditText) findViewById(R.id.et_new_pass);
		et_new_pass_re = (EditText) findViewById(R.id.et_new_pass_re);
		btn_login = (ImageView) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
	}

	private void sendUpdateReq() {
		if (isConnNet(UpdatePassActivity.this)) {
			showLoadingDialog("正在重置密码中，请稍后");
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/changepasswd/", initUpdateParams());
					System.out.println(result);
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								// State 200 with code 100 is success and code 101 is
								// PASSWORD_ERROR; any other code or state, an empty reply or bad
								// JSON becomes REQUEST_FAILED.
								int loginCode = jsonObject.optInt("code");
								if (loginCode == 100) {
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else if (loginCode == 101) {
									handler.sendEmptyMessage(PASSWORD_ERROR);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404) {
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
			// Without a connection no dialog or thread starts and only the network toast appears.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		System.out.println("ID" + phone);
		// Both the new password and its repeat are sent, as "npasswd" and "repasswd".
		paramsMap.put("npasswd", newPass);
		paramsMap.put("repasswd", newRePass);
		return paramsMap;
	}

	public void finishAc(View view) {
		UpdatePassActivity.this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	public void returnperson(View view) {
		UpdatePassActivity.this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press after closing with the slide animation; other keys and
		// repeats fall through to the default handler.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			UpdatePassActivity.this.finish();
			overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			newPass = et_new_pass.getText().toString().trim();
			newRePass = et_new_pass_re.getText().toString().trim();
			// Checks run in order and the first failure wins: "abc12" (5 characters) gets the
			// 6-to-16 toast, "abcdef" passes, and a 17-character value fails again; the repeat
			// field is checked the same way only once the first passes.
			if (StringHelper.isNullOrEmpty(newPass)) {
				showToast("请输入新密码");
			} else if (!(newPass.length() >= 6 && newPass.length() <= 16)) {
				showToast("请输入6到16位密码");
			} else if (StringHelper.isNullOrEmpty(newRePass)) {
				showToast("请再次输入新密码");
			} else if (!(newRePass.length() >= 6 && newRePass.length() <= 16)) {
				showToast("请输入6到16位密码");
			} else {
				sendUpdateReq();
			}
			break;
		default:
			break;
		}
	}

	Handler handler = new Handler() {
		// Built on the main thread during construction, so the worker thread's messages are
		// handled here on the UI thread.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Constants.REQUEST_SUCCESS:
				// Resetting userid to 0 makes SplashActivity route to LoginActivity instead of
				// auto-login on the next start.
				UpdatePassActivity.this.setIntSharedpreferences("settings", "userid", 0);// 修改密码之后清除登录状态，跳转登录界面
				openActivity(LoginActivity.class);
				finish();
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case PASSWORD_ERROR:
				showToast("新旧密码不能一致");
				break;
			default:
				break;
			}
			// Runs after every case, including after finish on success, so the loading dialog is
			// closed on each outcome.
			dismissLoadingDialog();
		};
	};
}
