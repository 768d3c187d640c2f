/*
 * Draws each data series as an area graph: a stroked line through the points, a closed path from
 * that line down to the graph's baseline filled with a translucent copy of the line colour, and a
 * two-tone dot on each present point. Missing values, stored as NaN, break the line and drop the
 * filled area to the baseline. Segment coordinates come from calcCoordinates, and the ascending
 * and descending hooks both append the same straight segment to the two paths. The line and the
 * dots share one paint, so its settings are restored for each series.
 */
package uk.ac.cam.cl.dtg.snowdon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class AreaGraphView extends GraphView {
    protected Paint mLinePaint = new Paint();
    protected Path mLinePath = new Path();
    protected Path mGradientPath = new Path();
    protected Bitmap mBitmap;
    /**
     * Pixels per density-independent pixel; the size attributes below are in dp and are multiplied
     * by this, so a 6 dp outer dot at density 2 becomes a 12 px radius.
     */
    protected float density = this.getResources().getDisplayMetrics().density;
    protected Shader bandShader;
    protected Shader gradientShader;
    protected Shader compositeShader;
    protected int linePaintColor;
    protected float strokeWidth;
    protected float innerDotWidth;
    protected float outerDotWidth;
    protected float dotStrokeWidth;
    protected int[] bitmapColours;

    public AreaGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        innerDotWidth = attrs.getAttributeIntValue(customSchemaLocation, "inner_dot_width", 3) * density;
        outerDotWidth = attrs.getAttributeIntValue(customSchemaLocation, "outer_dot_width", 6) * density;
        dotStrokeWidth = attrs.getAttributeIntValue(customSchemaLocation, "dot_stroke_width", 6) * density;


        this.linePaintColor = attrs.getAttributeIntValue(customSchemaLocation, "graph_line_colour", 0xFF007BA1);
        this.mLinePaint.setColor(linePaintColor);
        this.strokeWidth = attrs.getAttributeFloatValue(customSchemaLocation, "graph_line_width", 6) * density;
        this.mLinePaint.setStrokeWidth(strokeWidth);
        this.mLinePaint.setAntiAlias(attrs.getAttributeBooleanValue(customSchemaLocation, "graph_line_anti_alias", true));
        this.mLinePaint.setStyle(Paint.Style.STROKE);

        // The filled area reuses the line colour at alpha 70 of 255, so it stays lighter than the
        // line.
        this.mBackgroundPaint.setColor(linePaintColor);
        this.mBackgroundPaint.setAlpha(70);

        String colours = attrs.getAttributeValue(customSchemaLocation, "graph_shaded_area_colours");
        if (colours == null) {
            colours = "FF007ba1; FF007ba1; FF007ba1; 00007ba1; 00007ba1; 00007ba1";
        }
        // Colours must be separated by exactly a semicolon and a space; with any other separator
        // the whole string stays one token and Long.parseLong throws.
        String[] coloursString = colours.split("; ");
        int[] coloursInts = new int[coloursString.length];
        for (int i = 0; i < coloursInts.length; i++) {
            // Parsed as a long because a value such as FF007ba1 exceeds Integer.MAX_VALUE; the int
            // cast keeps the low 32 bits, giving the negative int Android uses for that opaque
            // colour.
            coloursInts[i] = (int) (Long.parseLong(coloursString[i], 16) & 0xFFFFFFFF);
        }
        bitmapColours = coloursInts;
        // One pixel wide, six tall, stride one: the first six colours become six stacked rows,
        // which the shader clamps sideways and repeats vertically.
        mBitmap = Bitmap.createBitmap(coloursInts, 0, 1, 1, 6, Bitmap.Config.ARGB_8888);
        bandShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
    }

    public void setTypeface(Typeface typeface) {
        this.mLinePaint.setTypeface(typeface);
    }

    @Override
    protected void drawPlot(Canvas canvas) {
        try {
            for (int i = 0; i < mData.length; i++) {

                // paintCircles leaves the shared paint filled, grey or white and at the dot width,
                // so the line settings are restored before each series.
                this.mLinePaint.setStyle(Paint.Style.STROKE);
                this.mLinePaint.setColor(linePaintColor);
                this.mLinePaint.setStrokeWidth(strokeWidth);

                try {
                    // Rebuilds the band from the line colour, three opaque rows then three
                    // transparent ones, tiled both ways and multiplied by a constant translucent
                    // white gradient.
                    Bitmap bitmap = Bitmap.createBitmap(new int[] { linePaintColor, linePaintColor, linePaintColor, 0x0, 0x0, 0x0 }, 0, 1, 1, 6, Bitmap.Config.ARGB_8888);
                    bandShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    gradientShader = new LinearGradient(0, 0, 0, graphHeight, 0xccffffff, 0xccffffff, Shader.TileMode.CLAMP);
                    compositeShader = new ComposeShader(bandShader, gradientShader, PorterDuff.Mode.MULTIPLY);
                    mAscendingPaint.setShader(compositeShader);
                }
                catch (IndexOutOfBoundsException e) {

                }

                float[] coords = calcCoordinates(i, 0);
                // first point of the series, used again to close the shaded area
                float[] start = coords;
                canvas.save();

                // The clip reaches one stroke width above the plot so a line along the top is not
                // cut, and stops half an axis stroke above the bottom so the fill does not cover
                // the x axis.
                canvas.clipRect((float) mLeftPadding + mLinePaint.getStrokeWidth() / 2 - 0.5f, (float) mTopPadding - mLinePaint.getStrokeWidth(), (float) mLeftPadding + graphWidth, (float) mTopPadding + graphHeight
                        - mAxesPaint.getStrokeWidth() / 2);

                mLinePath = new Path();
                mGradientPath = new Path();
                this.mLinePath.moveTo(coords[0], coords[1]);
                this.mGradientPath.moveTo(coords[0], coords[1]);
                // Each pass handles the segment from point j to j+1, reading coords 0-1 as its
                // start and 2-3 as its end, so n points give n-1 segments.
                for (int j = 0; j < mData[i][0].length - 1; j++) {
                    coords = calcCoordinates(i, j);

                    // Next point missing: the line lifts with moveTo so no stroke spans the gap,
                    // while the area drops to the baseline at the current x.
                    if (Float.isNaN(mData[i][1][j + 1])) {
                        this.mLinePath.moveTo(coords[0], (float) mTopPadding + graphHeight);
                        this.mGradientPath.lineTo(coords[0], (float) mTopPadding + graphHeight);
                    } else if (Float.isNaN(mData[i][1][j]) && !Float.isNaN(mData[i][1][j + 1])) {
                        this.mLinePath.moveTo(coords[2], coords[3]);
                        this.mGradientPath.lineTo(coords[2], (float) mTopPadding + graphHeight);
                        this.mGradientPath.lineTo(coords[2], coords[3]);
                    } else if (coords[3] < coords[1]) {
                        drawAscendingSection(canvas, coords);
                    } else {
                        drawDescendingSection(canvas, coords);
                    }
                }
                // Closes the area: from the last point down to the baseline, back along it to the
                // first x, then up to the first point. With four points, segment index 2 supplies
                // the x of point 3.
                coords = calcCoordinates(i, mData[i][0].length - 2);
                mGradientPath.lineTo(coords[2], (float) mTopPadding + graphHeight);
                mGradientPath.lineTo(start[0], (float) mTopPadding + graphHeight);

                mGradientPath.lineTo(start[0], start[1]);

                gradientShader = new LinearGradient(0, 0, 0, graphHeight, 0xccffffff, 0x11ffffff, Shader.TileMode.CLAMP);
                compositeShader = new ComposeShader(bandShader, gradientShader, PorterDuff.Mode.MULTIPLY);
                mAscendingPaint.setShader(compositeShader);
                canvas.drawPath(mGradientPath, mBackgroundPaint);

                canvas.drawPath(this.mLinePath, this.mLinePaint);

                this.mLinePaint.setStrokeWidth(dotStrokeWidth);
                this.mLinePaint.setStrokeCap(Paint.Cap.ROUND);
                for (int k = 0; k < mData[i][0].length - 1; k++) {
                    coords = calcCoordinates(i, k);

                    // The last point is only reachable as the end of the final segment, whether
                    // or not the point before it is present.
                    if (k == mData[i][0].length - 2 && !Float.isNaN(mData[i][1][k + 1])) {
                        paintCircles(canvas, coords[2], coords[3]);
                    }
                    if (!Float.isNaN(mData[i][1][k])) {
                        paintCircles(canvas, coords[0], coords[1]);
                    }
                }
                canvas.restore();
            }
        }
        catch (Exception e) {
            // An exception stops drawing this and every remaining series, and only its stack trace
            // is printed.
            e.printStackTrace();
        }
    }

    /**
     * A grey disc of radius outerDotWidth under a white disc of radius innerDotWidth leaves a grey
     * ring; this changes the shared paint's colour and style.
     */
    private void paintCircles(Canvas canvas, float x, float y) {
        mLinePaint.setColor(0xff888888);
        mLinePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, outerDotWidth, mLinePaint);
        mLinePaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, innerDotWidth, mLinePaint);
    }

    @Override
    protected void drawAscendingSection(Canvas canvas, float[] coords) {
        this.mLinePath.lineTo(coords[2], coords[3]);
        this.mGradientPath.lineTo(coords[2], coords[3]);
    }

    @Override
    protected void drawDescendingSection(Canvas canvas, float[] coords) {

        drawAscendingSection(canvas, coords);
    }

}
