package com.altevel.altevel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class to calculate the Blood Alcohol Content (BAC) using the
 * user's profile and the Alcohol content of the drinks.
 */
public class BacCalculator {
    /**
     * Every public operation returns 0 on success or a negative ERROR_ code. The same code is also
     * posted to the handler as a MESSAGE_ERROR message.
     */
    private final static String TAG = "BacCalculator";

    /**
     * These are sent as arg1 of MESSAGE_STATE messages.
     */
    public static final int STATE_UNINITIALIZED = 0;
    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_INITIALIZED = 2;

    /**
     * These are the Message.what values on messages posted to the UI handler.
     */
    public static final int MESSAGE_STATE = 1;
    public static final int MESSAGE_ERROR = 2;

    /**
     * These are negative so that 0 can mean success in every return value.
     */
    private static final int ERROR_DRINK_DATA_SOURCE_NOT_FOUND = -1,
            ERROR_DRINK_DATA_SOURCE_NOT_OPEN = -2,
            ERROR_DATA_MANAGER_NOT_INIT_YET = -3,
            ERROR_DRINK_SAVE_FAILED = -4,
            ERROR_DRINK_HISTORY_CORRUPTED = -5,
            ERROR_DRINK_BAC_CALCULATION_FAILED = -6,
            ERROR_TEST_SAVE_FAILED = -7,
            ERROR_TEST_HISTORY_CORRUPTED = -8,
            ERROR_TEST_LOAD_FAILED = -9,
            ERROR_DRINK_LOAD_FAILED = -10;

    // Calculation variable constants
    private static final double MALE_FAT_KTE = 0.68;
    /**
     * The drink's alcohol is divided by weight in pounds times this factor.
     */
    private static final double FEMALE_FAT_KTE = 0.55;
    /**
     * These are BAC points eliminated per hour; 0.03 takes 2 hours at the male rate.
     */
    private static final double MALE_ELIMINATION_RATE = 0.015;
    private static final double FEMALE_ELIMINATION_RATE = 0.017;
    private static final double CALC_DRINK_ALCOHOL_TO_BAC_RATE = 5.42;

    /**
     * This is 900,000 ms. Each drink or test is drawn as rising from a point this far before it.
     */
    private static final Long CALC_PER_DRINK_DEFAULT_TIME = (long)(15 * 60 * 1000); // 15 minute curve

    // The Handler to send messages back to the UI Activity
    private Handler mHandler;

    // Current state (MESSAGE_STATE group of messages)
    private int mState = STATE_UNINITIALIZED;

    // Drinks manager
    DrinkDataSource mDrinkDataSource = null;

    // DataManager to keep the data persistent
    private DataManager mDataManager = null;
    /**
     * This is changed only through mDataHandler. Until the DataManager reports initialized, every
     * drink and test operation fails with ERROR_DATA_MANAGER_NOT_INIT_YET.
     */
    private boolean mDataManagerInitialized = false;

    // Aux values for current persistent data internal manager
    private double mCurrentBac;
    /**
     * The curve fields describe the straight decay line through (mCurrentTime, mCurrentBac). The
     * graph methods rewrite them while walking the history, and they keep the last segment
     * afterwards.
     */
    private long mCurrentTime;

    // Aux values for BAC curve
    private double mCurveM; // Slope
    /**
     * The units are BAC per millisecond of absolute UNIX time, so mCurveM is tiny and mCurveB is
     * large.
     */
    private double mCurveB; // y-intercept

    /**
     * Constructor. Prepares a new BacCalculator session.
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     */
    public BacCalculator(Context context, Handler handler) {
        // Without a DrinkDataSource every drink operation fails with
        // ERROR_DRINK_DATA_SOURCE_NOT_FOUND, but test operations still work.
        initBacCalculator(context, handler, null);
    }

    /**
     * Constructor. Prepares a new BacCalculator session.
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     * @param drinkDataSource Source of drinks information already opened
     */
    public BacCalculator(Context context, Handler handler, DrinkDataSource drinkDataSource) {
        initBacCalculator(context, handler, drinkDataSource);
    }

    /**
     * Set the current state of the BacCalculator session
     * @param state  An integer defining the current state
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // Give the new state to the Handler so the UI Activity can update
        sendMessageToHandler(MESSAGE_STATE, state);
    }

    /**
     * Return the current state.
     */
    public int getState() {
        return mState;
    }

    /**
     * Send a message to the BacCalculator Handler
     * @param messageCode Specifies the type of message
     * @param messageValue Specifies the value of the message field
     */
    private void sendMessageToHandler(int messageCode, int messageValue) {
        Log.d(TAG, "sendMessageToHandler(" + Integer.toString(messageCode) + " : " + Integer.toString(messageValue) + ")");

        // Messages are dropped without notice when no UI handler was given.
        if(mHandler != null) {
            // arg2 is always -1 and carries no meaning.
            mHandler.obtainMessage(messageCode, messageValue, -1).sendToTarget();
        }
    }

