/*
 * Shows a pull-to-refresh neighbourhood circle feed. onCreateView inflates the page and a list
 * header, wires the views, fills the list with ten built-in sample posts through
 * ForumRecentCardAdapter, and then starts a fetch. Each fetch and each praise runs
 * HttpPostHelper.download2 on a new thread, reads the JSON state and code fields, and passes only
 * a message code to the handler, which updates views on its own thread. The handler moves temDatas
 * into allDatas, clearing allDatas first when isRefresh is set, and then ends the progress and
 * pull states whatever the outcome. Reloads come from pull-down, pull-up, the reload panel, and
 * onResume when the shared Constants.isRefreshCircle flag is set.
 */
package com.oblelor.opendoor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.oblelor.opendoor.base.BaseFragment;
import com.oblelor.opendoor.entity.Circle;
import com.oblelor.opendoor.entity.CirclePic;
import com.oblelor.opendoor.entity.CirclePraise;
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

/**
 * The fragment is its own refresh and click listener, so initView and onCreateView register it
 * with this for the pull callbacks and onClick below.
 */
public class NeighboorFragment extends BaseFragment implements
         PullToRefreshBase.OnRefreshListener<ListView>,
		View.OnClickListener {

	View view;
	private PullToRefreshListView storeRefreshList;
	private ListView storeListView;
	/**
	 * Formats the last-update label; a refresh at 14:05 on March 4 shows as 03-04 14:05. It is
	 * used only from setLastUpdateTime, which the handler calls.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private ImageLoader imageLoader;
	private ImageView send_circle;
	private View personcorcle;
	/**
	 * Sample posts shown by ForumRecentCardAdapter, filled once in initDatas.
	 */
	List<Circle> allNews = new ArrayList<Circle>();
	List<Circle> temNews = new ArrayList<Circle>();
	ForumRecentCardAdapter newsAdapter = null;
	View listviewHeadView;
	LinearLayout btn_person_layout;
	int pageNo = 1;
	/**
	 * Every reload trigger sets this, and the handler clears it only once a non-empty batch has
	 * replaced allDatas, so it stays set after empty or failed results.
	 */
	boolean isRefresh = false;
	ProgressBar progressBar;
	TextView progressTitle;
	View progressView;
	RelativeLayout reloadLayout;
	TextView reloadText;
	/**
	 * Index into images for the header avatar; this file leaves it at 0, so the first icon is
	 * used.
	 */
	int position = 0;
	TextView nickNameView;
	ImageView userHeadView;



	/**
	 * Seventeen local avatar drawables, indexed 0 to 16 by position.
	 */
	int[] images = { R.drawable.usericon01, R.drawable.usericon02,
			R.drawable.usericon03, R.drawable.usericon04, R.drawable.usericon05,
			R.drawable.usericon06, R.drawable.usericon07, R.drawable.usericon08,
			R.drawable.usericon09, R.drawable.usericon10, R.drawable.usericon11,
			R.drawable.usericon12, R.drawable.usericon13, R.drawable.usericon14,
			R.drawable.usericon15, R.drawable.usericon16, R.drawable.usericon17 };

	int userid = 0;
	String username;
	String community = "";
	String userIcon;

	List<YouLinCircle> allYous = new ArrayList<YouLinCircle>();
	List<YouLinCircle> temYous = new ArrayList<YouLinCircle>();

	/**
	 * allDatas holds the rows behind YouLinCircleAdapter; temDatas is the batch from the latest
	 * fetch, cleared on the worker thread when the server answers code 100, before the handler
	 * reads it.
	 */
	List<SmallData> allDatas=new ArrayList<SmallData>();
	List<SmallData> temDatas=new ArrayList<SmallData>();
	SmallData smallData=new SmallData();
	
	YouLinCircleAdapter youLinCircleAdapter=null;

	/**
	 * The first call attaches the adapter over allDatas; later calls only notify it that the list
	 * changed.
	 */
	private void showPlateSuccessView() {

		// The first rows create the adapter over allDatas; its praise and comment taps call back a
		// PersonCenterActivity, which this fragment has none of.
		if (youLinCircleAdapter == null) {
			youLinCircleAdapter = new YouLinCircleAdapter(getActivity(), allDatas, null);
			storeListView.setAdapter(youLinCircleAdapter);
			storeListView.addHeaderView(listviewHeadView);
		} else {
			youLinCircleAdapter.notifyDataSetChanged();
		}

		// Fewer than 10 rows is less than one page, so the load-more footer is dropped; 7 rows
		// removes it, 10 keeps it.
		if (youLinCircleAdapter.getCount() < 10) {
			storeRefreshList.removeFootView();
		}

	}

	/**
	 * 显示暂无数据
	 */
	private void showPlateNoData() {
		// With rows already shown, an empty result only means there is no more data, so the list
		// stays; with none, the list is hidden and the reload panel asks for a retry.
		if (allDatas!=null && allDatas.size() > 0) {
			storeListView.setVisibility(View.VISIBLE);
			// 如果不够一页显示
			if (allDatas.size() < 10) {
				storeRefreshList.removeFootView();
			}
			showToast("没有更多数据");
		} else {
			storeListView.setVisibility(View.GONE);
			showNoData("暂无数据，点击重新加载");

		}
	}

	/**
	 * The reload panel is clickable (see onClick), so this text doubles as a retry prompt.
	 */
	private void showNoData(String string) {
		reloadLayout.setVisibility(View.VISIBLE);
		reloadText.setText(string);
	}

	/**
	 * 设置上次刷新的标签
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		storeRefreshList.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero timestamp gives an empty label instead of the epoch date.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frament_neighboor, null, false);
		// The header must be inflated before initView, which looks its views up in it.
		listviewHeadView = inflater.inflate(R.layout.listview_header_neighboor,
				null, false);
		imageLoader = ImageLoader.getInstance();
		// 发布圈子
		send_circle = (ImageView) view.findViewById(R.id.btn_send_circles);
		send_circle.setOnClickListener(this);
		// initView must run before the lines below, since they use userHeadView, nickNameView and
		// the list view it finds.
		initView();
		username = getStringSharePreferences("settings",
				"username");
		userid = getIntSharePreferences("settings", "userid");
		community = getStringSharePreferences("settings",
				"community");
		userIcon = getStringSharePreferences("settings", "userhead");
		userHeadView.setOnClickListener(this);
		if (!StringHelper.isNullOrEmpty(getStringSharePreferences("settings", "username"))) {
			nickNameView.setText(getStringSharePreferences("settings", "username"));
		} 
		// Sample rows appear first; the fetch then reports through the handler, which hides the
		// progress view.
		initDatas();
		sendPublishCircleReq();
		return view;
	}

	/**
	 * Builds ten identical sample posts, each with four praise names (one per j value) and three
	 * copies of one picture URL, then binds them and the header to the list.
	 */
	private void initDatas() {
		for (int i = 0; i < 10; i++) {
			Circle cc = new Circle();
			List<CirclePraise> praises = new ArrayList<CirclePraise>();
			List<CirclePic> pics=new ArrayList<CirclePic>();
			cc.setCircle_user_head("http://pic.yesky.com/imagelist/07/03/1769316_2073.jpg");
			cc.setCircle_user_name("张三");
			cc.setCircle_is_praised("0");
			cc.setCircle_publish_time("2016-01-04");
			cc.setCircle_content("今天太刁了");
			for (int j = 0; j < 4; j++) {
				if (j == 0) {
					CirclePraise circlePraise = new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小王");
					praises.add(circlePraise);
				}
				else if (j == 1) {
					CirclePraise circlePraise = new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小周");
					praises.add(circlePraise);
				}
				else if (j == 2) {
					CirclePraise circlePraise = new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小赵");
					praises.add(circlePraise);
				}
				else if (j == 3) {
					CirclePraise circlePraise = new CirclePraise();
					circlePraise.setPraise_user_id("0");
					circlePraise.setPraise_user_name("小吴");
					praises.add(circlePraise);
				}
			}
			cc.setPraises(praises);
			for(int k=0;k<3;k++){
				CirclePic circlePic=new CirclePic();
				circlePic.setCircle_pic("http://www.pp3.cn/uploads/allimg/111116/11021321R-4.jpg");
				pics.add(circlePic);
			}
			cc.setPics(pics);
			allNews.add(cc);
		}
		
		newsAdapter = new ForumRecentCardAdapter(getActivity(),allNews);
		
		storeListView.setAdapter(newsAdapter);
		storeListView.addHeaderView(listviewHeadView);
	}

	private void initView() {
		btn_person_layout = (LinearLayout) listviewHeadView.findViewById(R.id.btn_person_layout);
		btn_person_layout.setOnClickListener(this);
		userHeadView = (ImageView) listviewHeadView.findViewById(R.id.user_head);
		nickNameView = (TextView) listviewHeadView.findViewById(R.id.user_nickname);
		storeRefreshList = (PullToRefreshListView) view
				.findViewById(R.id.listview_circles);
		// Pull-up loading is on but scroll-to-bottom auto-loading is off, so more data comes only
		// from an explicit pull.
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
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True once the last item is on screen; first 5, visible 6 and total 11 give 11 ==
				// 11, so the footer is removed.
				if (visibleItemCount + firstVisibleItem == totalItemCount) {
					storeRefreshList.removeFootView();
				}

			}
		});
		progressView = view.findViewById(R.id.error_layout);
		// The progress view starts visible and is hidden by the handler after any result.
		progressView.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) progressView.findViewById(R.id.error_progress);
		progressTitle = (TextView) progressView.findViewById(R.id.error_tip_tv);
		reloadLayout = (RelativeLayout) view.findViewById(R.id.layout_reload);
		reloadText = (TextView) view.findViewById(R.id.reload_text);
		reloadLayout.setOnClickListener(this);
	}

	/**
	 * 发送获取圈子请求
	 */
	private void sendPublishCircleReq() {
		// Without a connection, NETWORK_ERROR is queued at once and no thread starts.
		if (isConnNet(this)) {
			new Thread() {
				public void run() {
					// The call blocks, so it runs on a new thread; an empty or null reply counts
					// as a failure.
					String stringResponse = HttpPostHelper
							.download2("/youlin/list/",
									initReqParams());
					if (StringHelper.isNullOrEmpty(stringResponse)) {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					} else {
						try {
							JSONObject jsonObject = new JSONObject(stringResponse);
							// optInt gives 0 for a missing or non-numeric field, so a reply
							// without state falls to the failure branch.
							int state = jsonObject.optInt("state");
							if (state == 200) {
								int code = jsonObject.optInt("code");
								// With state 200, codes other than 100 and 101 send no message, so
								// the handler's reset of the progress view and the pull states
								// does not run.
								if (code == 100) {
									// temDatas is emptied before the success message so the
									// handler does not append the previous batch again.
									if (temDatas != null ) {
										temDatas.clear();
									}
									handler.sendEmptyMessage(Constants.REQUEST_SUCCESS);
								} else if (code == 101) {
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
					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * The list request sends only the community read from settings; no page number is included.
	 */
	private HashMap<String, Object> initReqParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("community", community);
		return params;
	}

	int youlinid;

	/**
	 * Stores the row position as youlinid, which initPraiseParams reads later on the worker
	 * thread, so a second call made before that thread runs replaces the id that is sent.
	 */
	public void invokePraise(int position) {
		youlinid = position;
		sendPraiseReq();
	}

	/**
	 * 发送点赞请求
	 */
	private void sendPraiseReq() {
		if (isConnNet(this)) {
			new Thread() {
				public void run() {
					String stringResponse = HttpPostHelper.download2("/praise/", initPraiseParams());
					if (StringHelper.isNullOrEmpty(stringResponse)) {
						handler.sendEmptyMessage(PRAISE_FAILED);
					} else {
						try {
							JSONObject jsonObject = new JSONObject(stringResponse);
							int state = jsonObject.optInt("state");
							if (state == 200) {
								int code = jsonObject.optInt("code");
								if (code == 100) {
									handler.sendEmptyMessage(PRAISE_SUCCESS);
								} else if (code == 101) {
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

					}
				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	/**
	 * These message codes share the handler's switch with the Constants request codes, so they
	 * must not equal any of them.
	 */
	public static final int PRAISE_SUCCESS = 501;
	public static final int PRAISE_FAILED = 502;
	private HashMap<String, Object> initPraiseParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("youlinid", youlinid);
		return params;
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the fragment;
	 * the worker threads post here so that all view changes happen on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 点赞请求成功
			case PRAISE_SUCCESS:
				// youLinCircleAdapter is set when the first rows are shown, before a row can be praised.
				youLinCircleAdapter.updatePraiseWidget();
				break;
			// 点赞请求失败
			case PRAISE_FAILED:
				showToast("点赞失败");
				break;
			// 获取圈子请求成功
			case Constants.REQUEST_SUCCESS:
				// A non-empty batch replaces allDatas when isRefresh is set and is appended
				// otherwise; with 10 rows shown, a batch of 5 leaves 5 rows after a refresh or 15
				// otherwise.
				if (temDatas != null && temDatas.size() > 0) {
					if (isRefresh) {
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

			// 获取圈子请求失败
			case Constants.REQUEST_FAILED:
				// Failures keep existing rows visible and only show a toast; with no rows, the
				// reload panel is shown instead.
				if (allDatas!=null && allDatas.size() > 0) {
					showToast("请求数据失败，点击可重新加载");
				} else {
					showNoData("请求数据失败，点击可重新加载");
				}
				break;
			// 网络错误
			case Constants.NETWORK_ERROR:
				if (allDatas!=null && allDatas.size() > 0) {
					showToast("网络不是很好，请稍后再试");
				} else {
					showNoData("网络不是很好，请稍后再试");
				}
				break;
			}
			// Runs after every message, praise ones included, so the progress view hides and both
			// pull directions are re-enabled and completed whatever the outcome.
			progressView.setVisibility(View.GONE);
			setLastUpdateTime();
			storeRefreshList.setPullLoadEnabled(true);
			storeRefreshList.setPullRefreshEnabled(true);
			storeRefreshList.onPullDownRefreshComplete();
			storeRefreshList.onPullUpRefreshComplete();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_head:
			openActivity(PersonCircleActivity.class);
			break;
		case R.id.layout_reload:
			// The request only queues its reply, so the handler runs after the two visibility
			// changes below and hides the progress view again, even when there is no network.
			isRefresh = true;
			sendPublishCircleReq();
			reloadLayout.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_send_circles:
			openActivity(SendImageCircleActivity.class);
			break;
		case R.id.btn_person_layout:
			openActivity(PersonCircleActivity.class);
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		isRefresh = true;
		sendPublishCircleReq();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up also sets isRefresh, so a non-empty result replaces the shown rows, as pull-down
		// does, rather than appending to them.
		isRefresh = true;
		sendPublishCircleReq();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 1.获取用户名
		username = getStringSharePreferences("settings", "username");
		System.out.println(username);
		// The nickname is re-read on every resume, so a name changed on another screen shows here.
		if (!StringHelper.isNullOrEmpty(getStringSharePreferences("settings", "username"))) {
			nickNameView.setText(getStringSharePreferences("settings", "username"));
		} 
		// 2.获取用户的头像
		if (Constants.isUpdateCircleHead) {
			// isUpdateCircleHead is a shared static flag; clearing it after use resets the avatar
			// once per change.
			userHeadView.setImageResource(images[position]);
			Constants.isUpdateCircleHead = false;
		}
		// 跳转到本栏目，刷新数据
		if (Constants.isRefreshCircle) {
			// With no rows yet, the progress view replaces any reload panel during the fetch;
			// otherwise the existing rows stay visible.
			if (allDatas.size() == 0) {
				progressView.setVisibility(View.VISIBLE);
				reloadLayout.setVisibility(View.GONE);
			}
			isRefresh = true;
			sendPublishCircleReq();
			// Clearing the flag after starting the fetch keeps later resumes from fetching again
			// until it is set again.
			Constants.isRefreshCircle = false;
		}
	}
}
