/*
 * Stand-in for PagerSlidingTabStrip, the fork in com.astuetz.viewpager.extensions (not served by any
 * registry): a scrolling row of tabs for a ViewPager, one per page (the adapter's custom view, or its
 * page title), with an indicator line under the selected tab. Only the members the app calls.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one tab per adapter page (the adapter's custom view, or a title TextView), giving each
 * tab equal weight. Through the pager listener it installs, it moves the scroll position and the
 * indicator as the pages move, then passes each event on to the listener given by
 * setOnPageChangeListener. Unlike the library, this stub draws only the indicator: there is no
 * underline across the strip, no dividers between tabs, and no saved state.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** An adapter that gives its own view for each page's tab. */
	public interface TabCustomViewProvider {
		View getPageTabCustomView(int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight, tabPadding;
	private ViewPager pager;
	private PagerAdapter observed;
	private ViewPager.OnPageChangeListener delegate;
	private Typeface typeface;
	private int typefaceStyle = Typeface.BOLD;
	private int currentPosition;
	private float currentOffset;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		tabPadding = 4 * indicatorHeight;
		indicatorPaint.setColor(0xFF666666);
	}

	/** Shows one tab per page of the pager and follows its paging (the pager's listener is this strip's). */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				customPageScrolled(position, offset, offsetPixels);
				if (delegate != null)
					delegate.onPageScrolled(position, offset, offsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				customPageScrollStateChanged(state);
				if (delegate != null)
					delegate.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageSelected(int position) {
				customPageSelected(position);
				if (delegate != null)
					delegate.onPageSelected(position);
			}
		});
		// With no adapter on the pager, this stub fails later with a NullPointerException in
		// notifyDataSetChanged, whereas the library's setViewPager checks first and throws
		// IllegalStateException.
		if (observed != pager.getAdapter()) {
			if (observed != null)
				observed.unregisterDataSetObserver(observer);
			observed = pager.getAdapter();
			observed.registerDataSetObserver(observer);
		}
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	/** Rebuilds the tabs from the pager's adapter. */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab = adapter instanceof TabCustomViewProvider ? ((TabCustomViewProvider) adapter).getPageTabCustomView(i) : null;
			if (tab == null) {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				text.setTypeface(typeface, typefaceStyle);
				text.setPadding(tabPadding, 0, tabPadding, 0);
				tab = text;
			} else if (tab.getParent() != null)
				((ViewGroup) tab.getParent()).removeView(tab);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = pager.getCurrentItem();
		currentOffset = 0;
		customPageSelected(currentPosition);
		invalidate();
	}

	public void removeLastTab() {
		if (tabsContainer.getChildCount() > 0)
			tabsContainer.removeViewAt(tabsContainer.getChildCount() - 1);
	}

	public void setIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		invalidate();
	}

	public void setTypeface(Typeface typeface, int style) {
		this.typeface = typeface;
		this.typefaceStyle = style;
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			if (tabsContainer.getChildAt(i) instanceof TextView)
				((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface, style);
	}

	/** Moves the indicator (and the strip) along with the pages. */
	public void customPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentOffset = positionOffset;
		View tab = tabsContainer.getChildAt(position);
		if (tab != null)
			scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
		invalidate();
	}

	/** When paging stops, the selected tab is scrolled into view. */
	public void customPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE)
			customPageScrolled(pager.getCurrentItem(), 0, 0);
	}

	/** Marks the selected tab (selected state) and no other. */
	public void customPageSelected(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			tabsContainer.getChildAt(i).setSelected(i == position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null)
			return;
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentOffset > 0 && next != null) {
			left += currentOffset * (next.getLeft() - left);
			right += currentOffset * (next.getRight() - right);
		}
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