    /**
     * Report an error and notify the UI Activity.
     * @param errorCode Specifies the error code
     */
    private synchronized void reportError(int errorCode) {
        Log.w(TAG, "reportError() -> " + errorCode);

        // Send a failure message back to the Activity
        sendMessageToHandler(MESSAGE_ERROR, errorCode);
    }

    /**
     * Initialize the internal structures to perform BacCalculator operations
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     * @param drinkDataSource Source of drinks information already opened
     */
    private void initBacCalculator(Context context, Handler handler, DrinkDataSource drinkDataSource) {

        // Create the persistent data to provide access to keep history data
        mDrinkDataSource = drinkDataSource;
        mHandler = handler;
        // mDataHandler is a field initializer, so it already exists here even though it is
        // declared further down.
        mDataManager = new DataManager(context, mDataHandler);

        // Check data manager initialization
        setState(STATE_INITIALIZING);
        // INITIALIZING is announced before initialize(), so the UI sees it ahead of the
        // INITIALIZED state that arrives later through mDataHandler.
        mDataManager.initialize();
    }


    /**
     * Report that the user has taken a drink in time.
     * @param drink  The drink object taken.
     * @param time  Time in UNIX time format (milliseconds) when the drink was taken.
     * @return error code of the insertion (0 when success)
     */
    public int reportDrink(Drink drink, long time) {
        // The three lists are parallel: index i of each describes the same drink. All of them are
        // appended to and saved together.
        int result = this.validateStateToDrinkOperation();

        if (result == 0) {
            // Get the current stored drinks history
            List<Long> drinksHistory = new ArrayList<Long>();
            List<Long> drinksHistoryTime = new ArrayList<Long>();
            List<Long> drinksHistoryTimeStamps = new ArrayList<Long>();
            if (mDataManager.getDrinksHistory(drinksHistory, drinksHistoryTime, drinksHistoryTimeStamps) != 0) {
                Log.e(TAG, "Error reading Drinks history (on reportDrink)");
                this.reportError(ERROR_DRINK_LOAD_FAILED);
                result = ERROR_DRINK_LOAD_FAILED;
            } else {
                // Put/Insert new data
                drinksHistory.add(drink.getId());
                drinksHistoryTime.add(time);
                // The record timestamp is when the drink was reported, not when it was taken.
                // cleanOldDrinks filters on this value, while the graph uses the taken time.
                drinksHistoryTimeStamps.add(new Date().getTime());

                // Save the new drink
                if (mDataManager.saveDrinksHistory(drinksHistory, drinksHistoryTime, drinksHistoryTimeStamps) != 0) {
                    Log.e(TAG, "Error saving Drinks history");
                    this.reportError(ERROR_DRINK_SAVE_FAILED);
                    result = ERROR_DRINK_SAVE_FAILED;
                }
            }
        }
        return result;
    }


    /**
     * Delete all drinks stored before a period of time
     * @param edgeTime  Time in UNIX time format (milliseconds) since which Drinks are going to persist.
     * @return error code of the operation (0 when success)
     */
    public int cleanOldDrinks(long edgeTime) {

        Log.d(TAG, String.format("cleanOldDrinks (%d)", edgeTime));

        // The whole history is rewritten even when no entry is dropped.
        int result = this.validateStateToDrinkOperation();

        if (result == 0) {
            // Get the current stored drinks history
            List<Long> drinksHistory = new ArrayList<Long>();
            List<Long> drinksHistoryTime = new ArrayList<Long>();
            List<Long> drinksHistoryTimeStamps = new ArrayList<Long>();
            if (mDataManager.getDrinksHistory(drinksHistory, drinksHistoryTime, drinksHistoryTimeStamps) != 0) {
                Log.e(TAG, "Error reading Drinks history (on reportDrink)");
                this.reportError(ERROR_DRINK_LOAD_FAILED);
                result = ERROR_DRINK_LOAD_FAILED;
            } else {

                // Keep only the drinks stored since edgeTime
                List<Long> newDrinksHistory = new ArrayList<Long>();
                List<Long> newDrinksHistoryTime = new ArrayList<Long>();
                List<Long> newDrinksHistoryTimeStamps = new ArrayList<Long>();

                for(int i = 0; i < drinksHistoryTimeStamps.size(); i++) {
                    // Only the recording timestamp is compared, and the comparison is inclusive,
                    // so an entry recorded exactly at edgeTime is kept whatever time the drink was
                    // taken.
                    if (drinksHistoryTimeStamps.get(i) >= edgeTime) {

                        Log.d(TAG, String.format("Drink approve (%d, %d, %d / %d)", drinksHistory.get(i), drinksHistoryTime.get(i), drinksHistoryTimeStamps.get(i), edgeTime));

                        newDrinksHistory.add(drinksHistory.get(i));
                        newDrinksHistoryTime.add(drinksHistoryTime.get(i));
                        newDrinksHistoryTimeStamps.add(drinksHistoryTimeStamps.get(i));
                    } else {
                        Log.d(TAG, String.format("Drink reject (%d, %d, %d / %d)", drinksHistory.get(i), drinksHistoryTime.get(i), drinksHistoryTimeStamps.get(i), edgeTime));
                    }
                }

                // Save the remaining drinks
                if (mDataManager.saveDrinksHistory(newDrinksHistory, newDrinksHistoryTime, newDrinksHistoryTimeStamps) != 0) {
                    Log.e(TAG, "Error saving Drinks history");
                    this.reportError(ERROR_DRINK_SAVE_FAILED);
                    result = ERROR_DRINK_SAVE_FAILED;
                }
            }
        }
        return result;
    }



