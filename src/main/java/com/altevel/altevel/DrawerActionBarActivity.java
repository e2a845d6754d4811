/*
 * Builds and runs a navigation drawer for subclass activities, and handles start-up work that
 * depends on the stored profile. A subclass sets the layout and calls onCreateDrawer. That call
 * creates the DataManager, fills the drawer list and wires the toggle. The manager reports its
 * state through mDataHandler. Once it is initialized, the activity shows the user name, removes
 * drawer entries the profile country does not support, opens first-run screens and reports contact
 * data. onResume rebuilds the drawer from the fixed list and filters it again, and static flags
 * limit the execution count and the rate dialog to once per process.
 */
package com.altevel.altevel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DrawerActionBarActivity extends ReportingActionBarActivity {

    private static final String TAG = "DrawerActionBarActivity";
    /**
     * Set in onCreateOptionsMenu and stays null until the options menu is first built, which
     * updateActionBarIcon checks before going on.
     */
    private Menu mMenu = null;

    private static final int APP_PRECISION_SUGGESTION_INITIAL_DELAY = 5;
    /**
     * The stored execution counter must be strictly greater than this value before
     * handleRateSuggestion may show its dialog.
     */
    private static final int APP_RATE_SUGGESTION_INITIAL_DELAY = 5;
    /**
     * Once the incremented rate counter reaches this number of displays, it is replaced with the
     * disable value.
     */
    private static final int APP_RATE_SUGGESTION_MAXIMUM_DISPLAYS = 3;
    /**
     * Stored as the rate counter to stop suggestions for good: only counters of zero or more lead
     * to a dialog, so -2 is never shown again.
     */
    private static final Integer APP_RATE_SUGGESTION_DISABLE = -2;

    /**
     * Static, so it survives activity recreation inside one process; handleExecution therefore
     * counts one execution per process, not one per activity.
     */
    private static boolean mFirstInstance = true;
    /**
     * Created in onCreateDrawer and null before it, which openProfileIfNotFound, handleExecution
     * and the country handlers test before use.
     */
    private DataManager mDataManager;


    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;


    /**
     * Title and display options saved from the action bar when the drawer opens and put back when
     * it closes.
     */
    private CharSequence mTitle;
    private int mDisplayOptions;
    private CharSequence mDrawerTitle;

    private DrawerAdapter mDrawerAdapter;
    /**
     * Backing list shared with mDrawerAdapter; fillDrawerDataList refills this same object in
     * place.
     */
    private ArrayList<DrawerItem> mDrawerData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets the base layout; the subclass must still find its DrawerLayout and list and
        // pass them to onCreateDrawer.
        setContentView(R.layout.activity_drawer_action_bar);
    }

    /**
     * Needs a support action bar, since its display options are read with no null check. The
     * drawer only works, and the DataManager only exists, after this has run.
     */
    protected void onCreateDrawer (DrawerLayout drawerLayout, ListView leftDrawer, boolean showOnAppIcon){
        final ActionBar actionBar = getSupportActionBar();

        mDrawerList = leftDrawer;
        View header = LayoutInflater.from(this).inflate( R.layout.drawer_header_layout, null);
        // Adds the header only when the list has none, so a second call on the same list does not
        // stack headers; clicks on this header reach DrawerItemClickListener with id -1.
        if(!(mDrawerList.getHeaderViewsCount() > 0))
            mDrawerList.addHeaderView(header);
        mDrawerList.setHeaderDividersEnabled(true);

        //DrawerData
        mDataManager = new DataManager(this, mDataHandler);
        // The manager was given mDataHandler, so its state changes come back as messages;
        // STATE_INITIALIZED leads to onDataManagerInitialized.
        mDataManager.initialize();
        mDrawerData = new ArrayList<DrawerItem>();
        fillDrawerDataList(mDrawerData);
        // The adapter wraps the very list filled above, so fillDrawerDataList and removeFromDrawer
        // work on one data set.
        mDrawerAdapter = new DrawerAdapter(this, R.layout.drawer_item_layout, mDrawerData);

        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mTitle = getTitle();
        mDisplayOptions = actionBar.getDisplayOptions();
        mDrawerTitle = getResources().getString(R.string.drawer_title);
        mDrawerLayout = drawerLayout;

        final boolean showIcon = showOnAppIcon;
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close){
            /** Called when a drawer has settle in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Puts back the title and options saved in onDrawerOpened, undoing the drawer
                // title and the hidden custom view.
                actionBar.setTitle(mTitle);
                actionBar.setDisplayOptions(mDisplayOptions);
                invalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
                Log.d(TAG, "onDrawerClosed ");
            }

            /** Called when a drawer has settle in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Saves the current title and options before replacing them; without this,
                // onDrawerClosed would restore stale values from an earlier opening.
                mTitle = getTitle();
                mDisplayOptions = actionBar.getDisplayOptions();
                actionBar.setTitle(mDrawerTitle);
                // Hides any custom action bar view while the drawer is open; closing restores it
                // through the saved display options.
                actionBar.setDisplayShowCustomEnabled(false);
                invalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
                Log.d(TAG, "onDrawerOpened ");
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // With showIcon false the toggle shows no drawer indicator and home-as-up is not enabled
        // here.
        mDrawerToggle.setDrawerIndicatorEnabled(showIcon);
        Log.d(TAG, "showIcon: " + showIcon);
        if(showIcon) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle your other action bar items...
        boolean handle;
        // The toggle uses taps on the home icon to open or close the drawer; any other item goes
        // to the parent class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            Log.d(TAG, "onOptionsItemSelected - Handled by mDrawerToggle");
            handle = true;
        }else
            handle = super.onOptionsItemSelected(item);
        return handle;
    }

    /**
     * Clears the list and refills it in fixed order: calc, a group row, four service entries, a
     * second group row, then share and about. Group rows carry id 0, and R.id values are nonzero,
     * so removeFromDrawer never removes a group row.
     */
    private void fillDrawerDataList(ArrayList<DrawerItem> dataList){
        dataList.clear();
        dataList.add(new DrawerItem(getResources().getString(R.string.drawer_item_calc)
                , R.drawable.ic_calc_24dp, true, false, R.id.drawerItemCalc, false));
        dataList.add(new DrawerItem(getResources().getString(R.string.drawer_item_functions_group)
                , R.drawable.default_ico, false, true, 0, false));
        dataList.add(new DrawerItem(getResources().getString(R.string.drawer_item_uber)
                , R.drawable.ic_uber_24dp, true, false, R.id.drawerItemUber, false));
        dataList.add(new DrawerItem(getResources().getString(R.string.drawer_item_cab)
                , R.drawable.ic_taxi_24dp, true, false, R.id.drawerItemCab, false));
        dataList.add(new DrawerItem (getResources().getString(R.string.drawer_item_restaurants)
                , R.drawable.ic_restaurant_24dp, true, false, R.id.drawerItemRestaurant, false));
        dataList.add(new DrawerItem (getResources().getString(R.string.drawer_item_driver)
                , R.drawable.ic_drive_24dp, true, false, R.id.drawerItemDriver, false));
        dataList.add(new DrawerItem (getResources().getString(R.string.drawer_item_friends)
                , R.drawable.ic_call_24dp, true, false, R.id.drawerItemFriend, false));
        dataList.add(new DrawerItem(getResources().getString(R.string.drawer_item_share_group)
                , R.drawable.default_ico, false, true, 0, false));
        dataList.add(new DrawerItem (getResources().getString(R.string.drawer_item_share_app)
                , R.drawable.ic_share_24dp, true, false, R.id.drawerItemShareApp, false));
        dataList.add(new DrawerItem (getResources().getString(R.string.drawer_item_about)
                , R.drawable.ic_action_about, true, false, R.id.drawerItemAbout, false));
    }

    protected void onUpdateDrawer(){
        // Order matters: the refill puts every entry back first, so handleProfileCountry then
        // removes unsupported entries from a full list on each call rather than from an already
        // filtered one.
        updateName();
        if(mDrawerData != null)
            fillDrawerDataList(mDrawerData);
        handleOriginCountry();
        handleProfileCountry();
    }

    protected void enableNavigationDrawer(boolean enable){
        if(enable){
            if(mDrawerLayout != null) {
                // Closes drawers before unlocking, so enabling never leaves a drawer open.
                mDrawerLayout.closeDrawers();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }else{
            if(mDrawerLayout != null)
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Returns -1 when no DataManager exists, -2 when it is not initialized, 1 when the profile was
     * incomplete and ProfileActivity was started, and 0 when all four values are stored.
     */
    public int openProfileIfNotFound() {
        if(mDataManager == null){
            Log.d(TAG, "DataManager is not created");
            return -1;
        }
        else if(mDataManager.getState() != DataManager.STATE_INITIALIZED) {
            Log.e(TAG, "DataManager is not initialized");
            return -2;
        }
        int flag = 0;
        String weigh = mDataManager.getProfileWeigh();
        String gender = mDataManager.getProfileGender();
        String country = mDataManager.getProfileCountry();
        String originCountry = mDataManager.getOriginCountry();
        // A missing value in any one of weight, gender, profile country or origin country counts
        // as incomplete.
        if(weigh == null || gender == null || country == null || originCountry == null) {
            Log.d(TAG, "Profile not complete, opening the profile activity for configuration");
            flag = 1;
            openProfileActivity();
        }
        return flag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drawered_action_bar, menu);
        mMenu = menu;
        // The menu reference is set first, because updateActionBarIcon returns early while mMenu
        // is null.
        updateActionBarIcon();
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null)
            mDrawerToggle.syncState();
        // Runs after the toggle sync. It does its work only once per process, and only if the
        // subclass already called onCreateDrawer during onCreate.
        handleExecution();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onResume(){
        Log.d(TAG, "onResume");
        super.onResume();
        if(mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
        onUpdateDrawer();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }

    @Override
    protected void onStop(){
        Log.d(TAG, "onStop");
        super.onStop();
    }

    protected void updateName(){
                  // The name view lives in the drawer header layout; it is null when this
                  // activity's view tree has no such header.
                  TextView nameTextView = (TextView) findViewById(R.id.drawerNameTextView);

        if(nameTextView == null) {
            Log.d(TAG, "Name item is not being used");
            return;
        }
        if(mDataManager.getState() != DataManager.STATE_INITIALIZED) {
            Log.e(TAG, "DataManager is not initialized");
            return;
        }
        String userName = mDataManager.getProfileName();
        if(userName == null) {
            Log.d(TAG, "User name not found, opening the profile activity for configuration");
            // INVISIBLE keeps the header's space for the name, so the layout does not shift when a
            // name is later saved.
            nameTextView.setVisibility(View.INVISIBLE);
        }else {
            nameTextView.setVisibility(View.VISIBLE);
            nameTextView.setText(userName);
        }
    }

    private void updateActionBarIcon(){
        if(mMenu == null) {
            Log.d(TAG, "Menu not initialized");
            return;
        }
    }


    protected void openProfileActivity(){
        Log.d(TAG, "openProfileActivity");
        // Skip when this activity's class is ProfileActivity or one of its superclasses
        boolean isProfileActivity = getClass().isAssignableFrom(ProfileActivity.class);
        // Avoids starting ProfileActivity on top of itself, or on top of an activity whose class
        // is a superclass of it.
        if(!isProfileActivity) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }
    }

    protected void openCalcActivity(){
        Log.d(TAG, "openCalcActivity");
        Intent intent = new Intent(this, CalcActivity.class);
        startActivity(intent);
    }

    protected void openUberActivity(){
        Log.d(TAG, "openUberActivity");
        Intent intent = new Intent(this, UberActivity.class);
        startActivity(intent);
    }

    protected void openTaxiActivity(){
        Log.d(TAG, "openTaxiActivity");
        Intent intent = new Intent(this, CabActivity.class);
        startActivity(intent);
    }

    protected void openRestaurantActivity(){
        Log.d(TAG, "openRestaurantActivity");
        Intent intent = new Intent(this, RestaurantActivity.class);
        startActivity(intent);
    }

    protected void openDriverActivity(){
        Log.d(TAG, "openDriverActivity");
        Intent intent = new Intent(this, DriverActivity.class);
        startActivity(intent);
    }

    protected void openFriendActivity(){
        Log.d(TAG, "openFriendActivity");
        Intent intent = new Intent(this, FriendActivity.class);
        startActivity(intent);
    }

    protected void openAboutActivity(){
        Log.d(TAG, "openAboutActivity");
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    protected void shareThisApp(){
        Log.d(TAG, "shareThisApp");
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each
        // time.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message));
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
        startActivity(Intent.createChooser(share, getString(R.string.share_chooser_title)));
    }

    /*use here to maintain sync between DrawerItemSelected-OnClick and Drawer-DataSet*/
    private class DrawerItemClickListener implements ListView.OnItemClickListener{
        /**
         * Handles the header row first, then sends each service row to its activity, and reports
         * every click before opening anything.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            /*****************************************************************************
            the last parameter of setOnItemClickListener may be the id field in the item
             but we are using the user view's id because some rows are not clickeable and
             there is not a manageable way to ommit those cases.
             In any case, those behavior cases are controlled and maintained by this method.
             *****************************************************************************/
            Log.d(TAG, "Clicked something "+ Integer.toString(position)+ "," + Long.toString(id) + "," + Long.toString(view.getId()));
            // -1 is the id the list gives the header row added in onCreateDrawer, so a header tap
            // opens the profile.
            if(id == -1){
                reportAction(REPORT_ACTION_TYPE_CLICK, "drawer profile");
                openProfileActivity();
            }else{
                // Relies on the row view carrying the item's id; a view id that matches no case,
                // as a group row's does, makes the tap do nothing.
                int listItemId = view.getId();
                switch (listItemId){
                    case R.id.drawerItemCalc:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer calc");
                        openCalcActivity();
                        break;
                    case R.id.drawerItemUber:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer uber");
                        openUberActivity();
                        break;
                    case R.id.drawerItemCab:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer taxi");
                        openTaxiActivity();
                        break;
                    case R.id.drawerItemRestaurant:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer restaurant");
                        openRestaurantActivity();
                        break;
                    case R.id.drawerItemDriver:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer driver");
                        openDriverActivity();
                        break;
                    case R.id.drawerItemFriend:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer friend");
                        openFriendActivity();
                        break;
                    case R.id.drawerItemAbout:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer about");
                        openAboutActivity();
                        break;
                    case R.id.drawerItemShareApp:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "drawer share");
                        shareThisApp();
                        break;
                }
            }
        }
    }


/****************************************************************************************************************************/
/***************                                                                                                   **************/
/***************   HANDLERS FOR COUNTRY THAT IS BEING USING                                                        **************/
/***************                                                                                                   **************/
/****************************************************************************************************************************/

    private void handleOriginCountry(){
        // Passes the origin country to onOriginCountryLoad only when the manager exists, is
        // initialized and holds a value; otherwise it logs or does nothing.
        String originCountry;
        if(mDataManager == null) {
            Log.e(TAG, "DataManager is not created (handleOriginCountry fail)");
            return;
        }else if(mDataManager.getState() != DataManager.STATE_INITIALIZED) {
            Log.e(TAG, "DataManager is not initialized (handleOriginCountry fail)");
            return;
        }
        else{
            originCountry = mDataManager.getOriginCountry();
            if(originCountry != null)
                onOriginCountryLoad(originCountry);
        }
    }

    private void handleProfileCountry(){
        String profileCountry;
        if(mDataManager == null) {
            Log.e(TAG, "DataManager is not created (handleProfileCountry fail)");
            return;
        }else if(mDataManager.getState() != DataManager.STATE_INITIALIZED) {
            Log.e(TAG, "DataManager is not initialized (handleProfileCountry fail)");
            return;
        }
        else{
            // Same checks as handleOriginCountry, but the profile country drives
            // onProfileCountryLoad, which filters the drawer.
            profileCountry = mDataManager.getProfileCountry();
            if(profileCountry != null)
                onProfileCountryLoad(profileCountry);
        }
    }

    /**
     * Hook for subclasses; here it only logs the id.
     */
    protected void onOriginCountryLoad (String originCountryID){
        Log.d(TAG, "onOriginCountryLoad: "+originCountryID);
    }

    protected void onProfileCountryLoad (String profileCountryID){
        Log.d(TAG, "onProfileCountryLoad: "+profileCountryID);
        // Holds the default features merged with the country's own, so a feature appears if either
        // set lists it.
        Map<String, String> featuresSupported = getSupportedFeatures(profileCountryID);

        String uberFeatureVal = featuresSupported.get(getResources().getString(R.string.feature_uber));
        // Only a missing key removes an entry; a key with any value, even "false", keeps it in the
        // drawer.
        if(uberFeatureVal == null)    onDisableUberFeature();

        String cabFeatureVal = featuresSupported.get(getResources().getString(R.string.feature_cab));
        if(cabFeatureVal == null)    onDisableCabFeature();

        String driverFeatureVal = featuresSupported.get(getResources().getString(R.string.feature_driver));
        if(driverFeatureVal == null) onDisableDriverFeature();

        String restaurantFeatureVal = featuresSupported.get(getResources().getString(R.string.feature_restaurant));
        if(restaurantFeatureVal == null) onDisableRestaurantFeature();
    }

    protected void onDisableRestaurantFeature(){
        removeFromDrawer(R.id.drawerItemRestaurant);
    }
    protected void onDisableDriverFeature(){
        removeFromDrawer(R.id.drawerItemDriver);
    }
    protected void onDisableCabFeature(){
        removeFromDrawer(R.id.drawerItemCab);
    }

    protected void onDisableUberFeature(){
        removeFromDrawer(R.id.drawerItemUber);
    }

    /**
     * Linear scan that removes the first item with the id and stops, since removing changes the
     * count and indexes. An id already removed, or never present, leaves the adapter as it is.
     */
    private void removeFromDrawer(int idToRemove){
        for(int i = 0; i < mDrawerAdapter.getCount(); i++){
            DrawerItem item = mDrawerAdapter.getItem(i);
            if(item.getItemId() == idToRemove) {
                mDrawerAdapter.remove(item);
                break;
            }
        }
    }

    /** Return the supported features of the country selected by user**/
    protected Map<String, String> getSupportedFeatures(){
        // With no profile country the result is an empty map, so every feature lookup on it
        // returns null.
        String countryIso = mDataManager.getProfileCountry();
        if(countryIso == null){
            return new HashMap<>();
        }
        return getSupportedFeatures(countryIso);
    }


    /**
     * Builds a feature-name to value map from string-array resources. Each row of the
     * country_features array pairs an id with the name of a feature array, joined by
     * dic_separator.
     */
    protected Map<String, String> getSupportedFeatures(String supportInfoID){
        Map<String, String> res = new HashMap<>();
        /*****************************
         The default feature set is loaded first; the entries of the requested id are added on top of it.
         *****************************/
        if(!supportInfoID.equals(getString(R.string.def_features_id))) {
            // Recursion is one level deep: the call for the default id skips this branch, and its
            // map becomes the base that the requested id's entries overwrite.
            res = getSupportedFeatures(getString(R.string.def_features_id));
        }

        // Get Array of Resource that correspond to the countries
        String[] supportedCountriesList = getResources().getStringArray(R.array.country_features);
        // String Array and Dictionary separator
        String dicSeparator = getResources().getString(R.string.dic_separator);

        for (String supportedCountry : supportedCountriesList )
        {
            // String.split treats the separator as a regex. A row without it gives a one-element
            // array, and pair[1] then throws.
            String[] pair = supportedCountry.split(dicSeparator);
            String countryIso = pair[0];
            String supportListName = pair[1];
            if(!countryIso.equals(supportInfoID))
                continue;

            // Get Array of Resource that correspond to the feature
            int supportedFeaturesListID = getResources().getIdentifier(supportListName, "array", getPackageName());
            String[] supportedFeaturesList = getResources().getStringArray(supportedFeaturesListID);
            for (String supportedFeatures : supportedFeaturesList )
            {
                String[] fPair = supportedFeatures.split(dicSeparator);
                String featureName = fPair[0];
                String featureEnableValue = fPair[1];
                // A later put replaces the default: if the defaults map a feature to "false" and
                // the country maps it to "true", the result holds "true".
                res.put(featureName, featureEnableValue);
                // For any id other than the default, either blood-alcohol feature also adds the
                // virtual custom-limit key as "true"; the default set never adds it.
                if(!supportInfoID.equals(getString(R.string.def_features_id))
                        && (featureName.equals(getString(R.string.feature_bac_limit))
                        || featureName.equals(getString(R.string.feature_bac_law)))){
                    //also added a hack to set by default true the custom_bac_limit field if the country has bac_limit or bac_law supported
                    res.put(DrawerActionBarActivity.VIRTUAL_FEATURE_CUSTOM_LIMIT, "true");
                }
            }
            // Only the first row matching the id is used; later rows with the same id are ignored.
            break;
        }
        Log.d(TAG, String.format("Features of '%s':\n", supportInfoID) + res);
        return res;
    }

    /**
     * The two arrays are read as parallel: the ISO code found at index i yields the ISO3 code at
     * that same index. The result is null when the code is not listed.
     */
    protected String getCountryIso3(String countryIsoCode){
        String res = null;
        // Look up the ISO code and return the ISO3 code at the same position
        String[] isoCountriesList = getResources().getStringArray(R.array.country_iso_code_array);
        String[] iso3CountriesList = getResources().getStringArray(R.array.country_iso3_code_array);
        for(int i = 0; i < isoCountriesList.length; i++)
        {
            if( isoCountriesList[i].equals(countryIsoCode)){
                res = iso3CountriesList[i];
                break;
            }
        }
        return res;
    }

/*************************************************************************************
 *********                                                                  **********
 *********
 *********                 DATA MANAGER ZONE
 *********
 *********                                                                  **********
 ************************************************************************************/
    private final Handler mDataHandler = new Handler(){

        // Handler made without a Looper argument, so messages run on the thread that built the
        // activity; only the initialized state starts any work, and the other states and errors
        // just log.
        public void handleMessage(Message message){
            switch (message.what){
                case DataManager.MESSAGE_STATE:
                    switch (message.arg1){
                        case DataManager.STATE_UNINITIALIZED:
                            Log.d(TAG, "DataManager is not initialized");
                            break;
                        case DataManager.STATE_INITIALIZING:
                            Log.d(TAG, "DataManager in being initialized");
                            break;
                        case DataManager.STATE_INITIALIZED:
                            // Passes the field rather than a message payload, so mDataManager must
                            // already be assigned when the manager reports this state.
                            onDataManagerInitialized(mDataManager);
                            break;
                    }
                    break;
                case DataManager.MESSAGE_ERROR:
                    Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(message.arg1) + ")");
                    break;
            }
        }

    };

    /**
     * Refreshes the name and country-driven drawer filtering, picks one first-run screen, retries
     * any contact reports not yet done, then syncs units to the origin country.
     */
    protected void onDataManagerInitialized(DataManager dataManager){
        updateName();
        handleOriginCountry();
        handleProfileCountry();
        // The walkthrough comes first; the disclosure opens only when the walkthrough was already
        // shown and the disclosure is still unaccepted, so at most one of them starts here.
        if(!mDataManager.getWalkThroughDisplayed()){
            Intent walkThroughIntent = new Intent(DrawerActionBarActivity.this, WelcomeWalkThroughActivity.class);
            startActivity(walkThroughIntent);
        }else if(!mDataManager.getDisclosureAccepted()){
            Log.d(TAG, "openDisclosure" );
            Toast.makeText(this, R.string.display_disclosure_activity_toast, Toast.LENGTH_LONG).show();
            reportAction(REPORT_ACTION_TYPE_CLICK, "open_disclosure_from_upgrade");
            Intent intent = new Intent(this, DisclosureActivity.class);
            startActivity(intent);
        }
        // Each report is retried on every initialization until its saved flag is true.
        if(!mDataManager.getContactReported()){
            reportContactData();
        }
        if(!mDataManager.getContactReportedToMailManager()){
            reportContactDataToMailManager();
        }
        /*****************************************************
         *  CALCULATION UNITS ARE BASED ON ORIGIN COUNTRY    *
         *****************************************************/
        AltevelApplication.syncUnitsSystem(dataManager.getOriginCountry(), this);
    }

/*************************************************************************************
 *********                                                                  **********
 *********                 END OF DATA MANAGER ZONE
 *********                                                                  **********
 ************************************************************************************/
    protected void reportContactData(){
        // Sends name, mail and origin country as one action; it is marked reported only when all
        // three exist, so missing data means a retry later.
        String name = mDataManager.getProfileName();
        String mail = mDataManager.getProfileMail();
        String originCountry = mDataManager.getOriginCountry();
        if(name ==  null || mail == null || originCountry == null) {
            Log.w(TAG, "Warning. Trying to report contact data but, contact data is not found");
        }else {
            // Fields joined with a trailing semicolon, for example N, M and C become "N;M;C;".
            String contactDataToReport = name + ";" + mail + ";" + originCountry + ";";
            reportAction(REPORT_ACTION_TYPE_CONTACT_DATA, contactDataToReport);
            mDataManager.saveContactReported(true);
        }
    }

    protected void reportContactDataToMailManager(){
        String name = mDataManager.getProfileName();
        String mail = mDataManager.getProfileMail();
        String originCountry = mDataManager.getOriginCountry();
        if(name ==  null || mail == null || originCountry == null) {
            Log.w(TAG, "Warning. Trying to report contact data but, contact data is not found");
        }else {
            // Network work runs in doInBackground off the main thread, and onPostExecute runs on
            // the main thread to store the outcome.
            AsyncTask<String, Void, String> aTask = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(final String ... taskParams) {
                    if(taskParams.length != 3){
                        Log.e(TAG, "Error on AsyncTask. class not correctly ");
                    }
                    final String name = taskParams[0];
                    final String mail = taskParams[1];
                    final String originCountry = taskParams[2];
                    final String pointedURL;
                    String responseData;
                    // "spa" is the ISO 639-2 code for Spanish; a Spanish default locale selects
                    // the Spanish form, group and confirmation page, and every other locale
                    // selects the English ones.
                    if(Locale.getDefault().getISO3Language().equals("spa"))
                        pointedURL = "https://mail-manager.example/ccm/subscribe/index/form/FORM_ID_ES?language=es";
                    else
                        pointedURL = "https://mail-manager.example/ccm/subscribe/index/form/FORM_ID_EN?language=en";
                    final String groups;
                    if(Locale.getDefault().getISO3Language().equals("spa"))
                        groups = "3";
                    else
                        groups = "4";

                    final String confirmationUrl;
                    if(Locale.getDefault().getISO3Language().equals("spa"))
                        confirmationUrl = "http://company.example/es/subscription-confirm/";
                    else
                        confirmationUrl = "http://company.example/subscription-confirm-en/";

                    Log.d(TAG, "PointedUrl: "+ pointedURL);
                    Log.d(TAG, "language: "+ Locale.getDefault().getISO3Language());

                    try {
                        URL url = new URL(pointedURL);
                        // LinkedHashMap keeps insertion order, so the form fields are sent in the
                        // order they are put.
                        Map<String,Object> params = new LinkedHashMap<>();
                        params.put("groups[]", groups);
                        params.put("confirmationUrl", confirmationUrl);
                        params.put("name", name);
                        params.put("email", mail);
                        params.put("f_1", originCountry);
                        Log.d(TAG, "Data toSend: "+ params.toString());




                        // Builds an application/x-www-form-urlencoded body: each key and value is
                        // UTF-8 URL-encoded, and pairs are joined by '&'. For example the key
                        // "groups[]" becomes "groups%5B%5D", and a name "a b" becomes "name=a+b".
                        StringBuilder postData = new StringBuilder();
                        for (Map.Entry<String,Object> param : params.entrySet()) {
                            if (postData.length() != 0) postData.append('&');
                            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                            postData.append('=');
                            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        }
                        // The byte length, not the character length, goes into Content-Length,
                        // since multi-byte UTF-8 characters make the two differ.
                        byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                        Log.d(TAG, "Data toSend formatted: "+ postData.toString());


                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                        // Must be set before getOutputStream so the connection sends a request
                        // body.
                        conn.setDoOutput(true);
                        conn.getOutputStream().write(postDataBytes);

                        // For an HTTP error status getInputStream throws, which the catch below
                        // turns into an error string.
                        Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                        StringBuilder readedData = new StringBuilder();
                        // Reads one char at a time until -1 marks the end of the stream.
                        for (int c = in.read(); c != -1; c = in.read())
                            readedData.append((char)c);
                        in.close();
                        conn.disconnect();

                        responseData = readedData.toString();

                    } catch (Exception e) {
                        // Any failure becomes a non-null error string, so onPostExecute always
                        // receives text and treats this case as unsuccessful.
                        Log.e(TAG, "Exception reporting contact data to mailManager: "+e.toString());
                        responseData  = "error!.. Exception: "+e.toString();
                    }
                    return responseData;

                }

                @Override
                protected void onPostExecute(String result) {
                    Log.d(TAG, "Data readed: " + result);
                    // Success is judged only by a known link appearing in the response body;
                    // anything else, including the error string, stores false so the next
                    // initialization tries again.
                    if(result.contains("http://mailrelay.com")){
                        Log.d(TAG, "Successful");
                        mDataManager.saveContactReportedToMailManager(true);
                    }else{
                        Log.d(TAG, "Unsuccessful");
                        mDataManager.saveContactReportedToMailManager(false);
                    }
                }
            };
            aTask.execute(name, mail, originCountry);
        }
    }

    private void handleExecution(){
        // Exits when onCreateDrawer has not run, without touching mFirstInstance, so a later
        // activity in the same process can still count the execution.
        if(mDataManager == null) {
            Log.e(TAG, "DataManager not initialized");
            return;
        }
        if(mFirstInstance){
            int counter;
            mFirstInstance = false;
            Log.d(TAG, "First execution");
            counter= mDataManager.getExecutionCounter();
            // -1 means no counter is stored yet, so the first run reports 1 and saves 2; a stored
            // 4 reports 4 and saves 5.
            if(counter ==  -1)
                counter = 1;
            Log.d(TAG, String.format("Updating executionCounter >> Execution: %d (next: %d)", counter, counter+1));
            reportAction(REPORT_ACTION_TYPE_EXEC_COUNTER, Integer.toString(counter));
            if(mDataManager.saveExecutionCounter(counter + 1) == -1){
                Log.e(TAG, "Error. handleExecution / saveExecutionCounter");
            }

        }
    }

    /**
     * Returns true only when it showed the dialog. It shows only once per process, only after
     * enough executions, and only while the stored rate counter is zero or more.
     */
    protected boolean handleRateSuggestion(){
        boolean suggestionWasDone = false;
        Log.d(TAG, "handleRateSuggestion" );
        // Static flag, so one dialog per process at most, even across activities.
        if(!rateAlreadySuggested){
            int counter;
            if(mDataManager.getExecutionCounter() >  APP_RATE_SUGGESTION_INITIAL_DELAY) {
                counter = mDataManager.getRateAppCounter();
                // -1 means nothing is stored; it starts at 0 and is saved before being incremented
                // below.
                if(counter == -1 ) {
                    counter = 0;
                    if(mDataManager.saveRateAppCounter(counter) == -1){
                        Log.e(TAG, "Error. handleRateSuggestion / saveRateAppCounter");
                    }
                }
                if(counter >= 0){
                    counter = counter + 1;
                    // Trace from a stored -1: the first showing saves 1, the next saves 2, and the
                    // third computes 3 and saves -2. That third dialog is still shown, and no
                    // later one is, since -2 fails the zero-or-more check.
                    if(counter >= APP_RATE_SUGGESTION_MAXIMUM_DISPLAYS){
                        Log.d(TAG, "Aborting rate suggestions.. Too many dismisses");
                        reportAction("Actions", "abortingRateSuggestion");
                        counter  = APP_RATE_SUGGESTION_DISABLE;
                    }
                    if(mDataManager.saveRateAppCounter(counter) == -1){
                        Log.e(TAG, "Error. handleRateSuggestion / saveRateAppCounter");
                    }
                    /************************
                    **     SHOW DIALOG        *
                    *************************/
                    Log.d(TAG, "Showing rate suggestion");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.rate_app_dialog_title));
                    builder.setMessage(getString(R.string.rate_app_dialog_story));
                    builder.setPositiveButton(getString(R.string.rate_app_dialog_accept_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "Rating app!!");
                            // Accepting stops all later suggestions and opens the store listing
                            // for this package through a market: URI.
                            if(mDataManager.saveRateAppCounter(APP_RATE_SUGGESTION_DISABLE)== -1){
                                Log.e(TAG, "Error. handleExecution / saveRateAppCounter");
                            }
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+getPackageName()));
                            startActivity(goToMarket);
                            reportAction(REPORT_ACTION_TYPE_CLICK, "rateAppDialogAccept");
                        }
                    });
                    // "Later" stores nothing new; the increment saved before showing already
                    // counts this display.
                    builder.setNegativeButton(getString(R.string.rate_app_dialog_cancel_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "Rating app later!!onClick");
                            // User cancelled the dialog
                            reportAction(REPORT_ACTION_TYPE_CLICK, "rateAppDialogLater");
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "Rating app later!!onCancel");
                            // User cancelled the dialog
                            reportAction(REPORT_ACTION_TYPE_CLICK, "rateAppDialogLaterBack");
                        }
                    });

                    dialog.show();
                    //change this to try suggest again the next time the user run the app
                    rateAlreadySuggested = true;
                    // Tells the caller a dialog is now on screen.
                    suggestionWasDone = true;
                }
            }
        }
        return suggestionWasDone;

    }

    /**
     * A key not found in any resource array; getSupportedFeatures adds it as "true" for countries
     * with a blood-alcohol limit or law feature.
     */
    public static final String VIRTUAL_FEATURE_CUSTOM_LIMIT = "virtual_field_custom_bac_limit";

    /**
     * Static, so it resets only when the process restarts, which is what allows another suggestion
     * on a later run.
     */
    private static boolean rateAlreadySuggested = false;
}
