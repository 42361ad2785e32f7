/*
 * Shows the system prompt for calendar read access as soon as it is created, then closes itself
 * once the user answers. When access is granted it sends a broadcast with
 * ACTION_PERMISSION_GRANTED. A denied or interrupted request is only logged.
 */
package com.lge.wearable.watchface.calendar.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class PermissionActivity extends Activity {
    private static final String TAG = "PermissionActivity";
    public static final String ACTION_PERMISSION_GRANTED = "com.lge.wearable.watchface.calendar.app.action_permission_granted";
    private final int PERMISSION_READ_CALENDAR = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        // The answer comes back in onRequestPermissionsResult with this request code.
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, PERMISSION_READ_CALENDAR);
    }

    @Override
    protected void onResume() {
        Log.w(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "onRequestPermissionsResult:requestCode=" + requestCode);

        // grantResults is empty when the request was interrupted
        if (requestCode == PERMISSION_READ_CALENDAR && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "onRequestPermissionsResult:PERMISSION_GRANTED");

            // The intent carries only the action, with no extras and no target component, so every
            // receiver registered for that action gets it.
            Intent intent = new Intent();
            intent.setAction(ACTION_PERMISSION_GRANTED);
            sendBroadcast(intent);
        } else if (requestCode == PERMISSION_READ_CALENDAR && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Log.w(TAG, "onRequestPermissionsResult:PERMISSION_DENIED");
        }
        // Runs for every outcome, including an unmatched request code, so the activity never stays
        // open after the prompt.
        finish();
    }
}
