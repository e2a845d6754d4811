package com.altevel.altevel;

import android.os.Bundle;

/**
 * The CabActivity class implements the Activity that opens the app of cab/taxi companies.
 */
public class CabActivity extends OutgoingActivity {

    private final static String TAG = "CabActivity";

    // Cab application package name.
    private static final String CAB_APP_PACKAGE_NAME = "br.com.easytaxi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab);
    }

    /**
     * The hand-off waits for the DataManager because it passes the origin country along with the
     * cab package and the messages for the running and installing cases.
     */
    @Override
    protected void onDataManagerInitialized(DataManager dataManager) {
        super.onDataManagerInitialized(dataManager);
        scheduleOutgoingToApp(CAB_APP_PACKAGE_NAME, dataManager.getOriginCountry(), R.string.running_cab_app_message, R.string.installing_cab_app_message);
    }
}
