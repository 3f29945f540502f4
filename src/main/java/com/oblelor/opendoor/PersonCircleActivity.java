/*
 * Shows the signed-in user's own posts in a list with a header holding the nickname, and lets the
 * list adapter send praise and delete requests for one post. Every request runs on a plain
 * background thread, reads the JSON reply's state and code, and reports only through one Handler
 * by message number, so all view and list changes happen on the main thread. allDatas is the list
 * the adapter shows, temDatas carries each new batch from the worker thread to the handler, and
 * isRefresh decides whether a batch replaces or extends the list.
 */
package com.oblelor.opendoor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelor.opendoor.adapter.PersonCircleAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.PinLun;
import com.oblelor.opendoor.entity.PraiseData;
import com.oblelor.opendoor.entity.SmallData1;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonCircleActivity extends BaseActivity implements View.OnClickListener{
	ImageView userHeadView;
	TextView nickNameView;
	ListView listview_person_circle;
	LayoutInflater inflater;
	View listviewHeadView;
	/**
	 * Set by onResume; a non-empty batch then clears allDatas before appending and resets the
	 * flag, while an empty batch leaves it set.
	 */
	boolean isRefresh=false;
	ProgressBar progressBar;
	TextView progressTitle, reloadText;
	View progressView;
	RelativeLayout reloadLayout;
	ImageView btnSendCircle=null;
	String username;
	PersonCircleAdapter personCircleAdapter;
	/**
	 * This list object is handed to the adapter, so it is only changed in place with clear and
	 * addAll; reassigning it would leave the adapter showing the old list.
	 */
	List<SmallData1> allDatas = new ArrayList<SmallData1>();
	/**
	 * Replaced on the worker thread by the parse result and read in the handler once
	 * REQUEST_SUCCESS arrives.
	 */
	List<SmallData1> temDatas = new ArrayList<SmallData1>();
	List<PinLun> parseList = new ArrayList<PinLun>();
	List<PinLun> temList = new ArrayList<PinLun>();
	SmallData1 smallData=new SmallData1();
	PraiseData praiseDatas=new PraiseData();
	String community="";
	/**
	 * youlinid holds the post id last picked through the adapter's invoke methods and is read when
	 * praise or delete params are built.
	 */
	int userid=0,youlinid;
	int[] images = new int[] {R.drawable.usericon01, R.drawable.usericon02, R.drawable.usericon03,
			R.drawable.usericon04, R.drawable.usericon05, R.drawable.usericon06, R.drawable.usericon07, 
			R.drawable.usericon08, R.drawable.usericon09, R.drawable.usericon10, R.drawable.usericon11, 
			R.drawable.usericon12, R.drawable.usericon13, R.drawable.usericon14, R.drawable.usericon15, 
			R.drawable.usericon16, R.drawable.usericon17, 
			R.drawable.pic_dir};
	String userName="";
	private String phone;
	public static final int PRAISE_SUCCESS=501;
	public static final int PRAISE_FAILED=502;
	public static final int DELETE_SUCCESS=601;
	public static final int DELETE_FAILED=602;
	/**
	 * Created on the main thread during construction, so handleMessage runs there; each case,
	 * including praise and delete, ends by hiding progressView.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PRAISE_SUCCESS:
				personCircleAdapter.updatePraiseWidget();
				break;
			case PRAISE_FAILED:
				showToast("点赞失败");
				break;
			case DELETE_SUCCESS:
				showToast("删除成功");
				personCircleAdapter.updateWidget();
				break;
			case DELETE_FAILED:
				showToast("删除失败");
				break;
			case Constants.REQUEST_SUCCESS:
				// A null or empty batch shows a toast and then lets showPlateNoData choose between
				// a further toast and the reload layout.
				if (temDatas!=null&&temDatas.size()>0) {
					if (isRefresh) {
						allDatas.clear();
						isRefresh=false;
					}
					allDatas.addAll(temDatas);
					showPlateSuccessView();
				}
				else {
					showToast("没有更多数据");
					showPlateNoData();
				}
				break;
			case Constants.REQUEST_FAILED:
				// With posts already shown, a failure only toasts and keeps the list; with none,
				// the tap-to-reload layout replaces it.
				if (allDatas!=null&&allDatas.size()>0) {
					showToast("请求数据失败，点击可重新加载");
				}else {
					showNoData("请求数据失败，点击可重新加载");
				}
				break;
			case Constants.NETWORK_ERROR:
				if (allDatas!=null&&allDatas.size()>0) {
					showToast("网络不是很好，请稍后再试");
				}else {
					showNoData("网络不是很好，请稍后再试");
				}
				break;
			}
			progressView.setVisibility(View.GONE);
		};
	};

	/**
	 * The adapter is null only before the first successful batch, so the header is added exactly
	 * once and always before setAdapter; later batches only notify the adapter.
	 */
	private void showPlateSuccessView() {
		if (personCircleAdapter==null) {
			listview_person_circle.addHeaderView(listviewHeadView);
			personCircleAdapter = new PersonCircleAdapter(this, allDatas, this, username);
			listview_person_circle.setAdapter(personCircleAdapter);
		}else {
			personCircleAdapter.notifyDataSetChanged();
		}
	}
	private void showPlateNoData() {
		if (allDatas!=null&&allDatas.size()>0) {
			showToast("没有更多数据");
		}else {
			showNoData("暂无数据，点击重新加载");
		}
	}
	/**
	 * Only shows the reload layout; hiding it again is left to the reload click.
	 */
	private void showNoData(String msg) {
		reloadLayout.setVisibility(View.VISIBLE);
		reloadText.setText(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personcircle);
		// Values come from shared preferences, and userid is the only field the list request
		// sends.
		community = this.getStringSharePreferences("settings", "community");   // 获取当前社区的名字
		userid=getIntSharePreferences("settings", "userid");
		phone=this.getStringSharePreferences("phone", "");
		inflater=LayoutInflater.from(this);
		// Inflated with no parent so initView can look up the avatar and nickname views before the
		// header is attached to the list.
		listviewHeadView=inflater.inflate(R.layout.listview_header_neighboor, null, false);
		initView();
		// Read after initView, because nickNameView only exists once initView has run.
		username = getStringSharePreferences("settings", "username");
		nickNameView.setText(username);
		sendPersonCircleReq();
	}
	private void initView() {
		userHeadView=(ImageView) listviewHeadView.findViewById(R.id.user_head);
		nickNameView=(TextView) listviewHeadView.findViewById(R.id.user_nickname);
		listview_person_circle=(ListView) findViewById(R.id.listview_person_circle);
		btnSendCircle = (ImageView) findViewById(R.id.btn_send_circle);
		btnSendCircle.setOnClickListener(this);
		// A long press opens the text post screen, while a plain click goes through onClick to the
		// image post screen.
		btnSendCircle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(PersonCircleActivity.this, SendTextCircleActivity.class);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				return true;
			}
		});
		progressView=findViewById(R.id.error_layout);
		// Visible from the start and hidden by whichever handler message arrives first.
		progressView.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) progressView
				.findViewById(R.id.error_progress);
		progressTitle = (TextView) progressView.findViewById(R.id.error_tip_tv);
		reloadLayout = (RelativeLayout) findViewById(R.id.layout_reload);  // 重新加载的图层
		reloadText = (TextView) findViewById(R.id.reload_text);   // 重新加载的提示信息
		reloadLayout.setOnClickListener(this);
	}
	
	/**
	 * Without a connection, NETWORK_ERROR is posted at once; otherwise the reply is judged off the
	 * main thread, e.g. state 200 with code 100 parses into temDatas and posts REQUEST_SUCCESS,
	 * while state 200 with code 101, state 404, an empty reply or bad JSON each post
	 * REQUEST_FAILED.
	 */
	private void sendPersonCircleReq() {
		if (isConnNet(PersonCircleActivity.this)) {
			new Thread() {
				public void run() {
					String json = HttpPostHelper.download2("/youlin/personal/", initReqParams());
					if (!StringHelper.isNullOrEmpty(json)) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							int state = jsonObject.optInt("state");
							System.out.println("个人友邻数据"+json);
							if (state == 200) {
								int code = jsonObject.optInt("code");
								// Code 100 is the only success; any other code sends 1001.
								if (code == 100) {
									// temDatas is never the adapter's list, so clearing it here
									// does not touch the posts on screen.
									if (temDatas!=null) {
										temDatas.clear();
									}
									temDatas =(smallData.toParseList(json));
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else {
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (state == 404) {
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
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initReqParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userid);
		return paramsMap;
	}
	
	/**
	 * Called by the adapter. youlinid is shared by praise, comment and delete, so each request
	 * builds its params before its thread starts, and a second call can't change the id it sends.
	 */
	public void invokePraise(int id)
	{
		// The id is stored before sendPraiseReq so that initPraiseParams reads this post's id.
		youlinid=id;
		sendPraiseReq();
	}
	
	public void invokeComment(int id)
	{
		// Only records the id; no request is sent from here.
		youlinid=id;
	}
	public void invokeDelete(int id)
	{
		youlinid=id;
		sendDeleteReq();
	}
	/**
	 * Same connection check and reply handling as the list request, with PRAISE_SUCCESS leading
	 * the adapter to refresh its praise display.
	 */
	private void sendPraiseReq() {
		if (isConnNet(PersonCircleActivity.this)) {
			final HashMap<String, Object> params = initPraiseParams();
			new Thread() {
				public void run() {
					String json = HttpPostHelper.download2("/praise/", params);
					if (!StringHelper.isNullOrEmpty(json)) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							int state = jsonObject.optInt("state");
							if (state == 200) {
								int code = jsonObject.optInt("code");
								// As with the list request, any code other than 100 is a failure.
								if (code == 100) {
									handler.sendEmptyMessage(PRAISE_SUCCESS);
								} else {
									handler.sendEmptyMessage(PRAISE_FAILED);
								}
							} else if (state == 404) {
								handler.sendEmptyMessage(PRAISE_FAILED);
							} else {
								handler.sendEmptyMessage(PRAISE_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(PRAISE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(PRAISE_FAILED);
					}
				}

				
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	/**
	 * Sends the post id together with the current user as the praising user.
	 */
	private HashMap<String, Object> initPraiseParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("youlinid", youlinid);
		paramsMap.put("praise_uid", userid);
		return paramsMap;
	}
	/**
	 * On DELETE_SUCCESS the handler asks the adapter to update its views; any other outcome only
	 * shows a toast.
	 */
	private void sendDeleteReq() {
		if (isConnNet(PersonCircleActivity.this)) {
			final HashMap<String, Object> params = initDeleteParams();
			new Thread() {
				public void run() {
					String json = HttpPostHelper.download2("/youlin/del/", params);
					if (!StringHelper.isNullOrEmpty(json)) {
						try {
							JSONObject jsonObject = new JSONObject(json);
							int state = jsonObject.optInt("state");
							if (state == 200) {
								int code = jsonObject.optInt("code");
								// As with the list request, any code other than 100 is a failure.
								if (code == 100) {
									handler.sendEmptyMessage(DELETE_SUCCESS);
								} else {
									handler.sendEmptyMessage(DELETE_FAILED);
								}
							} else if (state == 404) {
								handler.sendEmptyMessage(DELETE_FAILED);
							} else {
								handler.sendEmptyMessage(DELETE_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(DELETE_FAILED);
						}
					} else {
						handler.sendEmptyMessage(DELETE_FAILED);
					}
				}

			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	/**
	 * Deletion names both the post and the current user.
	 */
	private HashMap<String, Object> initDeleteParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("youlinid", youlinid);
		paramsMap.put("userid", userid);
		return paramsMap;
	}
	private HashMap<String, Object> initPraise() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("youlinid", youlinid);
		return paramsMap;
	}
	
	
	/**
	 * 返回按钮
	 */
	public void finishAc(View view)
	{
		// Closes with the same slide animation used for the back key.
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	
	
	/**
	 * 监听返回按键事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the first back-key event, with repeat count 0, finishes here; repeats and other
		// keys go to the default handling.
		boolean result=true; 
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){       	
			finish();
			overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
		}
		else
		{
			result= super.onKeyDown(keyCode, event);	
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_reload:
			// The reload layout is swapped for the spinner before the list request is sent again.
			progressView.setVisibility(View.VISIBLE);
			reloadLayout.setVisibility(View.GONE);
			sendPersonCircleReq();
			break;
		case R.id.btn_send_circle:{
			// A plain click opens the image post screen, unlike the long press set in initView.
			Intent intent = new Intent(this, SendImageCircleActivity.class);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	String userIcon="";
	int position = 0;

	@Override
	protected void onResume() {
		super.onResume();
		// The static flag is cleared right after the request starts, so later resumes do not
		// repeat it until it is set again.
		if (Constants.isRefreshPersonCircle) {
			// The spinner is shown only when the list is empty; with posts on screen the refresh
			// runs with no progress display.
			if (allDatas.size() == 0) {
				progressView.setVisibility(View.VISIBLE);
				reloadLayout.setVisibility(View.GONE);
			}
			// Makes the next non-empty batch replace allDatas instead of being appended after the
			// posts already shown.
			isRefresh = true;
			sendPersonCircleReq();
			Constants.isRefreshPersonCircle = false;
		}
	}
}
