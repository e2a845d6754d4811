/*
 * Holds process-wide state in static fields, set up when the application starts and read by
 * callers across the app. onCreate builds the analytics tracker and configures Batch push, and the
 * dry-run helpers then act on that analytics instance. syncUnitsSystem picks metric or imperial
 * units from a country, and the conversion helpers apply imperial units only after a sync.
 * reportConnectedDeviceData stores one device snapshot, which the getters return until the next
 * report.
 */
package com.altevel.altevel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.batch.android.Batch;
import com.batch.android.Config;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class AltevelApplication extends Application {

    /* 	#####################################################################
     *	#############################  Analytics ############################
     *  #####################################################################
     */
    public static Tracker mTracker = null;
    public static GoogleAnalytics mAnalytics = null;
    private static final String TAG = "AltevelApplication";


    @Override
    public void onCreate() {
        // The analytics instance is created and set to send live hits before super.onCreate runs;
        // until then both static fields stay null and the dry-run helpers take their null
        // branches.
        mAnalytics = GoogleAnalytics.getInstance(this);
        mAnalytics.setDryRun(false);
        // Tracker settings come from the global_tracker XML resource.
        mTracker = mAnalytics.newTracker(R.xml.global_tracker);
        mTracker.enableAdvertisingIdCollection(true);

        Log.i(TAG, "Initializing Analytics... DebugMode: false");
        super.onCreate();

        //Batch
        Batch.Push.setGCMSenderId("YOUR_GCM_SENDER_ID");
        Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
    }

    /**
     * Returns the shared static tracker, which is null if onCreate has not run yet.
     */
    synchronized Tracker getTracker() {
        return mTracker;
    }

    static boolean getAnalyticsDryRun() {
        // Reports true when onCreate has not yet created the analytics instance.
        return mAnalytics == null ? true : mAnalytics.isDryRunEnabled();
    }

    static void setAnalyticsDryRun(boolean enable) {
        // Does nothing before onCreate, and the requested value is not kept for later.
        if(mAnalytics != null)
            mAnalytics.setDryRun(enable);
    }

    /**
     * Resolves the resource id to its entry name and defers to the string overload, so both
     * overloads build the same URI.
     */
    public static String getDrawablePath(int drawable, Context context){
        return getDrawablePath(context.getResources().getResourceEntryName(drawable), context);
    }

    public static String getDrawablePath(String drawableName, Context context){
        return "android.resource://"+context.getResources().getResourcePackageName(R.drawable.bt_dr_shot4_48dp)
                +'/'+context.getResources().getResourceTypeName(R.drawable.bt_dr_shot4_48dp)+'/'+drawableName;
    }

    /* 	#####################################################################
     *	########################  Units Conversions ########################
     *  #####################################################################
     */
    private static final double KG_TO_LB = 2.20462;
    /**
     * Pounds per kilogram and fluid ounces per milliliter; for example 10 kg becomes 22.0462 lb
     * and 500 ml about 16.907 oz.
     */
    private static final double ML_TO_OZ = 0.033814;

    /**
     * Starts as metric, so before any sync every conversion returns its input unchanged.
     */
    private static boolean mInternationalSystem = true;
    private static boolean mUnitSystemSynced = false; //Check if unit system has been initialized.

    public static void syncUnitsSystem(String originCountry, Context context){

        Log.w(TAG, "syncUnitsSystem");

        // A null country leaves both flags as they were, so an earlier sync stays in force.
        if(originCountry != null) {
            // Reset to metric first so that a later call for a metric country undoes an earlier
            // imperial result.
            mInternationalSystem = true;
            String[] nonInternationalCountries = context.getResources().getStringArray(R.array.countries_with_english_system);
            // Matching is exact and case-sensitive against the countries_with_english_system
            // array.
            for (String country : nonInternationalCountries)
                if (country.equals(originCountry)) {
                    mInternationalSystem = false;
                    break;
                }
            mUnitSystemSynced = true;
        }
        else
            Log.e(TAG, "Error. syncUnitsSystem. Aborting");
    }

    public static boolean isUnitSystemSynced(){
        // Logs a warning whenever it answers false.
        boolean ret = true;
        if(!mUnitSystemSynced)
        {
            ret = false;
            Log.w(TAG, "UnitSystem not synced");
        }
        return ret;
    }

    public static boolean isInternationalSystem(){ return mInternationalSystem; }

    /*
     * Conversions ml/oz and kg/lb based on system unit.
     */

    public static double getSyncedMilliliter(double ml){
        double sMl = ml;
        // Conversion needs both an imperial country and a completed sync; the && short-circuits,
        // so isUnitSystemSynced is asked only when the system is not metric.
        if(!isInternationalSystem() && isUnitSystemSynced()) sMl *= ML_TO_OZ;
        Log.d(TAG, String.format("getSyncedMilliliter: %f, %f", ml, sMl));
        return sMl;
    }

    public static double getMilliliterFromSynced(double sml){
        double ml = sml;
        // Divides under the same condition that getSyncedMilliliter multiplies under, so one way
        // and back returns the input up to floating-point error.
        if(!isInternationalSystem() && isUnitSystemSynced()) ml /= ML_TO_OZ;
        Log.d(TAG, String.format("getMilliliterFromSynced: %f, %f", sml, ml));
        return ml;
    }

    /**
     * Returns null instead of throwing when the text is null or not a number, since parseDouble
     * throws for both and the catch takes any exception.
     */
    public static String getSyncedMilliliter(String ml){

        double dMl, dSMl;

        try{
            dMl = Double.parseDouble(ml);
        }
        catch (Exception e){
            Log.e(TAG, "Eroor. getSyncedMilliliter str. argument format corrupt");
            return null;
        }

        dSMl = getSyncedMilliliter(dMl);
        // Two decimals with a point, so the companion helpers parse it back. For example, 16.907
        // gives "16.91" and 1234 gives "1234.00", whatever the default locale.
        return String.format(Locale.US, "%.2f", dSMl);
    }

    public static String getMilliliterFromSynced(String sMl){

        double dSMl, dMl;

        try{
            dSMl = Double.parseDouble(sMl);
        }
        catch (Exception e){
            Log.e(TAG, "Eroor. getMilliliterFromSynced str. argument format corrupt");
            return null;
        }

        dMl = getMilliliterFromSynced(dSMl);

        // Same two-decimal format as its companion, so a round trip through strings rounds twice;
        // for example 16.91 oz comes back as 500.09 ml, not 500.
        return String.format(Locale.US, "%.2f", dMl);
    }

    public static double getSyncedKilogram(double kg){
        double sKg = kg;
        // For example, 70 kg becomes 154.3234 lb, which the string overload shows as 154.32.
        if(!isInternationalSystem() && isUnitSystemSynced()) sKg *= KG_TO_LB;
        Log.d(TAG, String.format("getSyncedKilogram: %f, %f", kg, sKg));
        return sKg;
    }

    public static double getKilogramFromSynced(double skg){
        double kg = skg;
        // Uses the unit state at call time, not at the time the value was converted, so a value
        // converted before a re-sync reads back differently.
        if(!isInternationalSystem() && isUnitSystemSynced()) kg /= KG_TO_LB;
        Log.d(TAG, String.format("getKilogramFromSynced: %f, %f", skg, kg));
        return kg;
    }

    /**
     * Same pattern as the milliliter string overloads: null for unparsable text, otherwise two
     * decimals with a point.
     */
    public static String getSyncedKilogram(String kg){

        double dKg, dSKg;

        try{
            dKg = Double.parseDouble(kg);
        }
        catch (Exception e){
            Log.e(TAG, "Eroor. getSyncedKilogram str. argument format corrupt");
            return null;
        }

        dSKg = getSyncedKilogram(dKg);

        return String.format(Locale.US, "%.2f", dSKg);
    }

    /**
     * Null for unparsable text, otherwise the metric value with two decimals and a point.
     */
    public static String getKilogramFromSynced(String skg){

        double dSKg, dKg;

        try{
            dSKg = Double.parseDouble(skg);
        }
        catch (Exception e){
            Log.e(TAG, "Eroor. getKilogramFromSynced str. argument format corrupt");
            return null;
        }

        dKg = getKilogramFromSynced(dSKg);

        return String.format(Locale.US, "%.2f", dKg);
    }

    /* 	#####################################################################
     *	#########################  Connected Device ########################
     *  #####################################################################
     */
    private static String mConnectedDeviceId = null;
    /**
     * A value of -1 in the counters and times means no device has reported yet; the id and version
     * stay null until then.
     */
    private static int mConnectedDeviceTestCounter = -1; //no test has been done
    private static int mConnectedDeviceCalibrationCounter = -1; //no calibration has been done
    private static int mConnectedDeviceHeatTime = -1;
    private static int mConnectedDeviceWaitTime = -1;
    private static String mConnectedDeviceVersion = null;

    /**
     * Overwrites all six fields in one call with no checks, so passing -1 or null puts back the
     * no-data defaults.
     */
    public static void reportConnectedDeviceData(String deviceId, int deviceTestCounter, int deviceCalibrationCounter, int deviceHeatTime, int deviceWaitTime, String deviceVersion){
        mConnectedDeviceId = deviceId;
        mConnectedDeviceTestCounter = deviceTestCounter;
        mConnectedDeviceCalibrationCounter = deviceCalibrationCounter;
        mConnectedDeviceHeatTime = deviceHeatTime;
        mConnectedDeviceWaitTime = deviceWaitTime;
        mConnectedDeviceVersion = deviceVersion;
    }

    /**
     * Each getter returns the last reported value, or the default above if no report has been
     * made.
     */
    public static String getConnectedDeviceId(){
        return mConnectedDeviceId;
    }

    public static int getConnectedDeviceTestCounter(){
        return mConnectedDeviceTestCounter;
    }

    public static int getConnectedDeviceCalibrationCounter(){
        return mConnectedDeviceCalibrationCounter;
    }

    public static int getConnectedDeviceHeatTime(){
        return mConnectedDeviceHeatTime;
    }

    public static int getConnectedDeviceWaitTime(){
        return mConnectedDeviceWaitTime;
    }

    public static String getConnectedDeviceVersion(){
        return mConnectedDeviceVersion;
    }
}
