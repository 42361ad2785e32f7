/*
 * Draws a lock drawable centered on the given bounds and shifted by a stored offset, and tells
 * whether a touch point lands on it. onDraw writes the drawable's bounds each time it runs, and
 * withinRegion reads them back, so hit tests follow the most recent draw. The offset is applied in
 * both: through the canvas when drawing, and by adding it to the bounds when testing. Nothing is
 * drawn until setVisibility(true) is called.
 */
package com.lge.wearable.watchface.calendar.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lge.wearable.support.icon.Icon;

public class LockIcon implements Icon {
    private Context mContext;
    private Drawable mLockDrawable;
    private boolean mVisible = false;
    private float mTranslateX = 0;
    private float mTranslateY = 0;

    public LockIcon(Context context, int drawable) {
        mContext = context;
        mLockDrawable = getResources().getDrawable(drawable);
    }

    public LockIcon(Context context, int drawable, float tx, float ty) {
        mContext = context;
        mTranslateX = tx;
        mTranslateY = ty;
        mLockDrawable = getResources().getDrawable(drawable);
    }

    @Override
    public void setVisibility(boolean visible) {
        mVisible = visible;
    }

    @Override
    public void onDraw(Canvas canvas, Rect bounds) {
        if(mVisible) {
            canvas.save();
            // The offset moves the canvas, not the bounds, so the bounds stay centered on the
            // untranslated rect.
            canvas.translate(mTranslateX, mTranslateY);
            if (mLockDrawable != null) {
                int width = mLockDrawable.getIntrinsicWidth();
                int height = mLockDrawable.getIntrinsicHeight();
                // Halving uses integer division: a 25-pixel width spans centerX - 12 to centerX +
                // 12.
                mLockDrawable.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                        bounds.centerX() + width / 2, bounds.centerY() + height / 2);
                mLockDrawable.draw(canvas);
            }
            canvas.restore();
        }
    }

    public boolean withinRegion(int x, int y) {
        // The stored bounds do not include the canvas translation, so it is added back before
        // comparing with touch coordinates. The edges count as inside.
        int left = mLockDrawable.getBounds().left + (int)getTranslateX();
        int right = mLockDrawable.getBounds().right + (int)getTranslateX();
        int top = mLockDrawable.getBounds().top + (int)getTranslateY();
        int bottom = mLockDrawable.getBounds().bottom + (int)getTranslateY();

        if((left <= x && x <= right) && (top <= y && y <= bottom)) {
            return true;
        }
        return false;
    }

    public float getTranslateX() {
        return mTranslateX;
    }

    public float getTranslateY() {
        return mTranslateY;
    }

    public void translateX(float translateX) {
        mTranslateX = translateX;
    }

    public void translateY(float translateY) {
        mTranslateY = translateY;
    }

    private Resources getResources() {
        return mContext.getResources();
    }
}
