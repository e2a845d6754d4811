/*
 * Shows the result of a blood alcohol calculation: a graph, the current value with its third
 * decimal shown separately, the time until it returns to zero when over the limit, a law message,
 * a mood image and a spinner of further options. Setup waits for two asynchronous events. The
 * BacCalculator reports its state through mCalculatorHandler, and onDataManagerInitialized loads
 * the limit, law, custom-limit flag and gender. Each event calls initializeActivity, which does
 * its work only once both have happened, and only once overall. Feature-disable callbacks prune
 * the spinner's parallel key and image lists, and the share dialog is built on first use.
 */
package com.altevel.altevel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalcResultActivity extends DrawerActionBarActivity {

    private final static String TAG = "CalcResultActivity";

    private static final String OPTIONS_DRIVER_KEY = "DRIVER";
    private static final String OPTIONS_UBER_KEY = "UBER";
    private static final String OPTIONS_CAB_KEY = "CAB";
    private static final String OPTIONS_RESTAURANT_KEY = "RESTAURANT";
    private static final String OPTIONS_FRIEND_KEY = "FRIEND";
    private static final String OPTIONS_MORE_KEY = "MORE";

    /**
     * Opened in onCreate and closed in onDestroy; the calculator reads drink history through it.
     */
    private DrinkDataSource mDrinkDataSource;
    private BacCalculator mBacCalculator;

    /**
     * Null until initializeActivity reads the current point; the spinner's "-safe" reports and
     * openShareCalcResults both check for null first.
     */
    private Double mBac;
    /**
     * Fallback limit; onDataManagerInitialized replaces it with the country's feature value before
     * the result is drawn.
     */
    private Double mBacLimit = 0.02;
    private String mBacLimitLawUrl = null;
    /**
     * True unless the custom-limit feature is present; it chooses between the default and the
     * per-country law text.
     */
    private boolean mDefaultBacLimit = true;
    private boolean mSupportedFeaturesLoaded = false;

    private String mCountryIso = null;
    private String mCountryIso3 = null;

    /**
     * Set only at the end of a fully successful initializeActivity, so a run that exits early can
     * be retried by the next trigger.
     */
    private boolean mActivityInitialized = false;
    private boolean mDrivingMessageInit = false;

    /**
     * Parallel to mMoreOptionsKeysList by index; both must shrink together so a spinner position
     * maps to the right key.
     */
    private ArrayList<String> mMoreOptionsImagesList;
    private ArrayList<String> mMoreOptionsKeysList;
    private ArrayAdapter<String> mOptionsAdapter;

    private ShareCalcResultDialogFragment mShareCalcResultDialog = null;

    /**
     * Filled only when the BAC is at or above the limit, as "HHh:MMm".
     */
    String mBackToZeroTimeMessage;

    private String mGender = null;

    private ArrayList<String> mDrinksConsumedImages = new ArrayList<String>();
    /**
     * Index into the mood image arrays chosen by initMoodButton and handed to the share dialog.
     */
    private int mCurrentMood = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc_result);
        // Kept for the share dialog, which shows the drinks consumed.
        mDrinksConsumedImages = getIntent().getExtras().getStringArrayList(CalcActivity.KEY_ARG_CONSUMED_DRINKS_IMAGES);

        ListView drawerList = (ListView)findViewById(R.id.leftCalcResultDrawer);
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawerCalcResultLayout);

        onCreateDrawer(drawerLayout, drawerList, false);

        mDrinkDataSource = new DrinkDataSource(this);
        mDrinkDataSource.open();

        // The calculator posts state messages to mCalculatorHandler; reaching STATE_INITIALIZED
        // triggers initializeActivity.
        mBacCalculator = new BacCalculator(this, mCalculatorHandler, mDrinkDataSource);

        final Spinner moreSpinner = (Spinner)findViewById(R.id.resultMoreOptionsSpinner);

        final String[] moreOptionsImages = getResources().getStringArray(R.array.result_more_options_image_array);
        mMoreOptionsImagesList = new ArrayList<String>(Arrays.asList(moreOptionsImages));
        final String[] moreOptionsKeys = getResources().getStringArray(R.array.result_more_options_keys_array);
        mMoreOptionsKeysList = new ArrayList<String>(Arrays.asList(moreOptionsKeys));

        mOptionsAdapter = new ArrayAdapter<String>(this,
                R.layout.result_more_options_spinner_item,
                mMoreOptionsImagesList){
            // The closed spinner always shows the generic "more" icon, whichever item is selected.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater= LayoutInflater.from(getContext());
                    convertView = inflater.inflate(
                            R.layout.result_more_options_spinner_item, parent, false);
                }

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.resultMoreOptionsItemImageView);

                imgIcon.setImageResource(R.drawable.ic_more_24dp);

                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater= LayoutInflater.from(getContext());
                    convertView = inflater.inflate(
                            R.layout.result_more_options_spinner_drop_down_item, parent, false);
                }

                String drawablePath = AltevelApplication.getDrawablePath(
                        mMoreOptionsImagesList.get(position), getContext());

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.resultMoreOptionsDropDownItemImageView);
                imgIcon.setImageURI(Uri.parse(drawablePath));

                convertView.setVisibility(View.VISIBLE);
                imgIcon.setVisibility(View.VISIBLE);

                // Row 0 is the placeholder behind the closed spinner, so it is hidden from the
                // drop-down. Visibility is reset to VISIBLE first because recycled rows may come
                // from row 0.
                if(position == 0){
                    convertView.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                }

                return convertView;
            }
        };
        mOptionsAdapter.setDropDownViewResource(R.layout.result_more_options_spinner_drop_down_item);

        moreSpinner.setAdapter(mOptionsAdapter);

        moreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android's Spinner reports its initial selection once a listener is attached; this
            // flag swallows that first call so no option opens on its own.
            boolean firstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(firstSelection) {
                    Log.d(TAG, "Skiping onItemSelected, because setOnItemSelectedListener");
                    firstSelection = false;
                    return;
                }

                // Jumping back to the placeholder lets the user pick the same option again later,
                // since re-selecting the current item fires no event.
                if(position != 0)
                    moreSpinner.setSelection(0);

                Log.d(TAG, "onItemSelected - " + mMoreOptionsKeysList.get(position));

                // Keys with no case here, OPTIONS_MORE_KEY among them, do nothing. Each option
                // sends a plain click report, plus a "-safe" report when the BAC is known and at
                // or above the limit.
                switch(mMoreOptionsKeysList.get(position)) {
                    case OPTIONS_DRIVER_KEY:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "driver");

                        if(mBac != null && mBac >= mBacLimit)
                            reportAction(REPORT_ACTION_TYPE_CLICK, "driver-safe");

                        openDriverActivity();

                        break;
                    case OPTIONS_UBER_KEY:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "uber");

                        if(mBac != null && mBac >= mBacLimit)
                            reportAction(REPORT_ACTION_TYPE_CLICK, "uber-safe");

                        openUberActivity();

                        break;
                    case OPTIONS_CAB_KEY:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "taxi");

                        if(mBac != null && mBac >= mBacLimit)
                            reportAction(REPORT_ACTION_TYPE_CLICK, "taxi-safe");

                        openTaxiActivity();

                        break;
                    case OPTIONS_RESTAURANT_KEY:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "restaurant");

                        if(mBac != null && mBac >= mBacLimit)
                            reportAction(REPORT_ACTION_TYPE_CLICK, "restaurant-safe");

                        openRestaurantActivity();

                        break;
                    case OPTIONS_FRIEND_KEY:
                        reportAction(REPORT_ACTION_TYPE_CLICK, "friend");

                        if(mBac != null && mBac >= mBacLimit)
                            reportAction(REPORT_ACTION_TYPE_CLICK, "friend-safe");


                        openFriendActivity();

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // mood button stays hidden until the result is shown
        final ImageView img = (ImageView) findViewById(R.id.moodButton);
        img.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Releases the data source opened in onCreate before the activity is torn down.
        mDrinkDataSource.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_result_calc, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionShareResult:
                shareCalcResults();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDisableUberFeature(){
        super.onDisableUberFeature();

        // The shared superclass handling runs first; this class then drops the matching entry from
        // its own spinner.
        removeFromMore(OPTIONS_UBER_KEY);
    }

    @Override
    protected void onDisableCabFeature(){
        super.onDisableCabFeature();

        removeFromMore(OPTIONS_CAB_KEY);
    }

    @Override
    protected void onDisableDriverFeature(){
        super.onDisableDriverFeature();

        removeFromMore(OPTIONS_DRIVER_KEY);
    }

    @Override
    protected void onDisableRestaurantFeature(){
        super.onDisableRestaurantFeature();

        removeFromMore(OPTIONS_RESTAURANT_KEY);
    }

    private void removeFromMore(String optionsKey){
        // Removes the same index from both lists so keys and images stay aligned, then refreshes
        // the adapter so the drop-down no longer shows the entry.
        for(int i = 0; i < mMoreOptionsKeysList.size(); i++){
            String key = mMoreOptionsKeysList.get(i);

            if(key.equals(optionsKey)){
                mMoreOptionsKeysList.remove(i);
                mMoreOptionsImagesList.remove(i);
                mOptionsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initializeActivity() {
        Log.d(TAG, "initializeActivity");

        // Called from both the handler and onDataManagerInitialized, in either order. Each guard
        // below returns early, and whichever call finds every condition met does the work.
        if (mActivityInitialized) {
            Log.d(TAG, "initializeActivity, exiting... already initialized");
            return;
        }

        if(mBacCalculator.getState() != BacCalculator.STATE_INITIALIZED) {
            Log.d(TAG, "initializeActivity, exiting... BacCalculator not yet initialized");
            return;
        }

        if(!mSupportedFeaturesLoaded) {
            Log.d(TAG, "initializeActivity, exiting... waiting for supportedFeatures");
            return;
        }

        int errorCode;

        TreeSet<Long> pointTimes = new TreeSet<Long>();
        Map<Long, Double> allPoints = new TreeMap<Long, Double>();
        Map<Long, Double> drinkPoints = new HashMap<Long, Double>();
        Map<Long, List<Long>> drinkPointDrinks = new HashMap<Long, List<Long>>();
        Map<Long, Double> inflexionPoints = new HashMap<Long, Double>();
        Map<Long, Double> predictedPoints = new HashMap<Long, Double>();
        Map<Long, Double> currentPoint = new HashMap<Long, Double>();
        List<Long> lastZeroTime = new ArrayList<Long>();

        // Fills the collections passed in. currentPoint must end up with exactly one entry (time
        // to BAC), and lastZeroTime's first element is the time the BAC reaches zero.
        errorCode = mBacCalculator.getDrinksGraph(pointTimes, allPoints, drinkPoints,
                drinkPointDrinks, inflexionPoints, predictedPoints, currentPoint, lastZeroTime);

        if(errorCode != 0) {
            Log.e(TAG, "Error generating graphic, (Errcode: " + Integer.toString(errorCode) + ")");
            return;
        }

        if(currentPoint.size() != 1) {
            Log.e(TAG, "Error finding current BAC");
            return;
        }

        Map.Entry<Long, Double> cpEntry = currentPoint.entrySet().iterator().next();
        long currentTime = cpEntry.getKey();
        mBac = cpEntry.getValue();

        // The value is reported scaled by 1000 and truncated, e.g. 0.085 becomes 85. Results above
        // 0.2 go under a separate label.
        if(mBac <= 0.2){
            reportAction(REPORT_ACTION_TYPE_CALC_RESULT,
                    "result_x_1000",
                    (long)(mBac * 1000));
        }
        else{
            reportAction(REPORT_ACTION_TYPE_CALC_RESULT,
                    "result_x_1000_>_2",
                    (long)(mBac * 1000));
        }

        if(currentPoint.size() != 1) {
            Log.e(TAG, "Error finding Time to zero");
            return;
        }

        // Milliseconds from now until the BAC reaches zero; only used below when the limit is
        // reached.
        long ms2zero = lastZeroTime.get(0) - currentTime;
        long minutesToZero = ms2zero / 60000 ;

        // The arrays are sized from allPoints, and pointTimes must hold exactly its keys. Because
        // pointTimes is a TreeSet, xs comes out in ascending time order, matching ys.
        double[] ys = new double[allPoints.size()];
        long[] xs = new long[allPoints.size()];

        int index = 0;
        for (Long time : pointTimes) {
            ys[index] = allPoints.get(time);
            xs[index++] = time;
        }

        // Create  BacGraph  fragment and place it in the right layout.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.calcResultGraphLayout,
                BacGraphFragment.newInstance(ys, xs, mBacLimit, currentTime));
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // A commit can throw, e.g. after the activity's state was saved. The exception is logged
        // so the text views below are still filled.
        try {
            fragmentTransaction.commit();

        } catch (Exception e) {
            Log.w(TAG, "onCreate: exception\n...\n" + e.getMessage());
        }

        // The driving reminder is set once even if this method is reached again.
        if(!mDrivingMessageInit) {
            TextView drivingMessage = (TextView) findViewById(R.id.calcResultDrivingTextView);

            drivingMessage.setText(R.string.text_result_remember_aprox_val_use_device);
            mDrivingMessageInit = true;
        }

        TextView bacMessage = (TextView) findViewById(R.id.calcResultBACTextView);
        TextView bacThirdMessage = (TextView) findViewById(R.id.calcThirdDecimalResultBACTextView);

        // The BAC is truncated, not rounded. For 0.0876: (int)(87.6)=87, and 87 % 10 gives a third
        // digit of 7, while (int)(8.76)=8 gives 0.08. That shows "0.08" next to "7" plus the tail
        // text. String.format uses the default locale, so the separator may be a comma.
        int currentThirdBac = ((int)(mBac * 1000)) % 10 ;


        String resultStr = String .format("%.2f", (double)((int)(mBac * 100))/100);
        String thirdResultStr = Integer.toString(currentThirdBac) +getResources().getString(R.string.text_result_tail);
        bacMessage.setText(resultStr);
        bacMessage.setTextColor(getResources().getColor(R.color.text_color_test_passed));
        bacThirdMessage.setText(thirdResultStr);
        bacThirdMessage.setTextColor(getResources().getColor(R.color.text_color_test_passed));

        TextView backToZeroMessage = (TextView) findViewById(R.id.resultTimeToZeroMessageTextView);

        // At or above the limit both numbers turn to the failed colour and the time back to zero
        // is shown; below it that message is hidden.
        if( mBac >= mBacLimit ) {
            bacMessage.setTextColor(getResources().getColor(R.color.text_color_test_failed));
            bacThirdMessage.setTextColor(getResources().getColor(R.color.text_color_test_failed));

            // The cast applies to ms2zero before dividing. For 5,400,000 ms: hours = 1, mins = 90
            // - 60 = 30, giving "01h:30m".
            int hours = (int) ms2zero / (1000 * 60 * 60);
            int mins = (int) ms2zero / (1000 * 60) - (hours * 60);

            String timeString = String.format("%02dh:%02dm", hours, mins);
            mBackToZeroTimeMessage = timeString;
            backToZeroMessage.setText(
                    String.format(getResources().getString(R.string.test_result_back_to_zero_message), timeString)
            );
        }
        else {
            backToZeroMessage.setVisibility(View.GONE);
        }

        String lawMessageString;
        // With the custom-limit feature present, the law text names the country by its ISO3 code;
        // otherwise the generic wording is used.
        if(mDefaultBacLimit)
            lawMessageString = String.format(getString(R.string.text_result_def_law), mBacLimit);
        else
            lawMessageString = String.format(getString(R.string.text_result_law), mCountryIso3, mBacLimit);

        TextView lawMessage = (TextView) findViewById(R.id.calcResultLawTextView);

        lawMessage.setText(lawMessageString);

        // mGender must already be set here; onDataManagerInitialized assigns it before its own
        // call to this method.
        initMoodButton(mBac, mGender);

        final Spinner moreSpinner = (Spinner)findViewById(R.id.resultMoreOptionsSpinner);


        boolean moveOffset = getResources().getBoolean(R.bool.move_spinner_popup_vertical_offset);

        if(moveOffset) {
            try {
                // Moves the popup down by the spinner's own height so it opens below the spinner
                // rather than over it. A failure is only logged.
                moreSpinner.setDropDownVerticalOffset(moreSpinner.getHeight());
            }catch (Exception e){
                Log.w(TAG, "Working on SDK 15");
            }
        }

        // Reached only when every step above succeeded; earlier returns leave the flag false.
        mActivityInitialized = true;
    }

    private void initMoodButton(Double bac, String gender) {
        // The bottom limits are stored as strings in resources and parsed here. The scan below
        // expects them in ascending order.
        String[] moodBotLimitsStr = getResources().getStringArray(R.array.mood_bac_bot_limit_array);
        Double[] moodBotLimits = new Double[moodBotLimitsStr.length];
        for(int i = 0; i < moodBotLimits.length; i++)
            moodBotLimits[i] = Double.parseDouble(moodBotLimitsStr[i]);

        String[] moodImages;
        // Any gender other than "male", null included, selects the female image set.
        if("male".equals(gender))
            moodImages = getResources().getStringArray(R.array.mood_images_male_array);
        else
            moodImages = getResources().getStringArray(R.array.mood_images_female_array);

        mCurrentMood = 0;
        // Picks the last index whose bottom limit the BAC exceeds, stopping at the first it does
        // not. With limits 0, 0.03, 0.08 and a BAC of 0.05 the result is 1. A BAC of 0 keeps 0,
        // since the comparison is strict. The image array needs at least as many entries as the
        // limits.
        for(int i = 0; i < moodBotLimits.length; i++) {
            if (bac > moodBotLimits[i])
                mCurrentMood = i;
            else
                break;
        }

        String currentMoodImg = moodImages[mCurrentMood];

        String drawablePath = AltevelApplication.getDrawablePath(currentMoodImg, this);

        ImageView moodImage = (ImageView) findViewById(R.id.moodButton);

        // Undoes the INVISIBLE set in onCreate now that a result exists.
        moodImage.setVisibility(View.VISIBLE);
        moodImage.setImageURI(Uri.parse(drawablePath));

        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
        moodImage.startAnimation(animation1);
    }

    public void CalcAgainButton(View view)
    {
        Log.d(TAG, "CalcAgainButton");
        // Finishes only when handleRateSuggestion returns false; otherwise the activity stays
        // open.
        if(!handleRateSuggestion()){
            finish();
        }
    }

    public void CalcAgainAndClearButton(View view)
    {
        Log.d(TAG, "CalcAgainAndClearButton");

        if(!handleRateSuggestion()){
            // Drink history is cleared before finishing, so the next calculation starts empty.
            mBacCalculator.cleanDrinksHistory();
            finish();
        }
    }

    // what 1: status (arg1 0 = not initialized, 1 = initializing, 2 = initialized); what 2: error
    private final Handler mCalculatorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case BacCalculator.MESSAGE_STATE:
                    switch (msg.arg1) {
                        case BacCalculator.STATE_UNINITIALIZED:
                            Log.d(TAG, "BacCalculator is not initialized");
                            break;
                        case BacCalculator.STATE_INITIALIZING:

                            Log.d(TAG, "BacCalculator in being initialized");
                            break;
                        case BacCalculator.STATE_INITIALIZED:
                            Log.d(TAG, "BacCalculator has been initialized ");
                            // One of the two triggers for initializeActivity; it still waits for
                            // supported features if they have not loaded.
                            initializeActivity();
                            break;
                    }

                    break;
                case BacCalculator.MESSAGE_ERROR:
                    // Errors are only logged; the result screen stays unfilled because
                    // initialization is not attempted.
                    Log.e(TAG, "BacCalculator sent an error message (code: " +
                            Integer.toString(msg.arg1) + ")");
                    break;
            }
        }
    };

    public void shareCalcResults (){
        Log.d(TAG, "shareCalcResults");

        reportAction(REPORT_ACTION_TYPE_CLICK, "share calc result");

        openShareCalcResults();
    }

    public void showShareResultDialog(View view) {
        Log.d(TAG, "showShareResultDialog");

        reportAction(REPORT_ACTION_TYPE_CLICK, "Calc result mood button");

        openShareCalcResults();
    }

    protected void openShareCalcResults(){
        // Nothing to share until the result has been computed.
        if (mBac == null) return;

        // A dialog already on screen is dismissed first so it is not shown twice under the same
        // tag.
        if (mShareCalcResultDialog != null && mShareCalcResultDialog.isVisible()) {
            mShareCalcResultDialog.dismiss();
        }

        try{
            // While no dialog exists this call throws, and the catch builds one from the current
            // mood, gender, drinks and BAC. After that the same instance is shown again.
            mShareCalcResultDialog.show(getFragmentManager(), "share_calc_result_dialog");
        }
        catch (Exception e){
            mShareCalcResultDialog = ShareCalcResultDialogFragment.newInstance(
                    mCurrentMood, "male".equals(mGender), mDrinksConsumedImages, mBac);

            mShareCalcResultDialog.show(getFragmentManager(), "share_calc_result_dialog");
        }
    }

    @Override
    protected void onDataManagerInitialized(DataManager dataManager){
        super.onDataManagerInitialized(dataManager);

        // The profile country is converted to ISO3 for the custom-limit law text.
        mCountryIso = dataManager.getProfileCountry();

        Map<String, String> supportedFeatures = this.getSupportedFeatures();


        mCountryIso3 = getCountryIso3(mCountryIso);

        // The limit arrives as text in the supported-features map and is parsed to replace the
        // 0.02 fallback.
        String bacLimitString = supportedFeatures.get(
                getResources().getString(R.string.feature_bac_limit));
        mBacLimit = Double.valueOf(bacLimitString);

        mBacLimitLawUrl = supportedFeatures.get(
                getResources().getString(R.string.feature_bac_law));

        // Only the presence of the custom-limit entry matters here, not its value.
        mDefaultBacLimit =
                supportedFeatures.get(
                        VIRTUAL_FEATURE_CUSTOM_LIMIT) == null;

        // Marks the second condition initializeActivity waits for; the call below completes setup
        // if the calculator is already initialized.
        mSupportedFeaturesLoaded = true;
        // Must be set before the initializeActivity call below, which hands it to initMoodButton
        // and the share dialog.
        mGender = dataManager.getProfileGender();

        initializeActivity();
    }
}
