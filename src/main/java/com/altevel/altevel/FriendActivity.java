/*
 * Shows its own layout, then, in a task passed to scheduleOutgoingTask, opens an app that lists
 * the device contacts, or shows a toast and closes itself when no app can handle that.
 */
package com.altevel.altevel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.List;
import java.util.TimerTask;

public class FriendActivity extends OutgoingActivity {
    private static final String TAG = "FriendActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        scheduleOutgoingTask(new TimerTask() {
            @Override
            public void run() {
                // Show the contacts list
                Intent callIntent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                Log.d(TAG, "Friend Intent: " + callIntent.toString());

                // Verify that the intent will resolve to an application to handle it
                final PackageManager packageManager = getPackageManager();
                // An empty list means no activity can handle the intent and startActivity would
                // throw, so a toast is shown and the activity finishes instead.
                List<ResolveInfo> installActivities =
                        packageManager.queryIntentActivities(callIntent , 0);
                if (installActivities.size() > 0) {
                    showToast(getResources().getString(R.string.running_friend_app_message));

                    startActivity(callIntent);
                } else {
                    showToast(getResources().getString(R.string.running_app_phone_not_found));
                    finish();
                }
            }
        });
    }
}
