/*
 * Serves as the header or footer of PullToRefreshBase. The outer frame grows with the drag, while
 * the inner content keeps its layout height and is pinned to the edge next to the list. setState
 * picks the hint and progress visibility, onPull turns a drag ratio into a pull or release state,
 * and setHeight resizes the frame and hides it at 0.
 */
package com.oblelor.opendoor.refresh;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblelor.opendoor.R;

/**
 * 下拉刷新的头部或上拉加载的底部，高度随拉动的距离变化，内容固定高度
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private boolean isHeader;
	private View mContent;
	private View mProgress;
	private TextView mHint;
	private TextView mTime;
	private State mState = State.NONE;

	public LoadingLayout(Context context, boolean isHeader) {
		super(context);
		this.isHeader = isHeader;
		LayoutInflater.from(context).inflate(isHeader ? R.layout.pull_to_refresh_header
				: R.layout.pull_to_refresh_footer, this, true);
		mContent = findViewById(R.id.pull_to_refresh_content);
		// 头部从底边露出，底部从顶边露出
		((FrameLayout.LayoutParams) mContent.getLayoutParams()).gravity = isHeader ? Gravity.BOTTOM : Gravity.TOP;
		mProgress = findViewById(R.id.pull_to_refresh_progress);
		mHint = (TextView) findViewById(R.id.pull_to_refresh_hint);
		mTime = (TextView) findViewById(R.id.pull_to_refresh_time);
		// RESET falls to the default case, which shows the idle pull hint with no progress.
		setState(State.RESET);
	}

	@Override
	public int getContentSize() {
		// Read from layout params, so the content layout must declare a fixed height; wrap_content
		// or match_parent would give a negative size.
		return mContent.getLayoutParams().height;
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	public void setState(State state) {
		mState = state;
		mProgress.setVisibility(state == State.REFRESHING || state == State.LOADING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			mHint.setText(isHeader ? "松开后刷新" : "松开后加载更多");
			break;
		case REFRESHING:
		case LOADING:
			mHint.setText("正在加载...");
			break;
		case NO_MORE_DATA:
			mHint.setText("没有更多数据了");
			break;
		default:
			mHint.setText(isHeader ? "下拉可以刷新" : "上拉可以加载更多");
			break;
		}
	}

	@Override
	public void onPull(float scale) {
		// Ignored during a refresh so a drag cannot overwrite the running state. Scale 1.0 means
		// the whole content is visible, for example 60 of 60 pixels.
		if (mState != State.REFRESHING) {
			setState(scale >= 1 ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
		}
	}

	/**
	 * 设置露出的高度，0 时隐藏
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Params are null before the view is added to a parent, and then only the visibility
		// changes.
		if (params != null) {
			params.height = height;
			setLayoutParams(params);
		}
		setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		if (mTime != null) {
			mTime.setText("最后更新：" + label);
			mTime.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}
	}
}
