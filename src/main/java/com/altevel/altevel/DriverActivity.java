package com.altevel.altevel;

/**
 * Sends the user on to a designated driver app once the data manager is ready.
 */
public class DriverActivity extends OutgoingActivity {

    private static final String TAG = "DriverActivity";

    private static final String DRIVER_APP_PACKAGE_NAME = "com.designateddriver";

    @Override
    protected void onDataManagerInitialized(DataManager dataManager) {
        super.onDataManagerInitialized(dataManager);
        // Waits for the data manager because the origin country comes from it.
        scheduleOutgoingToApp(DRIVER_APP_PACKAGE_NAME, dataManager.getOriginCountry(), R.string.running_driver_app_message, R.string.installing_driver_app_message);
    }

}
