/*
 * Enables the SwipeRefreshLayout only while the list shows its first item with that item's top at
 * or below the top padding. A downward drag therefore scrolls the list back up first.
 */
package com.oblelor.opendoor.friendcircle;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;

/**
 * 列表滚到顶部时才允许下拉刷新，否则下拉只滚动列表。
 */
public class SwpipeListViewOnScrollListener implements AbsListView.OnScrollListener {

    private SwipeRefreshLayout mSwipeView;

    public SwpipeListViewOnScrollListener(SwipeRefreshLayout swipeView) {
        this.mSwipeView = swipeView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // 空列表也算在顶部
        View firstView = view.getChildAt(0);
        // A partly scrolled first item has its top above the padding, which keeps refresh off.
        boolean atTop = firstVisibleItem == 0
                && (firstView == null || firstView.getTop() >= view.getPaddingTop());
        mSwipeView.setEnabled(atTop);
    }
}
