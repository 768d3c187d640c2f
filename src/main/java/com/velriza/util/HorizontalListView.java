/*
 * Lays out every item of a BaseAdapter side by side in one LinearLayout inside a horizontal scroll
 * view. The row is rebuilt from scratch when an adapter is set and on each change notice from that
 * adapter. Views are never recycled, because fill always passes getView a null convertView.
 */
package com.velriza.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontally scrolling row that shows every item of its adapter side by side, and shows
 * them again whenever the adapter's data changes.
 */
public class HorizontalListView extends HorizontalScrollView {
    private BaseAdapter adapter;
    private final LinearLayout row;

    /**
     * One observer serves whichever adapter is current, so setAdapter must take it off the old
     * adapter before registering it on the new one.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fill();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private void fill() {
        row.removeAllViews();
        // Each pass creates all n item views again, so an adapter with 30 items builds 30 new
        // views on every change.
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
    }
}
