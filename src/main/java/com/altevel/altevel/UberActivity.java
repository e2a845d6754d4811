/*
 * Screen that shows its layout and, once the DataManager is ready, schedules a hand-off to the app
 * named by UBER_APP_PACKAGE_NAME.
 */
package com.altevel.altevel;

import android.os.Bundle;

public class UberActivity extends OutgoingActivity {

    private static final String TAG = "UberActivity";

    private static final String UBER_APP_PACKAGE_NAME = "com.ubercab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uber);
    }

    @Override
    protected void onDataManagerInitialized(DataManager dataManager) {
        // super runs first; the origin country and the two message resources are passed along with
        // the package name.
        super.onDataManagerInitialized(dataManager);
        scheduleOutgoingToApp(UBER_APP_PACKAGE_NAME, dataManager.getOriginCountry(), R.string.running_uber_app_message, R.string.installing_uber_app_message);
    }

}
