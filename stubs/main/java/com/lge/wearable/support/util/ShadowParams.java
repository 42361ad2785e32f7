/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had.
 * Where a hand's shadow goes: moved by offsetX and offsetY pixels on the screen and turned
 * offsetDegrees further than its hand.
 */
package com.lge.wearable.support.util;

public class ShadowParams {
    private final int mOffsetX;
    private final int mOffsetY;
    private final int mOffsetDegrees;

    public ShadowParams(int offsetX, int offsetY, int offsetDegrees) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mOffsetDegrees = offsetDegrees;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public int getOffsetDegrees() {
        return mOffsetDegrees;
    }
}
