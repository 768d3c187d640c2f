/*
 * Stand-in for SugaredListAnimations' GPlusListAdapter (not served by any registry): a BaseAdapter
 * whose rows (from getRowView) slide up into place as the user scrolls down onto them, further
 * the faster the list is scrolled.
 */
package com.cuubonandroid.sugaredlistanimations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class GPlusListAdapter extends BaseAdapter {
	private final SpeedScrollListener scrollListener;
	private int lastShownPosition = -1;

	public GPlusListAdapter(Context context, SpeedScrollListener scrollListener, List<? extends Object> items) {
		this.scrollListener = scrollListener;
	}

	public abstract View getRowView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = getRowView(position, convertView, parent);
		if (row != null && position > lastShownPosition && scrollListener != null && scrollListener.getSpeed() > 0) {
			row.setTranslationY((float) Math.min(parent.getHeight() / 2, 100 * scrollListener.getSpeed()));
			row.animate().translationY(0).setDuration(400);
		}
		lastShownPosition = Math.max(lastShownPosition, position);
		return row;
	}
}
