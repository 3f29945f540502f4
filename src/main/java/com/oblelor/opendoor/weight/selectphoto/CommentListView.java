/*
 * A LinearLayout set to vertical in the chained constructors, so rows added later stack from top
 * to bottom.
 */
package com.oblelor.opendoor.weight.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 一条动态下的评论列表，每条评论一行（由 CircleAdapter 加入）。
 */
public class CommentListView extends LinearLayout {

	public CommentListView(Context context) {
		this(context, null);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
