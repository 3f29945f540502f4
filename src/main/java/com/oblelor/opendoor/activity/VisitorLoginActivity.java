/*
 * Lets a visitor ask a resident for door access: the visitor types or picks the resident's phone
 * and types their own, and a background thread posts both to the visitor endpoint. The JSON
 * reply's state and code become a message for the main-thread handler. On success, the handler
 * starts WaitOwnerService, registers a receiver for its broadcasts and runs a 30-minute countdown.
 * The receiver then opens VisitorOpenDooer when the resident grants access, or ends the wait when
 * the resident refuses. onStop stops the service and the countdown, and onDestroy unregisters the
 * receiver.
 */
package com.oblelor.opendoor.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.service.WaitOwnerService;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访客登录页面
 */
public class VisitorLoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes that sendSQRequest posts to the handler, one for each server reply it
	 * recognises.
	 */
	public static final int NO_NUMBER = 103;
	public static final int NO_REQUEST = 102;
	public static final int REQUESTSQ_SUCCESS = 101;
	private LinearLayout mRequestSq;
	private EditText mSelectTel;
	private TextView mContact;
	private EditText mVtel;
	private String ownerTel;
	private String vTel;
	/**
	 * Request code for the contact picker; onActivityResult does not check it, so any returned
	 * result with extras fills the owner field.
	 */
	private static final int RESULT_CODE = 1;
	private String telnumber;
	private String telphone;
	private Intent in;
	private String vTime;
	private TextView mWait;
	private TimeCount time;
	private int mstate;
	private LinearLayout mTime;
	private TextView mSecond;
	private MyReceiver receiver;
	private TextView mText;
	private TextView mTitle;
	private int mCode;
	
	TextView visitorTitleView; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imvisitor);

		// 读取联系人权限
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Asks for contacts access with request code 1; the screen is built whether or not
			// access is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
		}

		initView();
		// 1800000 ms with 1000 ms ticks is a 30-minute countdown updated every second; it is built
		// here but started only after a successful request.
		time = new TimeCount(1800000, 1000);
	}

	private void initView() {
		mRequestSq = (LinearLayout) findViewById(R.id.btn_visitor_requestsq);
		mRequestSq.setOnClickListener(this);
		mContact = (TextView) findViewById(R.id.btn_visitor_contact);
		mContact.setOnClickListener(this);
		mSelectTel = (EditText) findViewById(R.id.et_visitor_selecttel);
		mVtel = (EditText) findViewById(R.id.et_visitor_vtel);
		mWait = (TextView) findViewById(R.id.tv_visitor_wait);
		mTime = (LinearLayout) findViewById(R.id.ll_visitor_time);
		mSecond = (TextView) findViewById(R.id.tv_visitor_second);
		mText = (TextView) findViewById(R.id.tv_visitor_text);

	}

	public void finishAc(View view) {
		this.overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	public void returnperson(View v) {
		finish();
		this.overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_visitor_contact:
			Intent intent = new Intent();
			intent.setClass(this, SelectContact.class);
			startActivityForResult(intent, RESULT_CODE);
			break;
		case R.id.btn_visitor_requestsq:
            // Both numbers are trimmed and kept in fields because initLoginParams, the handler and
            // the receiver read them later.
            ownerTel = mSelectTel.getText().toString().trim();
            vTel = mVtel.getText().toString().trim();
			if(StringHelper.isNullOrEmpty(ownerTel)){
				showToast("请您输入业主电话");
				return;
			}
			if (StringHelper.isNullOrEmpty(vTel)) {
				showToast("请输入您的电话");
				return;
			}
			sendSQRequest();
			break;
		}
	}

	private void sendSQRequest() {
		if (isConnNet(this)) {
			showLoadingDialog("正在请求授权，请稍后");
			// The HTTP call runs off the main thread, and every UI change goes back through
			// handler messages.
			new Thread() {

				@Override
				public void run() {
					String result = HttpPostHelper.download2("/put/visitor/",
							initLoginParams());
					Log.i("code21", String.valueOf(result));
					if (!StringHelper.isNullOrEmpty(result)) {

						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							// Reply mapping: state 100 with code 200 is success; code 500 with
							// state 101 means no such owner, and with state 102 the owner lacks
							// permission. Anything else is a failure, including missing keys,
							// which optInt reads as 0.
							if (state == 100 && code == 200 ) {
								handler.sendEmptyMessage(REQUESTSQ_SUCCESS);
							} else if(code == 500 && (state == 101 || state == 102)){
								if (state == 101) {
									handler.sendEmptyMessage(NO_NUMBER);
								}
								if (state == 102) {
									handler.sendEmptyMessage(NO_REQUEST);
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
			// No dialog was shown on this path, but the handler still calls dismissLoadingDialog
			// afterwards.
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initLoginParams() {

		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("owner", ownerTel);
		paramsMap.put("visitor_id", vTel);
		
		return paramsMap;
	}

	// 接收返回到本页面的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 未选择联系人直接返回时没有数据
		if (data == null || data.getExtras() == null) {
			return;
		}
		telnumber = data.getExtras().getString("number");
		// Strips dashes from the picked number, so "010-1234" becomes "0101234" before it fills
		// the owner field.
		telphone = telnumber.replaceAll("-", "");
		mSelectTel.setText(telphone);
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mSecond.setText("重新获取权限");
			mSecond.setEnabled(true);
			mSecond.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mSecond.setClickable(false);
			// Integer division drops the fraction, so 125900 ms left shows "125秒".
			mSecond.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Created on the main thread, so messages sent from the request thread are handled on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUESTSQ_SUCCESS:
				vTime = (String) msg.obj;
				in = new Intent(context, WaitOwnerService.class);
				in.putExtra("vphone", vTel);
				in.putExtra("ownerphone", ownerTel);
				startService(in);
				// Unregisters any earlier receiver so that repeated successful requests never
				// leave two receivers registered.
				if (receiver != null) {
					context.unregisterReceiver(receiver);
				}
				receiver = new MyReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.oblelor.opendoor.WaitOwnerService");
				// Listens only for this action string, which is the one the waiting service's
				// broadcasts are filtered on.
				context.registerReceiver(receiver, filter);
				mWait.setVisibility(View.VISIBLE);
				mTime.setVisibility(View.VISIBLE);
				time.start();// 倒计时
				break;
			case NO_REQUEST:
				showToast("该业主没有开门权限");
				break;
			case NO_NUMBER:
				showToast("当前小区没有这个业主");
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
			}
			// Runs after every message, so the loading dialog closes whatever the outcome.
			dismissLoadingDialog();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// in is set only after a successful request; the null check covers a screen that never got
		// that far.
		if (in != null) {
			stopService(in);
		}
		// Leaving the screen cancels the countdown and hides the wait views, so a waiting request
		// does not survive onStop.
		time.cancel();
		mWait.setVisibility(View.GONE);
		mTime.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			// Pairs with the registration in the success case; receiver stays null if no request
			// ever succeeded.
			context.unregisterReceiver(receiver);
		}
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Bundle bundle = arg1.getExtras();
			// Keys missing from the broadcast give getInt's default of 0, which matches neither
			// branch below.
			mstate = bundle.getInt("state");
		    mCode = bundle.getInt("code");
			Log.i("code是否授权", mstate+"");
			Log.i("code是否授权", mCode+"");
			if (mstate == 100 && mCode == 200) {
				Intent intent = new Intent();
				intent.setClass(context, VisitorOpenDooer.class);
				intent.putExtra("vphone", vTel);
				intent.putExtra("time", vTime);
				startActivity(intent);
			} 
			// A refusal stops the countdown and hides the wait views, the same cleanup that onStop
			// does.
			if (mstate == 101&& mCode == 500){
				time.cancel();
				mWait.setVisibility(View.GONE);
				mTime.setVisibility(View.GONE);
				showToast("业主拒绝授权");
			}
		}
	}
}
