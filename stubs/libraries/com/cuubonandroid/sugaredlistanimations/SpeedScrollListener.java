/*
 * Stand-in for SugaredListAnimations' SpeedScrollListener (not served by any registry): a list's
 * scroll listener that measures how fast the rows go by.
 */
package com.cuubonandroid.sugaredlistanimations;

import android.os.SystemClock;
import android.widget.AbsListView;

public class SpeedScrollListener implements AbsListView.OnScrollListener {
	private int previousFirstVisibleItem;
	private long previousTime;
	private double speed;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (previousFirstVisibleItem != firstVisibleItem) {
			long now = SystemClock.uptimeMillis();
			speed = 1000.0 / Math.max(1, now - previousTime);
			previousFirstVisibleItem = firstVisibleItem;
			previousTime = now;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE)
			speed = 0;
	}

	/** Rows per second of the current scroll, 0 when the list is still. */
	double getSpeed() {
		return speed;
	}
}
