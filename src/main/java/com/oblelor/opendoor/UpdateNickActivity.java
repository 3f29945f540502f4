/*
 * Lets the user change their nickname: submit trims the input, rejects an empty name, and
 * otherwise posts the stored phone and the new name to "/changeusername/" on a background thread.
 * The thread sends a result code to the handler, which runs on the main thread. On success the
 * handler saves the name under "username" in "settings", sets the static Constants.isUpdateNick
 * and isUpdateCircleHead flags and closes the screen. Failures only show a toast and leave the
 * screen open for another try, and the loading dialog is dismissed after every message.
 */
package com.oblelor.opendoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNickActivity extends BaseActivity implements OnClickListener {
	TextView titleView;
	EditText  edit_nickname;
	Button submit_btn;
	/**
	 * Holds the trimmed nickname from the last submit; the worker thread reads it through
	 * initUpdateParams and the handler saves it on success.
	 */
	String nusername = "";
	String phone = "";
	public static final int PASSWORD_ERROR = 401;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_nickname);
		// The request identifies the account by this phone number, not by user id.
		phone = getStringSharePreferences("settings", "phone");
		System.out.println("=================="+phone);
		initView();
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("修改昵称");
		edit_nickname = (EditText) findViewById(R.id.edit_nickname);
		submit_btn = (Button)findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(this);
		
	}

	public void finishAc(View view) {
		UpdateNickActivity.this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	public void returnperson(View view){
		UpdateNickActivity.this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press after closing with the slide animation; other keys and
		// repeats go to the default handler.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			UpdateNickActivity.this.finish();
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
		case R.id.submit_btn:
			// Trimmed first, so a name of only spaces becomes empty and is rejected before any
			// request.
			nusername = edit_nickname.getText().toString().trim();
			if (StringHelper.isNullOrEmpty(nusername)) {
				showToast("请输入昵称");
			} else {
				sendUpdateNickReq();
				}
			break;

		default:
			break;
		}
	}

	private void sendUpdateNickReq() {
		if (isConnNet(UpdateNickActivity.this)) {
			showLoadingDialog("请稍后...");
			new Thread() {
				@Override
				public void run() {
					// Only state 200 with code 100 is success; any other state or code, an empty
					// reply or bad JSON gives REQUEST_FAILED.
					String result = HttpPostHelper.download2("/changeusername/", initUpdateParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
								System.out.println(loginCode);
								if (loginCode == 100) {
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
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
			// Without a connection no thread or dialog starts; the handler only shows the network
			// toast.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initUpdateParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("nusername", nusername);
		return paramsMap;
	}

	Handler handler = new Handler() {
		// Built on the main thread during construction, so the worker's messages are handled here,
		// where views and toasts may be used.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Constants.REQUEST_SUCCESS:
				showToast("修改昵称成功");
				// Stores the same name the server accepted, so code reading "username" from
				// "settings" sees it without a new login.
				setStringSharedPreferences("settings", "username", nusername);
				Constants.isUpdateNick=true;
				Constants.isUpdateCircleHead=true;
				// Closes without the slide animation that the back paths use.
				UpdateNickActivity.this.finish();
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
			dismissLoadingDialog();
		};
	};
}