    /**
     * Report that the user has taken a test in time.
     * @param bacTest  The bacTest taken.
     * @param time  Time in UNIX time format (milliseconds) when the test was taken.
     * @return error code of the insertion (0 when success)
     */
    public int reportTest(Double bacTest, long time) {
        int result = this.validateStateToTestOperation();

        if (result == 0) {
            // Get the current stored tests history
            List<Double> testsHistory = new ArrayList<Double>();
            List<Long> testsHistoryTime = new ArrayList<Long>();
            List<Long> testsHistoryTimeStamps = new ArrayList<Long>();
            if (mDataManager.getTestsHistory(testsHistory, testsHistoryTime, testsHistoryTimeStamps) != 0) {
                Log.e(TAG, "Error reading Test history");
                this.reportError(ERROR_TEST_LOAD_FAILED);
                result = ERROR_TEST_LOAD_FAILED;
            } else {
                // Put/Insert new data
                testsHistory.add(bacTest);
                testsHistoryTime.add(time);
                // As with drinks, this records when the test was reported, not when it was taken.
                testsHistoryTimeStamps.add(new Date().getTime());

                // Save the new test
                if (mDataManager.saveTestsHistory(testsHistory, testsHistoryTime, testsHistoryTimeStamps) != 0) {
                    Log.e(TAG, "Error saving Tests history");
                    this.reportError(ERROR_TEST_SAVE_FAILED);
                    result = ERROR_TEST_SAVE_FAILED;
                }
            }
        }

        return result;
    }

    /**
     * Clean the Drinks history
     */
    public int cleanDrinksHistory() {
        // This still requires an open DrinkDataSource, although only the DataManager is touched.
        int result = this.validateStateToDrinkOperation();

        if (result == 0 ) {
            // Clean the drink history
            if (mDataManager.clearDrinksHistory() != 0) {
                Log.e(TAG, "Error cleaning Drinks history");
                this.reportError(ERROR_DRINK_SAVE_FAILED);
                result = ERROR_DRINK_SAVE_FAILED;
            }
        }

        return result;
    }

    /**
     * Clean the Tests history
     */
    public int cleanTestsHistory() {
        int result = this.validateStateToTestOperation();

        if (result == 0) {
            // Clean the test history
            if (mDataManager.cleanTestsHistory() != 0) {
                Log.e(TAG, "Error cleaning Tests history");
                this.reportError(ERROR_TEST_SAVE_FAILED);
                result = ERROR_TEST_SAVE_FAILED;
            }
        }
        return result;
    }

