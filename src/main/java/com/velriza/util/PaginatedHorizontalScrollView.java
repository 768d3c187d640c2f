/*
 * Snaps this horizontal scroll view to item boundaries when a touch gesture ends. Each constructor
 * installs the same touch listener. On finger lift or cancel it turns the current scroll offset
 * into an item index, rounding up when the drag went right and down when it went left. It then
 * smooth-scrolls to that item's start minus a fixed separation. Item width comes from the first
 * child of an inner LinearLayout when one exists; otherwise a dp fallback is used. getActiveItem
 * exposes the last index computed.
 */
package com.velriza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PaginatedHorizontalScrollView extends HorizontalScrollView {

    private final int IMAGE_WIDTH_DP = 220;
    private final int SEPARATOR_WIDTH_DP = 16;
    private int activeItem;

    public PaginatedHorizontalScrollView(Context context) {
        super(context);
        addPaginatedListener();
    }

    public PaginatedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPaginatedListener();
    }

    public PaginatedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addPaginatedListener();
    }

    private void addPaginatedListener() {
        this.setOnTouchListener(new View.OnTouchListener() {
            private float lastScrollX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the end of a gesture is handled. Earlier move events fall through to the
                // default scrolling.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // actual scrollX before Stop scroll
                    float xPosition = getScrollX();
                    // separation, converted from DP to pixels
                    int separationWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
                    // view width
                    float viewWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 252, getResources().getDisplayMetrics());
                    // The measured width of the first item replaces the dp fallback, so pages
                    // follow the real layout.
                    if(getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) getChildAt(0);
                        if(linearLayout != null && linearLayout.getChildCount() > 0) {
                            viewWidth = linearLayout.getChildAt(0).getWidth();
                        }
                    }
                    activeItem = 0;
                    // Example with viewWidth 600 and xPosition 700: dragging right gives
                    // round(1.667 + 0.5) = 2 and a target of 1200 minus the separation. Dragging
                    // left gives floor(1.667 + 0.5) = 1.
                    if (xPosition >= lastScrollX) { // scroll to right
                        activeItem = (int) Math.round((xPosition / viewWidth) + 0.5);
                    } else { // scroll to left
                        activeItem = (int) Math.floor((xPosition / viewWidth) + 0.5);
                    }
                    int scrollX = (int) (activeItem * (viewWidth)) - separationWidthPx;
                    // At the left edge the target is forced to 0 rather than the item offset minus
                    // the separation.
                    if (xPosition == 0)
                        scrollX = 0;
                    smoothScrollTo(scrollX, 0);
                    // This stores the snapped target, where the next gesture starts. The next
                    // gesture's direction is judged against it.
                    lastScrollX = scrollX;
                    // Consuming the up event keeps the scroll view's own fling from overriding the
                    // snap.
                    return true;
                }
                return false;
            }
        });
    }

    public int getActiveItem() {
        return activeItem;
    }
}
