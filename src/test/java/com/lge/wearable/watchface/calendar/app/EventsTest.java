/*
 * Runs the face end to end through FaceHarness: which events it loads, how the ring and card draw
 * them, and which broadcasts make it reload. Each test grants READ_CALENDAR, inserts rows timed in
 * minutes from now into WearableCalendarProvider, then creates or shows the engine and idles the
 * main looper so the load and its result both run. Results come from the engine's private fields,
 * from pixels of the 360 px frame and from the wake locks that PowerManager hands out.
 */
package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.PowerManager;
import android.support.wearable.provider.WearableCalendarContract;
import android.text.Layout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

public class EventsTest extends FaceHarness {
    @Test
    public void loadsTimedVisibleEventsOfTheNext12HoursSortedUnderAWakeLock() throws Exception {
        grant();
        // Review, Later and Edge should survive. Conference is all-day, Hidden has visible 0 and
        // Tomorrow starts 721 minutes on, past the 720-minute window. Edge at 719 is inside, and
        // Review, begun 30 minutes ago, is still running.
        insert("Later", 60, 90, 0, 1);
        insert("Conference", -600, 800, 1, 1);
        insert("Hidden", 30, 40, 0, 0);
        insert("Review", -30, 30, 0, 1);
        insert("Edge", 719, 740, 0, 1);
        insert("Tomorrow", 721, 780, 0, 1);
        show();

        List<String> titles = new ArrayList<String>();
        for (Object info : (List<?>) field("mCalendarInfoList")) {
            titles.add(((CalendarInfo) info).getTitle());
        }
        assertEquals(List.of("Review", "Later", "Edge"), titles);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The load holds its wake lock exactly once and has released it by the time the result is
        // in.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }

    @Test
    public void ringHasAnArcPerEventTheTargetInItsColourAndTheArrowWhenEventsSpan12Hours() {
        grant();
        insert("Review", -30, 30, 0, 1);
        insert("Next", 60, 120, 0, 1);
        insert("After", 180, 240, 0, 1);
        show();

        // each under the overlay: white at alpha 0x30
        assertNear(0xFF787878, ringPixel(15, 148));
        // The arc at 90 minutes lies inside Next and must be clearly green, the colour every
        // harness row carries.
        int target = ringPixel(90, 148);
        assertTrue(Color.green(target) > Color.red(target) + 40);
        assertNear(0xFF969696, ringPixel(210, 148));
        assertNear(0xFF48525F, ringPixel(300, 148));
        // This samples radius 145 at the angle of now: no red arrow while every event ends within
        // four hours.
        int arrow = ringPixel(0, 145);
        assertTrue(Color.red(arrow) < Color.blue(arrow) + 40);

        // Evening ends 780 minutes on, past 12 hours. Its insert broadcasts a provider change, so
        // idling reloads and the arrow turns red.
        insert("Evening", 270, 780, 0, 1);
        idle();
        arrow = ringPixel(0, 145);
        assertTrue(Color.red(arrow) > Color.blue(arrow) + 80);
    }

    @Test
    public void cardShowsNowOrTheCountdownTheTitleOnOneLineAndMoreGrowingWhenEventsFirstAppear() throws Exception {
        grant();
        insert("Review", -30, 30, 0, 1);
        insert("Standup", -10, 50, 0, 1);
        create();
        List<Float> scales = new ArrayList<Float>();
        ValueAnimator animator = (ValueAnimator) field("mScaleAnimator");
        animator.addUpdateListener(a -> scales.add((Float) a.getAnimatedValue()));
        // Events first appear on this showing, so the scale animator runs from about 0 to 1 over
        // 1000 ms.
        engine.onVisibilityChanged(true);
        idle();

        assertEquals("Now", field("mTimeEditable").toString());
        assertEquals("Review", field("mTitleEditable").toString());
        assertEquals("+1 more", field("mMoreEditable").toString());
        assertEquals(1000, animator.getDuration());
        assertEquals(0f, scales.get(0), 0.05f);
        assertEquals(1f, scales.get(scales.size() - 1), 0f);

        scales.clear();
        String title = "Quarterly planning with every team lead across the whole company";
        // After the reload the card shows a countdown, the long title cut to one line with a
        // shader on its paint, and +1 more.
        insert(title, 120, 180, 0, 1);
        insert("Lunch", 120, 150, 0, 1);
        idle();
        // The countdown is hours, minutes and seconds to a start 120 minutes after the harness's
        // now, read a little later, so 01:59 and some seconds.
        assertTrue(field("mTimeEditable").toString().matches("01:59:\\d\\d"));
        String shown = field("mTitleEditable").toString();
        assertTrue(shown.length() < title.length() && title.startsWith(shown));
        assertEquals(1, ((Layout) field("mTitleLayout")).getLineCount());
        assertNotNull(((Paint) field("mTitleTextPaint")).getShader());
        assertEquals("+1 more", field("mMoreEditable").toString());
        // Events were already showing, so the reload does not replay the grow.
        assertTrue(scales.isEmpty());
    }

    @Test
    public void reloadsOnItsBroadcastsWhileVisibleAndOnShowingUntilDestroyed() {
        grant();
        insert("Review", -30, 30, 0, 1);
        show();

        // Only a provider change on exactly WearableCalendarContract.CONTENT_URI reloads; the same
        // action on its instances path does not.
        assertReload(false, new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.withAppendedPath(WearableCalendarContract.CONTENT_URI, "instances")));
        assertReload(true, new Intent(Intent.ACTION_PROVIDER_CHANGED, WearableCalendarContract.CONTENT_URI));
        assertReload(true, new Intent(Intent.ACTION_TIME_CHANGED));
        assertReload(true, new Intent(PermissionActivity.ACTION_PERMISSION_GRANTED));
        engine.onVisibilityChanged(false);
        assertReload(false, new Intent(Intent.ACTION_PROVIDER_CHANGED, WearableCalendarContract.CONTENT_URI));
        assertReload(false, new Intent(Intent.ACTION_TIME_CHANGED));

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Showing again loads without any broadcast.
        engine.onVisibilityChanged(true);
        idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock() != lock);
        // destroying drops the queued load and every receiver
        engine.onAmbientModeChanged(false);
        engine.onDestroy();
        assertReload(false, new Intent(PermissionActivity.ACTION_PERMISSION_GRANTED));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    // A load takes a new wake lock.
    private void assertReload(boolean expected, Intent intent) {
        // The intent's text is the assert message, so a failure names the broadcast that
        // misbehaved.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        app.sendBroadcast(intent);
        idle();
        assertEquals(intent.toString(), expected, ShadowPowerManager.getLatestWakeLock() != lock);
    }
}
