/*
 * Lists the user's property repair requests in a pull-to-refresh list and lets each one be deleted
 * or have its photos opened in a pager. requestData posts phone and community to "/get/repair/" on
 * a worker thread, parses the reply into RepairData and hands the new rows to handler through
 * temDatas. On the main thread, handler merges those rows into allDatas, which MyAdapter draws. A
 * pull-down refresh, and onResume when Constants.isRefreshMaintain is set, sets isRefresh before
 * requesting, so the next non-empty reply replaces the rows instead of adding to them. Deleting
 * posts repair_id to "/delete/repair/" and, on success, removes the row at its position on the UI
 * thread.
 */
package com.oblelor.opendoor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.RepairData;
import com.oblelor.opendoor.entity.RepairDataDetail;
import com.oblelor.opendoor.refresh.PullToRefreshBase;
import com.oblelor.opendoor.refresh.PullToRefreshListView;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.utils.JsonUtil;
import com.oblelor.opendoor.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:物业维修
 */
public class RepairActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView> {

	/**请求返回成功*/
	public static final int REQUEST_SUCCESS = 601;
	/**请求返回失败*/
	public static final int REQUEST_FAILED = 602;
	/**删除失败*/
	public static final int DELETE_FAILED = 603;
	/**删除成功*/
	public static final int DELETE_SUCCESS = 604;
	/**没有记录*/
	public static final int NO_RECORD = 605;

	/** 物业维修 */
	private TextView mTitle;
	/** 添加维修单 */
	private ImageView mAdd;
	/**
	 * Shown instead of the list whenever there are no records, and by showNoData with its text.
	 */
	private TextView tvRecord;
	/**
	 * Read from the "settings" preferences in onCreate before the first requestData uses them.
	 */
	private String phone;
	private String community;
	private PullToRefreshListView mainTainListView;
	private MyAdapter adapter;
	/**
	 * allDatas is the adapter's backing list and is changed only inside handler and a
	 * runOnUiThread block, so only on the main thread.
	 */
	List<RepairDataDetail> allDatas = new ArrayList<RepairDataDetail>();
	/**
	 * Replaced by the request thread with the parsed rows and then read by handler on
	 * REQUEST_SUCCESS; it may be null if the reply carried no data.
	 */
	List<RepairDataDetail> temDatas = new ArrayList<RepairDataDetail>();
	/**
	 * reloadLayout and reloadText are never assigned in this class: the layout has no such views,
	 * so showNoData shows its text in tvRecord instead.
	 */
	RelativeLayout reloadLayout;
	TextView reloadText;
	
