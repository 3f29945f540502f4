/*
 * Shows a neighbour-circle feed in a pull-to-refresh list, with liking and commenting on posts.
 * onCreate wires the views and reads the logged-in user's name, id, community and head image from
 * the "settings" preferences. It fills the list with ten locally built sample posts, then requests
 * the real feed on a background thread. Worker threads for the feed, like and comment requests
 * only post message codes. The handler runs on the main thread and updates allDatas, the list and
 * the status views. The adapter calls back into invokePraise and invokeComment, which store the
 * target post id in fields that the request threads read.
 */
package com.oblelor.opendoor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.PersonCircleActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.SendImageCircleActivity;
import com.oblelor.opendoor.adapter.ForumRecentCardAdapter;
import com.oblelor.opendoor.adapter.YouLinCircleAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.Circle;
import com.oblelor.opendoor.entity.CirclePic;
import com.oblelor.opendoor.entity.CirclePraise;
import com.oblelor.opendoor.entity.PinLun;
import com.oblelor.opendoor.entity.PraiseData;
import com.oblelor.opendoor.entity.SmallData;
import com.oblelor.opendoor.entity.YouLinCircle;
import com.oblelor.opendoor.refresh.PullToRefreshBase;
import com.oblelor.opendoor.refresh.PullToRefreshListView;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterActivity extends BaseActivity implements View.OnClickListener , PullToRefreshBase.OnRefreshListener<ListView>{
	private PullToRefreshListView storeRefreshList;
	private ListView storeListView;
	/**
	 * Used only by setLastUpdateTime, so the refresh label shows month-day and hour:minute of the
	 * last handled message.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	ImageView userHeadView;
	TextView nickNameView;
	View listviewHeadView;
	private EditText commentEdit;
	private LinearLayout commentLinear;
	private Button commentButton;
	LinearLayout btn_person_layout;
	View view;
	List<Circle> allNews = new ArrayList<Circle>();
	List<Circle> temNews = new ArrayList<Circle>();
	ForumRecentCardAdapter newsAdapter = null;
	int pageNo = 1;
	boolean isRefresh = false;
	private View personcorcle;
	int position = 0;
	/**
	 * Built-in head images; onResume indexes this with the stored "position" preference, so that
	 * value must lie from 0 to 16. Index 0 is the fallback when no head image URL is stored.
	 */
	int[] images = {R.drawable.usericon01,R.drawable.usericon02,R.drawable.usericon03,R.drawable.usericon04,R.drawable.usericon05,
			R.drawable.usericon06,R.drawable.usericon07,R.drawable.usericon08,R.drawable.usericon09,R.drawable.usericon10,R.drawable.usericon11,
			R.drawable.usericon12,R.drawable.usericon13,R.drawable.usericon14,R.drawable.usericon15,R.drawable.usericon16,
			R.drawable.usericon17};
	private ImageView send_circle;
	private TextView titleNeigh;
	int userid = 0;
	String username;
	String userIcon;
	
	//发布信息--刷新界面
	List<YouLinCircle> allYous = new ArrayList<YouLinCircle>();
	List<YouLinCircle> temYous = new ArrayList<YouLinCircle>();
	/**
	 * Every message code here shares one switch in the handler with the Constants codes, so all of
	 * them must be distinct, or the switch will not compile.
	 */
	private final int REQUEST_SUCCESSS = 200;
	public static final int PRAISE_SUCCESS = 501;
	public static final int PRAISE_SUCCESSS = 503;
	public static final int PRAISE_FAILED = 502;

	public static final int REQUEST_SUCCESSS_PINGLUN = 504;
	List<PinLun> parseList = new ArrayList<PinLun>();
	List<PinLun> temList = new ArrayList<PinLun>();
	List<PraiseData> praiseData = new ArrayList<PraiseData>();
	/**
	 * allDatas is the list the YouLinCircleAdapter shows. temDatas holds the last page parsed by
	 * the feed thread and is copied into allDatas on the main thread.
	 */
	List<SmallData> allDatas = new ArrayList<SmallData>();
	List<SmallData> temDatas = new ArrayList<SmallData>();
	SmallData smallData = new SmallData();
	PinLun pinlun = new PinLun();
	PraiseData praiseDatas = new PraiseData();
	View progressView;
    ProgressBar progressBar;
    RelativeLayout reloadLayout;
	TextView reloadText;
	@SuppressWarnings("unused")
	private ImageButton iv_comment2;
	@SuppressWarnings("unused")
	private ListView  lv_comm;
	@SuppressWarnings("unused")
	private ImageView iv_comment;
	@SuppressWarnings("unused")
	private View view2;
	TextView progressTitle;
	private int commentYoulinId;
	private String commentContent;
	private int getylId2;
	int youlinid;
	YouLinCircleAdapter youLinCircleAdapter = null;
	String community = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frament_neighboor);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The header must be inflated before initView, which looks up the head image, nickname and
		// person-layout views inside it.
		listviewHeadView = View.inflate(context,R.layout.listview_header_neighboor, null);
		initView();	
		//获取登陆了的用户是谁
		username = getStringSharePreferences("settings", "username");
		userid = getIntSharePreferences("settings", "userid");
		community = getStringSharePreferences("settings", "community");
		userIcon = getStringSharePreferences("settings","userhead");
		userHeadView.setOnClickListener(this);
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		commentLinear = (LinearLayout) findViewById(R.id.commentLinear);
		commentButton = (Button) findViewById(R.id.commentButton);
		commentButton.setOnClickListener(this);
		personcorcle = View.inflate(context, R.layout.layout_top_return, null);
		send_circle = (ImageView)findViewById(R.id.btn_send_circles);
		titleNeigh = (TextView) findViewById(R.id.title);
		titleNeigh.setText("友邻圈");
		send_circle.setOnClickListener(this);
		titleNeigh.setVisibility(View.VISIBLE);
		send_circle.setVisibility(View.VISIBLE);
		// An empty stored URL falls back to the first built-in drawable; otherwise Universal Image
		// Loader fetches and sets the image asynchronously.
		if(userIcon.equals("")){
			userHeadView.setImageResource(images[0]);
		}else {
			ImageLoader.getInstance().displayImage(userIcon, userHeadView);
		}
		if(!StringHelper.isNullOrEmpty(getStringSharePreferences("settings", "username"))){
			nickNameView.setText(getStringSharePreferences("settings", "username"));
		}
		/**初始化数据*/
		initDatas();
		/**加载更多数据*/
		sendPublishCircleReq();
	}
	/**
	 * 点击返回退出进入个人中心页面
	 * @param view
	 */
	public void finishAc(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}	
	/**
	 * 点击返回进入个人中心页面
	 * @param view
	 */
	public void returnperson(View view) {
		finish();
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}	
	/**
	 * Builds ten identical sample posts, each with four like entries and three pictures. The four
	 * branches of the inner loop differ only in the liker's name, so each post always gets the
	 * same four likes in the same order.
	 */
	private void initDatas(){
		for(int i=0;i<10;i++){
			Circle circle = new Circle();
			List<CirclePraise> praises =new ArrayList<>();
			List<CirclePic> pics =new ArrayList<>();
			circle.setCircle_user_head("http://pic.yesky.com/imagelist/07/03/1769316_2073.jpg");
			circle.setCircle_user_name("张三");
			circle.setCircle_is_praised("0");
			circle.setCircle_publish_time("2016-01-04");
			circle.setCircle_content("今天太刁了");
			for(int j =0;j<4;j++){
				if(j==0){
					CirclePraise circlePraise =new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小王");
					praises.add(circlePraise);
				}else if(j==1){
					CirclePraise circlePraise =new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小周");
					praises.add(circlePraise);
				}else if(j==2){
					CirclePraise circlePraise =new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小赵");
					praises.add(circlePraise);
				}else if(j==3){
					CirclePraise circlePraise =new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小吴");
					praises.add(circlePraise);
				}
			}
			circle.setPraises(praises);
			for(int k = 0;k<3;k++){
				CirclePic circlePic =new CirclePic();
				circlePic.setCircle_pic("http://www.pp3.cn/uploads/allimg/111116/11021321R-4.jpg");
				pics.add(circlePic);
			}
			circle.setPics(pics);
			allNews.add(circle);
		}
		newsAdapter = new ForumRecentCardAdapter(context, allNews);
		storeListView.setAdapter(newsAdapter);
	}
	private void initView(){
		btn_person_layout = (LinearLayout)listviewHeadView.findViewById(R.id.btn_person_layout);
		btn_person_layout.setOnClickListener(this);
		userHeadView = (ImageView)listviewHeadView.findViewById(R.id.user_head);
		nickNameView = (TextView)listviewHeadView.findViewById(R.id.user_nickname);
		storeRefreshList = (PullToRefreshListView) findViewById(R.id.listview_circles);
		// Pull-up loading is on and automatic loading on scroll is off, so more data is fetched
		// only when the user drags past the end.
		storeRefreshList.setPullLoadEnabled(true);
		storeRefreshList.setScrollLoadEnabled(false);
		storeListView = storeRefreshList.getRefreshableView();
		storeListView.setDivider(getResources().getDrawable(R.color.line_color));
		storeListView.setDividerHeight(2);
		storeListView.setVerticalScrollBarEnabled(false);
		storeRefreshList.setOnRefreshListener(this);
		storeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state hides the comment bar that invokeComment opened.
				commentLinear.setVisibility(View.GONE);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen, for example first visible 5 plus 5 visible
				// equals 10 total; the footer is then removed.
				if(firstVisibleItem+visibleItemCount==totalItemCount){
					storeRefreshList.removeFootView();
				}
			}
		});
		//加载数据
		progressView = findViewById(R.id.error_layout);
		// The progress view stays visible until the handler finishes handling its first message.
		progressView.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) progressView
				.findViewById(R.id.error_progress);
		progressTitle = (TextView) progressView
				.findViewById(R.id.error_tip_tv);
		//无数据
		reloadLayout = (RelativeLayout) findViewById(R.id.layout_reload);
		
		reloadText = (TextView) findViewById(R.id.reload_text);
		reloadLayout.setOnClickListener(this);
	
	
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views that the worker threads must not.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case REQUEST_SUCCESSS:
				// parseList is checked here, not temDatas, so this branch depends on whatever has
				// filled parseList.
				if (parseList != null && parseList.size() > 0) {
					showPlateSuccessView();
				} else {
					showToast("没有更多数据");
					showPlateNoData();
				}
				break;
			case PRAISE_SUCCESS:
				// A confirmed like redraws the like widgets, which invokePraise has already
				// updated once before the request returned.
				youLinCircleAdapter.updatePraiseWidget();
				break;
			case PRAISE_FAILED:
				showToast("点赞失败");
				break;
			case PRAISE_SUCCESSS:
				showPlateSuccessView();
				break;
			case REQUEST_SUCCESSS_PINGLUN:
				showToast("评论成功");
				break;
				
			case Constants.REQUEST_SUCCESS:
				if (temDatas != null && temDatas.size() > 0) {
					// A refresh clears the shown list before appending so the new page replaces
					// the old one; onPullUpToRefresh also sets isRefresh, so a pull-up replaces
					// the list too.
					if(isRefresh){
						allDatas.clear();
						isRefresh = false;
					}
					allDatas.addAll(temDatas);
					showPlateSuccessView();
				} else {
					showToast("没有更多数据");
					showPlateNoData();
				}
				break;
				
			case Constants.REQUEST_FAILED:
				// When posts are already shown, a failure only raises a toast; on an empty list
				// the reload layout is shown instead, so a tap can retry.
				if (allDatas != null && allDatas.size() > 0) {
					showToast("请求数据失败，点击可重新加载");
				} else {
					showNoData("请求数据失败，点击可重新加载");
				}
				break;
			case Constants.NETWORK_ERROR:
				if (allDatas != null && allDatas.size() > 0) {
					showToast("网络不是很好，请稍后再试");
				} else {
					showNoData("网络不是很好，请稍后再试");
				}
				break;
			}
			// Runs after every message, including like and comment results: it hides the progress
			// view, stamps the update time and ends both pull gestures, so the list accepts new
			// pulls.
			progressView.setVisibility(View.GONE);
			setLastUpdateTime();
			storeRefreshList.setPullLoadEnabled(true);
			storeRefreshList.setPullRefreshEnabled(true);
			storeRefreshList.onPullDownRefreshComplete();
			storeRefreshList.onPullUpRefreshComplete();
		}
	};
	private void showPlateSuccessView() {
		// On the first success the adapter is built over allDatas itself, so later addAll calls
		// only need notifyDataSetChanged. The header is attached on this path only, so it is added
		// once.
		if(youLinCircleAdapter == null){
			youLinCircleAdapter = new  YouLinCircleAdapter (context, allDatas,this);
			storeListView.setAdapter(youLinCircleAdapter);
			storeListView.addHeaderView(listviewHeadView);
		}else{
			youLinCircleAdapter.notifyDataSetChanged();
		}
		// Fewer than ten rows is taken as the last page, so the load-more footer is dropped.
		if(youLinCircleAdapter.getCount() < 10){
			storeRefreshList.removeFootView();
		}
	}
	
	private void showPlateNoData() {
		// With nothing new but posts already shown, the list stays visible; with no posts at all,
		// it is hidden in favour of the reload message.
		if (allDatas != null && allDatas.size() > 0) {
			storeListView.setVisibility(View.VISIBLE);
			if(allDatas.size()<10){
				storeRefreshList.removeFootView();
			}
			showToast("没有更多数据");
		} else {
			storeListView.setVisibility(View.GONE);
			showNoData("暂无数据，点击重新加载");
		}
	}
	private void showNoData(String text){
		reloadLayout.setVisibility(View.VISIBLE);
		reloadText.setText(text);
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		storeRefreshList.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero gives an empty label; the current time passed by setLastUpdateTime is never zero.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	/**
	 * 发送朋友圈请求
	 */
	private void sendPublishCircleReq() {
		// Without a connection, no thread is started and NETWORK_ERROR goes straight to the
		// handler.
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/youlin/list/",initReqParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// "state" is the outer status and "code" the result inside it; only
							// state 200 with code 100 counts as success. optInt yields 0 for a
							// missing key, which falls into the failure branches.
							int code = jsonObject.optInt("state");
							System.out.println(result);//直接打印服务器返回的全部信息
							if(code == 200){//状态信息
								System.out.println("友邻圈的数据" + result);
								int resultCode = jsonObject.optInt("code");
								if(resultCode == 100){
									if (temDatas != null) {
										temDatas.clear();
									}
									// The parsed page replaces the temDatas reference from the
									// worker thread. A state 200 reply with a code other than 100
									// or 101 sends no message, so the handler's cleanup does not
									// run for that request.
									temDatas = smallData.toParseList(result);							
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								}else if(resultCode == 101){
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							}else if(code == 404){
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}else{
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
	/**
	 * 封装请求参数列表
	 */
	private HashMap<String, Object> initReqParams() {
		// Only the community read from preferences in onCreate is sent, so the feed covers that
		// community alone.
		HashMap<String, Object> paramsMap =new HashMap<String, Object>();
		paramsMap.put("community", community);
	   return paramsMap; 
	}
	/**
	 * 封装请求参数列表--评论
	 */
	private HashMap<String, Object> initPinglun() {
		// commentYoulinId comes from invokeComment and commentContent from the comment button's
		// click, so both must be set before sendPingLun starts its thread.
		HashMap<String, Object> paramsMap =new HashMap<String, Object>();
		paramsMap.put("youlinid", commentYoulinId);
		System.out.println("评论" + commentYoulinId);
		paramsMap.put("comment_userid", userid);
		System.out.println("评论" + userid);
		paramsMap.put("comment_content", commentContent);
		
		System.out.println("评论" + pinlun);
	   return paramsMap; 
	}
	public void invokePraise(int youlinid) {
		// The id is kept in a field because initPraiseParams reads it later on the worker thread.
		// youLinCircleAdapter must already exist, since updatePraiseWidget is called on it right
		// away.
		this.youlinid = youlinid;
		sendPraiseReq();
		youLinCircleAdapter.updatePraiseWidget();
	}
	
	/**
	 * Remembers which post is being commented on; initPinglun sends commentYoulinId when the comment
	 * button is pressed. The bar is shown and the keyboard opened after focus is requested.
	 */
	public void invokeComment(int youlinid){
		commentYoulinId = youlinid;
		// Clearing the text drops any draft left from a comment on a different post.
		commentEdit.setText("");
		commentEdit.setFocusable(true);
		commentEdit.setFocusableInTouchMode(true);
		commentEdit.requestFocus();
		commentLinear.setVisibility(View.VISIBLE);
		onFocusChange(true);
	}
	/**
	 * 点赞处理
	 */
	private void sendPraiseReq() {
		// Same request pattern as the feed, but any failure reports PRAISE_FAILED, which shows a
		// toast and leaves the list as it is.
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					String result = HttpPostHelper.download2("/praise/",initPraiseParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							System.out.println("点赞" + result);
							int code = jsonObject.optInt("state");
							if(code == 200){//状态信息
								int resultCode = jsonObject.optInt("code");
								if(resultCode == 100){
									handler.sendEmptyMessage(PRAISE_SUCCESS);
								}else if(resultCode == 101){
									handler.sendEmptyMessage(PRAISE_FAILED);
								}
							}else if(code == 404){
								handler.sendEmptyMessage(PRAISE_FAILED);
							}else{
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
	 * 点赞请求参数
	 */
	private HashMap<String, Object> initPraiseParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// youlinid is the last value stored by invokePraise and userid is the logged-in user read
		// in onCreate.
		paramsMap.put("youlinid",youlinid);
		paramsMap.put("praise_uid",userid);
		return paramsMap;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) { 
		case R.id.user_head:
			openActivity(PersonCircleActivity.class);
			break;
		case R.id.layout_reload:
			// Reload marks a refresh so the handler replaces the list, then swaps the reload
			// layout back to the progress view until the handler answers.
			isRefresh = true;
			sendPublishCircleReq();
			reloadLayout.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			break;
		case R.id.commentButton:
			// Trimmed, so input made only of spaces counts as empty and is not sent. The value is
			// stored in a field for initPinglun to read on the request thread.
			commentContent = commentEdit.getText().toString().trim();
			if(StringHelper.isNullOrEmpty(commentContent)){
				showToast("请输入评论内容");
			}else{
				commentEdit.setText("");
				// The bar is hidden and the keyboard closed before the request starts, so the
				// screen does not wait on the network.
				commentLinear.setVisibility(View.GONE);
				onFocusChange(false);
				sendPingLun();
			}
				
			break;
		case R.id.btn_send_circles:
			openActivity(SendImageCircleActivity.class);
			break;
		case R.id.btn_person_layout:
			// Both the head image and the header's person layout open the same activity.
			openActivity(PersonCircleActivity.class);
		}
		
		
	}
	/**
	 * 打开键盘
	 * @param hasFocus
	 */
	private void onFocusChange(boolean hasFocus){
		// Copied into a final local so the delayed Runnable can read it.
		final boolean isFocus = hasFocus;
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				if(isFocus) {
					// toggleSoftInput flips the keyboard's state rather than forcing it open, so
					// this relies on the keyboard being closed when invokeComment runs.
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				} 
			}
		}, 100);
	}
	private void sendPingLun() {
		if (isConnNet(this)) {
			new Thread() {
				@Override
				public void run() {
					// Sends the post id, the user id and the trimmed text built by initPinglun.
					String result = HttpPostHelper.download2("/comment/",initPinglun());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("state");
							if(code == 200){//状态信息
								int resultCode = jsonObject.optInt("code");
								if(resultCode == 100){
									System.out.println(result);
									handler.sendEmptyMessage(REQUEST_SUCCESSS_PINGLUN);
								}else if(resultCode == 101){
									// Comment failures reuse REQUEST_FAILED, so they show the
									// feed's failure toast, or its reload layout when no posts are
									// shown.
									handler.sendEmptyMessage(Constants.REQUEST_FAILED);
								}
							}else if(code == 404){
								handler.sendEmptyMessage(Constants.REQUEST_FAILED);
							}else{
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
	@Override
	public void onResume(){
		// Rereads the name each time the screen returns, so a change made on another screen shows
		// here.
		super.onResume();
		username = getStringSharePreferences("settings", "username");
		if(!StringHelper.isNullOrEmpty(getStringSharePreferences("settings", "username"))){
			nickNameView.setText(getStringSharePreferences("settings", "username"));
		}
		/**
		 * 1.修改头像位置
		 */
		if(Constants.isUpdateCircleHead){
			position = getIntSharePreferences("settings", "position");
			// The stored position picks one of the 17 built-in images and replaces any head image
			// loaded from a URL.
			userHeadView.setImageResource(images[position]);
			Constants.isUpdateCircleHead = false;
		}
		/**
		 * 2.发布了信息
		 */
		if(Constants.isRefreshCircle){	
			// With nothing shown yet, the spinner replaces the reload layout while the new request
			// runs.
			if(allDatas.size() == 0){
				progressView.setVisibility(View.VISIBLE);
				reloadLayout.setVisibility(View.GONE);
			}
			isRefresh = true;
			sendPublishCircleReq();
			Constants.isRefreshCircle = false;
		}
	
	}	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// A pull-down marks a refresh so the handler clears allDatas before adding the new page.
		isRefresh = true;
		sendPublishCircleReq();
	}
	/**
	 * 加载更多
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Sends the same request with the same community parameter as a pull-down; no page number
		// is passed.
		isRefresh = true;
		sendPublishCircleReq();
	}
}
