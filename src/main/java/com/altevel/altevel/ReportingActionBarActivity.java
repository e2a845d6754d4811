/*
 * Base activity for tracked screens. On creation it sends an analytics screen view named after the
 * concrete subclass. It forwards start, stop, destroy and new-intent events to the Batch SDK, and
 * it gives subclasses reportAction helpers that send analytics events. The tracker is fetched from
 * the application object, and the screen name is set before each hit so that events carry the
 * calling screen.
 */
package com.altevel.altevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.batch.android.Batch;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * To report using a tracker and tracking an activity, all tracked activities must extend this class.
 */
public class ReportingActionBarActivity extends AppCompatActivity {

    private static final String TAG = "ReportActionBarActivity";

    /**
     * Event categories; the short reportAction overloads use Actions.
     */
    protected static final String REPORT_ACTION_CATEGORY_ACTIONS    = "Actions";
    protected static final String REPORT_ACTION_CATEGORY_DEVICE_IF  = "DeviceInterface";

    /**
     * Event action names, passed as the type argument of reportAction.
     */
    protected static final String REPORT_ACTION_TYPE_PROFILE_SAVE = "profile";
    protected static final String REPORT_ACTION_TYPE_DEVICE_BEHAVIOR = "device_behavior";
    protected static final String REPORT_ACTION_TYPE_CALIBRATION_POINT = "calibration_point";
    protected static final String REPORT_ACTION_TYPE_CONNECT = "connect";
    protected static final String REPORT_ACTION_TYPE_TEST_RESULT = "test_result";
    protected static final String REPORT_ACTION_TYPE_TEST_RESULT_RAW = "test_result_raw";
    protected static final String REPORT_ACTION_TYPE_TEST_RESULT_POINTS = "test_result_int";
    protected static final String REPORT_ACTION_TYPE_CALC_RESULT = "calc_result";
    protected static final String REPORT_ACTION_TYPE_CONTACT_DATA = "contact_data";
    protected static final String REPORT_ACTION_TYPE_ORIGIN_COUNTRY_SAVE = "country_origin";
    protected static final String REPORT_ACTION_TYPE_CURRENT_COUNTRY_SAVE = "country_current";
    protected static final String REPORT_ACTION_TYPE_COUNTRY_SEARCH = "country_search";
    protected static final String REPORT_ACTION_TYPE_BUY_OUTGOING_TRACE = "buy_outgoing_trace";
    protected static final String REPORT_ACTION_TYPE_CALC_ADD_DRINK = "calc_add_drink";
    protected static final String REPORT_ACTION_TYPE_CLICK = "click";
    protected static final String REPORT_ACTION_TYPE_EXEC_COUNTER = "exec_counter";

    protected static final String REPORT_ACTION_CALIBRATION = "DeviceCalibration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses that call setContentView after super.onCreate replace this layout.
        setContentView(R.layout.activity_drawer_action_bar);

        // To use an analytics screen view, you must send a screen name for each screen you want
        // to track. When using Google Analytics, the screen name is set using the
        // setScreenName() method, which is called on a Tracker.
        // Get tracker.
        Tracker t = ((AltevelApplication) getApplication()).getTracker();
        // The canonical name of the running subclass, e.g. com.altevel.altevel.ProfileActivity,
        // identifies the screen.
        t.setScreenName(getClass().getCanonicalName());
        t.send(new HitBuilders.AppViewBuilder().build());

        Log.d(TAG, "Reporting to Analytics: " + getClass().getCanonicalName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Batch is told of a start after the superclass has started, and of a stop or destroy
        // before the superclass runs it.
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    /**
     * Builds one analytics event from the category, action type, label and value, and sends it
     * through the application tracker.
     */
    protected void reportAction(String category, String type, String label, long value) {

        // Get tracker.
        Tracker t = ((AltevelApplication) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName(getClass().getCanonicalName());

        // Send the event.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(type)
                .setLabel(label)
                .setValue(value);

        // The screen name was set just before, so the event carries the calling screen's name.
        t.send(eventBuilder.build());

        Log.d(TAG, "Reporting Action to Analytics:  " + category + ", " + type + ", " + label + ", " + value + " (" + getClass().getCanonicalName() + ")");
    }

    /**
     * Shortcut for the Actions category with a value of 0.
     */
    protected void reportAction(String type, String label) {
        reportAction(REPORT_ACTION_CATEGORY_ACTIONS, type, label, 0);
    }

    /**
     * Shortcut for the Actions category with an explicit value.
     */
    protected void reportAction(String type, String label, long value) {
        reportAction(REPORT_ACTION_CATEGORY_ACTIONS, type, label, value);
    }
}