	/**
	 * Gives month-day and hour:minute for the last-updated label; it is used only from handler, on
	 * the main thread.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Cleared only when a non-empty page arrives, so after an empty refresh the flag stays set and
	 * the next non-empty reply still replaces the list.
	 */
	boolean isRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair);
		phone = getStringSharePreferences("settings", "loginName");
		community = getStringSharePreferences("settings", "community");
		initView();
		// The first load runs with isRefresh false, so its rows are added to the empty allDatas.
		requestData();
	}

	/**
	 * Description:初始化View
	 */
	private void initView() {
		mTitle = (TextView) findViewById(R.id.title_right);
		mAdd = (ImageView) findViewById(R.id.iv_add);
		mainTainListView =(PullToRefreshListView)findViewById(R.id.maintain_listview);
		adapter = new MyAdapter();
		mainTainListView.getRefreshableView().setAdapter(adapter);
		mainTainListView.setOnRefreshListener(this);
		mTitle.setText("芝麻维修");
		mAdd.setOnClickListener(this);
		tvRecord = (TextView)findViewById(R.id.tv_record);
	}
	
	/**
	 * Whatever the code, each message ends by updating the last-updated label.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REQUEST_SUCCESS:
				// An empty or null page leaves allDatas untouched and shows tvRecord instead of
				// the list.
				if (temDatas!=null&&temDatas.size()>0) {
					if (isRefresh) {
						allDatas.clear();
						isRefresh = false;
					}
		        	allDatas.addAll(temDatas);
		        	adapter.notifyDataSetChanged();
		        	tvRecord.setVisibility(View.GONE);
					mainTainListView.setVisibility(View.VISIBLE);
				}else{
					tvRecord.setVisibility(View.VISIBLE);
					mainTainListView.setVisibility(View.GONE);
				}
				break;
			case REQUEST_FAILED:
				// When rows are already shown, a toast keeps them visible; otherwise showNoData
				// replaces the list with the message.
				if (allDatas!=null&&allDatas.size()>0) {
					showToast("请求数据失败，点击可重新加载");
				}else{
					showNoData("请求数据失败，点击可重新加载");
				}
				break;
			// Code 1004 gets the same keep-or-replace choice, with a network message.
			case 1004:
				if (allDatas!=null&&allDatas.size()>0) {
					showToast("网络不是很好，请稍后再试");
				}else{
					showNoData("网络不是很好，请稍后再试");
				}
				break;
			case DELETE_FAILED:
				showToast("删除失败");
				break;
			case DELETE_SUCCESS:
				showToast("删除成功");
				break;
			case NO_RECORD:
				tvRecord.setVisibility(View.VISIBLE);
				mainTainListView.setVisibility(View.GONE);
				break;
			}
			setLastUpdateTime();
		};
	};

	/**
	 * Puts the text into tvRecord and hides the list, the same swap used for an empty result.
	 */
	private void showNoData(String text) {
		tvRecord.setText(text);
		tvRecord.setVisibility(View.VISIBLE);
		mainTainListView.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add:
			openActivity(SendImageMaintainActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		Toast.makeText(context, "下拉刷新", Toast.LENGTH_SHORT);
		isRefresh = true;
		requestData();
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}

	
	public class MyAdapter extends BaseAdapter{
		private TextView delTextView;

		@Override
		public int getCount() {
			// Counts rows from allDatas directly, so any change to it must be followed by
			// notifyDataSetChanged.
			return allDatas==null?0:allDatas.size();
		}

		@Override
		public RepairDataDetail getItem(int position) {
			return allDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listiview_item_maintain, null);
				holder = new ViewHolder();
				holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				holder.image3 = (ImageView) convertView.findViewById(R.id.image3);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.circle_user_publish_time);
				holder.conTextView = (TextView) convertView.findViewById(R.id.circle_user_content);
				holder.repaTextView = (TextView) convertView.findViewById(R.id.tv_maintain);
				holder.delTextView = (TextView) convertView.findViewById(R.id.tv_maintain_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final RepairDataDetail item = getItem(position);
			holder.timeTextView.setText(item.create_time);
			holder.conTextView.setText(item.content);
			String state = item.state;
			// Only states "0" (request pending) and "1" (accepted by the property office) set the
			// status text.
			if (state.equals("0")) {
				holder.repaTextView.setText("物业报修申请中...");
			}
			if (state.equals("1")) {
				holder.repaTextView.setText("物业已经受理，请耐心等待...");
			}
			// Collects only the image URLs that are non-empty and not the literal string "null",
			// in slot order; an image view is hidden when its URL is skipped.
			final ArrayList<String> imageSmalls= new ArrayList<String>();
		
			if(!TextUtils.isEmpty(item.image1)&&!(item.image1.equals("null"))){
				imageSmalls.add(item.image1);
				holder.image1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image1, holder.image1);
			}else{
				holder.image1.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(item.image2)&&!(item.image2.equals("null"))){
				imageSmalls.add(item.image2);
				holder.image2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image2, holder.image2);
			}else{
				holder.image2.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(item.image3)&&!(item.image3.equals("null"))){
				imageSmalls.add(item.image3);
				holder.image3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.image3, holder.image3);
			}else{
				holder.image3.setVisibility(View.GONE);
			}
			// Each slot passes the same list as both the small and big images, with a fixed start
			// index: 0, 1 or 2 for image1, image2 or image3.
			holder.image1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MainTainImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall", imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageSmalls);
					intent.putExtra("position", 0);
					startActivity(intent);
				}
			});
			holder.image2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MainTainImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall", imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageSmalls);
					intent.putExtra("position", 1);
					startActivity(intent);
				}
			});
			holder.image3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MainTainImagePagerActivity.class);
					intent.putStringArrayListExtra("imageSmall", imageSmalls);
					intent.putStringArrayListExtra("imageBig", imageSmalls);
					intent.putExtra("position", 2);
					startActivity(intent);
				}
			});
			// The delete button uses this row's repair_id and the position it was bound at.
			holder.delTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendDeleteMainTain(item.repair_id, position);
				}
			});
			return convertView;
		}

		class ViewHolder {
			public ImageView image1,image2,image3;
			public TextView conTextView;
			public TextView repaTextView;
			public TextView timeTextView;
			public TextView delTextView;
		}
	}
	
	/**
	 * Success needs state 100 and code 200; under state 100, code 101 posts DELETE_FAILED and
	 * other codes post nothing, while any other state, an empty reply or bad JSON posts
	 * DELETE_FAILED.
	 */
	private void sendDeleteMainTain(final String repair_id,final int position) {
		if (isConnNet(RepairActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/delete/repair/", 
							initDeleteMainTainParams(repair_id));
					if (!StringHelper.isNullOrEmpty(result)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							if (state == 100) {
								int code = jsonObject.optInt("code");
								if (code == 200) {
									handler.sendEmptyMessage(DELETE_SUCCESS);
									// The list change runs on the UI thread, which the adapter's
									// list needs; the toast message is posted to handler
									// separately.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Removes by the position captured when the row was
											// drawn, then shows tvRecord if this was the last row.
											allDatas.remove(position);
											adapter.notifyDataSetChanged();
											if (allDatas.size()==0) {
												tvRecord.setVisibility(View.VISIBLE);
												mainTainListView.setVisibility(View.GONE);
											}else {
												tvRecord.setVisibility(View.GONE);
												mainTainListView.setVisibility(View.VISIBLE);
											}
										}
									});
								}
								if(code==101){
									handler.sendEmptyMessage(DELETE_FAILED);
								}
							} else if(state==404){
								handler.sendEmptyMessage(DELETE_FAILED);
							}else{
								handler.sendEmptyMessage(DELETE_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(DELETE_FAILED);
						}	
					}else{
						handler.sendEmptyMessage(DELETE_FAILED);
					}
				}
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	private HashMap<String, Object> initDeleteMainTainParams(String repair_id) {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("repair_id", repair_id);
		return paramsMap;
	}
	
	/**
	 * Stamps the pull-to-refresh header with the current time.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mainTainListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A time of 0 gives an empty label instead of a formatted epoch.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * Description:请求数据
	 */
	private void requestData() {
		if (isConnNet(RepairActivity.this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2(
							"/get/repair/", 
							initListParams());
					// String.valueOf keeps a null result from making Log.i throw before the empty check.
					Log.i("code",String.valueOf(result));
					// The pull-down indicator ends as soon as any reply returns, before it is
					// checked or parsed.
					mainTainListView.onPullDownRefreshComplete();
					if (!StringHelper.isNullOrEmpty(result)) {
						
						try {
							RepairData repairData = JsonUtil.parseJsonToBean(result,RepairData.class);
							int state = repairData.state;
							int code = repairData.code;
							// State 100 with code 200 delivers rows; state 500 with code 101 means
							// no records; any other pair posts nothing.
							if (state == 100 && code == 200) {
								
								// Clearing the old list leaves allDatas unaffected, because addAll
								// copied those elements; the reference is then replaced by the
								// parsed data.
								if (temDatas!=null) {
									temDatas.clear();
								}
								temDatas = repairData.data;
								handler.sendEmptyMessage(REQUEST_SUCCESS);
							}
							if(state == 500&&code==101){
								handler.sendEmptyMessage(NO_RECORD);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(REQUEST_FAILED);
						}
					}else{
						handler.sendEmptyMessage(REQUEST_FAILED);
					}
				}
			}.start();
		}else{
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}
	
	/**
	 * Builds the list query for the given phone and community.
	 */
	private HashMap<String, Object> initListParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community_name", community);
		return paramsMap;
	}
	/**
	 * Description:返回上个页面
	 *              
	 * @param view
	 */
	public void finishAc(View view) {
		// Closes the page with the slide-out animation.
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The shared static flag is cleared before the reload, so each time it is set it triggers
		// one reload, which replaces the list.
		if (Constants.isRefreshMaintain) {
			Constants.isRefreshMaintain = false;
			isRefresh = true;
			requestData();
		}
	}
}