    /**
     * Get current BAC graph points based on the Drinks history
     * @param pointTimes Only timestamps relevant for the graph
     * @param allPoints All graph points stored in a treeMap <timestamp, bac>
     * @param drinkPoints BAC after drinks <timestamp, bac>
     * @param drinkPointDrinks Drinks drinks included in the drinkPoints <timestamp, listOfDrinks>
     * @param inflexionPoints Points in which the curve inflexion changes (after a drink)
     * @param predictedPoints Points included in the prediction of the most actualized BAC zero
     * @param currentPoint Real current time point
     * @param lastZeroTime Current predicted time to reach BAC = 0
     * @return error code (0 when success)
     */
    public int getDrinksGraph(TreeSet<Long> pointTimes, Map<Long, Double> allPoints, Map<Long, Double> drinkPoints, Map<Long, List<Long>> drinkPointDrinks, Map<Long, Double> inflexionPoints, Map<Long, Double> predictedPoints, Map<Long, Double> currentPoint, List<Long> lastZeroTime) {

        // Null outputs are skipped, so a caller passes only the collections it needs. The others
        // are cleared even when validation then fails.
        if(pointTimes != null) pointTimes.clear();
        if(allPoints != null) allPoints.clear();
        if(drinkPoints != null) drinkPoints.clear();
        if(drinkPointDrinks != null) drinkPointDrinks.clear();
        if(inflexionPoints != null) inflexionPoints.clear();
        if(predictedPoints != null) predictedPoints.clear();
        if(currentPoint != null) currentPoint.clear();
        if(lastZeroTime != null) lastZeroTime.clear();


        long currentTime = new Date().getTime();
        double bacTimeNow = -1;
        int result = this.validateStateToDrinkOperation();

        if ( result == 0 ) {

            // Get the stored drinks history
            List<Long> drinksHistory = new ArrayList<Long>();
            List<Long> drinksHistoryTime = new ArrayList<Long>();
            // This two-list read returns the taken times. Recording timestamps play no part in the
            // graph.
            if (mDataManager.getDrinksHistory(drinksHistory, drinksHistoryTime) != 0) {
                Log.e(TAG, "Error reading Drinks history (on reportDrink)");
                this.reportError(ERROR_DRINK_LOAD_FAILED);
                result = ERROR_DRINK_LOAD_FAILED;
            } else {
                // Check drink history corruption
                if(drinksHistory.size() == drinksHistoryTime.size()) {

                    // Order drinks in a treeMap <timestamp, drinkIds>
                    TreeMap<Long, List<Long>> sortedDrinkHistory = new TreeMap<Long, List<Long>>();
                    for (int i = 0; i < drinksHistory.size(); i++) {

                        // Drinks with exactly the same taken time are grouped and added in one
                        // step.
                        List<Long> drinks = sortedDrinkHistory.get(drinksHistoryTime.get(i));
                        if (drinks == null) {
                            sortedDrinkHistory.put(drinksHistoryTime.get(i), new ArrayList<Long>());
                            drinks = sortedDrinkHistory.get(drinksHistoryTime.get(i));
                        }
                        drinks.add(drinksHistory.get(i));
                    }

                    // Iterate the drinks, and get the bac levels for each of them and all points in between
                    mCurrentBac = 0;
                    // Starting at BAC 0 one default interval before the first drink makes the
                    // first inflexion point a zero. With no drinks the line is flat from now, so
                    // the final zero is now and the current BAC is 0.
                    mCurrentTime = sortedDrinkHistory.isEmpty() ? currentTime : (sortedDrinkHistory.firstKey() - CALC_PER_DRINK_DEFAULT_TIME);
                    // Starting at 0 makes the first comparison below always pick the drink time
                    // minus the default interval.
                    long lastDrinkTime = 0;
                    calculateCurveParameters();

                    for (Map.Entry<Long, List<Long>> pair : sortedDrinkHistory.entrySet()) {

                        long time = pair.getKey();
                        // Get if curve reached bacZero instant
                        long bacZeroTime = calculateCurveZero();
                        // If the decay line reached zero before this entry, that zero is recorded
                        // and the curve restarts as a flat zero line from there. Otherwise later
                        // points would be read past the root and come out negative.
                        if(bacZeroTime < time) {
                            if(pointTimes != null) pointTimes.add(bacZeroTime);
                            if(allPoints != null) allPoints.put(bacZeroTime, 0.0);
                            if(inflexionPoints != null) inflexionPoints.put(bacZeroTime, 0.0);
                            // Only for future calculations
                            mCurrentBac = 0;
                            mCurrentTime = bacZeroTime;
                            calculateCurveParameters();
                            // The next rise point may not fall before this zero.
                            lastDrinkTime = bacZeroTime;
                        }
                        // Extra point to keep tendencies consistent (curve previous inflexion point)
                        long lastInflexionalTime = time - CALC_PER_DRINK_DEFAULT_TIME;
                        // The rise starts one default interval before the entry, or at the
                        // previous entry (or the zero recorded since) if that is closer. In that
                        // case the point rewrites that point's value with the same curve value.
                        if( lastInflexionalTime > lastDrinkTime ) {
                            lastDrinkTime = lastInflexionalTime;
                        }


                        double bac = calculateCurvePoint(lastDrinkTime);
                        if(pointTimes != null) pointTimes.add(lastDrinkTime);
                        if(allPoints != null) allPoints.put(lastDrinkTime, bac);
                        if(inflexionPoints != null) inflexionPoints.put(lastDrinkTime, bac);

                        // This is read before the curve moves to this time, so it is the decayed
                        // level just before the grouped drinks are added.
                        double bacLevelTime = calculateCurvePoint(time);
                        // Calculate BAC level at drink time
                        bacLevelTime = calcBacLevel(pair.getValue(), bacLevelTime);
                        // calcBacLevel(List) skips drinks that fail, so this value is below zero
                        // only if the starting curve level was.
                        if (bacLevelTime < 0) {
                            Log.e(TAG, "Error, bac level calculation failed");
                            this.reportError(ERROR_DRINK_BAC_CALCULATION_FAILED);
                            // Returning here leaves the output collections holding the points
                            // added so far.
                            return ERROR_DRINK_BAC_CALCULATION_FAILED;
                        }
                        if(pointTimes != null) pointTimes.add(time);
                        if(allPoints != null) allPoints.put(time, bacLevelTime);
                        if(drinkPoints != null) drinkPoints.put(time, bacLevelTime);
                        if(drinkPointDrinks != null) drinkPointDrinks.put(time, pair.getValue());
                        // Previous stored BAC (the first one that is lower than current time) is the continuous in the graph
                        if(currentTime < time && bacTimeNow < 0) {
                            // If the current time it's between last drink and current one
                            bacTimeNow = calculateCurvePoint(currentTime);
                        }

                        // Any bacTimeNow set above came from the previous segment, because the
                        // curve is only moved to this drink below. Only the first drink later than
                        // now sets it.
                        lastDrinkTime = time;
                        // Only for future calculations
                        mCurrentBac = bacLevelTime;
                        mCurrentTime = time;
                        calculateCurveParameters();
                    }

                    // Last point BAC = 0
                    long lastZeroMsec = calculateCurveZero();
                    // This holds a single value: the time the last segment reaches zero. That is
                    // mCurrentTime when the line is flat.
                    if(lastZeroTime != null) {
                        lastZeroTime.add(lastZeroMsec);
                    }
                    // If the calculated zero is after now (predicted)
                    if(currentTime < lastZeroMsec) {
                        // When now is after the last drink, the current BAC is read from the final
                        // segment.
                        if(bacTimeNow < 0) bacTimeNow = calculateCurvePoint(currentTime);
                        if(pointTimes != null) pointTimes.add(lastZeroMsec);
                        if(allPoints != null) allPoints.put(lastZeroMsec, 0.0);
                        if(predictedPoints != null) predictedPoints.put(lastZeroMsec, 0.0);
                    } else {
                        // The zero is already in the past, so it is drawn as an inflexion point
                        // rather than a prediction.
                        if(pointTimes != null) pointTimes.add(lastZeroMsec);
                        if(allPoints != null) allPoints.put(lastZeroMsec, 0.0);
                        if(inflexionPoints != null) inflexionPoints.put(lastZeroMsec, 0.0);

                        // Here, currentLevel was not calculated because drinks were deleted from the last zero
                        if(bacTimeNow < 0) bacTimeNow = 0;
                    }

                    // If we could calculate BAC
                    if(bacTimeNow >= 0) {
                        // bacTimeNow is negative only if the curve gave a negative value at now.
                        // The current point is then left out.
                        if (pointTimes != null) pointTimes.add(currentTime);
                        if (allPoints != null) allPoints.put(currentTime, bacTimeNow);
                        if (currentPoint != null) currentPoint.put(currentTime, bacTimeNow);
                    }
                } else {
                    Log.d(TAG, "Stored Drinks history is corrupted");
                    this.reportError(ERROR_DRINK_HISTORY_CORRUPTED);
                    result = ERROR_DRINK_HISTORY_CORRUPTED;
                }
            }
        }

        return result;
    }



