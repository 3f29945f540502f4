/*
 * Lets the logged-in user change their password. The phone number saved under
 * "settings"/"loginName" is read once at creation, and a tap on the confirm image checks both
 * fields before posting the old and new passwords on a background thread. The reply's state and
 * code pick a handler message. On the main thread that message shows a toast, closes the screen on
 * success, and dismisses the loading dialog. onClick must store oldPwd and newPwd before calling
 * sendUpdateReq, because initUpdateParams reads those fields from the worker thread.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AmendPwdActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Kept apart from the shared Constants codes so the handler can tell a rejected old password
	 * from other failures.
	 */
	public static final int PASSWORD_ERROR = 401;
	private TextView mTitle;
	private EditText mOldPwd;
	private EditText mNewPwd;
	private ImageView mAffirm;
	/**
	 * phone is set once in onCreate; oldPwd and newPwd are overwritten on each confirm tap and
	 * read later by the worker thread.
	 */
	private String phone;
	private String oldPwd;
	private String newPwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amend_pwd);
		phone = getStringSharePreferences("settings", "loginName");
		initView();
	}
	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mOldPwd = (EditText) findViewById(R.id.et_undate_oldpwd);
		mNewPwd = (EditText) findViewById(R.id.et_undate_newpwd);
		mAffirm = (ImageView) findViewById(R.id.iv_undate_affirm);
		
		mTitle.setText("修改密码");
		
		mAffirm.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_undate_affirm:
			// Trimming makes input of only spaces count as empty, so the checks below reject it.
			oldPwd = mOldPwd.getText().toString().trim();
			newPwd = mNewPwd.getText().toString().trim();
			// The old password is checked first and break leaves the switch early, so only one
			// toast appears and no request is sent.
			if (StringHelper.isNullOrEmpty(oldPwd)) {
				showToast("请输入旧密码");
				break;
			}
			if (StringHelper.isNullOrEmpty(newPwd)) {
				showToast("请输入新密码");
				break;
			}
			sendUpdateReq();
			break;
		}
	}
	/**
	 * The request runs on a worker thread. Its outcome reaches the UI only as handler messages:
	 * 1000 for success, PASSWORD_ERROR for a wrong old password, 1001 for any other, empty or
	 * unparsable reply, and 2001 for no network.
	 */
	private void sendUpdateReq() {
		if (isConnNet(this)) {
			showLoadingDialog("正在重置密码中，请稍后");
			new Thread() {
				@Override
				public void run() {
					// The parameters are built here on the worker thread from the values captured
					// at the click.
					String result = HttpPostHelper.download2("/modify/password/", initUpdateParams());
					System.out.println(result);
					if (!(StringHelper.isNullOrEmpty(result))) {
						try {

							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							// Both values must match: a reply with state 100 but code 500 falls to
							// the final else and reports REQUEST_FAILED.
							if (state == 100 && code == 200) {
								handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
							} else if (code == 500 && state == 102) {
								handler.sendEmptyMessage(PASSWORD_ERROR);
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
			// Sent straight from the calling thread, so the network toast appears without a
			// request or a loading dialog.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread and can touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_SUCCESS:
				showToast("密码修改成功");
				// Only success closes the screen; the other outcomes keep it open so the user can
				// edit and retry.
				finish();
				break;
			case PASSWORD_ERROR:
				showToast("旧密码输入有误");
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			}
			// Runs after every case, including what values the switch does not list.
			dismissLoadingDialog();
		}
	};
	//修改密码参数
	private HashMap<String, Object> initUpdateParams(){
		HashMap<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("phone", phone);
		// The old password goes under "password" and the new one under "newpassword".
		paramsMap.put("password", oldPwd);
		paramsMap.put("newpassword", newPwd);
		return paramsMap;
	}
	/**
	 * The View parameter matches the signature of a layout onClick handler.
	 */
	public void finishAc(View view){
        finish();
        overridePendingTransition(R.anim.finish_left_in,R.anim.finish_left_out);
    }
}
