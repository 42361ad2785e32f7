/*
 * Stand-in for the maker's watch-face library (com.lge.wearable.support), which can't be had. A
 * WallpaperService whose Engine draws a frame on the SurfaceHolder the host hands it, and draws
 * one again each update interval while the face is visible and not in ambient mode.
 */
package com.lge.wearable.support;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;

public abstract class WatchFaceBaseService extends WallpaperService {
    public static final long UPDATE_EVERY_SECOND = 1000;
    public static final int TAP_TYPE_TAP = 2;

    public abstract class Engine extends WallpaperService.Engine {
        /**
         * The time of the frame being drawn, set by invalidate.
         */
        protected Time mTime = new Time();

        private SurfaceHolder mHolder;
        private long mInteractiveUpdateRateMs = UPDATE_EVERY_SECOND;
        private boolean mVisible;
        private boolean mInAmbientMode;

        private final Handler mFrameHandler = new Handler(Looper.getMainLooper());
        private final Runnable mFrame = new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (mVisible && !mInAmbientMode) {
                    mFrameHandler.postDelayed(this, mInteractiveUpdateRateMs);
                }
            }
        };

        public abstract void onDraw(Canvas canvas, Rect bounds);

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
        }

        public void setInteractiveUpdateRateMs(long updateRateMs) {
            mInteractiveUpdateRateMs = updateRateMs;
        }

        public long getInteractiveUpdateRateMs() {
            return mInteractiveUpdateRateMs;
        }

        /**
         * The watch's system would show its UI by this style; none is drawn here.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
            updateFrames();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            updateFrames();
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        @Override
        public void onDestroy() {
            mFrameHandler.removeCallbacks(mFrame);
            super.onDestroy();
        }

        /**
         * Draws one frame now on the surface's whole frame.
         */
        public void invalidate() {
            mTime.set(System.currentTimeMillis());
            Canvas canvas = (mHolder != null) ? mHolder.lockCanvas() : null;
            if (canvas != null) {
                onDraw(canvas, mHolder.getSurfaceFrame());
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        // A visible face is drawn at once; the frame goes on each interval only while interactive.
        private void updateFrames() {
            mFrameHandler.removeCallbacks(mFrame);
            if (mVisible) {
                mFrame.run();
            }
        }
    }
}
