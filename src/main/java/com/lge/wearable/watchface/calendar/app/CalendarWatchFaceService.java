/*
 * Draws an analog watch face that also shows calendar events. Each event is an arc on a ring
 * around the dial, and a center card shows a countdown or the now string, the event title and a
 * count of other events that start with it. An AsyncTask reads calendar instances for the next 12
 * hours off the main thread. The results are sorted and stored in one list, which onDraw and
 * onDrawChronometers read every frame. Every reload goes through a single Handler message,
 * triggered by creation, becoming visible, leaving ambient mode, and provider-changed,
 * time-changed or permission-granted broadcasts. When the calendar permission is missing, a lock
 * icon is shown and tapping it opens PermissionActivity.
 */
package com.lge.wearable.watchface.calendar.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.provider.WearableCalendarContract;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import com.lge.wearable.support.AnalogWatchFace;
import com.lge.wearable.support.WatchFaceBaseService;
import com.lge.wearable.support.chronometer.TextChronometer;
import com.lge.wearable.support.util.PaintMaker;
import com.lge.wearable.support.util.ShadowParams;
import com.lge.wearable.watchface.calendar.R;
import com.lge.wearable.watchface.calendar.app.view.LockIcon;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Supplies the Engine that does all the drawing and loading; the outer class holds only the
 * permission helpers the engine calls.
 */
public class CalendarWatchFaceService extends AnalogWatchFace {

