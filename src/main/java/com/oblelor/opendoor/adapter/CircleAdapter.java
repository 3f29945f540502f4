/*
 * Renders each friend-circle post as one list row: author, text, a grid of photo thumbnails, time,
 * a like button, the likers and the comments. Taps on like, comment and a comment row go to the
 * CirclePresenter. That presenter must be set through setCirclePresenter before any tap, and
 * setCirclePresenter also registers this adapter with it. The CallBean given to setOnCallBack is
 * only stored here and handed out by getOnCallBack. Each getView rebuilds the photo grid and
 * comment list from scratch, so recycled rows carry no stale children.
 */
package com.oblelor.opendoor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblelor.opendoor.R;
import com.oblelor.opendoor.activity.MainTainImagePagerActivity;
import com.oblelor.opendoor.entity.CircleItem;
import com.oblelor.opendoor.entity.CommentConfig;
import com.oblelor.opendoor.entity.CommentItem;
import com.oblelor.opendoor.entity.FavortItem;
import com.oblelor.opendoor.friendcircle.CirclePresenter;
import com.oblelor.opendoor.util.StringHelper;
import com.oblelor.opendoor.weight.selectphoto.CommentListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 友邻圈列表：每行是发帖人、内容、图片、时间、赞和评论。点赞和评论经 CirclePresenter 交给
 * FriendCircleActivity 的 CallBean 发到服务器。
 */
public class CircleAdapter extends BaseAdapter {

	/**
	 * 由 FriendCircleActivity 实现，把赞和评论发到服务器。
	 */
	public interface CallBean {
		void onCallBeanThumbs(String post_id, String d_post_id, String flag);

		void OnCallBeanComment(String d_post_id, String d_comment_name,
				String m_post_id);
	}

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts empty so getCount works before setDatas; setDatas keeps the caller's list itself, not
	 * a copy.
	 */
	private List<CircleItem> datas = new ArrayList<CircleItem>();
	private CirclePresenter mPresenter;
	private CallBean callBean;

	public CircleAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setCirclePresenter(CirclePresenter presenter) {
		this.mPresenter = presenter;
		presenter.setCircleAdapter(this);
	}

	public void setOnCallBack(CallBean callBean) {
		this.callBean = callBean;
	}

	public CallBean getOnCallBack() {
		return callBean;
	}

	public void setDatas(List<CircleItem> datas) {
		this.datas = datas;
	}

	public List<CircleItem> getDatas() {
		return datas;
	}

	/**
	 * 当前用户（settings/loginName）对这条动态的赞的状态，没赞过为 null。
	 */
	public String getLikeState(CircleItem item) {
		// The first liker whose id equals the stored login name decides the result; favorters must
		// be non-null or the loop throws NullPointerException.
		String phone = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(
				"loginName", "");
		for (FavortItem favortItem : item.getFavorters()) {
			if (phone.equals(favortItem.getId())) {
				return favortItem.getLike_state();
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one; every view below is reset for this position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_circle_item, parent,
					false);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.tv_circle_name);
		TextView contentTv = (TextView) convertView
				.findViewById(R.id.tv_circle_content);
		LinearLayout photosLl = (LinearLayout) convertView
				.findViewById(R.id.ll_circle_photos);
		TextView timeTv = (TextView) convertView.findViewById(R.id.tv_circle_time);
		TextView likeTv = (TextView) convertView.findViewById(R.id.tv_circle_like);
		TextView commentTv = (TextView) convertView
				.findViewById(R.id.tv_circle_comment);
		TextView favortTv = (TextView) convertView
				.findViewById(R.id.tv_circle_favort);
		CommentListView commentList = (CommentListView) convertView
				.findViewById(R.id.commentList);

		CircleItem item = datas.get(position);
		nameTv.setText(item.getUser().getName());
		contentTv.setText(item.getContent());
		timeTv.setText(item.getCreateTime());

		// 图片每行三张；没有图片时 content_image 拆出来的是空串，跳过
		final ArrayList<String> photos = new ArrayList<String>();
		for (String url : item.getPhotos()) {
			if (!StringHelper.isNullOrEmpty(url)) {
				photos.add(url);
			}
		}
		photosLl.removeAllViews();
		// Thumbnails are 80dp square: on a density-2.0 screen size is 160 pixels.
		int size = (int) (80 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout rowLl = null;
		for (int i = 0; i < photos.size(); i++) {
			// Starts a new row at indexes 0, 3, 6 and so on, so five photos give rows of three and
			// two.
			if (i % 3 == 0) {
				rowLl = new LinearLayout(mContext);
				photosLl.addView(rowLl);
			}
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,
					size);
			params.setMargins(0, 4, 4, 0);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			rowLl.addView(imageView, params);
			ImageLoader.getInstance().displayImage(photos.get(i), imageView);
			// Copied into a final local so each click listener keeps its own index.
			final int photoPosition = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							MainTainImagePagerActivity.class);
					// Both extras carry the same URL list; there is no separate thumbnail list.
					intent.putStringArrayListExtra("imageSmall", photos);
					intent.putStringArrayListExtra("imageBig", photos);
					intent.putExtra("position", photoPosition);
					mContext.startActivity(intent);
				}
			});
		}
		photosLl.setVisibility(photos.size() > 0 ? View.VISIBLE : View.GONE);

		// 赞过（状态不是 "1"）的再点不再发送，FriendCircleActivity 也只在 null 或 "1" 时发送
		String likeState = getLikeState(item);
		likeTv.setText(likeState == null || likeState.equals("1") ? "赞" : "已赞");
		likeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPresenter.addFavort(position);
			}
		});

		// Joins liker names with a full-width comma: likers A and B give "赞：A，B". With no likers
		// the line is hidden.
		StringBuilder names = new StringBuilder();
		for (FavortItem favortItem : item.getFavorters()) {
			if (names.length() > 0) {
				names.append("，");
			}
			names.append(favortItem.getUser().getName());
		}
		favortTv.setText("赞：" + names);
		favortTv.setVisibility(names.length() > 0 ? View.VISIBLE : View.GONE);

		commentTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A PUBLIC config sets only the post position; commentPosition stays at its
				// default 0.
				CommentConfig config = new CommentConfig();
				config.circlePosition = position;
				config.commentType = CommentConfig.Type.PUBLIC;
				mPresenter.showEditTextBody(config);
			}
		});

		// 每条评论一行，点一行就回复这条评论
		commentList.removeAllViews();
		List<CommentItem> comments = item.getComments();
		for (int i = 0; i < comments.size(); i++) {
			CommentItem comment = comments.get(i);
			// Inflated against commentList for layout params but not attached, because addView
			// below adds it; the layout's root must be a TextView.
			TextView rowTv = (TextView) mInflater.inflate(
					R.layout.adapter_circle_comment_item, commentList, false);
			String text = comment.getComment_name();
			// Reply rows read "name 回复 target：content"; plain comments leave out the reply part.
			if (!StringHelper.isNullOrEmpty(comment.getD_comment_name())) {
				text += " 回复 " + comment.getD_comment_name();
			}
			rowTv.setText(text + "：" + comment.getComment_content());
			final int commentPosition = i;
			rowTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommentConfig config = new CommentConfig();
					config.circlePosition = position;
					// REPLY also records the tapped comment's index within this post's comments.
					config.commentPosition = commentPosition;
					config.commentType = CommentConfig.Type.REPLY;
					mPresenter.showEditTextBody(config);
				}
			});
			commentList.addView(rowTv);
		}
		commentList.setVisibility(comments.size() > 0 ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
