/*
 * Stand-in for the watch's calendar provider (content://com.google.android.wearable.provider.calendar),
 * which can't be had. It holds the instance rows added through insert, answers a query on
 * instances/when/<begin>/<end> with the rows that overlap that window, and after each insert sends
 * ACTION_PROVIDER_CHANGED with WearableCalendarContract.CONTENT_URI, as the watch does when its
 * calendar changes.
 */
package com.lge.wearable.watchface.calendar.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.wearable.provider.WearableCalendarContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps inserted rows in memory and answers each query from them. The query ignores the
 * projection, selection, arguments and sort order, and always returns all seven COLUMNS in
 * insertion order, so a projection or sort the app passes has no effect here, unlike Android's
 * calendar providers, which honour them.
 */
public class WearableCalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.wearable.provider.calendar";
    private static final String[] COLUMNS = {"event_id", "title", "begin", "end", "allDay", "calendar_color", "visible"};

    private final List<ContentValues> mRows = new CopyOnWriteArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        long begin = Long.parseLong(segments.get(2));
        long end = Long.parseLong(segments.get(3));
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : mRows) {
            if (row.getAsLong("begin") < end && row.getAsLong("end") > begin) {
                Object[] values = new Object[COLUMNS.length];
                for (int i = 0; i < COLUMNS.length; i++) {
                    values[i] = row.get(COLUMNS[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mRows.add(new ContentValues(values));
        getContext().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, WearableCalendarContract.CONTENT_URI));
        return ContentUris.withAppendedId(uri, mRows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
