/*
 * Stand-in for WatchFaceStyle of Google's wearable support library, which no registry here serves.
 * The builder keeps what it is given, and build() returns a style holding it.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.os.Bundle;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private final Bundle mValues;

    private WatchFaceStyle(Bundle values) {
        mValues = values;
    }

    public static class Builder {
        private final Bundle mValues = new Bundle();

        public Builder(Service service) {
            mValues.putString("service", service.getClass().getName());
        }

        public Builder setCardPeekMode(int peekMode) {
            mValues.putInt("cardPeekMode", peekMode);
            return this;
        }

        public Builder setCardProgressMode(int progressMode) {
            mValues.putInt("cardProgressMode", progressMode);
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mValues.putInt("backgroundVisibility", backgroundVisibility);
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            mValues.putInt("peekOpacityMode", peekOpacityMode);
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            mValues.putInt("viewProtection", viewProtection);
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mValues.putInt("hotwordIndicatorGravity", gravity);
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            mValues.putInt("statusBarGravity", gravity);
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mValues.putBoolean("showSystemUiTime", showSystemUiTime);
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            mValues.putBoolean("acceptsTapEvents", acceptsTapEvents);
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(new Bundle(mValues));
        }
    }
}
