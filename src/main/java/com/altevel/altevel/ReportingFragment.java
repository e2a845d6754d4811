/*
 * Base plain Fragment that sends Google Analytics hits: a screen view once the host activity
 * exists, and events through reportAction. The Tracker is the one held by the AltevelApplication
 * instance. Before every hit its screen name is set to the runtime subclass's canonical name, so
 * reports name the concrete screen. The short reportAction overloads fill in the Actions category
 * and, in the two-argument form, a value of 0.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReportingFragment extends Fragment {

    private static final String TAG = "ReportingFragment";

    protected static final String REPORT_ACTION_CATEGORY_ACTIONS = "Actions";

    protected static final String REPORT_ACTION_TYPE_CLICK = "click";
    protected static final String REPORT_ACTION_TYPE_CALC_NEW_DRINK = "calc_new_drink";

    public ReportingFragment() {
        // Required empty public constructor
    }

    /**
     * Placeholder view: a TextView showing a string resource, used by any subclass that does not
     * supply its own view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.hello_blank_fragment);
        return textView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The screen view is sent from onActivityCreated, so getActivity() is attached by then;
        // its application must still be an AltevelApplication for the cast to succeed.
        super.onActivityCreated(savedInstanceState);

        // Report screen view
        Tracker t = ((AltevelApplication) this.getActivity().getApplication()).getTracker();
        t.setScreenName(getClass().getCanonicalName());
        t.send(new HitBuilders.AppViewBuilder().build());
        Log.d(TAG, "Reporting to Analytics: " + getClass().getCanonicalName());
    }

    protected void reportAction(String category, String action, String label, long value) {
        Activity activity = this.getActivity();
        // Without an activity there is no way to reach the tracker, so the event is dropped
        // silently rather than failing.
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
