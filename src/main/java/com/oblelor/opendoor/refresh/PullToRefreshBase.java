/*
 * Stacks a header, the subclass's scrollable view and a footer vertically, and turns vertical
 * drags into refresh or load-more gestures. Interception picks a direction once a drag passes the
 * touch slop at a ready edge. onTouchEvent then resizes the header or footer and, on release,
 * either calls the listener or collapses the layout. Callers end each operation with
 * onPullDownRefreshComplete or onPullUpRefreshComplete, from any thread. No new pull starts while
 * the header or the footer from getFooterLoadingLayout is REFRESHING.
 */
package com.oblelor.opendoor.refresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新、上拉加载的容器：竖排放头部、可刷新的View、底部
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * 刷新的回调
	 */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	// 拉动的阻力，手指移动2像素头部露出1像素
	private static final float OFFSET_RADIO = 2.0f;
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private OnRefreshListener<T> mRefreshListener;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	T mRefreshableView;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	/**
	 * When on, subclasses load more by scrolling, and drag-up loading is switched off.
	 */
	private boolean mScrollLoadEnabled = false;
	/**
	 * Minimum movement in pixels before a move counts as a drag, taken from the system
	 * configuration.
	 */
	private int mTouchSlop;
	private float mInitialY;
	private int mPullMode = PULL_NONE;
	/**
	 * Bound to the main looper so completion calls from other threads update views on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		// Called from the constructor, so subclass overrides run before the subclass's own fields
		// are initialised and must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		// Header and footer start at zero height; the content gets weight 1 and fills the
		// remaining space.
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Also sets both layouts to GONE, since setHeight hides a layout at 0.
		mHeaderLayout.setHeight(0);
		mFooterLayout.setHeight(0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 内容是否已到顶部，可以下拉 */
	protected abstract boolean isReadyForPullDown();

	/** 内容是否已到底部，可以上拉 */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	/**
	 * 显示加载状态的底部；滚动加载时子类换成列表里的底部
	 */
	protected LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public boolean isPullRefreshing() {
		return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	public boolean isPullLoading() {
		// Uses the overridable footer, so a scroll-loading footer's state counts too.
		return getFooterLoadingLayout().getState() == ILoadingLayout.State.REFRESHING;
	}

	/**
	 * 下拉刷新结束，可在任意线程调用
	 */
	public void onPullDownRefreshComplete() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				mHeaderLayout.setState(ILoadingLayout.State.RESET);
				mHeaderLayout.setHeight(0);
			}
		});
	}

	/**
	 * 上拉加载结束，可在任意线程调用
	 */
	public void onPullUpRefreshComplete() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				getFooterLoadingLayout().setState(ILoadingLayout.State.RESET);
				// Only the built-in footer is resized here; an overridden footer is reset but
				// keeps its height.
				mFooterLayout.setHeight(0);
			}
		});
	}

	private void runOnMain(Runnable runnable) {
		// Runs inline on the main thread, so the state is already RESET when the call returns
		// there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mHandler.post(runnable);
		}
	}

	/**
	 * 开始加载更多（上拉松手，或滚动加载时滚到底部）
	 */
	protected void startLoading() {
		// Drops a second load, or a load during a refresh, so operations never overlap.
		if (isPullRefreshing() || isPullLoading()) {
			return;
		}
		getFooterLoadingLayout().setState(ILoadingLayout.State.REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private void startRefreshing() {
		mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
		// Holds the header open at exactly its content height while refreshing.
		mHeaderLayout.setHeight(mHeaderLayout.getContentSize());
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Records the start point of each new gesture and clears any earlier direction.
			mInitialY = ev.getY();
			mPullMode = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// The direction is chosen once per gesture, and none is chosen while a refresh or load
			// is running.
			if (mPullMode == PULL_NONE && !isPullRefreshing() && !isPullLoading()) {
				float deltaY = ev.getY() - mInitialY;
				// Example: with a 16-pixel slop, a 20-pixel downward move at the top of the
				// content starts PULL_DOWN.
				if (deltaY > mTouchSlop && mPullRefreshEnabled && isReadyForPullDown()) {
					mPullMode = PULL_DOWN;
				} else if (deltaY < -mTouchSlop && mPullLoadEnabled && !mScrollLoadEnabled && isReadyForPullUp()) {
					mPullMode = PULL_UP;
				}
			}
			break;
		}
		// Once a direction is chosen, returning true takes the rest of the gesture away from the
		// child view.
		return mPullMode != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 子View没有处理按下事件时（如列表为空），由这里接着处理拉动
			mInitialY = ev.getY();
			mPullMode = PULL_NONE;
			// Claims the gesture only if some pull is enabled, so later events still arrive here.
			return mPullRefreshEnabled || mPullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			if (mPullMode == PULL_NONE) {
				// Picks a direction the same way as interception; until then moves are not
				// consumed.
				return onInterceptTouchEvent(ev);
			}
			// Measured from the touch-down point and halved: a 120-pixel drag opens the header 60
			// pixels, which with 60-pixel content gives scale 1.0 and RELEASE_TO_REFRESH.
			int offset = (int) ((ev.getY() - mInitialY) / OFFSET_RADIO);
			if (mPullMode == PULL_DOWN) {
				// Clamped at 0 so dragging back past the start point closes the header instead of
				// going negative.
				mHeaderLayout.setHeight(Math.max(0, offset));
				mHeaderLayout.onPull(Math.max(0, offset) / (float) mHeaderLayout.getContentSize());
			} else {
				// Pulling up gives a negative offset, so it is negated for the footer height.
				mFooterLayout.setHeight(Math.max(0, -offset));
				mFooterLayout.onPull(Math.max(0, -offset) / (float) mFooterLayout.getContentSize());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPullMode == PULL_DOWN) {
				// Only a pull that reached the full content height starts a refresh; a shorter one
				// snaps shut.
				if (mHeaderLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
					startRefreshing();
				} else {
					onPullDownRefreshComplete();
				}
			} else if (mPullMode == PULL_UP) {
				if (mFooterLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
					// Keeps the footer open at its content height while loading.
					mFooterLayout.setHeight(mFooterLayout.getContentSize());
					startLoading();
				} else {
					onPullUpRefreshComplete();
				}
			}
			boolean handled = mPullMode != PULL_NONE;
			// Reset so the next gesture chooses its direction afresh.
			mPullMode = PULL_NONE;
			return handled;
		}
		return false;
	}
}
