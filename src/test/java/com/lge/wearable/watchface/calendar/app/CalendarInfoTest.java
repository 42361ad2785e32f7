/*
 * Checks CalendarInfo without a provider: turning cursor rows into a list, the dial angles of an
 * event measured from a base time, and the ordering and time test of events. Single events come
 * from the event helper, which sets only id, start and end.
 */
package com.lge.wearable.watchface.calendar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarInfoTest {
    private static final long HOUR = 3600000L;

    @Test
    public void extractKeepsTimedEventsOfVisibleCalendars() {
        MatrixCursor cursor = new MatrixCursor(new String[] {CalendarInfo.EVENT_ID, CalendarInfo.EVENT_TITLE,
                CalendarInfo.EVENT_BEGIN, CalendarInfo.EVENT_END, CalendarInfo.EVENT_ALLDAY, CalendarInfo.CALENDAR_COLOR,
                CalendarInfo.VISIBLE});
        // Only ids 1 and 4 should survive. Row 2 is all-day and row 3 has visible 0, while row 4's
        // visible of 2 is kept, so any non-zero value counts as shown.
        cursor.addRow(new Object[] {1, "Timed", 1000L, 2000L, 0, 0xFF00FF00, 1});
        cursor.addRow(new Object[] {2, "All day", 1000L, 2000L, 1, 0, 1});
        cursor.addRow(new Object[] {3, "Hidden", 1000L, 2000L, 0, 0, 0});
        cursor.addRow(new Object[] {4, "Shown", 1000L, 2000L, 0, 0, 2});

        List<CalendarInfo> list = CalendarInfo.extractCalendarInfo(cursor);
        assertEquals(2, list.size());
        CalendarInfo info = list.get(0);
        // The colour prints as a signed int: 0xFF00FF00 is -16711936.
        assertEquals("CalendarInfo [mId=1, mTitle=Timed, mStartTime=1000, mEndTime=2000, mColor=-16711936]", info.toString());
        assertEquals(4, list.get(1).getId());
        // A null cursor gives an empty list, not null, and so does an empty cursor with only the
        // visible column.
        assertTrue(CalendarInfo.extractCalendarInfo(null).isEmpty());
        assertTrue(CalendarInfo.extractCalendarInfo(new MatrixCursor(new String[] {CalendarInfo.VISIBLE})).isEmpty());
    }

    @Test
    public void arcIsClampedToThe12HoursAfterTheBase() {
        // This is 10:00 today in the default time zone, so the 12-hour window ends at 22:00; the
        // dial gives 30 degrees an hour.
        long base = today(10);
        // started before the base: from the base, 10:00 on the dial
        CalendarInfo started = event(1, today(9), today(11));
        assertEquals(300f, started.getStartAngle(base), 0.01f);
        // The sweep counts from the base, so it is one hour, 30 degrees, though the event began at
        // 9:00. Likewise below, 15:30 is 3.5 x 30 = 105, 21:00 to 23:00 keeps one hour, and a
        // 23:00 start sweeps 0.
        assertEquals(30f, started.getSweepAngle(base), 0.01f);
        // 15:30 is 3:30 on the dial
        assertEquals(105f, event(2, today(15) + HOUR / 2, today(16)).getStartAngle(base), 0.01f);
        // ends past the window: cut at 22:00
        assertEquals(30f, event(3, today(21), today(23)).getSweepAngle(base), 0.01f);
        // starts past the window: nothing
        assertEquals(0f, event(4, today(23), today(24)).getSweepAngle(base), 0.01f);
    }

    @Test
    public void sortsByStartThenIdAndTimeIsHalfOpen() {
        CalendarInfo late = event(1, 2 * HOUR, 3 * HOUR);
        CalendarInfo sameStartHigherId = event(3, HOUR, 2 * HOUR);
        CalendarInfo sameStartLowerId = event(2, HOUR, 3 * HOUR);
        // 30 days later: the difference of the starts does not fit in an int
        CalendarInfo monthLater = event(4, 720 * HOUR, 721 * HOUR);
        List<CalendarInfo> list = new ArrayList<CalendarInfo>(List.of(monthLater, late, sameStartHigherId, sameStartLowerId));
        Collections.sort(list);
        // Equal one-hour starts order by id, 2 before 3, whatever their list order, and the
        // 720-hour start sorts last.
        assertEquals(List.of(sameStartLowerId, sameStartHigherId, late, monthLater), list);

        // Event time is half-open: the start millisecond counts, the end millisecond does not.
        assertFalse(late.isInEventTime(2 * HOUR - 1));
        assertTrue(late.isInEventTime(2 * HOUR));
        assertTrue(late.isInEventTime(3 * HOUR - 1));
        assertFalse(late.isInEventTime(3 * HOUR));
    }

    /**
     * Gives today's date at that hour in the default time zone. Calendar is lenient by default, so
     * hour 24 rolls over to tomorrow's midnight.
     */
    private static long today(int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static CalendarInfo event(int id, long start, long end) {
        CalendarInfo info = new CalendarInfo();
        info.setId(id);
        info.setStartTime(start);
        info.setEndTime(end);
        return info;
    }
}
