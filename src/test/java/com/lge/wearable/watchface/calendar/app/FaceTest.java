/*
 * Checks what the face draws on the harness's 360 px surface. Interactive mode draws the
 * background, hands with shadows and the date plate, and redraws once a second only while visible.
 * Ambient mode uses other colours and leaves out the second hand, event ring and card, with no
 * timed redraw. Hands are found by the centroid of their exact colour and compared with the clock
 * angle of now.
 */
package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.lge.wearable.support.chronometer.TextChronometer;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FaceTest extends FaceHarness {
    /**
     * These are colours, not times: the exact pixels of the hour hand and of the second hand.
     */
    private static final int HOUR = 0xFFF0F0F0;
    private static final int SECOND = 0xFFE53935;

    @Test
    public void drawsBackgroundHandsShadowsAndDateEverySecondWhileVisible() throws Exception {
        grant();
        show();
        Calendar cal = Calendar.getInstance();

        assertEquals(0xFF1E2A3A, holder.bitmap.getPixel(5, 5));
        // The angle is 30 degrees an hour plus the minute fraction, so 4:30 gives 4.5 x 30 = 135.
        assertAngle(HOUR, (cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60.0) * 30);
        // The angle is 6 degrees a minute plus the second fraction.
        assertAngle(0xFF90CAF9, (cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60.0) * 6);
        assertTrue(count(p -> p == SECOND) > 20);
        // the shadows are the only parts darker than the background
        assertTrue(count(p -> Color.red(p) < 25 && Color.green(p) < 35 && Color.blue(p) < 50) > 100);
        assertDate(0xFF455A64);

        int frames = holder.frames;
        // One second of the paused looper's clock brings exactly one frame; once the face is
        // hidden, three seconds bring none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(frames + 1, holder.frames);
        engine.onVisibilityChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(frames + 1, holder.frames);
    }

    @Test
    public void ambientDrawsItsHandsAndDateWithoutRingOrCard() throws Exception {
        grant();
        insert("Review", -30, 30, 0, 1);
        create();
        // entering ambient drops the load that onCreate queued; leaving it reloads
        engine.onAmbientModeChanged(true);
        idle();
        // No wake lock was taken, so no load ran in ambient.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        engine.onAmbientModeChanged(false);
        idle();
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        engine.onVisibilityChanged(true);
        idle();
        engine.onAmbientModeChanged(true);
        Calendar cal = Calendar.getInstance();
        int background = 0xFF121212;

        assertEquals(background, holder.bitmap.getPixel(5, 5));
        assertAngle(0xFF9E9E9E, (cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60.0) * 30);
        assertTrue(count(p -> p == 0xFF616161) > 100);
        assertEquals(0, count(p -> p == SECOND));
        int ring = 0;
        int card = 0;
        for (int degrees = 0; degrees < 360; degrees++) {
            double angle = Math.toRadians(degrees);
            // At each degree round the circle, radius 140, where the ring lies, must be bare
            // background, and at radius 110, where the card lies, fewer than 20 pixels may differ.
            ring += holder.bitmap.getPixel((int) (180 + 140 * Math.sin(angle)), (int) (180 - 140 * Math.cos(angle))) != background ? 1 : 0;
            card += holder.bitmap.getPixel((int) (180 + 110 * Math.sin(angle)), (int) (180 - 110 * Math.cos(angle))) != background ? 1 : 0;
        }
        assertEquals(0, ring);
        assertTrue(card < 20);
        assertDate(0xFF212121);

        int frames = holder.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Ambient sets no timed redraws.
        assertEquals(frames, holder.frames);
    }

    private void assertDate(int plate) throws Exception {
        // The day name and date are in US English, upper-cased, such as MON 5.
        String date = new SimpleDateFormat("EEE d", Locale.US).format(new Date()).toUpperCase(Locale.US);
        assertEquals(date, ((TextChronometer) field("mDateTextChronometer")).getText());
        assertTrue(count(p -> p == plate) > 500);
        int white = 0;
        // A box below the centre, 140 to 220 across and 238 to 272 down, must hold light text
        // pixels.
        for (int y = 238; y < 272; y++) {
            for (int x = 140; x < 220; x++) {
                white += Color.blue(holder.bitmap.getPixel(x, y)) > 200 ? 1 : 0;
            }
        }
        assertTrue(white > 30);
    }
}
