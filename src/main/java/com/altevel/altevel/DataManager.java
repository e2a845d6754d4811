package com.altevel.altevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the app's data in one private SharedPreferences file. Every save commits synchronously and
 * returns 0 or ERROR_SAVE. Every failed read or save is also posted to the Handler as
 * MESSAGE_ERROR, with the code in arg1.
 */
public class DataManager {
        
  // Message types sent from DataManager to the Handler
  public static final int MESSAGE_STATE      = 1;
  public static final int MESSAGE_ERROR      = 2;

  // Errors
  public static final int ERROR_UNINITIALIZED = -1;
  public static final int ERROR_SAVE          = -2;
  public static final int ERROR_READ          = -3;
  
  // Constants that indicate the current state
  public static final int STATE_UNINITIALIZED = 0;
  public static final int STATE_INITIALIZING  = 1;
  public static final int STATE_INITIALIZED   = 2;

  private static final String VAR_PROFILE_NAME                          = "profileName";
  private static final String VAR_PROFILE_MAIL                          = "profileMail";
  private static final String VAR_PROFILE_GENDER                        = "profileGender";
  private static final String VAR_PROFILE_WEIGH                         = "profileWeigh";
  private static final String VAR_PROFILE_COUNTRY                       = "profileCountry";
  private static final String VAR_ORIGIN_COUNTRY                        = "originCountry";
  private static final String VAR_DRINKS_HISTORY                        = "drinksHistory";
  /**
   * Entries are split on this, so no stored field may contain "\n".
   */
  private static final String VAR_DRINKS_HISTORY_SEPARATOR              = "\n";
  /**
   * Caps the entries read and the distinct entries written, so the two sides agree on the limit.
   */
  private static final int    VAR_DRINKS_HISTORY_MAX_TESTS              = 10;
  private static final String VAR_TEST_HISTORY                          = "testsHistory";
  private static final String VAR_TEST_HISTORY_SEPARATOR                = "\n";  
  private static final int    VAR_TEST_HISTORY_MAX_TESTS                = 10;
  private static final String VAR_EXECUTION_COUNTER                     = "executionCounter" ;
  private static final String VAR_RATE_APP_COUNTER                      = "rateAppPeriod" ;
  private static final String VAR_DISCLOSURE_ACCEPTED                   = "disclosureAccepted" ;
  private static final String VAR_WALK_THROUGH_DISPLAYED                = "walkThroughDisplayed" ;
  private static final String VAR_LAST_DEVICE_ADDRESS                   = "lastDeviceAddress";
  private static final String VAR_LAST_DEVICE_NAME                      = "lastDeviceName";
  private static final String VAR_FIRST_CONNECTION                      = "firstConnection";
  private static final String VAR_MY_DEVICE_NAME                        = "myDeviceName";
  private static final String VAR_MY_DEVICE_ADDRESS                     = "myDeviceAddress"; 
  private static final String VAR_CONTACT_REPORTED                      = "contactReported"; 
  private static final String VAR_CONTACT_REPORTED_TO_MAIL_MANAGER      = "contactReportedToMailManager"; 
  private static final String VAR_TEST_ENABLED                          = "testEnabled";
  
  // Member fields
  private int mState;
  private final Handler mHandler;
  private final Context         mContext;
  private final SharedPreferences mSharedPreferences;
  /**
   * One editor is shared by every save, so each commit also writes whatever other puts are pending
   * on it.
   */
  private final SharedPreferences.Editor mEditor;
  
  private final static String DATA_FILE_KEY = "com.altevel.altevel.DATA_FILE_KEY";
  private final static String TAG = "dataManager";

  /**
   * Constructor. Opens the shared preferences used to store the data.
   * @param context Context to create the object
   * @param handler A Handler to send messages to the UI
   */
  DataManager(Context context, Handler handler) {
    mState = STATE_UNINITIALIZED;
    mHandler = handler;
    mContext = context;

    mSharedPreferences = mContext.getSharedPreferences(DATA_FILE_KEY, Context.MODE_PRIVATE);
    mEditor = mSharedPreferences.edit();
  }
  
  /**
   * Set the current state of the data 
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
      // Not synchronized, so another thread may briefly see the previous state.
      return mState;
  }
  
  /**
   * Send a Message to the Handler
   * @param messageType MESSAGE_*
   * @param value the value of the message
   */
  private void sendMessageToHandler(int messageType, int value){
    Log.d(TAG, "sendMessageToHandler(" + Integer.toString(messageType) + " : " + Integer.toString(value) + ")");
    // The Handler reads the value from arg1. arg2 is always -1.
    mHandler.obtainMessage(messageType, value, -1).sendToTarget();
  }
  