    /**
     * Get current BAC graph points based on the Tests history
     * @param pointTimes Only timestamps relevant for the graph
     * @param allPoints All graph points stored in a treeMap <timestamp, bac>
     * @param testPoint Test results stored in a treeMap <timestamp, bac>
     * @param inflexionPoints Points in which the curve inflexion changes (after a test)
     * @param predictedPoints Points included in the prediction of the most actualized BAC zero
     * @param currentPoint Real current time point
     * @param lastZeroTime Current predicted time to reach BAC = 0
     * @return error code (0 when success)
     */
    public int getTestsGraph(TreeSet<Long> pointTimes, Map<Long, Double> allPoints, Map<Long, Double> testPoint, Map<Long, Double> inflexionPoints, Map<Long, Double> predictedPoints, Map<Long, Double> currentPoint, List<Long> lastZeroTime) {

        if(pointTimes != null) pointTimes.clear();
        if(allPoints != null) allPoints.clear();
        if(testPoint != null) testPoint.clear();
        if(inflexionPoints != null) inflexionPoints.clear();
        if(predictedPoints != null) predictedPoints.clear();
        if(currentPoint != null) currentPoint.clear();
        if(lastZeroTime != null) lastZeroTime.clear();

        long currentTime = new Date().getTime();
        double bacTimeNow = -1;
        int result = this.validateStateToTestOperation();

        if ( result == 0 ) {

            // Get the stored tests history
            List<Double> testsHistory = new ArrayList<Double>();
            List<Long> testsHistoryTime = new ArrayList<Long>();
            if (mDataManager.getTestsHistory(testsHistory, testsHistoryTime) != 0) {
                Log.e(TAG, "Error reading Test history");
                this.reportError(ERROR_TEST_LOAD_FAILED);
                result = ERROR_TEST_LOAD_FAILED;
            } else {
                // Check test history corruption
                if(testsHistory.size() == testsHistoryTime.size()) {

                    // Order tests in a treeMap <timestamp, bac>
                    TreeMap<Long, Double> sortedTestHistory = new TreeMap<Long, Double>();
                    for (int i = 0; i < testsHistory.size(); i++) {
                        // If two tests share a time, the TreeMap keeps only the one later in list
                        // order.
                        sortedTestHistory.put(testsHistoryTime.get(i), testsHistory.get(i));
                    }

                    // Iterate the tests, and get the bac levels for each of them and all points in between
                    mCurrentBac = 0;
                    // This uses the same zero start as the drinks graph. With no tests, the zero
                    // and the current point both land on now at BAC 0.
                    mCurrentTime = sortedTestHistory.isEmpty() ? currentTime : (sortedTestHistory.firstKey() - CALC_PER_DRINK_DEFAULT_TIME);
                    long lastTestTime = 0;
                    calculateCurveParameters();

                    for (Map.Entry<Long, Double> pair : sortedTestHistory.entrySet()) {

                        long time = pair.getKey();
                        // Get if curve reached bacZero instant
                        long bacZeroTime = calculateCurveZero();
                        if(bacZeroTime < time) {
                            if(pointTimes != null) pointTimes.add(bacZeroTime);
                            if(allPoints != null) allPoints.put(bacZeroTime, 0.0);
                            if(inflexionPoints != null) inflexionPoints.put(bacZeroTime, 0.0);
                            // Only for future calculations
                            mCurrentBac = 0;
                            mCurrentTime = bacZeroTime;
                            calculateCurveParameters();
                            // The next rise point may not fall before this zero.
                            lastTestTime = bacZeroTime;
                        }

                        // Extra point to keep tendencies consistent (curve previous inflexion point)
                        long lastInflexionalTime = pair.getKey() - CALC_PER_DRINK_DEFAULT_TIME;
                        if( lastInflexionalTime > lastTestTime ) {
                            lastTestTime = lastInflexionalTime;
                        }

                        double bac = calculateCurvePoint(lastTestTime);
                        if(pointTimes != null) pointTimes.add(lastTestTime);

                        if(allPoints != null) allPoints.put(lastTestTime, bac);
                        if(inflexionPoints != null) inflexionPoints.put(lastTestTime, bac);

                        // BAC level measured by the test
                        bac = pair.getValue();

                        // The measured value replaces the curve level instead of being added to
                        // it, so each test restarts the decay line from what was measured.
                        if(pointTimes != null) pointTimes.add(time);
                        if(allPoints != null) allPoints.put(time, bac);
                        if(testPoint != null) testPoint.put(time, bac);
                        // Previous stored BAC (the first one that is lower than current time) is the continuous in the graph
                        if(currentTime < time && bacTimeNow < 0) {
                            // If the current time it's between last test and current one
                            bacTimeNow = calculateCurvePoint(currentTime);
                        }

                        lastTestTime = time;
                        // Only for future calculations
                        mCurrentBac = bac;
                        mCurrentTime = time;
                        calculateCurveParameters();
                    }

                    // Last point BAC = 0
                    long lastZeroMsec = calculateCurveZero();
                    if(lastZeroTime != null) {
                        lastZeroTime.add(lastZeroMsec);
                    }
                    // If the calculated zero is after now (predicted)
                    if(currentTime < lastZeroMsec) {
                        if(bacTimeNow < 0) bacTimeNow = calculateCurvePoint(currentTime);
                        if(pointTimes != null) pointTimes.add(lastZeroMsec);
                        if(allPoints != null) allPoints.put(lastZeroMsec, 0.0);
                        if(predictedPoints != null) predictedPoints.put(lastZeroMsec, 0.0);
                    } else {
                        if(pointTimes != null) pointTimes.add(lastZeroMsec);
                        if(allPoints != null) allPoints.put(lastZeroMsec, 0.0);
                        if(inflexionPoints != null) inflexionPoints.put(lastZeroMsec, 0.0);

                        // Current level was not calculated, so BAC has already reached zero
                        if(bacTimeNow < 0) bacTimeNow = 0;
                    }

                    // If we could calculate BAC
                    if(bacTimeNow >= 0) {
                        if (pointTimes != null) pointTimes.add(currentTime);
                        if (allPoints != null) allPoints.put(currentTime, bacTimeNow);
                        if (currentPoint != null) currentPoint.put(currentTime, bacTimeNow);
                    }
                } else {
                    Log.d(TAG, "Stored Tests history is corrupted");
                    this.reportError(ERROR_TEST_HISTORY_CORRUPTED);
                    result = ERROR_TEST_HISTORY_CORRUPTED;
                }
            }
        }

        return result;
    }



