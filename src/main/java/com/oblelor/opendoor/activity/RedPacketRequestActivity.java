/*
 * Shows a red packet screen where tapping the closed packet sends a claim request and then either
 * opens the claimed packet or explains why it can't be claimed. onCreate reads the phone and
 * community from the "settings" preferences, and a tap on the close image swaps it for the open
 * image and calls sendAdvertiseRequest. That method posts the two values to "/get/hongbao/ad/" on
 * a worker thread, stores amount, image and link in mCoins, mCimage and mCurl, and then posts a
 * result code to handler. On the main thread, handler either starts MyRedPacketActivity with those
 * three values or shows a toast for each failure code, so the fields must be written before the
 * success message is sent.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:抢红包广告请求
 */
public class RedPacketRequestActivity extends BaseActivity implements View.OnClickListener{
	
	/** 抢红包广告请求成功*/
	public static final int ADVERTISE_SUCCESS = 100;
	/** 抢红包广告请求失败--没有权限*/
	public static final int ADVERTISE_NOPOWER = 101;
	/** 抢红包广告请求失败--开门次数不够*/
	public static final int ADVERTISE_NODEGREE = 102;
	/** 抢红包广告请求失败--红包已领完*/
	public static final int ADVERTISE_OVER = 103;
	/** 抢红包广告请求失败--社区暂未发放红包*/
	public static final int ADVERTISE_NO_ADD = 104;
	
	private TextView mTitle;
	private ImageView mIvClose,mIvopen;
	
	/**
	 * Written by the request thread and read by handler only on ADVERTISE_SUCCESS; they stay null
	 * until a request succeeds.
	 */
	private String mCoins,mCimage,mCurl;
	private String community;
	private String phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_redpacket_request);
		community = getStringSharePreferences("settings", "community");
		phone = getStringSharePreferences("settings", "loginName");
		initView();
		super.onCreate(savedInstanceState);
	}
	
	private void initView() {
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText("抢红包");
		mIvClose = (ImageView)findViewById(R.id.iv_redpacket_close);
		mIvopen = (ImageView)findViewById(R.id.iv_redpacket_open);
		mTitle = (TextView)findViewById(R.id.title);
		mIvClose.setOnClickListener(this);
		mIvopen.setOnClickListener(this);
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main looper and its UI calls run
	 * there even when messages come from the request thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			// A code that matches none of these cases, as may happen with the Constants codes sent
			// by sendAdvertiseRequest, falls to default and shows nothing.
			switch (msg.what) {
			case ADVERTISE_SUCCESS:
				intent = new Intent();
				intent.setClass(RedPacketRequestActivity.this, MyRedPacketActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("coin", mCoins);
				bundle.putString("image", mCimage);
				bundle.putString("url", mCurl);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case ADVERTISE_NOPOWER:
				showToast("您没有抢红包权限,请去物业处授权");
				break;
			case ADVERTISE_NODEGREE:
				showToast("开门次数不够,无法完成抢红包");
				break;
			case ADVERTISE_OVER:
				showToast("红包已领完,等待下次发放");
				break;
			case ADVERTISE_NO_ADD:
				showToast("您所在社区暂未发放红包");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Description:返回上个页面
	 *              
	 * @param view
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		// Only the close image is handled; the open image is registered too but falls to default.
		switch (v.getId()) {
		case R.id.iv_redpacket_close:
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			// The images are swapped before the request, so the packet looks opened whatever the
			// server answers.
			mIvClose.setVisibility(View.GONE);
			mIvopen.setVisibility(View.VISIBLE);
			sendAdvertiseRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * Description:发送抢红包广告请求
	 */
	private void sendAdvertiseRequest(){
		// Without a connection no thread starts and only Constants.NETWORK_ERROR is posted.
		if (isConnNet(RedPacketRequestActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/get/hongbao/ad/", 
							initAdvertiseParams());
					Log.i("code",result);
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							// Success needs both code 200 and state 100; the loop overwrites the
							// three fields on each entry, so with two entries the values at index
							// 1 are used.
							if (code == 200 && state == 100) {
								JSONArray jsonArray = jsonObject.optJSONArray("data");
								for(int i=0;i<jsonArray.length(); i++){
									JSONObject object = jsonArray.getJSONObject(i);
									mCoins =object.getString("amount_of_money");
									mCimage =object.getString("ad_image");
									mCurl =object.getString("curl");
								}
								handler.sendEmptyMessage(ADVERTISE_SUCCESS);
							}
							// Under code 500, state 101 maps to no packets issued, 104 to too few
							// door openings, 106 to no permission and 107 to all claimed; any
							// other state sends nothing from this block.
							if (code == 500 ) {
								if (state == 101) {
									handler.sendEmptyMessage(ADVERTISE_NO_ADD);
								}
								if (state == 104) {
									handler.sendEmptyMessage(ADVERTISE_NODEGREE);
								}
								if(state==106){
									handler.sendEmptyMessage(ADVERTISE_NOPOWER);
									}
								if(state==107){
									handler.sendEmptyMessage(ADVERTISE_OVER);
									}
							}else{
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					}else{
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}
				}
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * The keys "phone" and "community_name" are the form fields HttpPostHelper.download2 receives.
	 */
	private HashMap<String, Object> initAdvertiseParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community_name", community);
		return paramsMap;
	}
}
