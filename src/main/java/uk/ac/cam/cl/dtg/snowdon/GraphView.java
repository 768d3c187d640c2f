package uk.ac.cam.cl.dtg.snowdon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the graph views: holds the series set by setData, draws the axes and leaves the plot to
 * the subclass. mData[set] is {x values, y values}; a NaN y is a gap.
 */
public abstract class GraphView extends View {
    protected String customSchemaLocation = "http://schemas.android.com/apk/res/com.velriza";
    protected Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mAscendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mAxesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float[][][] mData;
    protected float mMinX, mMaxX, mMinY, mMaxY;
    protected int mLeftPadding, mTopPadding, mRightPadding, mBottomPadding;
    protected float graphWidth, graphHeight;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mLeftPadding = (int) (28 * density);
        mTopPadding = (int) (14 * density);
        mRightPadding = (int) (14 * density);
        mBottomPadding = (int) (22 * density);
        mAxesPaint.setColor(0xFF888888);
        mAxesPaint.setStrokeWidth(2 * density);
    }

    public void setData(float[][][] data, float minX, float maxX, float minY, float maxY) {
        mData = data;
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;
        invalidate();
    }

    /** Pixel coordinates of points index and index + 1 of a set: {x, y, x', y'}; a NaN y sits on the x axis. */
    protected float[] calcCoordinates(int set, int index) {
        return new float[]{toX(mData[set][0][index]), toY(mData[set][1][index]),
                toX(mData[set][0][index + 1]), toY(mData[set][1][index + 1])};
    }

    private float toX(float x) {
        return mLeftPadding + (x - mMinX) / (mMaxX - mMinX) * graphWidth;
    }

    private float toY(float y) {
        return Float.isNaN(y) ? mTopPadding + graphHeight : mTopPadding + graphHeight - (y - mMinY) / (mMaxY - mMinY) * graphHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        graphWidth = getWidth() - mLeftPadding - mRightPadding;
        graphHeight = getHeight() - mTopPadding - mBottomPadding;
        float bottom = mTopPadding + graphHeight;
        canvas.drawLine(mLeftPadding, mTopPadding, mLeftPadding, bottom, mAxesPaint);
        canvas.drawLine(mLeftPadding, bottom, mLeftPadding + graphWidth, bottom, mAxesPaint);
        if (mData == null || mMaxX <= mMinX || mMaxY <= mMinY)
            return;
        drawPlot(canvas);
    }

    protected abstract void drawPlot(Canvas canvas);

    protected abstract void drawAscendingSection(Canvas canvas, float[] coords);

    protected abstract void drawDescendingSection(Canvas canvas, float[] coords);
}