    /**
     * Calculates curve parameter y = mX + b
     * y = Bac
     * X = Time in msec
     */
    private void calculateCurveParameters() {
        // This is the line through (mCurrentTime, mCurrentBac) and (mCurrentTime + time2Zero, 0).
        // For example, 0.03 on a male profile gives time2Zero 7,200,000 ms, a slope of
        // -0.03/7,200,000 (about -4.2e-9 per ms) and b = -m*(mCurrentTime + 7,200,000).
        long time2Zero = calcBackToZeroMilliseconds(mCurrentBac);
        // A BAC of 0 gives time2Zero 0, so the slope is 0 and b comes out 0, which is a flat line
        // at zero.
        mCurveM = (time2Zero != 0 ) ? -mCurrentBac/time2Zero : 0;
        mCurveB = -mCurveM*(mCurrentTime+time2Zero);
    }

    /**
     * Get curve point based on the linear curve
     * @param time Timestamp to be calculated
     * @return BAC level of the curve at the specific time
     */
    private double calculateCurvePoint(long time) {
        // Time is absolute UNIX milliseconds. Past its zero the line gives negative values, which
        // is why the graph loops check the zero before evaluating it.
        return formatBac(mCurveM*time + mCurveB);
    }

    /**
     * Get curve zero based on the linear curve
     * y = mX + b ---- y = 0 ---- X = - b / m
     * @return Timestamp at which the curve reaches BAC = 0
     */
    private long calculateCurveZero() {
        // -b/m equals mCurrentTime + time2Zero, and the cast drops fractional milliseconds. A flat
        // line has no root, so the segment start is returned instead.
        return (mCurveM != 0 ) ? (long)(-mCurveB/mCurveM) : mCurrentTime;
    }

