/*
 * Hosts the drink-logging screen: a DrinksFragment lists drinks, and each pick is passed to a
 * BacCalculator, shown in a toast and reported, then the history strip is rebuilt. Two handlers
 * receive state messages from the DataManager started in onCreate and from the BacCalculator
 * created in onPostCreate. The history is drawn only after the DataManager reports it is
 * initialized, and calculator start-up first drops drinks older than eighteen hours. Each rebuild
 * also collects the consumed-drink image paths that showCalculatedResult hands to
 * CalcResultActivity when the profile check allows it.
 */
package com.altevel.altevel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalcActivity extends DrawerActionBarActivity
        implements DrinksFragment.OnFragmentInteractionListener {

    private static final String TAG = "CalcActivity";
    private DrinksFragment mDrinksFragment;
    /**
     * Created and initialized in onCreate; its history is read only after mDataHandler sees
     * STATE_INITIALIZED, which mDataManagerInitialized records.
     */
    private DataManager mDataManager = null;
    /**
     * Gate for updateHistory: set true only by the INITIALIZED state message and back to false by
     * the other two states, so calls made before start-up finishes do nothing.
     */
    private boolean mDataManagerInitialized = false;
    private BacCalculator mBacCalculator;
    private DrinkDataSource mDrinkDataSource;
    /**
     * Eighteen hours in milliseconds: 18 * 3600 * 1000 = 64,800,000; drinks older than now minus
     * this are cleaned when the calculator starts.
     */
    private static final long DRINKS_HISTORY_CLEANING_TIME = 18 * 3600 * 1000;

    // Drinks History Images
    public static final String KEY_ARG_CONSUMED_DRINKS_IMAGES = "drinks_history_images";
    /**
     * Cleared and refilled on each updateHistory run, one path per drawn history entry, in display
     * order with the newest first.
     */
    private ArrayList<String> mDrinksHistoryImages = new ArrayList<String>();
    /**
     * Handed to the bundle built by showCalculatedResult, so it holds whatever the latest history
     * rebuild produced.
     */
    private ArrayList<String> mDrinksConsumedImages = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);

        // The drawers must be created
        ListView drawerList = (ListView) findViewById(R.id.leftCalcDrawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerCalcLayout);
        onCreateDrawer(drawerLayout, drawerList, true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.home_title_layout);

        mDrinksFragment = DrinksFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.calcDrinksLayout, mDrinksFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.w(TAG, "There is a tricky exception\n...\n" + e.getMessage());
        }

        // The DataManager answers through mDataHandler, and history drawing waits for its
        // initialized message because updateHistory returns early until then.
        mDataManager = new DataManager(this, mDataHandler);
        mDataManager.initialize();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // retrieve the drink data source
        mDrinkDataSource = mDrinksFragment.getDrinkDataSource();
        // The calculator reads drinks from the same data source the fragment uses and reports
        // start-up through mCalculatorHandler, whose initialized case cleans old drinks.
        mBacCalculator = new BacCalculator(this, mCalculatorHandler, mDrinkDataSource);
    }

    @Override
    public void onDrinkSelected(Drink drink, long time) {
        Log.d(TAG, "Item selected:\n" + drink + "\nTime: " + Long.toString(time));
        // Relies on onPostCreate having already created the calculator.
        mBacCalculator.reportDrink(drink, time);

        // report the drink to the user
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
        // The pattern "hh:mm aa" gives 12-hour time with an AM/PM marker, so a drink logged at
        // 21:05 shows as 09:05 PM.
        String timeString = sdf.format(new Date(time));
        String notifyMessage = String.format(getString(R.string.calc_add_drink_toast), drink.getName(), timeString);
        Toast.makeText(CalcActivity.this, notifyMessage, Toast.LENGTH_SHORT).show();

        // The report tags the drink CUSTOM when it is editable and PRE otherwise, e.g. "Beer -
        // PRE".
        String reportingDrinkStr = drink.getName() + " - ";
        reportingDrinkStr += drink.isEditable() ? "CUSTOM" : "PRE";
        reportAction(REPORT_ACTION_TYPE_CALC_ADD_DRINK, reportingDrinkStr);

        // Rebuilds the visible history so the new drink appears in it.
        updateHistory();
    }

    private void updateHistory() {
        Log.d(TAG, "updateHistory()");
        if(!mDataManagerInitialized) {
            Log.d(TAG, "Data Manager not initialized jet");
            return;
        }
        // The DataManager fills two parallel lists, drink ids and their times, index by index; a
        // non-zero return or unequal sizes abort without touching the layout.
        List<Long> drinksHistory = new ArrayList<>();
        List<Long> drinksHistoryTime = new ArrayList<>();
        int ret = mDataManager.getDrinksHistory(drinksHistory, drinksHistoryTime);
        if(ret != 0) {
            Log.e(TAG, "Error reading Drinks history");
        } else if (drinksHistory.size() != drinksHistoryTime.size()) {
            Log.e(TAG, "Error. Drinks History Corrupted");
        } else {
            LinearLayout historyLayout = (LinearLayout) findViewById(R.id.drinksHistoryLayout);
            if (historyLayout == null) {
                Log.e(TAG, "Error. History Layout not found");
            } else {
                // keys are negated times so the newest drinks come first
                TreeMap<Long, List<Long>> sortedDrinkHistory = new TreeMap<>();
                // Drinks sharing a time go into one list in their original order. For example,
                // times 2000, 1000, 2000 give keys -2000 and -1000; the ascending map visits -2000
                // first, so both drinks at 2000 are drawn before the one at 1000.
                for(int i = 0; i < drinksHistory.size(); i++) {
                    List<Long> drinks = sortedDrinkHistory.get(-drinksHistoryTime.get(i));
                    if (drinks == null) {
                        sortedDrinkHistory.put(-drinksHistoryTime.get(i), new ArrayList<Long>());
                        drinks = sortedDrinkHistory.get(-drinksHistoryTime.get(i));
                    }
                    drinks.add(drinksHistory.get(i));
                }

                // Old rows and image paths are dropped before redrawing, so repeated calls never
                // duplicate entries.
                historyLayout.removeAllViews();
                mDrinksHistoryImages.clear();
                mDrinksConsumedImages.clear();
                for (Map.Entry<Long, List<Long>> entry : sortedDrinkHistory.entrySet()) {
                    long time = -entry.getKey();
                    // This is the same list as entry.getValue(), looked up again by re-negating
                    // the time.
                    List<Long> drinks = sortedDrinkHistory.get(-time);

                    for(Long drinkId : drinks) {
                        // add this drink to history
                        final Drink drink = mDrinkDataSource.getDrink(drinkId);
                        // Ids the data source cannot resolve are skipped, so they add neither a
                        // row nor image paths.
                        if (drink != null) {
                            LayoutInflater inflater = LayoutInflater.from(CalcActivity.this);
                            // With attachToRoot true, inflate returns historyLayout itself rather
                            // than the new row, so the findViewById calls below search the whole
                            // strip and return the first matching view; that is why each id is
                            // cleared after use.
                            View historicEntry = inflater.inflate(R.layout.calc_drink_historic_entry_layout, historyLayout, true);

                            String historicDrawable = getHistoricDrawable(drink.getImage());
                            String drawablePath = AltevelApplication.getDrawablePath(historicDrawable, this);
                            mDrinksHistoryImages.add(drawablePath);

                            String consumedDrawable = getConsumedDrawable(drink.getImage());
                            String consumedDrawablePath = AltevelApplication.getDrawablePath(consumedDrawable, this);
                            mDrinksConsumedImages.add(consumedDrawablePath);

                            ImageView imgIcon = (ImageView) historicEntry.findViewById(R.id.drinkImageView);
                            imgIcon.setImageURI(Uri.parse(drawablePath));
                            imgIcon.setId(0); // clear the id so the next entry's view is found

                            TextView timeText = (TextView) historicEntry.findViewById(R.id.drinkTextView);
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                            String timeString = sdf.format(new Date(time));
                            timeText.setText(timeString);
                            timeText.setId(0); // clear the id so the next entry's view is found
                        }
                    }
                }
                Log.d(TAG, "updateHistory() finished");
            }
        }
    }

    /**
     * Maps a drink image to its history image by position: the first entry of drink_images_array
     * that the image name ends with picks the same index in drink_history_images_array. It returns
     * null when nothing matches or when the two arrays differ in length, and image must be
     * non-null because endsWith is called on it.
     */
    private String getHistoricDrawable(String image) {
        String[] drinkImages = getResources().getStringArray(R.array.drink_images_array);
        String[] historyDrinkImages = getResources().getStringArray(R.array.drink_history_images_array);

        if (drinkImages.length == historyDrinkImages.length) {
            for(int i = 0; i < drinkImages.length; i++) {
                if (image.endsWith(drinkImages[i])) {
                    return historyDrinkImages[i];
                }
            }
        } else {
            Log.e(TAG, "Error... Drinks image arrays are corrupted...  Contact the key-maker");
        }

        return null;
    }

    /**
     * Same positional lookup as getHistoricDrawable, but it reads from
     * drink_consumed_images_array.
     */
    private String getConsumedDrawable(String image) {
        String[] drinkImages = getResources().getStringArray(R.array.drink_images_array);
        String[] consumedDrinkImages = getResources().getStringArray(R.array.drink_consumed_images_array);

        if (drinkImages.length == consumedDrinkImages.length) {
            for(int i = 0; i < drinkImages.length; i++) {
                if (image.endsWith(drinkImages[i])) {
                    return consumedDrinkImages[i];
                }
            }
        } else {
            Log.e(TAG, "Error... Drinks image arrays are corrupted...  Contact the key-maker");
        }

        return null;
    }

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread building
     * the activity, so its messages run on that thread, where updateHistory can touch views.
     */
    private final Handler mDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                // report data manager status
                case DataManager.MESSAGE_STATE:
                    switch(msg.arg1)
                    {
                        case DataManager.STATE_UNINITIALIZED:
                            Log.d(TAG, "DataManager is not initialized");
                            mDataManagerInitialized = false;
                            break;
                        case DataManager.STATE_INITIALIZING:
                            Log.d(TAG, "DataManager in being initialized");
                            mDataManagerInitialized = false;
                            break;
                        case DataManager.STATE_INITIALIZED:
                            Log.d(TAG, "DataManager has been initialized ");
                            // The flag must be set before updateHistory, which returns immediately
                            // while it is false.
                            mDataManagerInitialized = true;
                            updateHistory();
                            break;
                        default:
                            break;
                    }
                    break;

                // report data manager error
                case DataManager.MESSAGE_ERROR:
                    Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles messages from the BacCalculator; only the initialized state triggers any work beyond
     * logging.
     */
    private final Handler mCalculatorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                // report bac calculator status
                case BacCalculator.MESSAGE_STATE:
                    switch(msg.arg1)
                    {
                        case BacCalculator.STATE_UNINITIALIZED:
                            Log.d(TAG, "BacCalculator is not initialized");
                            break;
                        case BacCalculator.STATE_INITIALIZING:
                            Log.d(TAG, "BacCalculator in being initialized");
                            break;
                        case BacCalculator.STATE_INITIALIZED:
                            Log.d(TAG, "BacCalculator has been initialized ");

                            // drop the drinks older than the cleaning time
                            long cleaningTime = (new Date()).getTime() - DRINKS_HISTORY_CLEANING_TIME;
                            // Cleaning runs before the history rebuild so the dropped drinks no
                            // longer show.
                            mBacCalculator.cleanOldDrinks(cleaningTime);
                            updateHistory();
                            break;
                        default:
                            break;
                    }
                    break;

                // report bac calculator error
                case BacCalculator.MESSAGE_ERROR:
                    Log.e(TAG, "BacCalculator sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                    break;

                default:
                    break;
            }
        }
    };

    public void showCalculatedResult(View view)
    {
        Log.d(TAG, "showCalculatedResult");

        // check the profile
        int r = openProfileIfNotFound();
        // A negative result aborts with a log, 1 only logs, and any other value opens
        // CalcResultActivity.
        if(r < 0) {
            Log.e(TAG, "Error checking profile - errcode: " + r);
            return;
        }
        else if(r == 1)
        {
            /* This is the case when the profile is not yet created and the user is going to the Profile fragment
             * in order to create it.
             */
            Log.d(TAG, "Profile not created..  opening profile");
        }
        else
        {
            Log.d(TAG, "Going to calc result");
            Intent intent = new Intent(this, CalcResultActivity.class);
            Bundle b = new Bundle();
            // The consumed-drink image paths from the last history rebuild travel under
            // KEY_ARG_CONSUMED_DRINKS_IMAGES.
            b.putStringArrayList(KEY_ARG_CONSUMED_DRINKS_IMAGES, mDrinksConsumedImages);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calc, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the superclass, whose answer is
        // returned.
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.actionEditDrinks:
                Intent intent = new Intent(this, CalcEditDrinksActivity.class);
                startActivity(intent);
                break;

            case R.id.actionDisclosure:
                Log.d(TAG, "openDisclosure");
                reportAction(REPORT_ACTION_TYPE_CLICK, "open_disclosure_from_menu");
                intent = new Intent(this, DisclosureActivity.class);
                startActivity(intent);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws when the screen comes back to the front, e.g. after drinks were edited in
        // CalcEditDrinksActivity. If the DataManager is not yet initialized, this returns early
        // and the initialized message draws the history later.
        updateHistory();
    }
}
