/*
 * Shows the user's red packet: its title, coin amount and image come from the intent extras, and
 * creating the screen posts the stored phone and the coins to "/hongbao/get/" on a background
 * thread. The thread reports each outcome to the handler as a message code. Tapping the withdraw
 * text opens MySmallMoneyActivity, and tapping the image opens WebViewActivity with the packet's
 * url.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRedPacketActivity extends BaseActivity implements View.OnClickListener {
	private TextView mRedTitle,mRedPacket,mTixianPavcket;
	private String coin;
	private Bitmap bitmap;
	private ImageView mIvPacket;
	private String mImage,mUrl,telphone;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			}
		}
	};
	
	/**
	 * initView must run before the request, because the request parameters read telphone and coin,
	 * which initView sets.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_myredpacket);
		initView();
		sendGetRedPacketRequest();
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * With no connection NETWORK_ERROR is posted at once and no thread starts.
	 */
	private void sendGetRedPacketRequest() {
		if (isConnNet(MyRedPacketActivity.this)) {
			new Thread() {
				public void run() {
					// The network call runs off the main thread; a null or empty answer counts as
					// failed.
					String result = HttpPostHelper.download2("/hongbao/get/",
							initRedPacketParams());
					if (StringHelper.isNullOrEmpty(result)) {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					} else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							
							// State 200 with code 100 is success; state 200 with code 101, state
							// 404 with code 101, or any state other than 200 and 404 is failure.
							// Other codes under 200 or 404 post no message.
							if (state == 200) {
								int code = jsonObject.optInt("code");
								if (code == 100) {
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								}else if (code==101) {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							}else if (state == 404) {
								int code = jsonObject.optInt("code");
								if (code == 101) {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}								
							}else{
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * 获取红包时参数
	 */
	private HashMap<String, Object> initRedPacketParams() {
		// Values are whatever initView read, so a missing preference or extra goes into the map as
		// null.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", telphone);
		paramsMap.put("coins", coin);
		return paramsMap;
	}

	private void initView(){

		mRedTitle=(TextView) findViewById(R.id.redpackettitle);
		mRedTitle.setText("我的红包");
		// The phone number comes from the "settings" preferences under the "phone" key.
		telphone=getStringSharePreferences("settings", "phone");
		mRedPacket=(TextView) findViewById(R.id.tv_myredpacket);
		
		mIvPacket=(ImageView) findViewById(R.id.iv_myredpacket);
		// The launching intent must carry extras; coin, image and url are read from them.
		Bundle extras=getIntent().getExtras();
		coin=extras.getString("coin");
		mRedPacket.setText(coin);
		mImage=extras.getString("image");
		mUrl=extras.getString("url");
	
		mTixianPavcket=(TextView) findViewById(R.id.tv_redpacket_tixian);
		mTixianPavcket.setOnClickListener(this);
		ImageLoader.getInstance().displayImage(mImage, mIvPacket);
		mIvPacket.setOnClickListener(this);
	}
	public void finishAc(View view) {  
		  
		finish();
		// Called right after finish so the closing uses the slide-out animation.
		overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
		}
	public void returnperson(View view){
		
		finish();
		// Closes the screen the same way as finishAc, with the same animation.
		overridePendingTransition(R.anim.finish_left_in,
				R.anim.finish_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_redpacket_tixian:
			 openActivity(MySmallMoneyActivity.class);
			
			break;
        case R.id.iv_myredpacket:
			
			// Passes the packet's url to the web page screen as the httpUrl extra.
			Intent intent=new Intent(context, WebViewActivity.class);
			intent.putExtra("httpUrl", mUrl);
            context.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
}
