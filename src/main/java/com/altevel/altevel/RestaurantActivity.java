package com.altevel.altevel;

/**
 * Sends the user on to a restaurant app once the data manager is ready.
 */
public class RestaurantActivity extends OutgoingActivity {

    private static final String TAG = "RestaurantActivity";

    private static final String RESTAURANT_APP_PACKAGE_NAME = "com.opentable";

    @Override
    protected void onDataManagerInitialized(DataManager dataManager) {
        super.onDataManagerInitialized(dataManager);
        // Waits for the data manager because the origin country comes from it.
        scheduleOutgoingToApp(RESTAURANT_APP_PACKAGE_NAME, dataManager.getOriginCountry(), R.string.running_restaurant_app_message, R.string.installing_restaurant_app_message);
    }

}
