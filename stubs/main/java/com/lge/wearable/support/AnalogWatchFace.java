/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had. An
 * analog face: each frame draws the background, the chronometers, the icons and then the hands,
 * each shadow under its hand, turned to mTime. In ambient mode it draws the ambient background,
 * only the chronometers that draw there, and the ambient hour and minute hands.
 */
package com.lge.wearable.support;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lge.wearable.support.chronometer.TextChronometer;
import com.lge.wearable.support.icon.Icon;
import com.lge.wearable.support.util.ShadowParams;

import java.util.ArrayList;
import java.util.List;

public abstract class AnalogWatchFace extends WatchFaceBaseService {

    public class Engine extends WatchFaceBaseService.Engine {
        private Drawable mBackground;
        private Drawable mAmbientBackground;
        /**
         * Hour, minute and second, in that order; the ambient set has no second hand.
         */
        private Drawable[] mHands = new Drawable[0];
        private Drawable[] mHandShadows = new Drawable[0];
        private Drawable[] mAmbientHands = new Drawable[0];
        private ShadowParams mShadowParams;
        private final List<TextChronometer> mChronometers = new ArrayList<TextChronometer>();
        private final List<Icon> mIcons = new ArrayList<Icon>();

        public void setBackground(int drawable) {
            mBackground = getDrawable(drawable);
        }

        public void setBackgroundInAmbientMode(int drawable) {
            mAmbientBackground = getDrawable(drawable);
        }

        public void setHandle(int hour, int hourShadow, int minute, int minuteShadow, int second, int secondShadow,
                ShadowParams shadowParams) {
            mHands = new Drawable[] {getDrawable(hour), getDrawable(minute), getDrawable(second)};
            mHandShadows = new Drawable[] {getDrawable(hourShadow), getDrawable(minuteShadow), getDrawable(secondShadow)};
            mShadowParams = shadowParams;
        }

        public void setHandleInAmbientMode(int hour, int minute) {
            mAmbientHands = new Drawable[] {getDrawable(hour), getDrawable(minute)};
        }

        public void addChronometer(TextChronometer chronometer) {
            mChronometers.add(chronometer);
        }

        public void clearChronometers() {
            mChronometers.clear();
        }

        public void addIcon(Icon icon) {
            mIcons.add(icon);
        }

        public void onDrawChronometers(Canvas canvas, Rect bounds) {
            for (TextChronometer chronometer : mChronometers) {
                if (!isInAmbientMode() || chronometer.isDrawInAmbientMode()) {
                    chronometer.setInAmbientMode(isInAmbientMode());
                    chronometer.onDraw(canvas, bounds);
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Drawable background = isInAmbientMode() ? mAmbientBackground : mBackground;
            if (background != null) {
                background.setBounds(bounds);
                background.draw(canvas);
            }
            onDrawChronometers(canvas, bounds);
            for (Icon icon : mIcons) {
                icon.onDraw(canvas, bounds);
            }

            // Degrees clockwise from 12 for the hour, minute and second hands.
            float[] angles = {
                    (mTime.hour % 12 + mTime.minute / 60f) * 30f,
                    (mTime.minute + mTime.second / 60f) * 6f,
                    mTime.second * 6f};
            if (isInAmbientMode()) {
                for (int i = 0; i < mAmbientHands.length; i++) {
                    drawHand(canvas, bounds, mAmbientHands[i], angles[i], 0, 0);
                }
            } else {
                for (int i = 0; i < mHands.length; i++) {
                    drawHand(canvas, bounds, mHandShadows[i], angles[i] + mShadowParams.getOffsetDegrees(),
                            mShadowParams.getOffsetX(), mShadowParams.getOffsetY());
                    drawHand(canvas, bounds, mHands[i], angles[i], 0, 0);
                }
            }
        }

        // The hand is centred on the bounds at its own size and turned about the centre.
        private void drawHand(Canvas canvas, Rect bounds, Drawable hand, float degrees, float dx, float dy) {
            int width = hand.getIntrinsicWidth();
            int height = hand.getIntrinsicHeight();
            hand.setBounds(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                    bounds.centerX() + width / 2, bounds.centerY() + height / 2);
            canvas.save();
            canvas.translate(dx, dy);
            canvas.rotate(degrees, bounds.centerX(), bounds.centerY());
            hand.draw(canvas);
            canvas.restore();
        }
    }
}
