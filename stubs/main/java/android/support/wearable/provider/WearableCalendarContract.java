/*
 * Stand-in for WearableCalendarContract of Google's wearable support library, which no registry
 * here serves: the URIs of the watch's calendar provider.
 */
package android.support.wearable.provider;

import android.net.Uri;

public class WearableCalendarContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.wearable.provider.calendar");

    public static final class Instances {
        /**
         * Takes the begin and end of the window, in milliseconds, as two more path segments.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WearableCalendarContract.CONTENT_URI, "instances/when");
    }
}
