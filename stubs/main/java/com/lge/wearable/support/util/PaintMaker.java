/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had.
 */
package com.lge.wearable.support.util;

import android.graphics.Paint;
import android.graphics.Typeface;

public class PaintMaker {
    /**
     * An anti-aliased text paint; the size is in pixels.
     */
    public static Paint newPaint(int color, Typeface typeface, int textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        return paint;
    }
}
