/*
 * Checks that LockIcon's hit test uses the bounds of its last draw, moved by the offset passed to
 * its constructor, with the far edges counted as inside.
 */
package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.lge.wearable.watchface.calendar.R;
import com.lge.wearable.watchface.calendar.app.view.LockIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockIconTest {
    @Test
    public void hitTestFollowsTheLastDrawWithItsOffsetEdgesIncluded() {
        // the 48 px lock, 100 px above the centre of a 360 px face: 156 to 204 across, 56 to 104 down
        LockIcon icon = new LockIcon(RuntimeEnvironment.getApplication(), R.drawable.calendar_icon_deny, 0, -100);
        icon.setVisibility(true);
        // Drawing sets the bounds that withinRegion tests against.
        icon.onDraw(new Canvas(Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888)), new Rect(0, 0, 360, 360));

        assertTrue(icon.withinRegion(156, 56));
        assertTrue(icon.withinRegion(204, 104));
        // One pixel past the left edge, one past the bottom, and the face's centre all miss.
        assertFalse(icon.withinRegion(155, 80));
        assertFalse(icon.withinRegion(180, 105));
        assertFalse(icon.withinRegion(180, 180));
    }
}
