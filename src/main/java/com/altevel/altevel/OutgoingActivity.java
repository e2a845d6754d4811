/*
 * Base screen that hands the user off to another app after a delay. A one-shot Timer runs a task
 * that launches the target package if it is installed, or otherwise opens its store page, and
 * toasts from that task are passed to the UI thread. On creation the screen builds a DataManager
 * whose state messages come back through mDataHandler, and subclasses get the
 * onDataManagerInitialized hook once the manager reports it is ready. The activity finishes itself
 * the second time it resumes, which is when the user comes back from the launched app, and it
 * cancels a pending timer when destroyed.
 */
package com.altevel.altevel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OutgoingActivity extends ReportingActionBarActivity {

    private static final String TAG = "OutgoingActivity";
    /**
     * Non-null once a task has been scheduled; it doubles as the flag that allows one outgoing
     * task per activity instance.
     */
    private Timer mTimer = null;
    /**
     * True until the first onResume; a later resume means the user came back from the launched
     * app.
     */
    private boolean mOpening = true;
    private DataManager mDataManager;
    /**
     * Default delay, in milliseconds, before the outgoing task runs.
     */
    private static final long OUTGOING_TASK_DELAY = 2500;
    /**
     * Read when a task is scheduled, so setScheduleTime only affects tasks scheduled after it is
     * called.
     */
    private long mScheduleTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing);
        // mDataHandler is set by a field initializer, so it already exists here; state changes
        // reported by the DataManager arrive on it.
        mDataManager = new DataManager(this, mDataHandler);
        mDataManager.initialize();
        mScheduleTime = OUTGOING_TASK_DELAY;
    }

    protected void scheduleOutgoingTask(TimerTask task) {
        if (mTimer != null) {
            // A second request is dropped, not queued, so only the first scheduled task runs.
            Log.w(TAG, "An outgoing task has already been scheduled");
        } else {
            mTimer = new Timer();
            // The task runs on the Timer's background thread after mScheduleTime ms; a negative
            // delay makes Timer.schedule throw IllegalArgumentException.
            mTimer.schedule(task, mScheduleTime);
        }
    }

    protected void scheduleOutgoingToApp(final String appPackageName, final String userCountry, final int  openMessage, final int installMessage) {
        // Resolves both string resource ids first, then schedules the same task as the String
        // overload.
        scheduleOutgoingToApp(appPackageName, userCountry, getResources().getString(openMessage), getResources().getString(installMessage));
    }

    protected void scheduleOutgoingToApp(final String appPackageName, final String userCountry, final String openMessage, final String installMessage) {
        scheduleOutgoingTask(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread, so toasts go through showToast rather than Toast
                // directly.
                PackageManager packageManager = getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(appPackageName); // Try to create an intent to start another activity
                if (intent != null) {
                    // The application is installed
                    if (!openMessage.isEmpty()) {
                        showToast(openMessage);
                    }
                    startActivity(intent);
                } else {
                    // The application is not installed, redirect to Google Play
                    intent = new Intent(android.content.Intent.ACTION_VIEW); // Create a new Intent with an ACTION_VIEW action
                    String stringToParse = "market://details?id=" + appPackageName + "&referrer=utm_source%3Dcautoh.com%26utm_medium%3Dcautoh_app%26utm_campaign%3D" + userCountry;
                    Log.d(TAG, "Outgoing Intent: " + stringToParse);
                    intent.setData(Uri.parse(stringToParse));
                    // Checks that some activity can handle the market link before starting it,
                    // since startActivity throws ActivityNotFoundException when nothing can.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0); // Search for available applications, including the vendor's "Google Play Store"
                    if (list.size() > 0) {
                        if (!installMessage.isEmpty()) {
                            showToast(installMessage);
                        }
                        startActivity(intent);
                    } else {
                        // With no store app to open, the user is told and the screen closes
                        // instead of waiting.
                        showToast(getResources().getString(R.string.installing_app_store_not_found));
                        finish(); // Close the parent activity if the parent can't be executed
                    }
                }
            }
        });
    }

    protected void showToast(final String message) {
        // Toasts must be shown from the UI thread, so the message is posted there from whatever
        // thread calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(OutgoingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Created without a Looper, this Handler binds to the thread that constructs the activity, the
     * main thread, so DataManager messages are handled there. Only the initialized state triggers
     * work; other states and errors are logged.
     */
    private final Handler mDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataManager.MESSAGE_STATE: // state notification
                    switch (msg.arg1) {
                        case DataManager.STATE_UNINITIALIZED:
                            Log.d(TAG, "DataManager is not initialized");
                            break;
                        case DataManager.STATE_INITIALIZING:
                            Log.d(TAG, "DataManager in being initialized");
                            break;
                        case DataManager.STATE_INITIALIZED:
                            // Hands the ready manager to subclasses through the hook below.
                            onDataManagerInitialized(mDataManager);
                            break;
                    }
                    break;
                case DataManager.MESSAGE_ERROR: // error
                    Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                    break;
            }
        }
    };

    protected void onDataManagerInitialized(DataManager dataManager) {
        // Nothing to do here; subclasses override this
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trace: after onCreate the first onResume sets mOpening to false; the task opens another
        // app; when the user returns, onResume sees false and closes this screen.
        if (!mOpening) finish();
        mOpening = false;
    }

    @Override
    protected void onDestroy() {
        // A task that has not run yet must not open another app once this screen is gone.
        if (mTimer != null) mTimer.cancel();
        super.onDestroy();
    }

    public long getScheduleTime() {
        return mScheduleTime;
    }

    public void setScheduleTime(long mScheduleTime) {
        this.mScheduleTime = mScheduleTime;
    }
}
