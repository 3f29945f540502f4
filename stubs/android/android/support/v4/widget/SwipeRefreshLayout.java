/*
 * Stand-in for the support-library view that support-v4 r7 lacks: a frame around a list that
 * calls its listener when pulled down while enabled, and shows a bar while refreshing.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;
	private final Paint paint = new Paint();

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(0xFF33B5E5);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * This stub applies only the first color, to a flat bar. The library's view cycles its spinner
	 * through all the given colors.
	 */
	public void setColorSchemeResources(int... colorResIds) {
		if (colorResIds.length > 0) {
			paint.setColor(getResources().getColor(colorResIds[0]));
		}
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isEnabled() && !refreshing
				&& ev.getY() - downY > getHeight() / 5) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && isEnabled() && !refreshing) {
			setRefreshing(true);
			if (listener != null) {
				listener.onRefresh();
			}
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing) {
			canvas.drawRect(0, 0, getWidth(), 8, paint);
		}
	}
}
