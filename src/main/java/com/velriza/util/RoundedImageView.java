package com.velriza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Round cut-outs of bitmaps, e.g. for the action bar logo.
 */
public class RoundedImageView {

    /**
     * The centred square of a width x height bitmap, scaled to size x size and cut to a circle.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size, int width, int height) {
        int side = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2),
                new Rect(0, 0, size, size), paint);
        return output;
    }
}
