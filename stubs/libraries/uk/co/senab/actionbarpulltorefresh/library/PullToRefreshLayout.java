/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (not served by any registry): a
 * FrameLayout that, once set up with a listener, lets the user drag its content down while that
 * content is scrolled to the top; a long enough pull starts a refresh and calls the listener, and
 * setRefreshing(false) or setRefreshComplete() ends it.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private final DefaultHeaderTransformer headerTransformer;
	private final int touchSlop;
	private OnRefreshListener listener;
	private Options options = new Options();
	private boolean pullable, refreshing;
	private float startY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerTransformer = new DefaultHeaderTransformer(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setup(OnRefreshListener listener, Options options, boolean pullable) {
		this.listener = listener;
		this.options = options;
		this.pullable = pullable;
		addView(headerTransformer.getHeaderView(), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public DefaultHeaderTransformer getHeaderTransformer() {
		return headerTransformer;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		headerTransformer.setRefreshing(refreshing);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	private boolean canPull() {
		return pullable && listener != null && !refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull())
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			startY = ev.getY();
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - startY > touchSlop && !canScrollUp(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float fraction = (ev.getY() - startY) / (options.scrollDistance * getHeight());
			if (fraction >= 1) {
				setRefreshing(true);
				listener.onRefreshStarted(this);
			} else if (fraction > 0)
				headerTransformer.onPulled(fraction);
			break;
		default:
			headerTransformer.setRefreshing(false);
		}
		return true;
	}

	/** Whether some visible content inside v is not scrolled to its top. */
	private static boolean canScrollUp(View v) {
		if (v.getVisibility() != VISIBLE)
			return false;
		if (v.canScrollVertically(-1))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (canScrollUp(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}
}
