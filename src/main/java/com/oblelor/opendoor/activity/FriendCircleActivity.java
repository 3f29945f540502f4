/*
 * Shows a scrollable feed of neighbourhood posts with their likes and comments, and lets the user
 * like, comment on and reply to them. Each server call runs on its own new thread and reports back
 * only by posting codes to the handler, which runs on the UI thread. The feed request's JSON array
 * is turned into CircleItem objects by setData and handed to CircleAdapter. A successful like or
 * comment triggers a fresh fetch of the whole feed. The comment input bar is shown through
 * updateEditTextBodyVisible, which stores the target and measures row sizes, and a global layout
 * listener uses those sizes to scroll the list above the keyboard.
 */
package com.oblelor.opendoor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelor.opendoor.MainActivity;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.adapter.CircleAdapter;
import com.oblelor.opendoor.base.BaseActivity;
import com.oblelor.opendoor.entity.CircleItem;
import com.oblelor.opendoor.entity.CommentConfig;
import com.oblelor.opendoor.entity.CommentItem;
import com.oblelor.opendoor.entity.FavortItem;
import com.oblelor.opendoor.entity.User;
import com.oblelor.opendoor.friendcircle.CirclePresenter;
import com.oblelor.opendoor.friendcircle.ICircleView;
import com.oblelor.opendoor.friendcircle.SwpipeListViewOnScrollListener;
import com.oblelor.opendoor.utils.CommonUtils;
import com.oblelor.opendoor.util.Constants;
import com.oblelor.opendoor.util.HttpPostHelper;
import com.oblelor.opendoor.util.StringHelper;
import com.oblelor.opendoor.weight.selectphoto.CommentListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendCircleActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, ICircleView, View.OnClickListener {
	protected static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Message code posted when a like request gets state 100 and code 200; the handler reloads the
	 * feed for it.
	 */
	public static final int THUMBS_SUCCESS = 100;
	// Not 101 or 102: the list request sends those for its state-500 replies.
	public static final int COMMENT_SUCCESS = 103;
	private TextView mTitle;
	private ImageView mAddFriendMsg;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mCircleLv;
	private LinearLayout mEditTextBody;
	private ImageView sendIv;
	private EditText mEditText;
	/**
	 * Root view height, refreshed by the layout listener only when the keyboard height changes; it
	 * feeds getListviewOffset.
	 */
	private int mScreenHeight;
	private int mEditTextBodyHeight;
	/**
	 * Height of the row being commented on, plus the visible header rows when it is the first
	 * post; set by measureCircleItemHighAndCommentItemOffset.
	 */
	private int mSelectCircleItemH;
	/**
	 * For a reply, the distance from the bottom of the chosen comment view down to the bottom of
	 * its post row.
	 */
	private int mSelectCommentItemOffset;
	/**
	 * Last keyboard height seen on a layout pass; a new pass with the same value is ignored, so
	 * the list is repositioned only when it changes.
	 */
	private int mCurrentKeyboardH;
	private CirclePresenter mPresenter;
	private CircleAdapter mAdapter;
	/**
	 * Target of the comment being typed; it is null after the send button hides the bar, and the
	 * layout listener scrolls only while it is set.
	 */
	private CommentConfig mCommentConfig;
	/**
	 * Read from the "settings" preferences in onCreate and sent with every request.
	 */
	private String phone, community, mName;
	/**
	 * Trimmed text of the comment box, set when send is tapped; initCommentParams reads this field
	 * rather than a parameter.
	 */
	private String content;
	/**
	 * Serialized data array of the last successful feed reply, written on the worker thread.
	 */
	String circleListJson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_circle);
		mPresenter = new CirclePresenter(this);
		// The preferences must be read before sendCircleRequest, because its parameters are built
		// from these fields.
		phone = getStringSharePreferences("settings", "loginName");
		community = getStringSharePreferences("settings", "community");
		mName = getStringSharePreferences("settings", "username");
		initView();
		sendCircleRequest();
	}

	/**
	 * Fetches the feed on a new thread. REQUEST_SUCCESS carries the data array as a JSON string,
	 * and REQUEST_FAILED covers an empty reply or bad JSON. When offline, NETWORK_ERROR is posted
	 * straight from the calling thread.
	 */
	private void sendCircleRequest() {
		if (isConnNet(this)) {
			new Thread() {
				private int state, code;

				public void run() {
					String result = HttpPostHelper
							.download2("/get/personal/like/list/",
									initLoginParams());
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							state = jsonObject.optInt("state");
							code = jsonObject.optInt("code");
							// Both state 100 and code 200 are needed. Any other pair falls to the
							// check below, and pairs other than 500/101 and 500/102 post no
							// message at all.
							if (state == 100 && code == 200) {
								// getJSONArray throws when "data" is missing or not an array; that
								// lands in the catch and reports REQUEST_FAILED.
								circleListJson = jsonObject.getJSONArray("data")
										.toString();
								Message message = new Message();
								message.obj = circleListJson;
								message.what = Constants.REQUEST_SUCCESS;
								handler.sendMessage(message);
							}
							if (state == 500) {
								if (code == 101) {
									handler.sendEmptyMessage(101);
								} else if (code == 102) {
									handler.sendEmptyMessage(102);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					} else {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}

				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initLoginParams() {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("phone", phone);
		paramsMap.put("community_name", community);
		// The page index is fixed at "1".
		paramsMap.put("pageindex", "1");
		return paramsMap;
	}

	@SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
	private void initView() {
		mTitle = (TextView) findViewById(R.id.title_right);
		mAddFriendMsg = (ImageView) this.findViewById(R.id.iv_add);
		mTitle.setText("友邻圈");
		mAddFriendMsg.setOnClickListener(this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) this
				.findViewById(R.id.mRefreshLayout);
		mCircleLv = (ListView) this.findViewById(R.id.circleLv);
		mCircleLv.setOnScrollListener(new SwpipeListViewOnScrollListener(
				mSwipeRefreshLayout));
		// A touch while the input bar is showing hides the bar and consumes that event, so it does
		// not reach the list. Otherwise the touch passes through to normal scrolling.
		mCircleLv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (mEditTextBody.getVisibility() == View.VISIBLE) {
					mEditTextBody.setVisibility(View.GONE);
					consumed = true;
				}
				return consumed;
			}
		});
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// The adapter gets the presenter and these callbacks, so its row buttons can open the
		// input bar and start like or comment requests.
		mAdapter = new CircleAdapter(this);
		mAdapter.setCirclePresenter(mPresenter);
		mCircleLv.setAdapter(mAdapter);
		mAdapter.setOnCallBack(new CircleAdapter.CallBean() {
			@Override
			public void onCallBeanThumbs(String post_id, String d_post_id,
					String flag) {
				// A null flag and a flag of "1" both send like_state "0"; any other flag value
				// sends nothing.
				if (flag == null) {
					sendThumbsRequest(post_id, d_post_id, "0");
				} else if (flag.equals("1")) {
					sendThumbsRequest(post_id, d_post_id, "0");
				}
			}

			@Override
			public void OnCallBeanComment(String d_post_id,
					String d_comment_name, String m_post_id) {
				sendCommentRequest(d_post_id, d_comment_name, m_post_id);
			}
		});
		mEditTextBody = (LinearLayout) findViewById(R.id.editTextBodyLl);
		mEditText = (EditText) findViewById(R.id.circleEt);
		sendIv = (ImageView) findViewById(R.id.sendIv);
		sendIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or whitespace-only text shows a toast and returns before the bar is
				// hidden, so the user can keep typing. Otherwise the presenter gets the comment,
				// and the bar and keyboard close with a null config.
				if (mPresenter != null) {
					content = mEditText.getText().toString().trim();
					if (TextUtils.isEmpty(content)) {
						Toast.makeText(FriendCircleActivity.this,
								"评论内容不能为空...", Toast.LENGTH_SHORT).show();
						return;
					}
					mPresenter.addComment(content, mCommentConfig);
				}
				updateEditTextBodyVisible(View.GONE, null);
			}
		});
		// Must run after mEditTextBody is assigned, because the layout listener reads its height.
		setViewTreeObserver();
	}

	/**
	 * Posts to /put/comment/ on a new thread. Success posts COMMENT_SUCCESS, which reloads the
	 * feed; a parsed reply with any other state or code posts nothing.
	 */
	private void sendCommentRequest(final String post_id,
			final String name, final String m_post_id) {
		if (isConnNet(this)) {
			new Thread() {

				public void run() {
					String result = HttpPostHelper
							.download2("/put/comment/",
									initCommentParams(post_id, name, m_post_id));
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							if (state == 100 && code == 200) {
								handler.sendEmptyMessage(COMMENT_SUCCESS);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					} else {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}

				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initCommentParams(String post_id,
			String name, String m_post_id) {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// The caller's post_id is sent as m_post_id, and d_post_id is always "0".
		paramsMap.put("m_post_id", post_id);
		paramsMap.put("d_post_id", "0");
		paramsMap.put("comment_user_id", phone);
		paramsMap.put("comment_user_name", mName);
		paramsMap.put("d_comment_name", name);
		paramsMap.put("community_name", community);
		if (content != null) {
			paramsMap.put("comment_content", content);
		}
		return paramsMap;
	}

	/**
	 * Same thread-and-handler pattern as the feed request, against /like/, and the raw reply is
	 * logged first.
	 */
	private void sendThumbsRequest(final String id, final String d_post_id,
			final String likeState) {
		if (isConnNet(this)) {
			new Thread() {

				public void run() {
					String result = HttpPostHelper
							.download2("/like/",
									initThumbsParams(id, d_post_id, likeState));
					Log.i("code2" + "0", String.valueOf(result));
					if (!StringHelper.isNullOrEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							int state = jsonObject.optInt("state");
							int code = jsonObject.optInt("code");
							if (state == 100 && code == 200) {
								handler.sendEmptyMessage(THUMBS_SUCCESS);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(Constants.REQUEST_FAILED);
						}
					} else {
						handler.sendEmptyMessage(Constants.REQUEST_FAILED);
					}

				};
			}.start();
		} else {
			handler.sendEmptyMessage(Constants.NETWORK_ERROR);
		}
	}

	private HashMap<String, Object> initThumbsParams(String id, String d_post_id,
			String likeState) {
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		// The liker is identified by the stored phone and username; like_state carries the value
		// chosen in onCallBeanThumbs.
		paramsMap.put("like_personal_id", phone);
		paramsMap.put("community_name", community);
		paramsMap.put("m_post_id", id);
		paramsMap.put("name", mName);
		paramsMap.put("like_state", likeState);
		return paramsMap;
	}

	/**
	 * Created with the activity on the main thread, so worker threads post here and all view
	 * updates happen on the UI thread. Every message, including codes that match no case, ends
	 * with dismissLoadingDialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case THUMBS_SUCCESS:
				// The notify only redraws the data already held; the reloaded list arrives later
				// as REQUEST_SUCCESS.
				sendCircleRequest();
				mAdapter.notifyDataSetChanged();
				break;
			case COMMENT_SUCCESS:
				sendCircleRequest();
				mAdapter.notifyDataSetChanged();
				break;
			case Constants.REQUEST_SUCCESS:
				// setData parses the array, and loadData replaces the adapter's list with the
				// result.
				loadData(setData((String) msg.obj));
				break;
			case Constants.REQUEST_FAILED:
				showToast("请求异常，稍后请重试");
				break;
			case Constants.NETWORK_ERROR:
				showToast("请检查您的网络");
			default:
				break;
			}
			dismissLoadingDialog();
		}

	};

	/**
	 * Detects the keyboard from the visible window frame. For example, with screen 1920, status
	 * bar 75 and frame bottom 1100, keyboardH is 1920 - (1100 - 75) = 895. With no keyboard the
	 * frame bottom is 1920, and keyboardH equals the status bar height.
	 */
	private void setViewTreeObserver() {
		final ViewTreeObserver swipeRefreshLayoutVTO = mSwipeRefreshLayout
				.getViewTreeObserver();
		swipeRefreshLayoutVTO
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						mSwipeRefreshLayout.getWindowVisibleDisplayFrame(r);
						int statusBarH = getStatusBarHeight();// 状态栏高度
						int screenH = mSwipeRefreshLayout.getRootView()
								.getHeight();
						// Pinning top to the status bar height gives every pass the same baseline,
						// so the keyboard height compares consistently.
						if (r.top != statusBarH) {
							// r.top以状态栏高度为准
							r.top = statusBarH;
						}
						int keyboardH = screenH - (r.bottom - r.top);
						Log.d(TAG, "screenH＝ " + screenH + " &keyboardH = "
								+ keyboardH + " &r.bottom=" + r.bottom
								+ " &top=" + r.top + " &statusBarH="
								+ statusBarH);

						if (keyboardH == mCurrentKeyboardH) {// 有变化时才处理
							return;
						}

						mCurrentKeyboardH = keyboardH;
						mScreenHeight = screenH;// 应用屏幕的高度
						// Read here, after layout, so the bar's real measured height is used.
						mEditTextBodyHeight = mEditTextBody.getHeight();

						// 偏移listview
						if (mCircleLv != null && mCommentConfig != null) {
							// Nonzero positions are shifted past the header rows, but position 0
							// stays 0. The list then scrolls to the first child, header included,
							// which is why the measurement adds header heights for that case.
							int position = mCommentConfig.circlePosition;
							if (position != 0)
								position += mCircleLv.getHeaderViewsCount();
							mCircleLv.setSelectionFromTop(position,
									getListviewOffset(mCommentConfig));
						}
					}
				});
	}

	/**
	 * 获取状态栏高度
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		// Looks up the platform dimen by name; when it is not found, the height stays 0.
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * On a JSONException the items parsed so far are still returned, and the item being built is
	 * dropped. A post without a like or comment array gets none.
	 */
	public List<CircleItem> setData(String data) {
		List<CircleItem> circleItems = new ArrayList<CircleItem>();
		try {
			JSONArray jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				CircleItem circleItem = new CircleItem();
				User user;
				circleItem.setType("2");
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String content = jsonObject.optString("content_text");
				String usericon = jsonObject.optString("usericon");
				String name = jsonObject.optString("name");
				String post_id = jsonObject.optString("post_id");
				if (usericon == null || usericon.equals("")) {
					usericon = "";
				}
				// Every poster and liker gets the fixed user id "123"; only name and icon come
				// from the reply.
				user = new User("123", name, usericon);
				circleItem.setUser(user);
				JSONArray comments = jsonObject.optJSONArray("comment");
				String content_img = jsonObject.optString("content_image");
				// Splitting on commas gives one photo per entry. "a.jpg,b.jpg" yields two, while a
				// missing or empty content_image yields a single empty string.
				String[] images = content_img.split(",");
				ArrayList<FavortItem> favortItems = new ArrayList<FavortItem>();
				JSONArray favortitem = jsonObject.optJSONArray("like");
				for (int j = 0; favortitem != null && j < favortitem.length(); j++) {
					FavortItem favortItem = new FavortItem();
					JSONObject js = favortitem.getJSONObject(j);
					String like_personal_id = js.optString("like_personal_id");
					String favortitemname = js.optString("name");
					String state = js.optString("state");
					favortItem.setUser(new User("123", favortitemname, ""));
					// like_personal_id becomes the favour id that update2DeleteFavort matches
					// against.
					favortItem.setId(like_personal_id);
					favortItem.setLike_state(state);
					favortItems.add(favortItem);
				}
				List<CommentItem> commentItems = new ArrayList<CommentItem>();
				for (int x = 0; comments != null && x < comments.length(); x++) {
					CommentItem commentItem = new CommentItem();
					JSONObject js = comments.getJSONObject(x);
					commentItem.setComment_content(js
							.optString("comment_content"));
					commentItem.setComment_id(js.optString("comment_id"));
					// d_comment_id is the key update2DeleteComment matches, not comment_id.
					commentItem.setD_comment_id(js.optString("d_comment_id"));
					commentItem
							.setD_comment_name(js.optString("d_comment_name"));
					commentItem.setComment_name(js.optString("comment_name"));
					commentItem.setM_comment_id(js.optString("m_comment_id"));
					commentItem.setM_post_id(js.optString("m_post_id"));
					commentItems.add(commentItem);
				}
				circleItem.setId(jsonObject.optString("post_id"));
				circleItem.setContent(jsonObject.optString("content_text"));
				circleItem.setCreateTime(jsonObject.optString("create_time"));
				circleItem.setType("2");
				ArrayList<String> photos = new ArrayList<String>();

				circleItem.setFavorters(favortItems);
				circleItem.setComments(commentItems);
				for (int z = 0; z < (images.length); z++) {
					photos.add(images[z]);
				}
				circleItem.setPhotos(photos);
				circleItems.add(circleItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return circleItems;
	}

	/**
	 * Replaces the adapter's whole list rather than merging, then redraws.
	 */
	private void loadData(List<CircleItem> datas) {
		Log.i("code传递数据", datas.toString());
		mAdapter.setDatas(datas);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press while the input bar is showing only hides it and reports the key as
		// handled. Repeats, other keys, or a hidden bar go to the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& mEditTextBody != null
				&& mEditTextBody.getVisibility() == View.VISIBLE) {
			mEditTextBody.setVisibility(View.GONE);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void update2DeleteCircle(String circleId) {
		List<CircleItem> circleItems = mAdapter.getDatas();
		for (int i = 0; i < circleItems.size(); i++) {
			if (circleId.equals(circleItems.get(i).getId())) {
				circleItems.remove(i);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public void update2AddFavorite(int circlePosition, FavortItem addItem) {
	}

	@Override
	public void update2DeleteFavort(int circlePosition, String favortId) {
		List<CircleItem> datas = mAdapter.getDatas();
		List<FavortItem> items = datas.get(circlePosition).getFavorters();
		for (int i = 0; i < items.size(); i++) {
			// favortId is matched against the id that setData filled from like_personal_id; only
			// the first match is removed.
			if (favortId.equals(items.get(i).getId())) {
				items.remove(i);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public void update2AddComment(int circlePosition, CommentItem addItem) {
		// A null item leaves the adapter data untouched. In both cases the box is then cleared and
		// refilled with the text held in content.
		if (addItem != null) {
			List<CircleItem> datas = mAdapter.getDatas();
			datas.get(circlePosition).getComments().add(addItem);
			mAdapter.notifyDataSetChanged();
		}
		mEditText.setText("");
		mEditText.setText(content);

	}

	@Override
	public void update2DeleteComment(int circlePosition, String commentId) {
		List<CircleItem> datas = mAdapter.getDatas();
		List<CommentItem> items = datas.get(circlePosition).getComments();
		for (int i = 0; i < items.size(); i++) {
			// Comments are matched on d_comment_id, and only the first match is removed.
			if (commentId.equals(items.get(i).getD_comment_id())) {
				items.remove(i);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * @param visibility
	 * @param commentConfig
	 *            评论信息配置
	 */
	@Override
	public void updateEditTextBodyVisible(int visibility,
			CommentConfig commentConfig) {
		// The config is stored before the keyboard opens, because the layout pass that the
		// keyboard triggers reads it to scroll the list. VISIBLE focuses the box and opens the
		// keyboard, GONE closes it, and other values only change the bar.
		mCommentConfig = commentConfig;
		mEditTextBody.setVisibility(visibility);
		measureCircleItemHighAndCommentItemOffset(commentConfig);
		if (View.VISIBLE == visibility) {
			mEditText.requestFocus();
			CommonUtils.showSoftInput(mEditText.getContext(), mEditText);
		} else if (View.GONE == visibility) {
			CommonUtils.hideSoftInput(mEditText.getContext(), mEditText);
		}

	}

	/**
	 * Gives the top offset that puts the row's bottom just above the input bar. For example,
	 * screen 1920, row 400, keyboard 800 and bar 120 give 600. A reply adds the comment offset,
	 * e.g. 150 for 750, so the chosen comment lines up with the bar instead.
	 */
	private int getListviewOffset(CommentConfig commentConfig) {
		if (commentConfig == null)
			return 0;
		// 这里如果你的listview上面还有其它占高度的控件，则需要减去该控件高度，listview的headview除外。
		int listviewOffset = mScreenHeight - mSelectCircleItemH
				- mCurrentKeyboardH - mEditTextBodyHeight;
		if (commentConfig.commentType == CommentConfig.Type.REPLY) {
			listviewOffset = listviewOffset + mSelectCommentItemOffset;
		}
		return listviewOffset;
	}

	/**
	 * 测量偏移量
	 * 
	 * @param commentConfig
	 */
	private void measureCircleItemHighAndCommentItemOffset(
			CommentConfig commentConfig) {
		if (commentConfig == null)
			return;

		// The child index is post position plus headers minus first visible; post 5 with 1 header
		// and first visible 3 gives child 3. A row that is off-screen gives null and leaves the
		// earlier height in place.
		int headViewCount = mCircleLv.getHeaderViewsCount();
		int firstPosition = mCircleLv.getFirstVisiblePosition();
		// 只能返回当前可见区域（列表可滚动）的子项
		View selectCircleItem = mCircleLv.getChildAt(commentConfig.circlePosition
				+ headViewCount - firstPosition);
		if (selectCircleItem != null) {
			mSelectCircleItemH = selectCircleItem.getHeight();
			// When the first post is the target and header rows are still on screen, their heights
			// are added so the offset covers them too.
			if (headViewCount > 0
					&& firstPosition < headViewCount
					&& commentConfig.circlePosition == 0) {

				for (int i = firstPosition; i < headViewCount; i++) {
					mSelectCircleItemH += mCircleLv.getChildAt(i).getHeight();
				}
			}
		}

		if (commentConfig.commentType == CommentConfig.Type.REPLY) {
			CommentListView commentLv = (CommentListView) selectCircleItem
					.findViewById(R.id.commentList);
			if (commentLv != null) {
				// 找到要回复的评论view,计算出该view距离所属动态底部的距离
				View selectCommentItem = commentLv
						.getChildAt(commentConfig.commentPosition);
				if (selectCommentItem != null) {
					// 选择的commentItem距选择的CircleItem底部的距离
					mSelectCommentItemOffset = 0;
					View parentView = selectCommentItem;
					do {
						int subItemBottom = parentView.getBottom();
						parentView = (View) parentView.getParent();
						if (parentView != null) {
							mSelectCommentItemOffset += (parentView
									.getHeight() - subItemBottom);
						}
					} while (parentView != null && parentView != selectCircleItem);
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// The pull gesture only keeps the spinner for two seconds and then clears it; no feed
		// request is made here.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 2000L);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.iv_add:
			// Opens the image-post screen, passing flags value 1 through setFlags.
			Intent intent = new Intent(this, SendImageCircleActivity.class);
			intent.setFlags(1);
			startActivity(intent);
			break;
		}
	}

	public void finishAc(View view) {
		finish();
		// Must follow finish so the left-slide transition applies to this exit.
		overridePendingTransition(R.anim.finish_left_in, R.anim.finish_left_out);
	}
}
