/*
 * Base dialog that sends Google Analytics hits: creating the fragment records a screen view, and
 * subclasses call reportAction to record events. Both paths get the one Tracker from the
 * AltevelApplication instance. Before each hit they set the tracker's screen name to the runtime
 * class's canonical name, so hits are filed under the concrete subclass rather than this base. The
 * short reportAction overloads fill in the Actions category and, in the two-argument form, a value
 * of 0.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReportingDialogFragment extends DialogFragment {

    private static final String TAG = "ReportingDialogFragment";

    /**
     * Category used by the short reportAction overloads; action names such as the ones below go in
     * the action argument.
     */
    protected static final String REPORT_ACTION_CATEGORY_ACTIONS = "Actions";

    protected static final String REPORT_ACTION_TYPE_CLICK = "click";
    protected static final String REPORT_ACTION_TYPE_SHARE_DIALOG_SHARE = "share_dialog_share";

    public ReportingDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ReportingDialogFragment.
     */
    public static ReportingDialogFragment newInstance() {
        return new ReportingDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen view is sent right after super.onCreate, so the activity must already be
        // attached and its application must be an AltevelApplication, or the lookup below fails.
        super.onCreate(savedInstanceState);

        // Report screen view
        Tracker t = ((AltevelApplication) this.getActivity().getApplication()).getTracker();
        t.setScreenName(getClass().getCanonicalName());
        t.send(new HitBuilders.AppViewBuilder().build());
        Log.d(TAG, "Reporting to Analytics: " + getClass().getCanonicalName());
    }

    protected void reportAction(String category, String action, String label, long value) {
        Activity activity = this.getActivity();
        // A detached fragment has no activity to reach the tracker through, so the event is
        // dropped without logging.
        if (activity != null) {
            Tracker t = ((AltevelApplication) activity.getApplication()).getTracker();
            t.setScreenName(getClass().getCanonicalName());
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
            Log.d(TAG, "Reporting Action to Analytics: " + " " + category + ", " + action + ", " + label + ", " + value + " (" + getClass().getCanonicalName() +")");
        }
    }

    protected void reportAction(String action, String label) {
        this.reportAction(REPORT_ACTION_CATEGORY_ACTIONS, action, label, 0);
    }

    protected void reportAction(String action, String label, long value) {
        this.reportAction(REPORT_ACTION_CATEGORY_ACTIONS, action, label, value);
    }

}
