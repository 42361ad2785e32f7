package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.wearable.provider.WearableCalendarContract;

import com.lge.wearable.support.AnalogWatchFace;
import com.lge.wearable.watchface.calendar.host.BitmapSurfaceHolder;
import com.lge.wearable.watchface.calendar.host.WearableCalendarProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.IntPredicate;

/** Plays the watch's system for the face: the provider stand-in, a 360 px surface, the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FaceHarness {
    static final long MINUTE = 60000;
    static final int GREEN = 0xFF4CAF50;

    final Application app = RuntimeEnvironment.getApplication();
    final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(360, 360);
    final long now = System.currentTimeMillis();
    AnalogWatchFace.Engine engine;
    private int mNextId = 1;

    @Before
    public void setUpWatch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(WearableCalendarProvider.class, WearableCalendarProvider.AUTHORITY);
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    void insert(String title, long beginMinutes, long endMinutes, int allDay, int visible) {
        ContentValues values = new ContentValues();
        values.put("event_id", mNextId++);
        values.put("title", title);
        values.put("begin", now + beginMinutes * MINUTE);
        values.put("end", now + endMinutes * MINUTE);
        values.put("allDay", allDay);
        values.put("calendar_color", GREEN);
        values.put("visible", visible);
        app.getContentResolver().insert(WearableCalendarContract.Instances.CONTENT_URI, values);
    }

    /** Creates the engine on the surface, without showing it. */
    void create() {
        engine = (AnalogWatchFace.Engine) Robolectric.setupService(CalendarWatchFaceService.class).onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 360, 360);
    }

    void show() {
        create();
        engine.onVisibilityChanged(true);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pixel at the given distance from the centre, at the clock angle of now plus some minutes. */
    int ringPixel(long minutes, int radius) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now + minutes * MINUTE);
        double angle = Math.toRadians((cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60.0) * 30);
        return holder.bitmap.getPixel((int) Math.round(180 + radius * Math.sin(angle)),
                (int) Math.round(180 - radius * Math.cos(angle)));
    }

    /** How many pixels of the frame pass the test. */
    int count(IntPredicate test) {
        int count = 0;
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 360; x++) {
                count += test.test(holder.bitmap.getPixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    /** The centre of the pixels of exactly that colour. */
    double[] centroid(int color) {
        double x = 0, y = 0, n = 0;
        for (int py = 0; py < 360; py++) {
            for (int px = 0; px < 360; px++) {
                if (holder.bitmap.getPixel(px, py) == color) {
                    x += px;
                    y += py;
                    n++;
                }
            }
        }
        return new double[] {x / n, y / n};
    }

    /** Asserts that the pixels of that colour lie from the centre at the clock angle given. */
    void assertAngle(int color, double degrees) {
        double[] c = centroid(color);
        double angle = Math.toDegrees(Math.atan2(c[0] - 180, 180 - c[1]));
        assertEquals(0, (angle - degrees + 540) % 360 - 180, 4);
    }

    /** Asserts each channel within 4 of the expected colour. */
    void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 4);
        }
    }

    /** Reads what the engine keeps in a private field: the list and texts that it shows. */
    Object field(String name) throws Exception {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }
}