    /**
     * Calculate the BAC level reached by the current drinks.
     * @param drinks  The ids of the drinks taken.
     * @param previousBac  The BAC before the drinks.
     * @return BAC level reached by the current drinks. Drinks that fail to calculate are skipped.
     */
    private double calcBacLevel(List<Long> drinks, double previousBac) {

        // The result is previousBac plus each drink's increment. Negative increments are skipped,
        // so the total never falls below previousBac.
        double bacLevel = previousBac;
        for(Long drink: drinks) {
            double bacDrinkLevel = calcBacLevel(drink);
            if(bacDrinkLevel >= 0) {
                bacLevel += bacDrinkLevel;
            }
        }

        return bacLevel;
    }


    /**
     * Calculate the BAC level reached by drink.
     * @param drinkId  The id of the drink taken.
     * @return BAC level reached by the drink. -1 if there was an error.
     */

    private double calcBacLevel(Long drinkId) {
        double result = -1;

        // Get the drink information
        Drink drink = mDrinkDataSource.getDrink(drinkId);
        if (drink == null) {
            Log.e(TAG, "Error, drink not found on DB");
        } else {
            // Get current profile information
            String profileWeighString = mDataManager.getProfileWeigh();
            String profileGenderString = mDataManager.getProfileGender();
            // A missing weight or gender yields -1, which calcBacLevel(List) skips.
            if (profileGenderString != null && profileWeighString != null) {
                double profileWeigh = 0, profileTime = 0;
                try {
                    profileWeigh = Double.parseDouble(profileWeighString);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error. Profile corrupted - profileWeigh");
                    return -1;
                }

                // Convert the weight to kilograms if the unit system is synced
                if (AltevelApplication.isUnitSystemSynced()) {
                    double profileWeigKG = AltevelApplication.getKilogramFromSynced(profileWeigh);
                    Log.d(TAG, String.format("Unit Correctly Synced (%f -> %f)", profileWeigh, profileWeigKG));
                    profileWeigh = profileWeigKG;
                }

                // Any gender other than exactly "male" (case-sensitive) gets the female constants.
                boolean profileIsMale = profileGenderString.equals("male");
                double userFatKte = profileIsMale ? MALE_FAT_KTE : FEMALE_FAT_KTE;
                double eliminationRate = profileIsMale ? MALE_ELIMINATION_RATE : FEMALE_ELIMINATION_RATE;

                // Aux conversion variables
                double alcoholOz = drink.getAlcoholContent() * drink.getSize() * 0.033814;
                // 0.033814 is fluid ounces per millilitre and 2.20462 pounds per kilogram, so size
                // is taken in millilitres and weight in kilograms.
                double weightLb = profileWeigh * 2.20462;
                double timeHour = profileTime;

                // This is the Widmark form. For example, content 0.05 and size 355 give about
                // 0.600 oz; 80 kg gives 176.37 lb. A male profile then gives
                // 5.42*0.600/(176.37*0.68), about 0.0271.
                result = CALC_DRINK_ALCOHOL_TO_BAC_RATE * alcoholOz / (weightLb * userFatKte) - eliminationRate * timeHour;
            } else {
                Log.e(TAG, "Error. Profile not found");
            }
        }
        return result;
    }


