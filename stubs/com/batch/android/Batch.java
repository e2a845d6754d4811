/*
 * Stand-in for Batch push (com.batch.android), not the real SDK: it isn't served, and it is a push
 * service. It keeps the configuration it is given and logs the activity lifecycle calls; only the
 * members the app calls are here.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class Batch {

    private static final String TAG = "Batch";
    private static Config sConfig;

    private Batch() {
    }

    public static void setConfig(Config config) {
        sConfig = config;
        Log.d(TAG, "config: " + config.getApiKey());
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getClass().getName() + (sConfig == null ? " (no config)" : ""));
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getName());
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity.getClass().getName());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + activity.getClass().getName() + " " + intent);
    }

    public static final class Push {

        private static String sSenderId;

        private Push() {
        }

        public static void setGCMSenderId(String senderId) {
            sSenderId = senderId;
            Log.d(TAG, "GCM sender id: " + sSenderId);
        }
    }
}