  /**
   * Send an Error message to the Handler
   * @param code the error code
   */
  private synchronized void reportError(int code) {
    Log.w(TAG, "reportError() -> " + code);
    sendMessageToHandler(MESSAGE_ERROR,code);
  }
  
  /** 
   * Initialize the DataManager 
   */
  void initialize(){
    // Only runs from STATE_UNINITIALIZED, so a second call sends nothing. It posts INITIALIZING
    // and then INITIALIZED, in that order.
    if (getState() == STATE_UNINITIALIZED) {
      setState(STATE_INITIALIZING);
      setState(STATE_INITIALIZED);
    }
  }
  
  /**
   * Save the profile name. If the value is equal 
   * to the one stored, this method also save it
   * @param val profile name
   * @return 0 for success 
   */
  public int saveProfileName(String val){
    mEditor.putString(VAR_PROFILE_NAME, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveProfileName val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the profile name
   * @return "" in case of error, the value otherwise
   */
  public String getProfileName(){
    // The read default is null. A key that was never saved returns null; "" comes back only when
    // the stored value is not a string.
    String retval = "";
    try{
      retval = mSharedPreferences.getString(VAR_PROFILE_NAME, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getProfileName var value is not a string");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  /**
   * Save the profile mail. If the value is equal 
   * to the one stored, this method also save it
   * @param val profile mail
   * @return 0 for success 
   */
  public int saveProfileMail(String val){
    mEditor.putString(VAR_PROFILE_MAIL, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveProfileMail val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the profile mail
   * @return "" in case of error, the value otherwise
   */
  public String getProfileMail(){
    String retval = "";
    try{
      retval = mSharedPreferences.getString(VAR_PROFILE_MAIL, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getProfileMail var value is not a string");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  /**
   * Save the profile gender. If the value is equal 
   * to the one stored, this method also save it
   * @param val profile gender
   * @return 0 for success 
   */
  public int saveProfileGender(String val){
    mEditor.putString(VAR_PROFILE_GENDER, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveProfileGender val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the profile gender
   * @return null in case of error, the value otherwise
   */
  public String getProfileGender(){
    // null is returned both for a missing key and for a value of the wrong type.
    String retval = null;
    try{
      retval = mSharedPreferences.getString(VAR_PROFILE_GENDER, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getProfileGender var value is not a string");
      reportError(ERROR_READ);
    }    
    return retval;
  }
  
  /**
   * Save the profile weigh. If the value is equal 
   * to the one stored, this method also save it
   * @param val profile weigh
   * @return 0 for success 
   */
  public int saveProfileWeigh(String val){
    mEditor.putString(VAR_PROFILE_WEIGH, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveProfileWeigh val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the profile weigh
   * @return null in case of error, the value otherwise
   */
  public String getProfileWeigh(){
    String retval = null;
    try{
      retval = mSharedPreferences.getString(VAR_PROFILE_WEIGH, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getProfileWeigh var value is not a string");
      reportError(ERROR_READ);
    }    
    return retval;
  }
  
  /**
   * Save the profile country. If the value is equal 
   * to the one stored, this method also save it
   * @param val profile country
   * @return 0 for success 
   */
  public int saveProfileCountry(String val){
    mEditor.putString(VAR_PROFILE_COUNTRY, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveProfileCountry val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the profile country
   * @return null in case of error, the value otherwise
   */
  public String getProfileCountry(){
    String retval = null;
    try{
      retval = mSharedPreferences.getString(VAR_PROFILE_COUNTRY, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getProfileCountry var value is not a string");
      reportError(ERROR_READ);
    }    
    return retval;
  }
  
  /**
   * Save the origin country. If the value is equal 
   * to the one stored, this method also save it
   * @param val origin country
   * @return 0 for success 
   */
  public int saveOriginCountry(String val){
    mEditor.putString(VAR_ORIGIN_COUNTRY, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveOriginCountry val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the execution counter value
   * @return -1 in case of error, the counter value otherwise
   */
  public int getExecutionCounter(){
    // -1 is returned both for a missing key and for a wrong type, so callers cannot tell them
    // apart.
    int retval = -1;
    try{
      retval = mSharedPreferences.getInt(VAR_EXECUTION_COUNTER, -1); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getExecutionCounter var value is not a int");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  
  /**
   * Save the execution counter value.
   * @param val execution counter value
   * @return 0 for success 
   */
  public int saveExecutionCounter(Integer val){
    // val is unboxed here, so a null argument throws NullPointerException before anything is
    // stored.
    mEditor.putInt(VAR_EXECUTION_COUNTER, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveExecutionCounter val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the rate app counter value
   * @return -1 in case of error, the counter value otherwise
   */
  public int getRateAppCounter(){
    int retval = -1;
    try{
      retval = mSharedPreferences.getInt(VAR_RATE_APP_COUNTER, -1); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getRateAppCounter var value is not a int");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  
  /**
   * Save the rate app counter value.
   * @param val rate app counter value
   * @return 0 for success 
   */
  public int saveRateAppCounter(Integer val){    
    mEditor.putInt(VAR_RATE_APP_COUNTER, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveRateAppCounter val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the disclosure status
   * @return false in case of error, the value otherwise
   */
  public boolean getDisclosureAccepted(){
    boolean retval = false;
    try{
      retval = mSharedPreferences.getBoolean(VAR_DISCLOSURE_ACCEPTED, false); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getDisclosureAccepted var value is not a boolean");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  
  /**
   * Save the disclosure accepted value.
   * @param val true if accepted
   * @return 0 for success 
   */
  public int saveDisclosureAccepted(boolean val){
    mEditor.putBoolean(VAR_DISCLOSURE_ACCEPTED, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveDisclosureAccepted val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the walkthrough status
   * @return false in case of error, the value otherwise
   */
  public boolean getWalkThroughDisplayed(){
    boolean retval = false;
    try{
      retval = mSharedPreferences.getBoolean(VAR_WALK_THROUGH_DISPLAYED, false); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getWalkThroughDisplayed var value is not a boolean");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  
  /**
   * Save the walkthrough displayed value.
   * @param val true if displayed
   * @return 0 for success 
   */
  public int saveWalkThroughDisplayed(boolean val){
    mEditor.putBoolean(VAR_WALK_THROUGH_DISPLAYED, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveWalkThroughDisplayed val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the contact reported status
   * @return false in case of error, the value otherwise
   */
  public boolean getContactReported(){
    boolean retval = false;
    try{
      retval = mSharedPreferences.getBoolean(VAR_CONTACT_REPORTED, false); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getContactReported var value is not a boolean");
      reportError(ERROR_READ);
    }
    
    return retval;
  }
  
  
  /**
   * Save the contactReportedToMailManager value.
   * @param val true if reported
   * @return 0 for success 
   */
  public int saveContactReportedToMailManager(boolean val){
    mEditor.putBoolean(VAR_CONTACT_REPORTED_TO_MAIL_MANAGER, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveContactReported val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }

  /**
   * Get the contactReportedToMailManager value.
   * @return true if reported, false otherwise or in case of error
   */
  public boolean getContactReportedToMailManager(){
    boolean retval = false;
    try{
      retval = mSharedPreferences.getBoolean(VAR_CONTACT_REPORTED_TO_MAIL_MANAGER, false); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getContactReported var value is not a boolean");
      reportError(ERROR_READ);
    }
    
    return retval;
  }

  
  /**
   * Save the contact reported value.
   * @param val true if reported
   * @return 0 for success 
   */
  public int saveContactReported(boolean val){
    mEditor.putBoolean(VAR_CONTACT_REPORTED, val);
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveContactReported val: \"" + val + "\"");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    return 0;
  }
  
  /**
   * Read the origin country
   * @return null in case of error, the value otherwise
   */
  public String getOriginCountry(){
    String retval = null;
    try{
      retval = mSharedPreferences.getString(VAR_ORIGIN_COUNTRY, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getOriginCountry var value is not a string");
      reportError(ERROR_READ);
    }    
    return retval;
  }
  
  /**
   * Get the drinks history without timestamps
   */
  public int getDrinksHistory(List<Long> drinkIds, List<Long> times){
    return getDrinksHistory(drinkIds,times,null);
  }
  
  /**
   * Read the added drink list
   * @param drinkIds IDs of Drink taken gets stored here
   * @param times Times of Drinks 
   * @param timeStamps TimeStamp of Drinks 
   * @return 0 for success, ERROR_READ otherwise
   */
  public int getDrinksHistory(List<Long> drinkIds, List<Long> times, List<Long> timeStamps){
    // Outputs are emptied first. On a failed parse they keep only the entries added before the bad
    // one.
    drinkIds.clear();
    times.clear();
    if(timeStamps != null)
      timeStamps.clear();
    Set<String> retval = new HashSet<String>();
    try{
      // A missing key leaves retval null, which yields empty lists and 0.
      retval = mSharedPreferences.getStringSet(VAR_DRINKS_HISTORY, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getDrinksHistory var value is not a stringSet");
      reportError(ERROR_READ);
      return ERROR_READ;
    }    
    String[] strArray = new String[0];
    String[] splittedString;
    
    // The stored set has no order guarantee, so entries come back in arbitrary order. Use the
    // timestamps to sort them.
    if(retval != null)
      strArray = retval.toArray(strArray);
     
    // At most VAR_DRINKS_HISTORY_MAX_TESTS entries are read, even if more are stored.
    for(int i = 0;i < strArray.length && i < VAR_DRINKS_HISTORY_MAX_TESTS; i++){
      // Try to parse the result
      splittedString = strArray[i].split(VAR_DRINKS_HISTORY_SEPARATOR);
      
      // A two-field entry ends the read with success. Only the entries parsed before it are
      // returned.
      if(splittedString.length == 2){
        Log.w(TAG,"Version upgrading compat issue");
        return 0;
      }
      
      // Any field count other than 2 or 3 counts as corrupt data.
      if(splittedString.length != 3){
        Log.e(TAG,"Error in getDrinksHistory data stored is corrupted");
        reportError(ERROR_READ);
        return ERROR_READ;
      }
      
      Long drinkId;
      Long time;
      Long timeStamp;
      try{
        drinkId = Long.valueOf(splittedString[0]);
        time = Long.valueOf(splittedString[1]);
        timeStamp = Long.valueOf(splittedString[2]);
      } catch(Exception e){
        Log.e(TAG,"Error in getDrinksHistory data format is corrupted");
        reportError(ERROR_READ);
        return ERROR_READ;
      }
      
      // Save the value
      drinkIds.add(drinkId);
      times.add(time);
      if(timeStamps != null)
        timeStamps.add(timeStamp);
    }
    
    Log.d(TAG,"Load Drink history (" + Integer.toString(drinkIds.size()) + ")");
    
    return 0;
  }
  
  /**
   * Save the drink list. If the value is equal to the one stored, this method also
   * save it
   * @param drinkIds IDs of Drinks
   * @param times Times of Drinks taken
   * @param timeStamps TimeStamps of Drinks
   * @return 0 for success, ERROR_SAVE otherwise
   */
  public int saveDrinksHistory(List<Long> drinkIds, List<Long> times, List<Long> timeStamps){
    
    // All three lists must have the same size. timeStamps is dereferenced here, so unlike the read
    // it must not be null.
    if(drinkIds.size() != times.size() || drinkIds.size() != timeStamps.size()){
      Log.e(TAG,"Error in saveDrinksHistory data to store is unformatted");
      reportError(ERROR_SAVE);
      return ERROR_SAVE;
    }
    
    
    // A set collapses identical entries, so the loop reaches back until it has 10 distinct
    // strings. Example: with 12 entries where indices 10 and 11 are equal, indices 1..11 are kept,
    // stored as 10 strings.
    Set<String> stringList = new HashSet<String>();
    
    // Save only the last VAR_DRINKS_HISTORY_MAX_TESTS results
    for(int i = drinkIds.size()-1; i >= 0 && stringList.size() < VAR_DRINKS_HISTORY_MAX_TESTS; i--){
      String elementVal = drinkIds.get(i).toString() + VAR_DRINKS_HISTORY_SEPARATOR
                              + times.get(i).toString() + VAR_DRINKS_HISTORY_SEPARATOR
                              + timeStamps.get(i).toString();
      
      stringList.add(elementVal);
    }
    
    // Replaces the whole stored set rather than appending to it.
    mEditor.putStringSet(VAR_DRINKS_HISTORY, stringList);  
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveDrinksHistory");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    Log.d(TAG,"Stored Drink history (" + Integer.toString(stringList.size()) + ")");

    return 0;
  }
  
  /**
   * Delete the drinks history 
   * @return 0 for success, otherwise error
   */
  public int clearDrinksHistory(){
    // Stores an empty set instead of removing the key. A later read then returns 0 with empty
    // lists.
    List<Long> emptyList = Collections.emptyList();
    return saveDrinksHistory(emptyList,emptyList,emptyList);
  }
  
  /**
   * Get the tests history
   */
  public int getTestsHistory(List<Double> testResults, List<Long> times){
    return getTestsHistory(testResults,times,null);
  }
  
  /**
   * Read the tests history
   * @param testResults Test results gets stored here
   * @param times Times of Tests
   * @param timeStamps TimeStamp of Test
   * @return 0 for success, ERROR_READ otherwise
   */
  public int getTestsHistory(List<Double> testResults, List<Long> times, List<Long> timeStamps){
    // Outputs are emptied first. On a failed parse they keep only the entries added before the bad
    // one.
    testResults.clear();
    times.clear();
    if(timeStamps != null)
      timeStamps.clear();
    Set<String> retval = new HashSet<String>();
    try{
      retval = mSharedPreferences.getStringSet(VAR_TEST_HISTORY, null); 
    } catch(ClassCastException e){
      Log.e(TAG,"Error in getTestsHistory var value is not a stringSet");
      reportError(ERROR_READ);
      return ERROR_READ;
    }    
    String[] strArray = new String[0];
    String[] splittedString;
    
    if(retval != null)
      strArray = retval.toArray(strArray);
     
    // Reads at most VAR_TEST_HISTORY_MAX_TESTS entries, in no guaranteed order. Unlike the drinks
    // read, only exactly three fields are accepted.
    for(int i = 0;i < strArray.length && i < VAR_TEST_HISTORY_MAX_TESTS; i++){
      // Try to parse the result
      splittedString = strArray[i].split(VAR_TEST_HISTORY_SEPARATOR);
      
      if(splittedString.length != 3){
        Log.e(TAG,"Error in getTestsHistory data stored is corrupted");
        reportError(ERROR_READ);
        return ERROR_READ;
      }
      
      Double testResult;
      Long time;
      Long timeStamp;
      try{
        // The result was written with Double.toString, so a value such as "0.5" parses back
        // unchanged.
        testResult = Double.valueOf(splittedString[0]);
        time = Long.valueOf(splittedString[1]);
        timeStamp = Long.valueOf(splittedString[2]);
      } catch(Exception e){
        Log.e(TAG,"Error in getTestsHistory data format is corrupted");
        reportError(ERROR_READ);
        return ERROR_READ;
      }
      
      // Save the value
      testResults.add(testResult);
      times.add(time);
      if(timeStamps != null)
        timeStamps.add(timeStamp);
    }
    
    Log.d(TAG,"Load Test history (" + Integer.toString(testResults.size()) + ")");
    
    return 0;
  }
  
  /**
   * Save the tests list. If the value is equal to the one stored, this method also
   * save it
   * @param testResults Results of tests
   * @param times Times of Tests
   * @param timeStamps TimeStamps of Tests
   * @return 0 for success, ERROR_SAVE otherwise
   */
  public int saveTestsHistory(List<Double> testResults, List<Long> times, List<Long> timeStamps){
    
    // All three lists must have the same size, and timeStamps must not be null.
    if(testResults.size() != times.size() || testResults.size() != timeStamps.size()){
      Log.e(TAG,"Error in saveTestsHistory data to store is unformatted");
      reportError(ERROR_SAVE);
      return ERROR_SAVE;
    }
    
    
    // Identical entries collapse into one, so fewer than the available entries may be stored.
    Set<String> stringList = new HashSet<String>();
    
    // Save only the last VAR_TEST_HISTORY_MAX_TESTS results
    for(int i = testResults.size()-1; i >= 0 && stringList.size() < VAR_TEST_HISTORY_MAX_TESTS; i--){
      String elementVal = testResults.get(i).toString() + VAR_TEST_HISTORY_SEPARATOR
                              + times.get(i).toString() + VAR_TEST_HISTORY_SEPARATOR
                              + timeStamps.get(i).toString();
      
      stringList.add(elementVal);
    }
    
    mEditor.putStringSet(VAR_TEST_HISTORY, stringList);  
    if (!mEditor.commit()) {
      Log.e(TAG,"Error in saveTestsHistory");
      reportError(ERROR_SAVE); 
      return ERROR_SAVE;
    }
    Log.d(TAG,"Stored Test history (" + Integer.toString(stringList.size()) + ")");

    return 0;
  }
  
  /**
   * Delete the tests history 
   * @return 0 for success, otherwise error
   */
  public int cleanTestsHistory(){
    // A single immutable empty list serves as both times and timeStamps. The size checks pass with
    // 0 on all sides.
    List<Double> emptyD = Collections.emptyList();
    List<Long> emptyL = Collections.emptyList();
    return saveTestsHistory(emptyD,emptyL,emptyL);
  }
}
