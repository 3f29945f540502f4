/*
 * Shows the user's wallet balance: onCreate reads the login name from preferences, starts a
 * background request to "/get/personal/account/", and builds the views. The request thread stores
 * the balance and posts a message code; the handler then writes the balance or "0" on the main
 * thread. The withdraw button checks the loaded balance against a 50 threshold.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MySmallMoneyActivity extends BaseActivity implements
		View.OnClickListener {

	private Button mTiXian;
	private TextView mMoney, mTitle;

	private String phone;
	private String sumMoney;
	/**
	 * Message code posted when the server answers with state 101 and code 500.
	 */
	public static final int NO_MONEY = 101;

	/**
	 * Built during activity construction, so it runs on the main thread; messages other than
	 * REQUEST_SUCCESS and NO_MONEY leave the text unchanged.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.REQUEST_SUCCESS:
				// sumMoney is written on the request thread before this message is sent, so it is
				// set when read here.
				mMoney.setText(sumMoney);
				break;
			case NO_MONEY:
				mMoney.setText("0");
				break;

			default:
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_smallmoney);
		phone = getStringSharePreferences("settings",
				"loginName");

		// Starting the request before initView is possible because handler messages are handled
		// only after onCreate returns, when mMoney is already assigned.
		sendMoneyRequest();
		initView();
	}

	// 获取零钱余额
	private void sendMoneyRequest() {
		if (isConnNet(MySmallMoneyActivity.this)) {
			new Thread() {
				// Each request thread keeps its own copy of the last code it read.
				private int code;

				public void run() {
					String result = HttpPostHelper.download2(
							"/get/personal/account/", initAccountParams());
					// Log.i rejects a null message, so a null result is logged as text.
					Log.i("code余额", String.valueOf(result));
					if (StringHelper.isNullOrEmpty(result)) {
						handler.sendEmptyMessage(902);
					} else {
						try {

							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							// Each state reads "code" itself: 100 with 200 is a balance, 101 with
							// 500 an account without money.
							if (state == 100) {
								code = jsonObject.optInt("code");
								if (code == 200) {
									// getString throws JSONException when sum_money is missing,
									// which leads to the catch below.
									sumMoney = jsonObject.getString("sum_money");
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								}
							}if (state == 101) {
								code = jsonObject.optInt("code");
								if (code == 500) {
									handler.sendEmptyMessage(NO_MONEY);
								} 
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(902);
						}
					}
				};

			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initAccountParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		return paramsMap;
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mMoney = (TextView) findViewById(R.id.tv_money);
		mTiXian = (Button) findViewById(R.id.btn_tixian);

		// This usually runs before the request answers, so the handler fills in the text later.
		mMoney.setText(sumMoney);
		mTitle.setText("我的钱包");
		mTiXian.setOnClickListener(this);

	}

	public void finishAc(View view) {

		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_tixian:
			// sumMoney stays null until a balance has loaded: while the request runs, or after it
			// failed or found no money. A loaded balance that is not a number still throws.
			if (StringHelper.isNullOrEmpty(sumMoney)) {
				showToast("暂时没有获取到您的零钱");
			} else if (Float.parseFloat(sumMoney) < 50) {
				showToast("满五十元才可提现哦!");
			} else if(mTiXian.getText().toString().trim().isEmpty()) {
				showToast("暂时没有获取到您的零钱");
			}

			break;
		default:
			break;
		}
	}
}