    /**
     * Format the bac level to have the standard of current breath testers
     * Round to 3 decimal places
     * @param bac  The pure bac result of the calculation procedure.
     * @return The real bac level to store and present
     */
    public static double formatBac(double bac) {
        // This keeps three decimals, so 0.02713 becomes 0.027 and 0.0276 becomes 0.028.
        return Math.round(bac*1000)/1000.0;
    }


    /**
    * Check if the class is able to perform Drink operations (Save, Load and Clean)
     *
     * @return result of the validation
    */
    private int validateStateToDrinkOperation() {
        // The checks run in order (source set, source open, DataManager ready). Only the first
        // failure is reported and returned.
        int result = 0;
        if (mDrinkDataSource == null) {
            Log.e(TAG, "To use a Drink operation, you need to use the constructor with DrinkDataSource");
            this.reportError(ERROR_DRINK_DATA_SOURCE_NOT_FOUND);
            result = ERROR_DRINK_DATA_SOURCE_NOT_FOUND;
        } else if (!mDrinkDataSource.isOpen()) {
            Log.e(TAG, "To use a Drink operation, you need to open the DrinkDataSource first");
            this.reportError(ERROR_DRINK_DATA_SOURCE_NOT_OPEN);
            result = ERROR_DRINK_DATA_SOURCE_NOT_OPEN;
        } else if (!mDataManagerInitialized) {
            Log.e(TAG, "To use a Drink operation, Data Manager must be Initialized");
            this.reportError(ERROR_DATA_MANAGER_NOT_INIT_YET);
            result = ERROR_DATA_MANAGER_NOT_INIT_YET;
        }
        return result;
    }

    /**
     * Check if the class is able to perform Tests operations (Save, Load and Clean)
     *
     * @return result of the validation
     */
    private int validateStateToTestOperation() {
        int result = 0;

        // Tests need only the DataManager, so they work on an instance built without a
        // DrinkDataSource.
        if (!mDataManagerInitialized) {
            Log.e(TAG, "To use a Test operation, Data Manager must be Initialized");
            this.reportError(ERROR_DATA_MANAGER_NOT_INIT_YET);
            result = ERROR_DATA_MANAGER_NOT_INIT_YET;
        }
        return result;
    }


    /**
     * The Handler that gets information back from the BacCalculator helpers (Manager)
     */
    private final Handler mDataHandler = new Handler() {
        // The no-argument Handler constructor binds to the Looper of the thread building this
        // object. BacCalculator must therefore be created on a thread with a Looper, and
        // DataManager messages are handled on it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataManager.MESSAGE_STATE: // State message
                    // arg1 values match STATE_UNINITIALIZED, STATE_INITIALIZING and
                    // STATE_INITIALIZED. Any other value is ignored.
                    switch (msg.arg1) {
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
                            dataManagerInitialized();
                            break;
                    }
                    break;
                case DataManager.MESSAGE_ERROR: // Error message
                    // DataManager errors are only logged and are not forwarded to the UI handler.
                    Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                    break;
            }
        }
    };

    /**
     * Act when Data manager has initialized.
     */

    private void dataManagerInitialized() {
        // The flag is set before the state is announced, so a caller reacting to STATE_INITIALIZED
        // finds operations already allowed.
        mDataManagerInitialized = true;
        setState(STATE_INITIALIZED);
    }



    /**
     * Calculate the time needed for the given BAC level to drop to zero.
     * @param currentBACLevel  The current BAC level.
     * @return Milliseconds until BAC reaches zero. -1 for a negative BAC level.
     */
    public long calcBackToZeroMilliseconds(double currentBACLevel) {
        long result;

        if ( currentBACLevel < 0 ) {
            result = -1;
        } else {
            // Get current profile information
            String profileGenderString = mDataManager.getProfileGender();
            // As in calcBacLevel, any gender other than "male", a missing one included, gets the
            // female rate.
            boolean profileIsMale = "male".equals(profileGenderString);
            double eliminationRate = profileIsMale ? MALE_ELIMINATION_RATE : FEMALE_ELIMINATION_RATE;

            // Convert to time in millisec
            double hoursToZero = currentBACLevel / eliminationRate;
            // Hours are converted to milliseconds: 0.03/0.015 = 2 h = 7,200,000 ms, and a female
            // profile at 0.017 gives about 6,352,941 ms. The cast truncates.
            double millisecondsToZero = hoursToZero * 60 * 60 * 1000;
            result = (long)millisecondsToZero;
        }


        return result;
    }
}
