package com.velriza.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that skips a frame instead of crashing when its adapter changed under a draw
 * (IndexOutOfBoundsException from header or footer rows).
 */
public class ListViewNoError extends ListView {

    public ListViewNoError(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
