/*
 * The start: plays the watch's system for the face, under Robolectric with native graphics. Run as
 * `mvn -q test -Dtest=WatchFaceHost -Devents=FILE`, with -Dpermission=withheld to withhold
 * READ_CALENDAR; its name matches none of surefire's patterns, so `mvn test` leaves it out. It
 * serves the events of FILE through the calendar provider stand-in, binds CalendarWatchFaceService,
 * hands its engine a 360x360 surface, drives visibility, ambient mode and taps, writes frames as
 * PNGs to target/frames and prints the app's log lines.
 */
package com.lge.wearable.watchface.calendar.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.wearable.provider.WearableCalendarContract;

import com.lge.wearable.support.AnalogWatchFace;
import com.lge.wearable.support.WatchFaceBaseService;
import com.lge.wearable.watchface.calendar.app.CalendarWatchFaceService;
import com.lge.wearable.watchface.calendar.app.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {
    private static final String READ_CALENDAR = Manifest.permission.READ_CALENDAR;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final BitmapSurfaceHolder mHolder = new BitmapSurfaceHolder(360, 360);
    private final long mNow = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        boolean withheld = "withheld".equals(System.getProperty("permission"));
        // The load task runs where it is started; its result comes back when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(WearableCalendarProvider.class, WearableCalendarProvider.AUTHORITY);
        List<String> events = Files.readAllLines(Paths.get(System.getProperty("events")));
        events.removeIf(String::isBlank);
        // The last event waits until the first frame is out, to show the reload it brings.
        int first = withheld ? events.size() : events.size() - 1;
        for (int i = 0; i < first; i++) {
            insert(i + 1, events.get(i));
        }
        if (!withheld) {
            shadowOf(mApp).grantPermissions(READ_CALENDAR);
        }

        CalendarWatchFaceService service = Robolectric.setupService(CalendarWatchFaceService.class);
        AnalogWatchFace.Engine engine = (AnalogWatchFace.Engine) service.onCreateEngine();
        engine.onCreate(mHolder);
        engine.onSurfaceChanged(mHolder, PixelFormat.RGBA_8888, 360, 360);
        engine.onVisibilityChanged(true);
        idle();
        if (withheld) {
            printStarted("at start");
            write("locked");
            engine.onTapCommand(WatchFaceBaseService.TAP_TYPE_TAP, 180, 80, 0);
            printStarted("tap on the lock icon");
            engine.onTapCommand(WatchFaceBaseService.TAP_TYPE_TAP, 180, 300, 0);
            printStarted("tap elsewhere");
            PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
            shadowOf(mApp).grantPermissions(READ_CALENDAR);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[] {READ_CALENDAR},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();
            write("granted");
        } else {
            write("face");
            insert(events.size(), events.get(events.size() - 1));
            idle();
            write("reloaded");
            mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            idle();
            engine.onAmbientModeChanged(true);
            write("ambient");
            engine.onAmbientModeChanged(false);
            idle();
        }
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("CalendarWatchFace") || item.tag.equals("PermissionActivity")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }

    // One event a line: start and end in minutes from now, all-day and visible flags (0 or 1),
    // colour (#RRGGBB) and title.
    private void insert(int id, String line) {
        String[] fields = line.trim().split("\\s+", 6);
        ContentValues values = new ContentValues();
        values.put("event_id", id);
        values.put("begin", mNow + Long.parseLong(fields[0]) * 60000);
        values.put("end", mNow + Long.parseLong(fields[1]) * 60000);
        values.put("allDay", Integer.parseInt(fields[2]));
        values.put("visible", Integer.parseInt(fields[3]));
        values.put("calendar_color", Color.parseColor(fields[4]));
        values.put("title", fields[5]);
        mApp.getContentResolver().insert(WearableCalendarContract.Instances.CONTENT_URI, values);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printStarted(String when) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        System.out.println(when + ": " + (intent == null ? "no activity started" : "started " + intent.getComponent().getClassName()));
    }

    private void write(String name) throws Exception {
        File file = new File("target/frames", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            mHolder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frame " + name + ": " + file.getAbsolutePath());
    }
}
