/*
 * Publishes a text-only post: the send button reads the edit box, rejects empty input with a
 * toast, and otherwise posts the user id and text to the "/youlin/" endpoint on a background
 * thread. The thread never touches views; it reports the outcome to the handler as a message code.
 * The handler runs on the main thread, where it shows a toast, sets the static refresh flags in
 * Constants on success, closes the screen and dismisses the loading dialog. The user id comes from
 * the "settings" preferences in onCreate.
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

public class SendTextCircleActivity extends BaseActivity implements OnClickListener {
	Button btn_send;
	EditText edit_circle;
	TextView titleView;
	int userid = 0;
	String sendContent;
	/**
	 * Holds the launching intent's raw flags; only a value of exactly 1 makes a successful post
	 * also set Constants.isRefreshPersonCircle.
	 */
	int flag = 0;// 当前类标识

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_text);
		userid = getIntSharePreferences("settings", "userid");
		flag = getIntent().getFlags();
		initView();
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("发表文字");
		btn_send = (Button) findViewById(R.id.btn_send);
		edit_circle = (EditText) findViewById(R.id.edit_circle);
		btn_send.setOnClickListener(this);
	}

	public void finishAc(View view) {
		SendTextCircleActivity.this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the first back press after closing with the left slide
		// animation; repeats and other keys go to the default handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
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
		case R.id.btn_send:
			// Kept in a field because initSendParams reads sendContent later, from the worker
			// thread.
			sendContent = edit_circle.getText().toString();
			if (StringHelper.isNullOrEmpty(sendContent)) {
				showToast("请说点什么吧~");
			} else {
				// 发表数据
				sendPublishCircleReq();
				break;
			}
		default:
			break;
		}
	}

	private void sendPublishCircleReq() {
		if (isConnNet(SendTextCircleActivity.this)) {
			showLoadingDialog("发送友邻圈中...请稍后");
			new Thread() {
				@Override
				public void run() {
					// Blocking network call, hence the worker thread; only state 200 with code 100
					// counts as success, and an empty reply, bad JSON or any other state or code
					// all send REQUEST_FAILED.
					String result = HttpPostHelper.download2("/youlin/", initSendParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if (code == 200) {
								int loginCode = jsonObject.optInt("code");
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
			// Without a connection no thread starts and no loading dialog is shown; the handler
			// still calls dismissLoadingDialog after its toast.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}

	}

	private HashMap<String, Object> initSendParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userid);
		// The "images" entry is present but null, as this screen posts no pictures.
		paramsMap.put("images", null);
		paramsMap.put("ycontent", sendContent);
		return paramsMap;
	}

	/**
	 * 消息处理
	 */
	Handler handler = new Handler() {
		// Built during construction on the main thread, so messages sent from the worker thread
		// are handled here on the UI thread, where toasts and finish are allowed.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Constants.REQUEST_SUCCESS:
				showToast("发表成功");
				// Static flag left set for code elsewhere to read; this screen only sets it.
				Constants.isRefreshCircle = true;
				if (flag == 1) {
					Constants.isRefreshPersonCircle = true;
				}
				SendTextCircleActivity.this.finish();
				overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			case Constants.REQUEST_FAILED:
				showToast("发表失败");
				break;
			default:
				break;
			}
			// Runs after every case, including when the activity has just finished, so the loading
			// dialog is closed on each outcome.
			dismissLoadingDialog();
		};
	};
}
