/*
 * Wraps a ListView in the pull-to-refresh base and tells the base when the list sits at its top or
 * bottom, so a pull may start there. It can also add a footer that calls startLoading when
 * scrolling stops or flings at the end of the list. The footer exists only while scroll loading is
 * enabled, and getFooterLoadingLayout hands it to the base. The view registers itself as the
 * list's scroll listener, and that is how the end-of-list check runs.
 */
package com.oblelor.opendoor.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉或滚动加载的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	/** 滚动加载时加在列表末尾的底部 */
	private LoadingLayout mLoadMoreLayout;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// 不传attrs，以免ListView与本View同id
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		// With no adapter, no items or no laid-out rows, the list counts as already at the top, so
		// a pull down can start at once.
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// The list is at the top only when row 0 is visible and its top edge is not above the top
		// padding, that is, not partly scrolled off.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// Once a footer is added, ListView's getAdapter returns a wrapping adapter whose count
		// includes the footer, so the footer must be fully shown too.
		int lastIndex = adapter.getCount() - 1;
		return listView.getLastVisiblePosition() >= lastIndex
				&& listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		if (scrollLoadEnabled) {
			if (mLoadMoreLayout == null) {
				mLoadMoreLayout = new LoadingLayout(getContext(), false);
				// The footer is added only once and is not selectable; a second enable call finds
				// mLoadMoreLayout already set and adds nothing.
				getRefreshableView().addFooterView(mLoadMoreLayout, null, false);
			}
		} else {
			removeFootView();
		}
	}

	/**
	 * 去掉列表末尾的加载更多，可重复调用
	 */
	public void removeFootView() {
		if (mLoadMoreLayout != null) {
			getRefreshableView().removeFooterView(mLoadMoreLayout);
			mLoadMoreLayout = null;
		}
	}

	@Override
	protected LoadingLayout getFooterLoadingLayout() {
		return mLoadMoreLayout != null ? mLoadMoreLayout : super.getFooterLoadingLayout();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动加载：滚动停下或快速滑动时，最后一行已露出就加载更多
		if (isScrollLoadEnabled() && mLoadMoreLayout != null
				&& (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& view.getLastVisiblePosition() >= view.getCount() - 1) {
			// For example, with 20 rows plus the footer the count is 21, so the load starts once
			// position 20 is visible.
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
