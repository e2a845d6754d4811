/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): each hit is written to the
 * log under the tag "Tracker", with the screen name set last, instead of being sent to Google.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";
    private final int mConfigResId;
    private String mScreenName;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d(TAG, "advertising id collection: " + enabled);
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&cd", mScreenName);
        Log.i(TAG, "hit (tracker " + mConfigResId + "): " + hit);
    }
}
