/*
 * Lets the logged-in user grant a relation-based authorization to up to three other phone numbers.
 * The screen has three parallel slots, and each has a relation field, a phone field, a
 * contact-picker link and a save button. On create it reads the login phone and community from the
 * "settings" preferences, then fetches existing relations on a background thread and fills and
 * locks one slot per returned entry. Each save validates its slot and posts the request on a
 * worker thread; every network outcome becomes a message code that the handler shows on the main
 * thread.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.IntImacy;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mNameOne;
	private EditText mNameTwo;
	private EditText mNameThree;
	
	private TextView mGetOne;
	private TextView mGetTwo;
	private TextView mGetThree;
	
	private TextView mTitle;
	private EditText mCloseOne;
	private EditText mCloseTwo;
	private EditText mCloseThree;
	
	private ImageView mSaveOne;
	private ImageView mSaveTwo;
	private ImageView mSaveThree;
	
	/**
	 * Request codes passed to startActivityForResult, one per slot; onActivityResult does not read
	 * them and picks the target slot from the isClick flags instead.
	 */
	private static final int RESULT_CODE = 1;
	private static final int RESULT_CODE_TWO = 2;
	private static final int RESULT_CODE_THREE = 3;
	
	/**
	 * Number exactly as the contact picker returns it; the matching telphone field holds the same
	 * text with dashes removed.
	 */
	private String telnumber1;
	private String telnumber2;
	private String telnumber3;
	
	private String telphone1;
	private String telphone2;
	private String telphone3;
	
	/**
	 * Trimmed relation and phone captured from a slot when its save button is pressed; the params
	 * builders read them later on the worker thread, after onClick has set them.
	 */
	private String titleOne;
	private String phoneOne;
	
	private String titleTwo;
	private String phoneTwo;
	
	private String titleThree;
	private String phoneThree;
	
	
	/**
	 * Existing relations, assigned on the list worker thread before CLOSE_LIST_SUCCESS is posted,
	 * so the handler only reads it after assignment.
	 */
	private ArrayList<IntImacy> parseList;
	private String phone;
	
	private String community;
	
	/**
	 * Message codes for the handler; they share one switch with Constants.REQUEST_FAILED, so their
	 * values cannot equal it or the case labels would clash.
	 */
	private final int CLOSE_LIST_SUCCESS = 4;
	private final int CLOSE_ONE_SUCCESS = 5;
	private final int CLOSE_ONE_FAILD = 6;
	
	private final int CLOSE_TWO_SUCCESS = 7;
	private final int CLOSE_TWO_FAILD = 8;
	
	private final int CLOSE_THREE_SUCCESS = 9;
	private final int CLOSE_THREE_FAILD = 10;
	
	private final int CLOSE_NO_IMPOWER = 11;
	private final int CLOSE_NO_USER = 12;
	private final int CLOSE_IS_EXIST = 13;
	
	/**
	 * At most one is true at a time: each tv_get case sets its own flag and clears the other two
	 * before launching the picker.
	 */
	public boolean isClickOne = false;
	public boolean isClickTwo = false;
	public boolean isClickThree = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_close);
		// The login name is the user's phone; it is sent as phone in the list request and as
		// s_phone in each grant request.
		phone = getStringSharePreferences("settings",
				"loginName");
		community = getStringSharePreferences("settings", "community");
		initView();
		// Called after initView because the CLOSE_LIST_SUCCESS handling writes into the views
		// found there.
		sendCloseListRequest();//获取亲密用户列表
	}

	private void sendCloseListRequest() {
		// When there is no connection, no thread is started and only NETWORK_ERROR is posted.
		if(isConnNet(this)){
		new Thread(){
			@Override
			public void run() {
				// Runs off the main thread; a null or empty result is reported as REQUEST_FAILED.
				String result = HttpPostHelper.download2("/get/family/relation/list/", initClose()); // loginName,注册为登陆的用户名
				
				Log.i("code", String.valueOf(result));
				if (!StringHelper.isNullOrEmpty(result)) {
					
					System.out.println("result"+result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// 登陆权限码
						int state = jsonObject.optInt("state");
						// 登陆提示码
						int code = jsonObject.optInt("code");
						
						// The list counts as loaded only for state 100 with code 200; any other
						// pair posts no message, so all slots stay empty and editable. For example
						// {"state":100,"code":200} is parsed, while {"state":200,"code":100} is
						// ignored here.
						if (state == 100 && code == 200) {
							IntImacy intImacy = new IntImacy();
							// toParseList receives the whole response text, and parseList is set
							// before the message is sent.
							parseList = intImacy.toParseList(result);
							handler.sendEmptyMessage(CLOSE_LIST_SUCCESS);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(Constants.REQUEST_FAILED); // JSON异常
					}

				} else {
					handler.sendEmptyMessage(Constants.REQUEST_FAILED);
				}
			}
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * Only the login phone is needed to look up existing relations.
	 */
	private HashMap<String, Object> initClose() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phone", phone);
		return paramsMap;
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mNameOne = (EditText) findViewById(R.id.et_name_one);
		mNameTwo = (EditText) findViewById(R.id.et_name_two);
		mNameThree = (EditText) findViewById(R.id.et_name_three);
		
		mGetOne = (TextView) findViewById(R.id.tv_get_one);
		mGetTwo = (TextView) findViewById(R.id.tv_get_two);
		mGetThree = (TextView) findViewById(R.id.tv_get_three);
		
		mCloseOne = (EditText) findViewById(R.id.et_closephone_one);
		mCloseTwo = (EditText) findViewById(R.id.et_closephone_two);
		mCloseThree = (EditText) findViewById(R.id.et_closephone_three);
		
		mSaveOne = (ImageView) findViewById(R.id.iv_save_one);
		mSaveTwo = (ImageView) findViewById(R.id.iv_save_two);
		mSaveThree = (ImageView) findViewById(R.id.iv_save_three);
		
		
		mGetOne.setOnClickListener(this);
		mGetTwo.setOnClickListener(this);
		mGetThree.setOnClickListener(this);
		
		mSaveOne.setOnClickListener(this);
		mSaveTwo.setOnClickListener(this);
		mSaveThree.setOnClickListener(this);
		
		mTitle.setText("亲密授权");
	}

	@Override
	public void onClick(View v) {
		// One listener serves six views: the tv_get cases open the picker and the iv_save cases
		// validate and send their own slot.
		switch (v.getId()) {
		case R.id.tv_get_one:
			isClickOne = true;
			isClickTwo = false;
			isClickThree = false;
			Intent intent = new Intent();
			intent.setClass(this, SelectContact.class);
			startActivityForResult(intent, RESULT_CODE);
			break;
		case R.id.iv_save_one:
			// Trimming makes a whitespace-only relation count as empty.
			titleOne = mNameOne.getText().toString().trim();
			phoneOne = mCloseOne.getText().toString().trim();
			// Checks run in order and stop at the first failure; the request goes out only when
			// the relation is non-empty and the phone passes isPhoneNumberValid and is non-empty.
			if (StringHelper.isNullOrEmpty(titleOne)) {
				showToast("请输入授权关系");
			} else if (!StringHelper.isPhoneNumberValid(phoneOne)) {
				showToast("请输入正确的手机号码");
			} else if (StringHelper.isNullOrEmpty(phoneOne)) {
				showToast("请输入被授权人的电话");
			}else{
			 sendImpowerRequestOne();
			}
			break;
			
		case R.id.tv_get_two:
			isClickOne = false;
			isClickTwo = true;
			isClickThree = false;
			Intent intent2 = new Intent();
			intent2.setClass(this, SelectContact.class);
			startActivityForResult(intent2, RESULT_CODE_TWO);
			break;
		case R.id.iv_save_two:
			titleTwo = mNameTwo.getText().toString().trim();
			phoneTwo = mCloseTwo.getText().toString().trim();
			
			if (StringHelper.isNullOrEmpty(titleTwo)) {
				showToast("请输入授权关系");
			} else if (!StringHelper.isPhoneNumberValid(phoneTwo)) {
				showToast("请输入正确的手机号码");
			} else if (StringHelper.isNullOrEmpty(phoneTwo)) {
				showToast("请输入被授权人的电话");
			}else{
			 sendImpowerRequestTwo();
			}
			break;
			
		case R.id.tv_get_three:
			isClickOne = false;
			isClickTwo = false;
			isClickThree = true;
			Intent intent3 = new Intent();
			intent3.setClass(this, SelectContact.class);
			startActivityForResult(intent3, RESULT_CODE_THREE);
			break;
		case R.id.iv_save_three:
			titleThree = mNameThree.getText().toString().trim();
			phoneThree = mCloseThree.getText().toString().trim();
			
			if (StringHelper.isNullOrEmpty(titleThree)) {
				showToast("请输入授权关系");
			} else if (!StringHelper.isPhoneNumberValid(phoneThree)) {
				showToast("请输入正确的手机号码");
			} else if (StringHelper.isNullOrEmpty(phoneThree)) {
				showToast("请输入被授权人的电话");
			}else{
             sendImpowerRequestThree();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends slot three. State 200 with code 100 posts CLOSE_THREE_SUCCESS; code 500 with state
	 * 101, 104 or 102 posts no-permission, unregistered-user or already-has-access. Any other pair
	 * posts nothing. For example {"state":104,"code":500} yields CLOSE_NO_USER.
	 */
	private void sendImpowerRequestThree() {
		if(isConnNet(this)){
			new Thread(){
				@Override
				public void run() {
					String result = HttpPostHelper
							.download2("/family/relation/",initCloseParamsThree());

					Log.i("code", String.valueOf(result));
					System.out.println(result);
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 登陆权限码
							int state = jsonObject.optInt("state");
							// 登陆提示码
							int code = jsonObject.optInt("code");
							// Here success is state 200 with code 100, the reverse pairing of the
							// list request's check.
							if(state == 200 && code == 100){
								handler.sendEmptyMessage(CLOSE_THREE_SUCCESS);
								
							}
							if(code == 500){
								if(state == 101){
									handler.sendEmptyMessage(CLOSE_NO_IMPOWER);
								}
								if(state == 104){
									handler.sendEmptyMessage(CLOSE_NO_USER);
								}
								if(state == 102){
									handler.sendEmptyMessage(CLOSE_IS_EXIST);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED); //JSON异常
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
	 * s_phone is the granting user and d_phone the grantee; titleThree and phoneThree are read
	 * here on the worker thread after onClick stored them.
	 */
	private HashMap<String, Object> initCloseParamsThree() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("s_phone", phone);
		paramsMap.put("community_name", community);
		paramsMap.put("d_phone", phoneThree);
		paramsMap.put("relation", titleThree);
		return paramsMap;
	}
	

	/**
	 * Same flow as slot three, but with slot two's values and CLOSE_TWO_SUCCESS.
	 */
	private void sendImpowerRequestTwo() {
		if(isConnNet(this)){
			new Thread(){
				@Override
				public void run() {
					String result = HttpPostHelper
							.download2("/family/relation/",initCloseParamsTwo());

					Log.i("code", String.valueOf(result));
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 登陆权限码
							int state = jsonObject.optInt("state");
							// 登陆提示码
							int code = jsonObject.optInt("code");
							if(state == 200 && code == 100){
								handler.sendEmptyMessage(CLOSE_TWO_SUCCESS);
								
							}
							if(code == 500){
								if(state == 101){
									handler.sendEmptyMessage(CLOSE_NO_IMPOWER);
								}
								if(state == 104){
									handler.sendEmptyMessage(CLOSE_NO_USER);
								}
								if(state == 102){
									handler.sendEmptyMessage(CLOSE_IS_EXIST);
								}
							}
								
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED); //JSON异常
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
	
	private HashMap<String, Object> initCloseParamsTwo() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("s_phone", phone);
		paramsMap.put("community_name", community);
        paramsMap.put("d_phone", phoneTwo);
        paramsMap.put("relation", titleTwo);
		return paramsMap;
	}

	/**
	 * Same flow as slot three, but with slot one's values and CLOSE_ONE_SUCCESS.
	 */
	private void sendImpowerRequestOne() {
		if(isConnNet(this)){
			new Thread(){
				@Override
				public void run() {
					String result = HttpPostHelper
							.download2("/family/relation/",initCloseParamsOne());

					Log.i("code", String.valueOf(result));
					System.out.println(result);
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 登陆权限码
							int state = jsonObject.optInt("state");
							// 登陆提示码
							int code = jsonObject.optInt("code");
							
							if(state == 200 && code == 100){
								handler.sendEmptyMessage(CLOSE_ONE_SUCCESS);
								
							}
							if(code == 500){
								if(state == 101){
									handler.sendEmptyMessage(CLOSE_NO_IMPOWER);
								}
								if(state == 104){
									handler.sendEmptyMessage(CLOSE_NO_USER);
								}
								if(state == 102){
									handler.sendEmptyMessage(CLOSE_IS_EXIST);
								}
							}
								
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED); //JSON异常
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

	private HashMap<String, Object> initCloseParamsOne() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("s_phone", phone);
		paramsMap.put("community_name", community);
        paramsMap.put("d_phone", phoneOne);
		paramsMap.put("relation", titleOne);
		
		return paramsMap;
	}
	/**
	 * overridePendingTransition is called right after finish so the finish_left animations replace
	 * the default exit transition.
	 */
	public void finishAc(View view) {
		finish();
		// 动画的效果
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the picker with back returns no data and leaves the fields as they were.
		if(data == null){
			return;
		}
		// All three pairs receive the same picked number with dashes stripped, for example
		// "123-456-7890" becomes "1234567890"; only the flagged slot's field is then written.
		telnumber1 = data.getExtras().getString("number");
		telphone1 = telnumber1.replaceAll("-", "");
		telnumber2 = data.getExtras().getString("number");
		telphone2 = telnumber2.replaceAll("-", "");
		telnumber3 = data.getExtras().getString("number");
		telphone3 = telnumber2.replaceAll("-", "");
		// These are independent ifs, but since the flags are exclusive only one phone field
		// changes.
		if(isClickOne){
			mCloseOne.setText(telphone1);
		}
		
		if(isClickTwo){
			mCloseTwo.setText(telphone2);
		}
		if(isClickThree){
			mCloseThree.setText(telphone3);
		}
		
	}
	
	/**
	 * Created on the main thread with the no-argument constructor, so it runs on the main looper;
	 * it is the only place worker results reach the views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_LIST_SUCCESS:
				
				// Entry i fills slot i+1, with d_user_id in the phone field and relation in the
				// name field. The code greys the save icon, disables save and picker, and sets
				// input type 0 so the fields cannot be edited. Sizes 0 or above 3 match no branch
				// and leave every slot as is. With size 2, slots one and two are locked and slot
				// three stays editable.
				if(parseList.size() == 1){
					mCloseOne.setText(parseList.get(0).getD_user_id());
					mNameOne.setText(parseList.get(0).getRelation());
					mSaveOne.setImageResource(R.mipmap.savegray);
					mSaveOne.setEnabled(false);
					mGetOne.setEnabled(false);
					mNameOne.setInputType(0);
					mCloseOne.setInputType(0);
					
					
				}
				if(parseList.size() == 2){
					mCloseOne.setText(parseList.get(0).getD_user_id());
					mNameOne.setText(parseList.get(0).getRelation());
					mSaveOne.setImageResource(R.mipmap.savegray);
					mSaveOne.setEnabled(false);
					mGetOne.setEnabled(false);
					
					mCloseTwo.setText(parseList.get(1).getD_user_id());
					mNameTwo.setText(parseList.get(1).getRelation());
					mSaveTwo.setImageResource(R.mipmap.savegray);
					mSaveTwo.setEnabled(false);
					mGetTwo.setEnabled(false);
					
					mNameOne.setInputType(0);
					mCloseOne.setInputType(0);
					
					mNameTwo.setInputType(0);
					mCloseTwo.setInputType(0);
				}
				if(parseList.size() == 3){
					mCloseOne.setText(parseList.get(0).getD_user_id());
					mNameOne.setText(parseList.get(0).getRelation());
					mSaveOne.setImageResource(R.mipmap.savegray);
					mSaveOne.setEnabled(false);
					mGetOne.setEnabled(false);
					
					mCloseTwo.setText(parseList.get(1).getD_user_id());
					mNameTwo.setText(parseList.get(1).getRelation());
					mSaveTwo.setImageResource(R.mipmap.savegray);
					mSaveTwo.setEnabled(false);
					mGetTwo.setEnabled(false);
					
					mCloseThree.setText(parseList.get(2).getD_user_id());
					mNameThree.setText(parseList.get(2).getRelation());
					mSaveThree.setImageResource(R.mipmap.savegray);
					mSaveThree.setEnabled(false);
					mGetThree.setEnabled(false);
					
					mNameOne.setInputType(0);
					mCloseOne.setInputType(0);
					
					mNameTwo.setInputType(0);
					mCloseTwo.setInputType(0);
					
					mNameThree.setInputType(0);
					mCloseThree.setInputType(0);
				}
				break;
			// A successful grant only greys the icon; the save button and picker stay enabled,
			// unlike slots locked by the list.
			case CLOSE_ONE_SUCCESS:
				showToast("授权成功");
				mSaveOne.setImageResource(R.mipmap.savegray);
				break;
			case CLOSE_TWO_SUCCESS:
				showToast("授权成功");
				mSaveTwo.setImageResource(R.mipmap.savegray);
				break;
			case CLOSE_THREE_SUCCESS:
				showToast("授权成功");
				mSaveThree.setImageResource(R.mipmap.savegray);
				break;
			// These codes are shared by all three slots, so the toast does not say which slot
			// failed.
			case CLOSE_NO_IMPOWER:
				showToast("您没有授权权限,请先去物业完成授权");
				break;
			case CLOSE_NO_USER:
				showToast("被授权用户还没有注册");
				break;
			case CLOSE_IS_EXIST:
				showToast("被授权用户已经拥有开门权限");
				break;
			// Covers both an empty response and a JSON parse failure from any request.
			case Constants.REQUEST_FAILED:
				showToast("授权失败,请您稍后再试"); // Json解析异常
				break;
			default:
				break;
			}
		};
	};
	
	
}
