/*
 * Registration screen where the user picks a community, building and unit from server-supplied
 * drop-down lists, then enters a phone number and password and posts everything to a register
 * endpoint. Each request runs on a new background thread that parses the JSON reply, first by its
 * "state" field and then by its "code" field. The thread reports back only by sending an empty
 * message code to the handler, which updates lists, shows toasts and dismisses the loading dialog
 * on the main thread. The selected community and building names in cName and fName become the
 * parameters of the building and unit requests. After a successful registration, a dialog returns
 * the phone number and password to the caller with result code 3 and closes the screen.
 */
package com.oblelor.opendoor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelor.opendoor.adapter.CommunityAdapter;
import com.oblelor.opendoor.adapter.FloorAdapter;
import com.oblelor.opendoor.adapter.UnitAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.Community;
import com.oblelor.opendoor.entity.Floor;
import com.oblelor.opendoor.entity.Unit;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the three location fields and the submit button; the back label and the
 * hardware back key close the screen through their own handlers.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	TextView returnAc,Registertitle;
	EditText et_community_name;
	EditText et_community_l_num;
	EditText et_community_apartment_num;
	EditText et_login_name;
	EditText et_login_pass;
	RelativeLayout btn_login;
	ImageView btn_login_img;
	Button btn_login_text;
	
	LayoutInflater mInflater;
	
	View top_return;
	TextView titleView;
    
    /**
     * Trimmed copies of the five text fields, captured when submit is tapped; initRegisterParams
     * sends them, and the success dialog returns userName and userPass to the caller.
     */
    String communityName="";
    String communityLNum="";
    String communityApartNum="";
    String userName="";
    String userPass="";
    
    /**
     * The community, floor and unit instances are only used to call toParseList on a reply; the
     * list it returns replaces allCommunities, allFloors or allUnits wholesale.
     */
    Community community=new Community();
    List<Community> allCommunities=new ArrayList<Community>();
    int cid=0;
    /**
     * Community whose buildings and units are requested; it starts empty and is set from the first
     * loaded community or from the user's pick.
     */
    String cName="";
    int fid=0;
    /**
     * Building sent with cName in the unit request; it is set from the first loaded building or
     * from the user's pick.
     */
    String fName="";
    CommunityAdapter communityAdapter=null;
    Floor floor=new Floor();
    List<Floor> allFloors=new ArrayList<Floor>();
    FloorAdapter floorAdapter=null;
    Unit unit=new Unit();
    List<Unit> allUnits=new ArrayList<Unit>();
    UnitAdapter unitAdapter=null;
    boolean isDeleteFloor=false;
    boolean isDeleteL=false;
    
	/**
	 * Handler message codes; each background request sends exactly one success or failure code, so
	 * the handler always runs once per request.
	 */
	public static final int REQ_COMMUNITY_SUCCESS=600;
	public static final int REQ_COMMUNITY_FAILED=601;
	
	public static final int FLOOR_SUCCESS=700;
	public static final int FLOOR_FAILED=701;
	
	public static final int UNIT_SUCCESS=800;
	public static final int UNIT_FAILED=801;
	
	/**
	 * Register replies with state 404 are mapped to these by their code field, 101 to 104 in
	 * order.
	 */
	public static final int REGISTER_NOT_XIAOQU=901;
	public static final int REGISTER_NOT_LNUM=902;
	public static final int REGISTER_NOT_FLOOR=903;
	public static final int REGISTER_NOT_PHONE_REGISTERED=904;
	
	/**
	 * Sent when a register reply has state 200 and code 101.
	 */
	public static final int PHONE_REGISTERED=401;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before the three init calls because they read the location EditTexts'
		// widths. Each init replaces pop, so after onCreate pop wraps the unit list until another
		// init runs.
		setContentView(R.layout.activity_register);
		mInflater = LayoutInflater.from(RegisterActivity.this);
		initView();
		initAreaDialog();		
		initFloorDialog();
		initUnitDialog();
	}
	
	
	@SuppressLint("NewApi")
	private void initView(){
		
		top_return= View.inflate(context, R.layout.layout_top_return, null);
		returnAc=(TextView)findViewById(R.id.returnAc);
		Registertitle=(TextView)findViewById(R.id.title);
		Registertitle.setText("注册信息");
		ImageView  btn_send_circles =(ImageView)findViewById(R.id.btn_send_circles);
		// The shared title bar's send button has no use on this screen, so it is hidden.
		btn_send_circles.setVisibility(View.GONE);
		btn_login_text=(Button)findViewById(R.id.btn_login_text);
		btn_login_text.setOnClickListener(this);
		et_community_name=(EditText)findViewById(R.id.et_community_name);
		// The three location fields open pickers on tap; the phone and password fields only take
		// typed input.
		et_community_name.setOnClickListener(this);
		
		et_community_l_num=(EditText)findViewById(R.id.et_community_l_num);
		et_community_l_num.setOnClickListener(this);
		et_community_apartment_num=(EditText)findViewById(R.id.et_community_apartment_num);
		et_community_apartment_num.setOnClickListener(this);
		et_login_name=(EditText)findViewById(R.id.et_login_name);
		et_login_pass=(EditText)findViewById(R.id.et_login_pass);
		
		
		returnAc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnRegisterActivity();
			}
		});
	}

	/**
	 * Closes with the same slide-out animation used by the back key and the success dialog
	 * buttons.
	 */
	protected void returnRegisterActivity() {
		this.finish();
		((Activity)context).overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}


	public void finishAc(View view) {
		this.finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool = false;
        // Only the first back event is consumed (repeat count 0); repeats from a held key and all
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.finish_left_in,
                    R.anim.finish_left_out);
            bool = true;
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both branches refetch communities and build a new popup before showing it.
		// initAreaDialog creates a new, empty list view, so items appear only once
		// REQ_COMMUNITY_SUCCESS sets an adapter on it.
		case R.id.et_community_name:
			if (allCommunities.size()==0) {
				sendXiaoQuReq();
				initAreaDialog();
				pop.showAsDropDown(et_community_name, 3, 4);
			}else if (allCommunities.size()>0) {
				sendXiaoQuReq();
				initAreaDialog();
				showAreaDialog();
			}else {
				showToast("数据不存在");
			}	
			
			break;
		case R.id.et_community_l_num:
			// The building picker opens only when allFloors is non-empty, which needs an earlier
			// successful community load. It then refetches buildings for cName into a fresh popup.
			if (allFloors.size()>0) {
				sendFloorsReq();
				initFloorDialog();
				showFloorDialog();
			}else {
				showToast("数据不存在");
			}	
			break;
		case R.id.et_community_apartment_num:
			// Same rule for units: allUnits must already hold data from a unit reply, and the list
			// is refetched for cName and fName each time.
			if (allUnits.size()>0) {
				sendUnitsReq();
				initUnitDialog();
				showUnitDialog();
			}else {
				showToast("数据不存在");
			}			
			break;
		case R.id.btn_login_text:
			communityName=et_community_name.getText().toString().trim();
			communityLNum=et_community_l_num.getText().toString().trim();
			communityApartNum=et_community_apartment_num.getText().toString().trim();
			userName=et_login_name.getText().toString().trim();
			userPass=et_login_pass.getText().toString().trim();	
			// Checks run in order and stop at the first failure, so one toast shows at a time. For
			// example, an empty building field with a valid phone reports the building first.
			if (StringHelper.isNullOrEmpty(communityName)) {
				showToast("请输入您所在的社区");
			}else if (StringHelper.isNullOrEmpty(communityLNum)) {
				showToast("请输入您所在的楼号");
			}else if (StringHelper.isNullOrEmpty(communityApartNum)) {
				showToast("请输入您所在的单元号");
			}else if (StringHelper.isNullOrEmpty(userName)) {
				showToast("请输入您的登录名");
			}else if (!StringHelper.isPhoneNumberValid(userName)) {
				showToast("请输入正确的手机号码");
			}else if (StringHelper.isNullOrEmpty(userPass)) {
				showToast("请输入您的登录密码");
			}else {
				sendRegisterReq();
			}
			
			
			break;

		default:
			break;
		}
	}
	
	//请求小区数据
	private void sendXiaoQuReq() {	
		// Without a network, NETWORK_ERROR goes straight to the handler, which shows a toast and
		// dismisses any loading dialog.
		if(isConnNet(RegisterActivity.this)){
			showLoadingDialog("请求数据中，请稍后");
			new Thread() {
				public void run() {
					// The blocking HTTP call runs on this worker thread, not the UI thread; the
					// parsed result reaches the UI only through handler messages.
					String result = HttpPostHelper.download3("/community/", null);
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject=new JSONObject(result);
							int code=jsonObject.optInt("state");
							// Success needs state 200 and code 100. For example, state 200 with
							// code 101, or any state 404, both report REQ_COMMUNITY_FAILED.
							if (code==200) {
								int messageCode=jsonObject.optInt("code");
								if (messageCode==100) {
									// The list is replaced before the message is sent, so the
									// handler reads the new data.
									allCommunities=community.toParseList(result);
									handler.sendEmptyMessage(REQ_COMMUNITY_SUCCESS);
								}else {
									handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
								}
							}else if (code==404) {
								handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
							}else {
								handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
						}
					}else {
						handler.sendEmptyMessage(REQ_COMMUNITY_FAILED);
					}		
				};
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	//请求楼号数据
	private void sendFloorsReq() {	
		if(isConnNet(RegisterActivity.this)){
			
			// No loading dialog is shown for buildings; the reply is consumed by FLOOR_SUCCESS,
			// which goes on to request units.
			new Thread() {
				public void run() {
					// initFloorsParams runs on the worker thread and reads cName as it is at that
					// moment.
					String result = HttpPostHelper.download2("/floor/", initFloorsParams());
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject=new JSONObject(result);
							int code=jsonObject.optInt("state");
							if (code==200) {
								int messageCode=jsonObject.optInt("code");
								if (messageCode==100) {
									allFloors=floor.toParseList(result);
									handler.sendEmptyMessage(FLOOR_SUCCESS);
								}else {
									handler.sendEmptyMessage(FLOOR_FAILED);
								}
							}else if (code==404) {
								handler.sendEmptyMessage(FLOOR_FAILED);
							}else {
								handler.sendEmptyMessage(FLOOR_FAILED);
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(FLOOR_FAILED);
						}
					}else {
						handler.sendEmptyMessage(FLOOR_FAILED);
					}
				};
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * The building query carries a single parameter: the community name in cName.
	 */
	private HashMap<String, Object> initFloorsParams() {
		HashMap<String, Object> paramsMap=new HashMap<String, Object>();
		paramsMap.put("community", cName);
		return  paramsMap;
	}
	
	
	//请求单元号
	private void sendUnitsReq() {	
		if(isConnNet(RegisterActivity.this)){
			new Thread() {
				public void run() {
					// Replies are judged as for communities: only state 200 with code 100 updates
					// allUnits.
					String result = HttpPostHelper.download2("/unit/", initUnitsParams());
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject=new JSONObject(result);
							int code=jsonObject.optInt("state");
							if (code==200) {
								int messageCode=jsonObject.optInt("code");
								if (messageCode==100) {
									allUnits=unit.toParseList(result);
									handler.sendEmptyMessage(UNIT_SUCCESS);
								}else {
									handler.sendEmptyMessage(UNIT_FAILED);
								}
							}else if (code==404) {
								handler.sendEmptyMessage(UNIT_FAILED);
							}else {
								handler.sendEmptyMessage(UNIT_FAILED);
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(UNIT_FAILED);
						}
					}else {
						handler.sendEmptyMessage(UNIT_FAILED);
					}		
				};
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * Units are keyed by both names. For example, after a community and a building are chosen, the
	 * query is community=cName and floor=fName.
	 */
	private HashMap<String, Object> initUnitsParams() {
		HashMap<String, Object> paramsMap=new HashMap<String, Object>();
		paramsMap.put("community", cName);
		paramsMap.put("floor", fName);
		return  paramsMap;
	}
	
	//发送注册请求
	private void sendRegisterReq() {	
		if(isConnNet(RegisterActivity.this)){
			showLoadingDialog("正在注册，请稍后");
			new Thread() {
				public void run() {
					String result = HttpPostHelper.download2("/register/", initRegisterParams());
					if(!StringHelper.isNullOrEmpty(result)){
						try {
							JSONObject jsonObject=new JSONObject(result);
							int code=jsonObject.optInt("state");
							// Replies split by state, then code: 200/100 is success, 200/101 means
							// the phone is taken, 404 with 101 to 104 gives a specific toast, and
							// anything else is REQUEST_FAILED.
							if (code==200) {
								int messageCode=jsonObject.optInt("code");
								if (messageCode==100) {
									//请前往开门注册
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								}else if (messageCode==101) {
									//手机号已经被注册
									handler.sendEmptyMessage(PHONE_REGISTERED);
								}else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
								
							}else if (code==404) {
								int messageCode=jsonObject.optInt("code");
								if (messageCode==101) {
									//没有这个小区
									handler.sendEmptyMessage(RegisterActivity.REGISTER_NOT_XIAOQU);
								}else if (messageCode==102) {
									//这个小区没有这个楼号
									handler.sendEmptyMessage(RegisterActivity.REGISTER_NOT_LNUM);
								}else if (messageCode==103) {
									//这个小区得这个楼号没有这个单元号
									handler.sendEmptyMessage(RegisterActivity.REGISTER_NOT_FLOOR);
								}else if (messageCode==104) {
									//手机号已经被注册
									handler.sendEmptyMessage(RegisterActivity.REGISTER_NOT_PHONE_REGISTERED);
								}else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
								
								
							}else {
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}
							
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					}else {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}	
				};
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * Sends the trimmed field texts captured in onClick, not cName and fName, so the server checks
	 * exactly what the fields show.
	 */
	private HashMap<String, Object> initRegisterParams() {
		HashMap<String, Object> paramsMap=new HashMap<String, Object>();
		paramsMap.put("community", communityName);
		paramsMap.put("floor", communityLNum);
		paramsMap.put("unit", communityApartNum);
		paramsMap.put("phone", userName);
		paramsMap.put("passwd", userPass);
		return  paramsMap;
	}
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates it. This field is
	 * initialized while the activity is constructed on the main thread, so every handleMessage
	 * call runs there.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REGISTER_NOT_FLOOR:
					showToast("这个小区得这个楼号没有这个单元号");
					break;
				case REGISTER_NOT_LNUM:
					showToast("这个小区没有这个楼号");
					break;
				case REGISTER_NOT_PHONE_REGISTERED:
					showToast("手机号已经被注册");
					break;
				case REGISTER_NOT_XIAOQU:
					showToast("没有这个小区");
					break;
				// The lists load as a cascade. A community list selects its first entry and
				// requests that community's floors. The floor result then selects its first floor
				// and requests units. Picking another community clears both child lists and the
				// building and unit fields, and restarts the cascade from the floors.
				case REQ_COMMUNITY_SUCCESS:
					// cName defaults to the first community before the user picks one, so the
					// building list, and through it the unit list, load ahead of time.
					if (allCommunities!=null&&allCommunities.size()>0) {
						cName = allCommunities.get(0).getName();
						sendFloorsReq();
						communityAdapter=new CommunityAdapter(context, allCommunities);
						// The adapter goes onto communityListView, the list in the popup most
						// recently built by initAreaDialog.
						communityListView.setAdapter(communityAdapter);
						communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The position indexes allCommunities, the same list the adapter
								// was built from.
								et_community_name.setText(allCommunities.get(position).getName());
								cName = allCommunities.get(position).getName();
								pop.dismiss();
								isDeleteFloor=true;
								// The cleared lists also block the building and unit pickers until
								// the new building reply arrives, because onClick requires
								// non-empty lists.
								allFloors.clear();
								allUnits.clear();
								et_community_l_num.setText("");
								et_community_apartment_num.setText("");
								sendFloorsReq();
							}
						});
					}else {
						showToast("暂无地点列表数据");
					}
					break;

				case REQ_COMMUNITY_FAILED:
					showToast("请求小区数据失败");
					break;
					
				case FLOOR_SUCCESS:
						// Nothing is shown when the reply parses to an empty list; the building
						// picker simply stays blocked.
						if (allFloors!=null&&allFloors.size()>0) {
							floorAdapter=new FloorAdapter(RegisterActivity.this, allFloors);
							floorListView.setAdapter(floorAdapter);
							// The first building becomes fName so units can preload; the building
							// field itself stays empty until the user picks.
							fName = allFloors.get(0).getFloor();
							sendUnitsReq();
							floorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									et_community_l_num.setText(allFloors.get(position).getFloor());
									// A building pick updates fName but does not request units;
									// they are refetched with the new fName on the next unit tap.
									fName = allFloors.get(position).getFloor();
									pop.dismiss();
								}
							});	
						}						
					break;
					
				case FLOOR_FAILED:
					showToast("请求楼号数据失败");
					break;	
					
				case UNIT_SUCCESS:
					if (allUnits!=null&&allUnits.size()>0) {
						unitAdapter=new UnitAdapter(RegisterActivity.this, allUnits);
						unitListView.setAdapter(unitAdapter);
						unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// A unit pick only fills the field; the register request reads its
								// text from there.
								et_community_apartment_num.setText(allUnits.get(position).getUnit());
								pop.dismiss();
							}
						});	
					}		
					break;
				case UNIT_FAILED:
					showToast("请求单元号数据失败");
					break;
				case Constants.REQUEST_SUCCESS:
					// The success dialog closes this screen whichever way the user leaves it.
					showFinishAlert("   请尽快去物业注册开门权限！");	
					break;
				case PHONE_REGISTERED:
					showToast("手机号已经被注册");
					break;	

				case Constants.REQUEST_FAILED:
					showToast("请求异常，稍后请重试");
					break;
				case Constants.NETWORK_ERROR:
					showToast("请检查您的网络");
				default:
					break;
			}
			// Runs after every message, including building and unit replies that never opened a
			// dialog, and NETWORK_ERROR.
			dismissLoadingDialog();			
		}
	};
	
	/**
	 * Each picker has its own view and list view, but all three share pop, so the init that ran
	 * last decides which list pop shows.
	 */
	View areaView = null;
    Dialog areaDialog = null;
    ListView communityListView = null;
    /*** 楼号视图 */
    View floorView = null;
    ListView floorListView = null;
    /*** 单元视图 */
    View unitView = null;
    Dialog unitDialog = null;
    ListView unitListView = null;
    
	private ListView listView;
    private PopupWindow pop;
	@SuppressLint("InlinedApi")
	private void initAreaDialog() {
            areaView = mInflater.inflate(R.layout.dialog_times, null, false);
            communityListView = (ListView) areaView.findViewById(R.id.listview_exam_times);
            listView=communityListView;
            
            // The popup is 4 px narrower than its field and 300 px tall; it is focusable so it
            // takes key input such as back.
            pop = new PopupWindow(areaView, et_community_name.getWidth()-4, 300);
            pop.setFocusable(true); 
            pop.setBackgroundDrawable(new BitmapDrawable());
    }	
	/**
	 * Shows whatever pop holds under the community field, 3 px right and 4 px down; it is the
	 * community list only if initAreaDialog ran last.
	 */
	public void showAreaDialog() {
		
		pop.showAsDropDown(et_community_name, 3, 4);
	}
	
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void initFloorDialog() {
            floorView = mInflater.inflate(R.layout.dialog_times, null, false);
            floorListView = (ListView) floorView.findViewById(R.id.listview_exam_times);
            listView=floorListView;
            
            pop = new PopupWindow(floorView, et_community_l_num.getWidth()-4, 300);
            pop.setFocusable(true); 
           pop.setBackgroundDrawable(new BitmapDrawable());
    }	
	/**
	 * Anchors pop under the building field with the same offsets; it shows buildings only if
	 * initFloorDialog ran last.
	 */
	public void showFloorDialog() {
		pop.showAsDropDown(et_community_l_num, 3, 4);
	}
	
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void initUnitDialog() {
           
            unitView = mInflater.inflate(R.layout.dialog_times, null, false);
            unitListView = (ListView) unitView.findViewById(R.id.listview_exam_times);
            
            listView=floorListView;
            
            pop = new PopupWindow(unitView, et_community_apartment_num.getWidth()-4, 300);
            pop.setFocusable(true); 
           pop.setBackgroundDrawable(new BitmapDrawable());
    }	
	/**
	 * Anchors pop under the unit field; after onCreate, pop already wraps the unit list.
	 */
	public void showUnitDialog() {
		pop.showAsDropDown(et_community_apartment_num, 3, 4);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void showFinishAlert(final String message) {

		// An empty message falls back to a generic English text.
		String msg = message;
		if (StringHelper.isNullOrEmpty(msg)) {
			msg = "The activity meet some error, must finish now.";
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
		dialog.setTitle("注册成功").
			setIcon(android.R.drawable.ic_dialog_info).
			setMessage(msg).
			setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The OK button, the cancel button and cancelling the dialog all return the
					// phone and password with result code 3 and finish, so every exit ends
					// registration the same way.
					Intent data=new Intent();
					data.putExtra("userName", userName);
					data.putExtra("userPass", userPass);
					setResult(3, data);
					finish();
					overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
				}
			}).
			setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data=new Intent();
							data.putExtra("userName", userName);
							data.putExtra("userPass", userPass);
							setResult(3, data);
							finish();
							overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
							dialog.dismiss();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Intent data=new Intent();
							data.putExtra("userName", userName);
							data.putExtra("userPass", userPass);
							setResult(3, data);
							finish();
							overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
						}
					}).show();
	}
}
