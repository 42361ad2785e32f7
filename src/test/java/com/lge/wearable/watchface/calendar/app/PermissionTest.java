/*
 * Checks the face without READ_CALENDAR and the PermissionActivity that asks for it. While locked,
 * the face draws the lock icon 100 px above the centre and starts the activity when shown and
 * again on a tap on the icon. A grant broadcasts ACTION_PERMISSION_GRANTED, which the face answers
 * with a load, while a denial or an empty result only finishes the activity.
 */
package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lge.wearable.support.WatchFaceBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class PermissionTest extends FaceHarness {
    private static final String[] READ_CALENDAR = {Manifest.permission.READ_CALENDAR};

    @Test
    public void withoutPermissionShowsTheLockAndStartsTheActivityAgainOnATapOnIt() {
        // There is no grant() call here, so the face stays locked despite the event.
        insert("Review", -30, 30, 0, 1);
        show();

        double[] lock = centroid(0xFFFF7043);
        assertEquals(180, lock[0], 2);
        assertEquals(80, lock[1], 2);
        assertStarted();
        engine.onTapCommand(WatchFaceBaseService.TAP_TYPE_TAP, 180, 80, 0);
        assertStarted();
        // A tap elsewhere starts nothing, and no wake lock means no load ran while locked.
        engine.onTapCommand(WatchFaceBaseService.TAP_TYPE_TAP, 180, 300, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void grantBroadcastsAndTheFaceLoads() throws Exception {
        insert("Review", -30, 30, 0, 1);
        show();
        PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(READ_CALENDAR[0], request.requestedPermissions[0]);

        // The grant comes before the result, so the load that the broadcast sets off can read the
        // provider.
        grant();
        activity.onRequestPermissionsResult(request.requestCode, READ_CALENDAR, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(PermissionActivity.ACTION_PERMISSION_GRANTED, broadcasts.get(broadcasts.size() - 1).getAction());
        // Idling delivers the broadcast, and the load finds the one event.
        idle();
        assertEquals(1, ((List<?>) field("mCalendarInfoList")).size());
    }

    @Test
    public void deniedOrInterruptedOnlyFinishes() {
        // An empty results array is what Android passes when the request is interrupted.
        for (int[] results : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
            PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, READ_CALENDAR, results);
            assertTrue(activity.isFinishing());
        }
        // Across both runs no broadcast is sent and exactly one log line ends in
        // PERMISSION_DENIED.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("PermissionActivity").stream()
                .filter(log -> log.msg.endsWith("PERMISSION_DENIED")).count());
    }

    private void assertStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
