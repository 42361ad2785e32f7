/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had. Draws
 * a plate centred on the bounds, moved down by translateY, with getText() centred on it; when the
 * face is in ambient mode, the ambient plate and paint are used.
 */
package com.lge.wearable.support.chronometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class TextChronometer {
    private final Context mContext;
    private Paint mPaint;
    private Paint mAmbientPaint;
    private Drawable mBackground;
    private Drawable mAmbientBackground;
    private boolean mDrawInAmbientMode;
    private boolean mInAmbientMode;
    private float mTranslateY;

    public TextChronometer(Context context) {
        mContext = context;
    }

    public abstract String getText();

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void setAmbientPaint(Paint paint) {
        mAmbientPaint = paint;
    }

    public void setDrawInAmbientMode(boolean drawInAmbientMode) {
        mDrawInAmbientMode = drawInAmbientMode;
    }

    public boolean isDrawInAmbientMode() {
        return mDrawInAmbientMode;
    }

    /**
     * Set by the face before it draws the chronometer.
     */
    public void setInAmbientMode(boolean inAmbientMode) {
        mInAmbientMode = inAmbientMode;
    }

    public void setBackground(int drawable) {
        mBackground = mContext.getResources().getDrawable(drawable);
    }

    public void setBackgroundInAmbientMode(int drawable) {
        mAmbientBackground = mContext.getResources().getDrawable(drawable);
    }

    public int getBackgroundHeight() {
        return (mBackground != null) ? mBackground.getIntrinsicHeight() : 0;
    }

    public void translateY(float translateY) {
        mTranslateY = translateY;
    }

    public void onDraw(Canvas canvas, Rect bounds) {
        Drawable background = mInAmbientMode ? mAmbientBackground : mBackground;
        Paint paint = mInAmbientMode ? mAmbientPaint : mPaint;
        canvas.save();
        canvas.translate(0, mTranslateY);
        if (background != null) {
            int width = background.getIntrinsicWidth();
            int height = background.getIntrinsicHeight();
            background.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                    bounds.centerX() + width / 2, bounds.centerY() + height / 2);
            background.draw(canvas);
        }
        if (paint != null) {
            String text = getText();
            canvas.drawText(text, bounds.centerX() - paint.measureText(text) / 2,
                    bounds.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
        canvas.restore();
    }
}
