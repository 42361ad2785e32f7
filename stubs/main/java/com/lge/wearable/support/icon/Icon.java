/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had: an
 * icon that the analog face draws with itself.
 */
package com.lge.wearable.support.icon;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface Icon {
    void setVisibility(boolean visible);

    void onDraw(Canvas canvas, Rect bounds);
}
