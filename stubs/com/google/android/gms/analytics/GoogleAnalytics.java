/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), not the real library: the real
 * one sends hits to Google's servers, which this project's machines can't reach. It keeps the dry
 * run flag and hands out trackers that log each hit; only the members the app calls are here.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;
    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return mDryRun;
    }

    /** The configuration resource names the tracker in the log. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
