/*
 * Lists the visitors waiting on the logged-in owner and lets the owner approve or refuse each one.
 * onCreate reads the phone and community from preferences, and sendVisitorRequest fetches the list
 * on a worker thread into temDatas. The handler copies those rows into allDatas, which
 * MyVisitorAdapter shows. Each row's buttons post the visitor's phone to /whether/allow/ on their
 * own thread. A success sets isRefresh and fetches the list again, so the next result replaces the
 * rows rather than adding to them. Every network result reaches the UI only as a handler message.
 */
package com.oblelor.opendoor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelor.opendoor.R;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.VisitorDataDetail;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorImpowerActivity extends BaseActivity {

	boolean isRefresh = false;
	/**
	 * temDatas is filled by the worker thread from each reply, while allDatas is what the adapter
	 * shows; the handler copies one into the other on the main thread.
	 */
	List<VisitorDataDetail> temDatas = new ArrayList<VisitorDataDetail>();
	List<VisitorDataDetail> allDatas = new ArrayList<VisitorDataDetail>();

	/**
	 * These share one switch with Constants.REQUEST_FAILED and NETWORK_ERROR, so all of these
	 * values must differ from those two.
	 */
	public static final int HAVE_VISITOR = 101;
	public static final int NO_VISITOR = 102;
	public static final int IMPOWER_SUCCESS = 103;
	public static final int IMPOWER_LOSING = 104;
	public static final int REFUSE_SUCCESS = 105;
	public static final int REFUSE_LOSING = 106;
	private String telephone,community,mVsTime,mVsPhone;
	private JSONArray array;
	private int mNum, mVstate;
	private TextView mVITitle, mNoVisitor;
	private MyVisitorAdapter myVisitorAdapter;

	private ListView mVsListView;

	// 日期格式化
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor_impower);

		telephone = getStringSharePreferences("settings", "loginName");
		community = getStringSharePreferences("settings", "community");
		
		// Runs before initView creates the adapter. The worker thread only touches
		// myVisitorAdapter inside runOnUiThread, and that cannot run until onCreate has returned.
		sendVisitorRequest();
		initView();
	}

	/**
	 * Posts phone and community_name to /get/visitor/for/owner/ on a new thread. A reply with code
	 * 200 and state 100 has its "data" array turned into temDatas, and HAVE_VISITOR is posted. Any
	 * other code or state, an empty reply or a JSON error posts REQUEST_FAILED. With no
	 * connection, NETWORK_ERROR is posted at once.
	 */
	private void sendVisitorRequest() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/get/visitor/for/owner/", initOpenParams());
					Log.i("code22", String.valueOf(result));
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							// Here code is checked outside and state inside; for example
							// {"code":200,"state":100,"data":[...]} succeeds.
							if (code == 200) {
								if (state == 100) {
									array = jsonObject.optJSONArray("data");
									// Cleared first so each reply replaces the last one. A row
									// missing visitor_time or visitor_phone makes getString throw,
									// and the whole reply counts as failed.
									temDatas.clear();
									Log.i("code23", array.toString());
									for (int i = 0; i < array.length(); i++) {
										JSONObject object = (JSONObject) array
												.get(i);
										 mVsTime = object.getString("visitor_time");
										 mVsPhone = object.getString("visitor_phone");
										
	                                    VisitorDataDetail dataDetail = new VisitorDataDetail();
	                                    dataDetail.setVisitor_time(mVsTime);
										dataDetail.setVisitor_phone(mVsPhone);
	                                    temDatas.add(dataDetail);	
									}
			
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											myVisitorAdapter.notifyDataSetChanged();
										}
									});
									handler.sendEmptyMessage(HAVE_VISITOR);
									
								} else {
										handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							} else if (code == 404){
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

				private HashMap<String, Object> initOpenParams() {
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("phone", telephone);
					paramsMap.put("community_name", community);
					return paramsMap;
				}
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}

	}

	private HashMap<String, Object> initVisitorParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("hphone", telephone);
		return paramsMap;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAVE_VISITOR:
				// An empty list shows the no-visitor text instead of the list. When isRefresh was
				// set by an approve or refuse, allDatas is cleared once before the new rows go in,
				// so the list is replaced; otherwise the rows are appended.
				if (temDatas != null && temDatas.size() > 0) {
					if (isRefresh) {
						allDatas.clear();
						isRefresh = false;
					}
					allDatas.addAll(temDatas);
					myVisitorAdapter.notifyDataSetChanged();
					mNoVisitor.setVisibility(View.GONE);
					mVsListView.setVisibility(View.VISIBLE);
				} else {
					showToast("没有更多数据");
					mNoVisitor.setVisibility(View.VISIBLE);
					mVsListView.setVisibility(View.GONE);
				}
				break;

			case Constants.REQUEST_FAILED:
			case NO_VISITOR:
				showToast("没有更多数据");
				mNoVisitor.setVisibility(View.VISIBLE);
				mVsListView.setVisibility(View.GONE);
				break;

			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
				break;
				
			case IMPOWER_SUCCESS:
				// isRefresh must be set before the request so that the next HAVE_VISITOR replaces
				// the rows instead of appending copies; the notify below runs before that reply
				// arrives.
				isRefresh = true;
				showToast("授权成功");
				sendVisitorRequest();
				myVisitorAdapter.notifyDataSetChanged();
				break;

			case IMPOWER_LOSING:
				showToast("授权失败,请重试");
				break;
				
			case REFUSE_SUCCESS:
				isRefresh = true;
				showToast("拒绝授权成功");
				sendVisitorRequest();
				myVisitorAdapter.notifyDataSetChanged();
				break;

			case REFUSE_LOSING:
				showToast("拒绝授权失败,请重试");
				break;
			default:
				break;
			}
		}
	};

	private void initView() {

		View.inflate(this, R.layout.layout_top_return, null);
		mVITitle = (TextView) findViewById(R.id.title);
		mVITitle.setText("访客授权");

		mVsListView = (ListView) findViewById(R.id.visitor_listview);
		// The adapter is created only on the first call. It reads allDatas directly, so later
		// changes appear after notifyDataSetChanged.
		if (myVisitorAdapter == null) {
			myVisitorAdapter = new MyVisitorAdapter();
			mVsListView.setAdapter(myVisitorAdapter);
		} else {
			myVisitorAdapter.notifyDataSetChanged();
		}

		mNoVisitor = (TextView) findViewById(R.id.tv_novisitor);

	}

	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}

	public class MyVisitorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allDatas == null ? 0 : allDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return allDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row caches its four child views in a ViewHolder tag, and a
			// reused row reads them back.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.listiview_item_visitor, null);
				holder = new ViewHolder();
				holder.phoneTextView = (TextView) convertView
						.findViewById(R.id.tv_vsitem_phone);
				holder.timeTextView = (TextView) convertView
						.findViewById(R.id.tv_visitor_time);
				holder.impowerbtn = (Button) convertView
						.findViewById(R.id.btn_vsitem_impower);
				holder.refusebtn = (Button) convertView
						.findViewById(R.id.btn_vsitem_refuse);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// item is final so the click listeners below capture this row's visitor. The listeners
			// are set again on every bind, so a recycled row acts on the visitor it now shows.
			final VisitorDataDetail item = allDatas.get(position);
			holder.phoneTextView.setText(item.visitor_phone);
			holder.timeTextView.setText(item.visitor_time);
			// 授权
			holder.impowerbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					sendImpowerRequest(item.visitor_phone, position);
				}

				// Posts owner, visitor_id and whether_allow "1" to /whether/allow/.
				// IMPOWER_SUCCESS needs state 100 and code 200. A state other than 100, an empty
				// reply or bad JSON posts IMPOWER_LOSING, while state 100 with another code posts
				// no message.
				private void sendImpowerRequest(final String itemphone, int position) {
					if (isConnNet(context)) {
						new Thread() {

							@Override
							public void run() {
								String result = HttpPostHelper.download2("/whether/allow/",initAllowParams(itemphone));

								if (!StringHelper.isNullOrEmpty(result)) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										int state = jsonObject.optInt("state");
										int code = jsonObject.optInt("code");
										if (state == 100) {
											if (code == 200) {
												handler.sendEmptyMessage(IMPOWER_SUCCESS);
											}
										} else {
											handler.sendEmptyMessage(IMPOWER_LOSING);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(IMPOWER_LOSING);
									}
								} else {
									handler.sendEmptyMessage(IMPOWER_LOSING);
								}
							}

							private HashMap<String, Object> initAllowParams(String itemphone) {
								HashMap<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("owner", telephone);
								// The visitor's phone number is sent as visitor_id.
								paramsMap.put("visitor_id", itemphone);
								paramsMap.put("whether_allow", "1");
								return paramsMap;
							}
						}.start();
					} else {
						handler.sendEmptyMessage(Constants.NETWORK_ERROR);
					}

				}
			});

			holder.refusebtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					sendRefuseRequest(item.visitor_phone, position);
				}

				// Sends the same request with whether_allow "0". REFUSE_SUCCESS needs code 200 and
				// state 100. Only an empty reply or bad JSON posts REFUSE_LOSING; any other parsed
				// reply posts no message.
				private void sendRefuseRequest(final String itemphone,int position) {
					if (isConnNet(context)) {
						new Thread() {

							@Override
							public void run() {
								String result = HttpPostHelper.download2("/whether/allow/",initAllowParams(itemphone));
								Log.i("code拒绝授权", String.valueOf(result));
								if (!StringHelper.isNullOrEmpty(result)) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										int state = jsonObject.optInt("state");
										int code = jsonObject.optInt("code");
										if (code == 200) {
											if (state == 100) {
												handler.sendEmptyMessage(REFUSE_SUCCESS);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(REFUSE_LOSING);
									}
								} else {
									handler.sendEmptyMessage(REFUSE_LOSING);
								}
							}

							private HashMap<String, Object> initAllowParams(String itemphone) {
								HashMap<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("whether_allow", "0");
								paramsMap.put("visitor_id", itemphone);
								paramsMap.put("owner", telephone);
								return paramsMap;
							}
						}.start();
					} else {
						handler.sendEmptyMessage(Constants.NETWORK_ERROR);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds the four child views of one row so that getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		public TextView phoneTextView;
		public TextView timeTextView;
		public Button impowerbtn;
		public Button refusebtn;
	}
}