    private static final String TAG = "CalendarWatchFace";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK. Called at
     * creation when permission is missing and when the lock icon is tapped.
     */
    private void showPermissionActivity() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), PermissionActivity.class);
        startActivity(intent);
    }

    // Returns true when the calendar permission has NOT been granted.
    private boolean isPermissionMissing() {
        // Consulted at creation, on every load message and each time the face becomes visible, so
        // a permission granted later takes effect on the next reload.
        int result = checkSelfPermission(Manifest.permission.READ_CALENDAR);
        return result != PackageManager.PERMISSION_GRANTED;
    }

    private class Engine extends AnalogWatchFace.Engine {
        /**
         * The only message the handler acts on; sending it repeatedly does no harm because each
         * handling cancels the previous task first.
         */
        private static final int MSG_LOAD_MEETINGS = 0;

        /**
         * Fallback text and ring color, used when an event reports color 0.
         */
        private static final int DEFAULT_COLOR = 0XFF9BB99D;
        private static final int MORE_COLOR = 0xFF9B9B9B;
        /**
         * Raw pixels, not scaled by density. The ring padding of 15 is half this width, so the
         * stroke, which straddles its path, ends flush with the gradient background's edge.
         */
        private static final int EVENT_RING_STROKE_WIDTH = 30;
        private static final int EVENT_RING_PADDING = 15;
        private static final int CURRENT_EVENT_RING_COLOR = 0XFF595959;
        private static final int NEXT_EVENT_RING_COLOR = 0XFF7E7E7E;

        /**
         * Set in onCreate and used to scale text sizes and the 19-unit gap in onDraw.
         */
        private float mDensity = 1f;
        /**
         * Tracks whether the two visibility-bound receivers are registered, so hiding and
         * onDestroy never unregister them twice.
         */
        private boolean mIsReceiverRegistered;
        /**
         * Null until the first successful load; always replaced whole, already sorted, on the main
         * thread.
         */
        private List<CalendarInfo> mCalendarInfoList;

        private DateTextChronometer mDateTextChronometer;
        private Drawable mEventBackground;
        private Drawable mEventCircleBackground;
        private Drawable mArrowSeparator;
        /**
         * Width in pixels of the fade applied to text trimmed to fit one line.
         */
        private int mFadingEdgeLength;

        /**
         * Mutated in place rather than replaced, because the DynamicLayouts built on them reflow
         * whenever they change.
         */
        private final Editable mTimeEditable = new SpannableStringBuilder();
        private final Editable mTitleEditable = new SpannableStringBuilder();
        private final Editable mMoreEditable = new SpannableStringBuilder();

        private final TextPaint mTimeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint mTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint mMoreTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCirclePaint = new Paint();

        /**
         * The widths are remembered so makeLayoutIfNeeded rebuilds a layout only when the
         * background width changes.
         */
        private DynamicLayout mTimeLayout;
        private int mTimeLayoutWidth;

        private DynamicLayout mTitleLayout;
        private int mTitleLayoutWidth;

        private DynamicLayout mMoreLayout;
        private int mMoreLayoutWidth;

        /**
         * The latest task, kept so it can be cancelled before a new one starts; it is not cleared
         * after it finishes.
         */
        private AsyncTask<Void, Void, List<CalendarInfo>> mLoadMeetingsTask;

        /**
         * Rectangle the event arcs follow, inset from the gradient background; set in
         * onSurfaceChanged.
         */
        private Rect mEventCircleBackgroundBounds = new Rect();

        private LockIcon mIcon;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // One frame per second keeps the countdown's seconds moving.
            setInteractiveUpdateRateMs(WatchFaceBaseService.UPDATE_EVERY_SECOND);

            mDensity = getResources().getDisplayMetrics().density;

            setBackground(R.drawable.calendar_bg);
            setBackgroundInAmbientMode(R.drawable.calendar_bg_ambient);
            setHandle(R.drawable.calendar_hands_hour,
                      R.drawable.calendar_hands_shadow_hour,
                      R.drawable.calendar_hands_min,
                      R.drawable.calendar_hands_shadow_min,
                      R.drawable.calendar_hands_sec,
                      R.drawable.calendar_hands_shadow_sec,
                      new ShadowParams(0, 6, 0));
            setHandleInAmbientMode(R.drawable.calendar_hands_hour_ambient,
                      R.drawable.calendar_hands_min_ambient);

            setWatchFaceStyle(new WatchFaceStyle.Builder(CalendarWatchFaceService.this)
                                                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                                                .setCardProgressMode(0)
                                                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                                                .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                                                .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR|WatchFaceStyle.PROTECT_STATUS_BAR)
                                                .setHotwordIndicatorGravity(Gravity.TOP)
                                                .setStatusBarGravity(Gravity.TOP)
                                                .setShowSystemUiTime(false)
                                                .setAcceptsTapEvents(true)
                                                .build());

            // Their bounds are set in onSurfaceChanged except the arrow, whose bounds are set each
            // time it is drawn.
            mEventBackground = getResources().getDrawable(R.drawable.calendar_event_bg);
            mEventCircleBackground = getResources().getDrawable(R.drawable.calendar_gradation);
            mArrowSeparator = getResources().getDrawable(R.drawable.calendar_arrow_separator);

            mTitleTextPaint.setTextSize(16 * mDensity);
            mTitleTextPaint.setColor(DEFAULT_COLOR);
            mTitleTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

            mTimeTextPaint.setTextSize(20 * mDensity);
            mTimeTextPaint.setColor(DEFAULT_COLOR);
            mTimeTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

            mMoreTextPaint.setTextSize(12 * mDensity);
            mMoreTextPaint.setColor(MORE_COLOR);
            mMoreTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            // Butt caps add nothing past the ends of the arc, so an arc spans only the angles the
            // event gives.
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setStrokeCap(Paint.Cap.BUTT);
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setStrokeWidth(EVENT_RING_STROKE_WIDTH);
            mCirclePaint.setColor(DEFAULT_COLOR);

            // Fade length in screen pixels from the platform's view configuration.
            mFadingEdgeLength = ViewConfiguration.get(CalendarWatchFaceService.this).getScaledFadingEdgeLength();

            // The icon must exist before the permission check below sets its visibility.
            makeLockIcon();
            makeChronometer();

            // The card grows from scale 0 to 1 over one second when events first appear.
            mScaleAnimator.setDuration(1000);

            // Registered for the engine's whole life and unregistered in onDestroy, unlike the
            // receivers tied to visibility.
            registerReceiver(mPermissionGrantReceiver,
                    new IntentFilter(PermissionActivity.ACTION_PERMISSION_GRANTED));

            // Without permission the icon is shown and the user is prompted; otherwise the first
            // load is queued.
            if (isPermissionMissing()) {
                Log.w(TAG, "onCreate : permission is not granted");
                mIcon.setVisibility(true);
                showPermissionActivity();
            } else {
                mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
            }
        }

        /**
         * ObjectAnimator finds setScale by reflection from the property name "scale", so renaming
         * setScale or making it private breaks the animation. mScale starts at 0, so the card
         * stays invisible until a load sets it.
         */
        ValueAnimator mScaleAnimator = ObjectAnimator.ofFloat(this, "scale", 0f, 1.0f);
        private float mScale = 0.0f;
        /**
         * Records whether the last interactive frame had a target event; onMeetingsLoaded reads it
         * to decide whether to animate.
         */
        private boolean hasEvent = false;

        /**
         * Called by the animator at each step and by onMeetingsLoaded; invalidate forces a redraw
         * at the new scale.
         */
        public void setScale(float scale) {
            mScale = scale;
            invalidate();
        }

        /**
         * Clearing first keeps repeated calls from stacking duplicate date chronometers.
         */
        private void makeChronometer() {
            clearChronometers();

            mDateTextChronometer = new DateTextChronometer(CalendarWatchFaceService.this);
            mDateTextChronometer.setBackground(R.drawable.calendar_date_bg);
            mDateTextChronometer.setBackgroundInAmbientMode(R.drawable.calendar_date_bg_ambient);
            mDateTextChronometer.setDrawInAmbientMode(true);
            // Moves the date below center by 2.2 times the height of its background.
            mDateTextChronometer.translateY(mDateTextChronometer.getBackgroundHeight()* 2.2f);

            addChronometer(mDateTextChronometer);
        }

        private class DateTextChronometer extends TextChronometer {

            private static final int TEXT_SIZE = 26;
            private static final int TEXT_COLOR = Color.WHITE;

            public DateTextChronometer(Context context) {
                super(context);
                setPaint(PaintMaker.newPaint(TEXT_COLOR, Typeface.create("sans-serif-light", Typeface.NORMAL), TEXT_SIZE));
                setAmbientPaint(PaintMaker.newPaint(TEXT_COLOR, Typeface.create("sans-serif-light", Typeface.NORMAL), TEXT_SIZE));
                setDrawInAmbientMode(true);
            }

            @Override
            public String getText() {
                Calendar cal = Calendar.getInstance();
                // For example, Monday the 7th gives "MON 7". Locale.US fixes the weekday names to
                // English whatever the device locale is.
                return String.format("%s %d", cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US).toUpperCase(), cal.get(Calendar.DATE));
            }
        }

        private void makeLockIcon() {
            mIcon = new LockIcon(CalendarWatchFaceService.this, R.drawable.calendar_icon_deny);
            // Places the lock icon 100 units above its default position.
            mIcon.translateY(-100.f);
            addIcon(mIcon);
        }

        @Override
        public void onDestroy() {
            // Drops any queued load and cancels the running task. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so no list arrives after destruction.
            mLoadMeetingsHandler.removeMessages(MSG_LOAD_MEETINGS);
            cancelLoadMeetingTask();
            if (mIsReceiverRegistered) {
                unregisterReceiver(mProviderChangedBroadcastReceiver);
                unregisterReceiver(mTimeChangedBroadcastReceiver);
                mIsReceiverRegistered = false;
            }
            unregisterReceiver(mPermissionGrantReceiver);
            super.onDestroy();
        }

        private class LoadMeetingsTask extends AsyncTask<Void, Void, List<CalendarInfo>> {
            private PowerManager.WakeLock mWakeLock;

            @Override
            protected List<CalendarInfo> doInBackground(Void... query) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running during the query. It is released in
                // onPostExecute or onCancelled, whichever runs.
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalendarWatchFaceWakeLock");
                mWakeLock.acquire();
                long begin = System.currentTimeMillis();
                Uri.Builder builder = WearableCalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, begin);
                // The Instances URI takes begin and end times in milliseconds as path segments;
                // here the window runs from now to 12 hours ahead.
                ContentUris.appendId(builder, begin + DateUtils.DAY_IN_MILLIS / 2);
                Cursor cursor = null;
                try {
                    // A failed query is logged and leaves the cursor null, which is still passed
                    // to extractCalendarInfo.
                    cursor = getContentResolver().query(builder.build(), null, null, null, null);
                } catch (Exception e) {
                    Log.e(TAG, "Exception =" + e.getMessage());
                }
                List<CalendarInfo> calendarInfoList = CalendarInfo.extractCalendarInfo(cursor);
                if (cursor != null) {
                    // Closed only after extraction, because the list is built from the cursor's
                    // rows.
                    cursor.close();
                }
                return calendarInfoList;
            }

            @Override
            protected void onPostExecute(List<CalendarInfo> calendarInfoList) {
                releaseWakeLock();
                // Runs on the main thread, so swapping the list cannot race with drawing.
                onMeetingsLoaded(calendarInfoList);
            }

            @Override
            protected void onCancelled() {
                releaseWakeLock();
            }

            private void releaseWakeLock() {
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
            }
        }

        /**
         * Returns the first event, in sorted order, whose time range contains the current time.
         */
        private CalendarInfo getCurrentEvent() {
            if (mCalendarInfoList != null) {
                long currentTime = System.currentTimeMillis();
                for (CalendarInfo cal : mCalendarInfoList) {
                    if (cal.isInEventTime(currentTime)) {
                        return cal;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first event in list order that starts strictly after now, so an event
         * starting this millisecond counts as current, not upcoming.
         */
        private CalendarInfo getUpcomingEvent() {
            if (mCalendarInfoList != null) {
                long currentTime = System.currentTimeMillis();
                for (CalendarInfo cal : mCalendarInfoList) {
                    if (cal.getStartTime() > currentTime) {
                        return cal;
                    }
                }
            }
            return null;
        }

        private int getCurrentEventCount() {
            int count = 0;
            if (mCalendarInfoList != null) {
                long currentTime = System.currentTimeMillis();
                for (CalendarInfo cal : mCalendarInfoList) {
                    if (cal.isInEventTime(currentTime)) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Counts the events whose start matches the first upcoming one to the millisecond,
         * including that event. Two events at 14:00 give 2, and the card then reports 1 more. The
         * list is non-null here because an upcoming event was found in it.
         */
        private int getSameTimeUpcomingEventCount() {
            int count = 0;
            CalendarInfo upcomingEvent = getUpcomingEvent();
            if (upcomingEvent != null) {
                long upcomingEventStartTime = upcomingEvent.getStartTime();
                for (CalendarInfo cal : mCalendarInfoList) {
                    if (cal.getStartTime() == upcomingEventStartTime) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Prefers the next upcoming event over one in progress; returns null only when nothing is
         * upcoming or current.
         */
        private CalendarInfo getTargetEvent() {
            CalendarInfo targetEvent = getUpcomingEvent();
            if (targetEvent == null) {
                targetEvent = getCurrentEvent();
            }
            return targetEvent;
        }

        /**
         * For an event 5,025,000 ms away: 5025 s gives 45 seconds, 83 minutes mod 60 gives 23, and
         * 1 hour, so the text is "01:23:45".
         */
        private String getRemainTimeText(CalendarInfo calendarInfo, long currentTime) {
            if (calendarInfo.isInEventTime(currentTime)) {
                return getString(R.string.now);
            } else {
                long remainingTime = calendarInfo.getStartTime() - currentTime;
                long sec = (remainingTime / 1000) % 60;
                long min = (remainingTime / (60 * 1000)) % 60;
                long hour = (remainingTime / (60 * 60 * 1000)) % 24;
                // The hour wraps at 24, but the 12-hour query window keeps it below 12.
                return String.format("%02d:%02d:%02d", hour, min, sec);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Centers both background drawables on the surface using their intrinsic sizes.
            super.onSurfaceChanged(holder, format, width, height);
            if (mEventBackground != null) {
                int w = mEventBackground.getIntrinsicWidth();
                int h = mEventBackground.getIntrinsicHeight();
                int left = (width / 2) - (w/2);
                int top = (height / 2) - (h/2);
                int right = (width / 2) + (w/2);
                int bottom = (height / 2) + (h/2);
                mEventBackground.setBounds(left, top, right, bottom);
            }
            if (mEventCircleBackground != null) {
                int w = mEventCircleBackground.getIntrinsicWidth();
                int h = mEventCircleBackground.getIntrinsicHeight();
                int left = (width / 2) - (w/2);
                int top = (height / 2) - (h/2);
                int right = (width / 2) + (w/2);
                int bottom = (height / 2) + (h/2);
                mEventCircleBackground.setBounds(left, top, right, bottom);

                // Insetting by half the stroke width puts the stroke flush with the background.
                // For a 300 px background on a 360 px surface, the left edge is 30, the arc path
                // is at 45, and the stroke spans 30 to 60.
                mEventCircleBackgroundBounds = new Rect((width / 2) -(w /2) + EVENT_RING_PADDING,
                                                        (height /2) - (h /2) + EVENT_RING_PADDING,
                                                        (width / 2) + (w /2) - EVENT_RING_PADDING,
                                                        (height /2) + (h /2) - EVENT_RING_PADDING);
            }
        }

        /**
         * Returns the hour hand's angle in degrees clockwise from 12. At 3:30:00, (3 + 30/60) / 12
         * * 360 gives 105.
         */
        private float getHourHandsAngle() {
            float hour = mTime.hour;
            float minute = mTime.minute;
            float second = mTime.second;
            // When frames come faster than once a second, the seconds are taken as a fraction from
            // the wall clock so the angle moves smoothly.
            if (getInteractiveUpdateRateMs() < WatchFaceBaseService.UPDATE_EVERY_SECOND) {
                second = (System.currentTimeMillis() % 60000) / 1000f;
            }

            return ((hour + ((minute + (second / 60)) / 60)) / 12) * 360;
        }

        @Override
        public void onDrawChronometers(Canvas canvas, Rect bounds) {
            // Arcs and the ring gradient are drawn only in interactive mode, after the base
            // chronometers.
            super.onDrawChronometers(canvas, bounds);
            if (!isInAmbientMode()) {
                if (mCalendarInfoList != null) {
                    CalendarInfo calendarInfo = getTargetEvent();
                    if (calendarInfo != null) {
                        long currentTime = System.currentTimeMillis();
                        // Drawn from last to first, so earlier events paint over later ones. The
                        // target event is drawn last, on top of all of them.
                        for (int index = mCalendarInfoList.size() - 1; index >= 0; index--) {
                            if (mCalendarInfoList.get(index) != calendarInfo) {
                                drawUnTargetEventArc(canvas, mCalendarInfoList.get(index), currentTime);
                            }
                        }
                        drawTargetEventArc(canvas, calendarInfo, currentTime);
                    }

                    // The arrow appears only when the events together reach from now to 12 hours
                    // ahead.
                    if (isEventsConnected()) {
                        drawArrowSeparatorImage(canvas, bounds);
                    }
                }
                // The gradient overlay is drawn after the arcs, so it lies over them.
                mEventCircleBackground.draw(canvas);
            }
        }

        /**
         * True only with at least two events, when the first sorted event starts at or before now
         * and the last ends at or after now plus 12 hours. Gaps between events are not checked.
         */
        private boolean isEventsConnected() {
            if (mCalendarInfoList != null) {
                int size = mCalendarInfoList.size();
                if (size > 1) {
                    long currentTime = System.currentTimeMillis();
                    long afterHalfOfDay = currentTime + (1000 * 60 * 60 * 12);
                    return mCalendarInfoList.get(size - 1).getEndTime() >= afterHalfOfDay  &&
                            mCalendarInfoList.get(0).getStartTime() <= currentTime;
                }
            }
            return false;
        }

        private void drawArrowSeparatorImage(Canvas canvas, Rect bounds) {
            int w = mArrowSeparator.getIntrinsicWidth();
            int h = mArrowSeparator.getIntrinsicHeight();
            int left = bounds.centerX() - (w / 2);
            int top = bounds.centerY() - (h / 2);
            int right = bounds.centerX() + (w / 2);
            int bottom = bounds.centerY() + (h / 2);
            mArrowSeparator.setBounds(left, top, right, bottom);

            canvas.save();
            // Rotating the canvas to the hour hand's angle about the center makes the arrow point
            // where the hour hand points.
            canvas.rotate(getHourHandsAngle(), bounds.centerX(), bounds.centerY());
            mArrowSeparator.draw(canvas);
            canvas.restore();
        }

        private void drawUnTargetEventArc(Canvas canvas, CalendarInfo calendarInfo, long currentTime) {
            float start = calendarInfo.getStartAngle(currentTime);
            float sweep = calendarInfo.getSweepAngle(currentTime);
            if (calendarInfo.isInEventTime(currentTime)) {
                // These colors are opaque, so setColor also resets the alpha of 115 that drawing
                // the target arc leaves on the shared paint.
                mCirclePaint.setColor(CURRENT_EVENT_RING_COLOR);
            } else {
                mCirclePaint.setColor(NEXT_EVENT_RING_COLOR);
            }
            // drawArc measures 0 degrees at 3 o'clock, so subtracting 90 puts angle 0 at 12
            // o'clock.
            canvas.drawArc(new RectF(mEventCircleBackgroundBounds), start - 90, sweep, false, mCirclePaint);
        }

        private void drawTargetEventArc(Canvas canvas, CalendarInfo calendarInfo, long currentTime) {
            float start = calendarInfo.getStartAngle(currentTime);
            float sweep = calendarInfo.getSweepAngle(currentTime);
            mCirclePaint.setColor((calendarInfo.getColor() == 0)?DEFAULT_COLOR:calendarInfo.getColor());
            // An alpha of 115 out of 255 is about 45 percent opacity for the highlighted arc.
            mCirclePaint.setAlpha(115);
            canvas.drawArc(new RectF(mEventCircleBackgroundBounds), start - 90, sweep, false, mCirclePaint);
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Taps outside the icon are neither handled here nor passed to the superclass.
            if (mIcon.withinRegion(x, y)) {
                switch (tapType) {
                    case TAP_TYPE_TAP:
                        showPermissionActivity();
                        break;
                    default:
                        super.onTapCommand(tapType, x, y, eventTime);
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The base class draws the background and hands first; the card is drawn over them.
            super.onDraw(canvas, bounds);
            if (!isInAmbientMode()) {
                CalendarInfo targetEvent = getTargetEvent();
                // Stored so that onMeetingsLoaded knows whether the card was already showing.
                hasEvent = targetEvent != null;
                if (hasEvent) {
                    canvas.save();

                    // Scales the whole card, date included, about the center by the animated
                    // mScale.
                    canvas.scale(mScale, mScale, bounds.centerX(), bounds.centerY());
                    mEventBackground.draw(canvas);
                    int eventCount = 0;
                    // The layouts must exist before the editables change below, since the trimming
                    // loops read their line counts.
                    makeLayoutIfNeeded();

                    // A color of 0 means the event has none, so the default is used.
                    mTimeTextPaint.setColor((targetEvent.getColor() == 0)?DEFAULT_COLOR:targetEvent.getColor());
                    long currentTime = System.currentTimeMillis();
                    // The countdown text is rebuilt whenever the editable does not equal the newly
                    // computed string.
                    if (!mTimeEditable.equals(getRemainTimeText(targetEvent, currentTime))) {
                        mTimeEditable.clear();
                        mTimeEditable.append(getRemainTimeText(targetEvent, currentTime));

                        if (targetEvent.isInEventTime(currentTime)) {
                            boolean timeHasEllipsis = false;
                            // Deletes trailing characters until the text fits on one line; the
                            // DynamicLayout reflows after each delete.
                            while (mTimeLayout.getLineCount() > 1) {
                                mTimeEditable.delete(mTimeEditable.length() - 1, mTimeEditable.length());
                                timeHasEllipsis = true;
                            }
                            // When text was trimmed, fades its last mFadingEdgeLength pixels to
                            // the same color with zero alpha; otherwise the shader is cleared.
                            // This is done only for in-progress events.
                            mTimeTextPaint.setShader(timeHasEllipsis ?
                                new LinearGradient(mTimeLayoutWidth - mFadingEdgeLength,
                                        0f, mTimeLayoutWidth, 0f,
                                        mTimeTextPaint.getColor(),
                                        mTimeTextPaint.getColor() & 0x00FFFFFF,
                                        Shader.TileMode.CLAMP) : null);
                        }
                    }

                    mTitleTextPaint.setColor((targetEvent.getColor() == 0)?DEFAULT_COLOR:targetEvent.getColor());
                    if (!mTitleEditable.equals(targetEvent.getTitle())) {
                        mTitleEditable.clear();
                        mTitleEditable.append(targetEvent.getTitle());

                        boolean titleHasEllipsis = false;
                        // Same trimming as the time text: shorten to one line, then fade the edge
                        // only if something was removed.
                        while (mTitleLayout.getLineCount() > 1) {
                            mTitleEditable.delete(mTitleEditable.length() - 1, mTitleEditable.length());
                            titleHasEllipsis = true;
                        }
                        mTitleTextPaint.setShader(titleHasEllipsis ?
                            new LinearGradient(mTitleLayoutWidth - mFadingEdgeLength,
                                    0f, mTitleLayoutWidth, 0f,
                                    mTitleTextPaint.getColor(),
                                    mTitleTextPaint.getColor() & 0x00FFFFFF,
                                    Shader.TileMode.CLAMP) : null);
                    }

                    // With an upcoming event, counts those sharing its start time; otherwise
                    // counts all events in progress.
                    if (getUpcomingEvent() != null) {
                        eventCount = getSameTimeUpcomingEventCount();
                    } else {
                        eventCount = getCurrentEventCount();
                    }
                    // Reports the other events, eventCount - 1. Text is appended only when
                    // eventCount exceeds 1, so the editable is left empty and the more line is not
                    // drawn otherwise.
                    String moreTipText = getString(R.string.more, eventCount - 1);
                    if (!mMoreEditable.equals(moreTipText)) {
                        mMoreEditable.clear();
                        if (eventCount > 1) {
                            mMoreEditable.append(moreTipText);

                            boolean moreTextHasEllipsis = false;
                            while (mMoreLayout.getLineCount() > 1) {
                                mMoreEditable.delete(mMoreEditable.length() - 1, mMoreEditable.length());
                                moreTextHasEllipsis = true;
                            }
                            mMoreTextPaint.setShader(moreTextHasEllipsis ?
                                new LinearGradient(mMoreLayoutWidth - mFadingEdgeLength,
                                        0f, mMoreLayoutWidth, 0f,
                                        mMoreTextPaint.getColor(),
                                        mMoreTextPaint.getColor() & 0x00FFFFFF,
                                        Shader.TileMode.CLAMP) : null);
                        }
                    }
                    // Inner save for the text translations; the outer save still holds the scale.
                    canvas.save();
                    // Centers the time layout, which is 30 px narrower than the background. For
                    // bounds 360 and a 300 px background, (360 - 270) / 2 gives 45.
                    float translateX = (bounds.width() - (mEventBackground.getIntrinsicWidth() - EVENT_RING_STROKE_WIDTH)) / 2.0f;
                    canvas.translate(translateX, 0f);
                    // The integer expression is halved by the shift to center the stack
                    // vertically: time, title, a 19-unit gap, and the more line when shown.
                    float offset = (bounds.height() - mTitleLayout.getHeight() - mTimeLayout.getHeight() -
                            ((int) (19 * mDensity)) - ((eventCount > 1)? mMoreLayout.getHeight():0)) >> 1;
                    canvas.translate(0f, offset);
                    mTimeLayout.draw(canvas);
                    // Translations accumulate, so only the difference is applied. The title layout
                    // is 20 px narrower, giving (360 - 280) / 2 - 45 = -5.
                    translateX = (bounds.width() - (mEventBackground.getIntrinsicWidth() - 20)) / 2.0f - translateX;
                    canvas.translate(translateX, 0f);
                    // Places the title 4 px below the time text.
                    canvas.translate(0f, mTimeLayout.getHeight() + 4);
                    mTitleLayout.draw(canvas);
                    if (eventCount > 1) {
                        canvas.translate(0f, mTitleLayout.getHeight() + 15);
                        mMoreLayout.draw(canvas);
                    }
                    canvas.restore();
                    // The date is drawn inside the scaled canvas, so it grows with the card.
                    if (mDateTextChronometer != null) {
                        mDateTextChronometer.onDraw(canvas, bounds);
                    }

                    // Pops the outer save, undoing the card's scale.
                    canvas.restore();
                }
            }
        }

        /**
         * Rebuilds a layout only when it is missing or its width changed. For a 300 px background,
         * the time layout is 270 px wide and the title and more layouts are 280 px.
         */
        private void makeLayoutIfNeeded() {
            int width = mEventBackground.getIntrinsicWidth() - (EVENT_RING_STROKE_WIDTH);
            if (mTimeLayout == null || mTimeLayoutWidth != width) {
                mTimeLayoutWidth = width;
                mTimeLayout = new DynamicLayout(
                        mTimeEditable, mTimeTextPaint, mTimeLayoutWidth,
                        Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            }

            width = mEventBackground.getIntrinsicWidth() - 20;
            if (mTitleLayout == null || mTitleLayoutWidth != width) {
                mTitleLayoutWidth = width;
                // This constructor takes a separate display text, an ellipsize mode and an
                // ellipsis width, all set to the title editable and layout width.
                mTitleLayout = new DynamicLayout(
                        mTitleEditable, mTitleEditable, mTitleTextPaint,
                        mTitleLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1, 0,
                        false, TextUtils.TruncateAt.MARQUEE, mTitleLayoutWidth);
            }

            if (mMoreLayout == null || mMoreLayoutWidth != width) {
                mMoreLayoutWidth = width;
                mMoreLayout = new DynamicLayout(mMoreEditable, mMoreTextPaint, mMoreLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                // The more text's first shader fades to 0, which is transparent black.
                mMoreTextPaint.setShader(
                    new LinearGradient(mMoreLayoutWidth - mFadingEdgeLength,
                            0f, mMoreLayoutWidth, 0f,
                            mMoreTextPaint.getColor(),
                            0,
                            Shader.TileMode.CLAMP));
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Becoming visible registers the receivers, reloads the events and refreshes the icon,
            // so changes made while hidden appear.
            if (visible) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
                filter.addDataScheme("content");
                // Only provider-changed broadcasts for content URIs under this authority reach the
                // receiver.
                filter.addDataAuthority("com.google.android.wearable.provider.calendar", null);
                registerReceiver(mProviderChangedBroadcastReceiver, filter);
                registerReceiver(mTimeChangedBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
                mIsReceiverRegistered = true;
                cancelLoadMeetingTask();
                mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
                // The icon is visible exactly when the permission is missing.
                mIcon.setVisibility(isPermissionMissing());
            } else {
                if (mIsReceiverRegistered) {
                    unregisterReceiver(mProviderChangedBroadcastReceiver);
                    unregisterReceiver(mTimeChangedBroadcastReceiver);
                    mIsReceiverRegistered = false;
                }
                // Once hidden, any queued load is dropped; a running task is left to finish.
                mLoadMeetingsHandler.removeMessages(MSG_LOAD_MEETINGS);
            }
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Ambient mode drops queued loads, and the card is not drawn there. Leaving ambient
            // mode forces a fresh load.
            if (inAmbientMode) {
                mLoadMeetingsHandler.removeMessages(MSG_LOAD_MEETINGS);
            } else {
                cancelLoadMeetingTask();
                mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
            }
        }

        /**
         * Handler() binds to the looper of the thread that builds the engine. Every reload passes
         * through here, so the permission is checked before each query.
         */
        final Handler mLoadMeetingsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_MEETINGS:
                        if (isPermissionMissing()) {
                            Log.w(TAG, "handleMessage : permission is not granted");
                        } else {
                            cancelLoadMeetingTask();
                            // Cancelling the previous task first means only the newest result
                            // reaches onMeetingsLoaded.
                            mLoadMeetingsTask = new LoadMeetingsTask();
                            mLoadMeetingsTask.execute();
                        }
                }
            }
        };

        private void onMeetingsLoaded(List<CalendarInfo> calendarInfoList) {
            // A null result leaves the previous list in place.
            if(calendarInfoList != null) {
                Collections.sort(calendarInfoList);
                mCalendarInfoList = calendarInfoList;
                // Replays the grow animation from 0 only when the card was hidden and a target now
                // exists; otherwise the scale jumps to 1.
                if (!hasEvent && getTargetEvent() != null) {
                    mScaleAnimator.cancel();
                    mScaleAnimator.start();
                } else {
                    setScale(1.0f);
                }
            }
        }

        private void cancelLoadMeetingTask() {
            if (mLoadMeetingsTask != null) {
                // cancel(true) may interrupt the query, and onCancelled then releases the wake
                // lock. The field keeps the cancelled task.
                mLoadMeetingsTask.cancel(true);
            }
        }

        private BroadcastReceiver mProviderChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only for broadcasts whose data is exactly the calendar content URI.
                if (Intent.ACTION_PROVIDER_CHANGED.equals(intent.getAction()) &&
                        WearableCalendarContract.CONTENT_URI.equals(intent.getData())) {
                    Log.w(TAG, "onReceive : provider changed");
                    cancelLoadMeetingTask();
                    mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
                }
            }
        };

        private BroadcastReceiver mTimeChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A wall-clock change shifts the 12-hour window, so the events are reloaded.
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                    Log.w(TAG, "onReceive : time changed");
                    cancelLoadMeetingTask();
                    mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
                }
            }
        };

        private BroadcastReceiver mPermissionGrantReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent once permission is granted; the reload fetches events without waiting for a
                // visibility change.
                if (PermissionActivity.ACTION_PERMISSION_GRANTED.equals(intent.getAction())) {
                    Log.w(TAG, "onReceive : permission granted");
                    cancelLoadMeetingTask();
                    mLoadMeetingsHandler.sendEmptyMessage(MSG_LOAD_MEETINGS);
                }
            }
        };
    }
}
