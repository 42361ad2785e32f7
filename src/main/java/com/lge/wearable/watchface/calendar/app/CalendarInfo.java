/*
 * Holds one calendar event as a plain value and builds a list of them from a query cursor, keeping
 * only timed events whose visible column is nonzero. Each event is placed on a 12-hour dial.
 * getStartAngle and getSweepAngle give the arc for the part of the event inside the 12 hours after
 * a base time, at 2 minutes per degree. compareTo orders events by start time, then id.
 */
package com.lge.wearable.watchface.calendar.app;

import android.database.Cursor;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class CalendarInfo implements Comparable<CalendarInfo> {
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_BEGIN = "begin";
    public static final String EVENT_END = "end";
    public static final String EVENT_ALLDAY = "allDay";
    public static final String CALENDAR_COLOR = "calendar_color";
    public static final String VISIBLE = "visible";

    private int mId;
    private String mTitle;
    private long mStartTime;
    private long mEndTime;
    private int mColor;

    public static List<CalendarInfo> extractCalendarInfo(Cursor cursor) {
        List<CalendarInfo> list = new ArrayList<CalendarInfo>();
        // A null or empty cursor yields an empty list. The cursor is left at its last row and is
        // not closed here.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                boolean allDay = cursor.getInt(cursor.getColumnIndex(CalendarInfo.EVENT_ALLDAY)) == 1;
                // True when the visible column is 0, so the check below keeps only rows whose
                // visible value is nonzero.
                boolean calendarHidden = cursor.getInt(cursor.getColumnIndex(CalendarInfo.VISIBLE)) == 0;

                if (!allDay && !calendarHidden) {
                    CalendarInfo info = new CalendarInfo();
                    info.setId(cursor.getInt(cursor.getColumnIndex(CalendarInfo.EVENT_ID)));
                    info.setTitle(cursor.getString(cursor.getColumnIndex(CalendarInfo.EVENT_TITLE)));
                    info.setStartTime(cursor.getLong(cursor.getColumnIndex(CalendarInfo.EVENT_BEGIN)));
                    info.setEndTime(cursor.getLong(cursor.getColumnIndex(CalendarInfo.EVENT_END)));
                    info.setColor(cursor.getInt(cursor.getColumnIndex(CalendarInfo.CALENDAR_COLOR)));
                    list.add(info);
                }
            } while (cursor.moveToNext());
        }
        return list;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public float getStartAngle(long timeBase) {
        // An event that began before the base time starts its arc at the base time.
        return getArc(mStartTime >= timeBase ? mStartTime : timeBase);
    }

    public float getSweepAngle(long timeBase) {
        // 12 hours ahead of the base time
        long endTime = timeBase + 43200000L;
        // Both ends are clamped to the window from timeBase to timeBase plus 12 hours. With base
        // 10:00 and an event from 9:00 to 11:00, fromTime is 10:00 and toTime is 11:00, so the
        // sweep is 3,600,000 / 120,000 = 30 degrees.
        long toTime = (mEndTime > endTime) ? endTime : mEndTime;

        long fromTime = timeBase;
        if (mStartTime >= timeBase) {
            fromTime = (mStartTime > endTime) ? endTime : mStartTime;
        }

        long time = toTime - fromTime;

        // 2 minutes per degree on a 12-hour dial
        return time / 120000f;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    private float getArc(long startTime) {
        Time time = new Time();
        time.set(startTime);

        // Uses the local time fields, folding the hour into 0 to 11 and adding minutes and seconds
        // as fractions of an hour. For example, 15:30:00 gives (3 + 0.5) / 12 * 360 = 105 degrees.
        return ((time.hour % 12 + (time.minute + time.second / 60f) / 60f) / 12f) * 360f;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isInEventTime(long time) {
        // The range is half-open: the start instant counts as inside and the end instant does not.
        if (mStartTime <= time && time < mEndTime) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "CalendarInfo [mId=" + mId + ", mTitle=" + mTitle + ", mStartTime=" + mStartTime + ", mEndTime="
                + mEndTime + ", mColor=" + mColor +"]";
    }

    @Override
    public int compareTo(CalendarInfo another) {
        // Events with the same start time fall back to comparing ids, so they still sort in a
        // fixed order.
        int result = Long.compare(this.mStartTime, another.mStartTime);
        if (result == 0) {
            result = this.mId - another.mId;
        }

        return result;
    }
}
