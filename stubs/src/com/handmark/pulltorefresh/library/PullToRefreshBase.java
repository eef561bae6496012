// Stand-in for the PullToRefresh library (not served as a jar): a vertical layout holding a refresh
// indicator above a frame with the refreshable view. A finger pull down from the top (when the view
// is ready for it) or setRefreshing() enters the refreshing state and calls the OnRefreshListener;
// onRefreshComplete() leaves it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final float FRICTION = 2.0f;
	private static final int PULL_THRESHOLD_DP = 64;

	private final T refreshableView;
	private final FrameLayout refreshableViewWrapper;
	private final ProgressBar indicator;
	private final int touchSlop;
	private final int pullThreshold;

	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing = false;
	private boolean showViewWhileRefreshing = true;

	private float touchStartX;
	private float touchStartY;
	private boolean pulling = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		// A bare spinning ProgressBar, unlike the library's header layout with its pull, release
		// and refreshing labels and image.
		indicator = new ProgressBar(context);
		indicator.setIndeterminate(true);
		indicator.setVisibility(View.GONE);
		LayoutParams indicatorLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorLp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(indicator, indicatorLp);

		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		                                                                             FrameLayout.LayoutParams.MATCH_PARENT));
		addView(refreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A fixed 64 dp, e.g. 128 px at density 2, unlike the library, which starts a refresh once
		// the pull passes its header's height.
		pullThreshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down starts a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	protected FrameLayout getRefreshableViewWrapper() {
		return refreshableViewWrapper;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/** Whether the indicator is shown while refreshing. */
	public final void setShowViewWhileRefreshing(boolean showView) {
		showViewWhileRefreshing = showView;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * Enters the refreshing state and calls the OnRefreshListener, unless already refreshing. As in
	 * the library, the flag only says whether to scroll to the indicator, which here is always in view.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (!refreshing) {
			refreshing = true;
			if (showViewWhileRefreshing) {
				indicator.setVisibility(View.VISIBLE);
			}
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh(this);
			}
		}
	}

	public final void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			indicator.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = ev.getX();
			touchStartY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - touchStartY;
			if (!refreshing && dy > touchSlop && dy > Math.abs(ev.getX() - touchStartX) && isReadyForPull()) {
				pulling = true;
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing below took the touch: follow it if a pull may start here.
			touchStartX = ev.getX();
			touchStartY = ev.getY();
			pulling = !refreshing && isReadyForPull();
			return pulling;
		case MotionEvent.ACTION_MOVE:
			if (pulling) {
				refreshableViewWrapper.setTranslationY(pullDistance(ev));
			}
			return pulling;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				refreshableViewWrapper.animate().translationY(0);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(ev) >= pullThreshold) {
					setRefreshing(false);
				}
				return true;
			}
			return false;
		}
		return pulling;
	}

	private float pullDistance(MotionEvent ev) {
		return Math.max(0, ev.getY() - touchStartY) / FRICTION;
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}
}
