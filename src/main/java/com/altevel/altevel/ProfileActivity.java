/*
 * Profile editing screen that loads name, mail, gender, weight and country from a DataManager into
 * the form and writes them back when the user saves. Loading starts only after the DataManager
 * reports through mDataHandler that it is initialized. Missing values are guessed where possible:
 * the mail from device accounts, and the country from location, telephony and then the locale. Any
 * missing value disables the navigation drawer. The country choice also drives the units system
 * and the kg or lb suffix until an origin country has been stored, and saving validates the
 * weight, stores every field, reports changes to analytics and closes the screen.
 */
package com.altevel.altevel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ProfileActivity extends DrawerActionBarActivity {

    /**
     * Stored gender values; the spinner maps position 0 to male and any other position to female.
     */
    public final static String GENDER_MALE = "male";
    public final static String GENDER_FEMALE = "female";

    /**
     * Set once the drawer has been disabled, so onProfileNotCreated acts only the first time.
     */
    private boolean mMenuDisabled = false;
    private Toast mBlockToast = null;
    private DataManager mDataManager = null;
    private static final String TAG = "ProfileActivity";

    /**
     * ISO code of the country selected in the spinner; saveChanges stores it as the current
     * country.
     */
    private String mCurrentDialogCountry = null;
    /**
     * Origin country loaded from the DataManager; while it is null, units follow the selected
     * country and the next save stores it.
     */
    private String mOriginCountry = null;
    private String mCurrentGender;

    /**
     * Values as last loaded, compared in saveChanges to decide which reports to send; null means
     * the value was never saved.
     */
    private String mSavedProfileName = null;
    private String mSavedProfileMail = null;
    private String mSavedProfileGender = null;
    private String mSavedProfileCountry = null;
    private String mSavedProfileWeigh = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        ListView drawerList = (ListView) findViewById(R.id.leftProfileDrawer);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerProfileLayout);
        onCreateDrawer(drawerLayout, drawerList, false);

        // The handler calls loadProfileData once the manager reports it is initialized, so the
        // form is filled after onCreate returns.
        mDataManager = new DataManager(this, mDataHandler);
        mDataManager.initialize();

        // Spinner Gender
        Spinner spinner = (Spinner) findViewById(R.id.profileGenderSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.dialog_edit_profile_gender_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentGender = (position == 0) ? GENDER_MALE : GENDER_FEMALE;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });
        // Defaults to male until stored data is loaded.
        spinner.setSelection(0);

        // Spinner Country
        Spinner spinnerCountry = (Spinner) findViewById(R.id.profileCountrySpinner);
        ArrayAdapter<CharSequence> adapterCountry = ArrayAdapter.createFromResource(this, R.array.country_display_name_array, android.R.layout.simple_spinner_item);
        final String[] countryArray = getResources().getStringArray(R.array.country_display_name_array);
        // The display and ISO arrays must line up by index, because a spinner position is used to
        // read the ISO code.
        final String[] countryIsoArray = getResources().getStringArray(R.array.country_iso_code_array);
        adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapterCountry);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentDialogCountry = countryIsoArray[position];
                Log.d(TAG, String.format("Country selected: %s / %s", mCurrentDialogCountry, countryArray[position]));
                // Once an origin country exists, the units system stays tied to it, so picking
                // another current country no longer switches between kg and lb.
                if (mOriginCountry == null) {
                    syncUnitsSystem(mCurrentDialogCountry);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });
        // The first country is the default until stored or detected data selects another.
        spinnerCountry.setSelection(0);
    }

    /**
     * Handler created on the main thread; the initialized state triggers loadProfileData, and the
     * other states and errors are only logged.
     */
    private final Handler mDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataManager.MESSAGE_STATE: // state notification
                    switch (msg.arg1) {
                        case DataManager.STATE_UNINITIALIZED:
                            Log.d(TAG, "DataManager is not initialized");
                            break;
                        case DataManager.STATE_INITIALIZING:
                            Log.d(TAG, "DataManager in being initialized");
                            break;
                        case DataManager.STATE_INITIALIZED:
                            Log.d(TAG, "DataManager has been initialized ");
                            loadProfileData();
                            break;
                    }
                    break;
                case DataManager.MESSAGE_ERROR: // error
                    Log.e(TAG, "DataManager sent an error message (code: " + Integer.toString(msg.arg1) + ")");
                    break;
            }
        }
    };

    /**
     * Applies the units system of the origin country the manager holds, after the superclass hook
     * has run.
     */
    @Override
    protected void onDataManagerInitialized(DataManager dataManager) {
        super.onDataManagerInitialized(dataManager);
        syncUnitsSystem(dataManager.getOriginCountry() );
    }

    public void onEditFinished() {
        finish();
    }

    /**
     * Runs when loading finds any field missing; the flag keeps the drawer from being disabled
     * more than once.
     */
    public void onProfileNotCreated() {
        if(!mMenuDisabled) {
            mMenuDisabled = true;
            enableNavigationDrawer(false);
        }
    }

    /**
     * The View parameter lets this be bound as a click handler; it only runs the private save.
     */
    public void saveChanges(View view)
    {
        saveChanges();
    }

    private void saveChanges()
    {
        // Get values from views
        EditText nameEditText = (EditText) findViewById(R.id.profileNameEditText);
        String name = nameEditText.getText().toString();

        EditText mailEditText = (EditText) findViewById(R.id.profileMailEditText);
        String mail = mailEditText.getText().toString();

        String gender = mCurrentGender;
        String country = mCurrentDialogCountry;

        EditText weightEditText = (EditText) findViewById(R.id.profileWeightEditText);
        String weight = weightEditText.getText().toString();

        // An empty weight stops the save: nothing is stored, a toast explains why and focus moves
        // to the weight field.
        if (weight.isEmpty()) {
            Log.d(TAG, "Weight empty");
            Toast toast = Toast.makeText(this, getString(R.string.profile_save_data_verify_weight_empty), Toast.LENGTH_LONG);
            toast.show();
            weightEditText.requestFocus();
        }
        else
        {
            // Only whole numbers pass: "70" parses, while "70.5" or "abc" throws and returns
            // before anything is saved.
            try {
                Integer.parseInt(weight);
            } catch(NumberFormatException e) {
                Log.d(TAG, "Weight corrupted");
                Toast toast = Toast.makeText(this, getString(R.string.profile_save_data_verify_weight_corrupted), Toast.LENGTH_LONG);
                toast.show();
                weightEditText.requestFocus();
                return;
            }

            // Each save returns 0 on success; a failure is only logged, and the remaining fields
            // are still saved.
            if (mDataManager.saveProfileName(name) != 0) {
                Log.e(TAG, "saveProfileName failed");
            }

            if (mDataManager.saveProfileMail(mail) != 0) {
                Log.e(TAG, "saveProfileMail failed");
            }

            if (mDataManager.saveProfileGender(gender) != 0) {
                Log.e(TAG, "saveProfileGender failed");
            }

            if (mDataManager.saveProfileWeigh(weight) != 0) {
                Log.e(TAG, "saveProfileWeigh failed");
            }

            // The current-country report is sent only when that save succeeded.
            if (mDataManager.saveProfileCountry(country) != 0) {
                Log.e(TAG, "saveProfileCountry failed");
            } else {
                reportAction(REPORT_ACTION_TYPE_CURRENT_COUNTRY_SAVE, country);
            }

            // If there is not origin country saved, we save it for the first time
            if(mOriginCountry == null) {
                // Set before saving, so this first-time branch, with its report and toast, runs
                // once until the data is loaded again.
                mOriginCountry = country;
                if (mDataManager.saveOriginCountry(mOriginCountry) != 0) {
                    Log.e(TAG, "saveOriginCountry failed");
                }
                reportAction(REPORT_ACTION_TYPE_ORIGIN_COUNTRY_SAVE, mOriginCountry);

                Toast toast = Toast.makeText(this, getString(R.string.profile_saved_first_time_message), Toast.LENGTH_LONG);
                toast.show();
            }

            // Log the saved data
            Log.d(TAG, "Profile Saved\nName: " + name +
                    "\nMail: " + mail +
                    "\nGender: " + gender +
                    "\nWeight: " + weight +
                    "\nCountry: " + country +
                    "\nOriginCountry: " + mOriginCountry +
                    "\n");

            // Report the profile to analytics
            if (!gender.equals(mSavedProfileGender) || !weight.equals(mSavedProfileWeigh) || !country.equals(mSavedProfileCountry)) {
                // The profile report is sent only when gender, weight or country differ from the
                // loaded values; on a first save the loaded values are null, so the report goes
                // out. Fields are joined with ';' in the order name, mail, gender, weight,
                // country, origin.
                String profileToReport = name + ";" + mail + ";" + gender + ";" + weight + ";" + country + ";" + mOriginCountry + ";";
                reportAction(REPORT_ACTION_TYPE_PROFILE_SAVE, profileToReport);
            }

            // If the user changed the mail, report the new contact data
            if (!mail.equals(mSavedProfileMail)) {
                // Both contact reports run when the mail differs from the loaded one, including a
                // first save where it was null.
                reportContactDataToMailManager();
            }
            if (!mail.equals(mSavedProfileMail)) {
                reportContactData();
            }

            // Closes the screen after any save that passed weight validation.
            onEditFinished();
        }
    }

    /**
     * When the manager is not ready, returns false without touching the form: it restarts
     * initialization, and the handler calls this again on the initialized state. Otherwise it
     * fills every field and returns true, and it marks the profile as not created if any stored
     * value is missing.
     */
    public boolean loadProfileData()
    {
        Log.d(TAG, "loadProfileData");

        boolean profileCreated = true;

        if (mDataManager.getState() != DataManager.STATE_INITIALIZED)
        {
            mDataManager.initialize();
            return false;
        }

        // Name
        mSavedProfileName = mDataManager.getProfileName();
        if (mSavedProfileName != null) {
            EditText editText = (EditText) findViewById(R.id.profileNameEditText);
            editText.setText(mSavedProfileName);
        } else {
            profileCreated = false;
        }

        // E-Mail
        mSavedProfileMail = mDataManager.getProfileMail();
        if (mSavedProfileMail != null) {
            EditText editText = (EditText) findViewById(R.id.profileMailEditText);
            editText.setText(mSavedProfileMail);
        } else {
            profileCreated = false;
            // With no saved mail the field is prefilled from device accounts, but the profile
            // still counts as not created.
            prepopulateMail();
        }

        // Gender
        Spinner spinner = (Spinner) findViewById(R.id.profileGenderSpinner);
        mSavedProfileGender = mDataManager.getProfileGender();
        if (mSavedProfileGender != null) {
            // Only the exact value female selects position 1; any other stored value falls back to
            // male.
            if (mSavedProfileGender.compareTo(GENDER_FEMALE) == 0) {
                spinner.setSelection(1);
            } else {
                spinner.setSelection(0);
            }
        } else {
            profileCreated = false;
        }

        // Country
        mOriginCountry = mDataManager.getOriginCountry() ;
        Spinner spinnerCountry = (Spinner) findViewById(R.id.profileCountrySpinner);
        String[] countryIsoArray = getResources().getStringArray(R.array.country_iso_code_array);
        mSavedProfileCountry = mDataManager.getProfileCountry();
        if (mSavedProfileCountry != null) {
            // Stored codes are looked up in the ISO array; an unknown code is logged, and the
            // spinner keeps its current selection.
            int countryIndex = Arrays.asList(countryIsoArray).indexOf(mSavedProfileCountry);
            if (countryIndex == -1) {
                Log.e(TAG, "Country code corrupted: " + mSavedProfileCountry);
            } else {
                spinnerCountry.setSelection(countryIndex);
            }
        } else {
            profileCreated = false;

            // Try to get the current country
            String countryCode = "";

            // First method fetching current country

            // The location manager gives us a list of providers available in this device.
            // We will look them to get the last known location in order to ask the Geocoder
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // Every provider is tried, not just enabled ones; getLastKnownLocation can throw, for
            // example SecurityException without location permission, so each call is guarded.
            List<String> matchingProviders = locationManager.getAllProviders();

            Log.d(TAG,"Trying to get Country by LOCATION_SERVICE");
            // The loop does not stop on success, so a later provider whose location geocodes to a
            // country overwrites an earlier result.
            for (String provider: matchingProviders)
            {
                Location location = null;
                try
                {
                    location = locationManager.getLastKnownLocation(provider);
                }
                catch (Exception e) {
                    Log.w (TAG,"Exception ("+provider+"): " + e);
                }

                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();
                    Log.d(TAG,String.format("matchingProviders %s: (%f,%d - %s) ", provider, accuracy, time, location)+location);

                    // With a location, we ask the Geocoder
                    Geocoder gcd = new Geocoder(this);
                    List<Address> addresses = new ArrayList<Address>();
                    try {
                        // Asks for a single address; getFromLocation throws IOException when the
                        // geocoding service cannot be reached, which leaves the list empty.
                        addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (Exception e) {
                        Log.w(TAG, "Geocoder Exception: " + e);
                        // Only logs whether a Geocoder backend exists, to tell a missing service
                        // from a failed lookup.
                        if (!Geocoder.isPresent()) {
                            Log.w(TAG, "Geocoder not present");
                        }
                        else {
                            Log.w(TAG, "Geocoder present");
                        }
                    }
                    // The Geocoder may answer null, or an address without a country code.
                    if (addresses != null && addresses.size() > 0 && addresses.get(0).getCountryCode() != null) {
                        countryCode = addresses.get(0).getCountryCode();
                        Log.d(TAG, String.format("matchingProvider countryCode: %s", countryCode));
                        reportAction(REPORT_ACTION_TYPE_COUNTRY_SEARCH, "locationManager.provider");
                    }
                }
            }

            // If we cannot get it with this method, we ask telephony services:
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

            // Fallbacks run in order, each only while no code has been found: network country, SIM
            // country, then the configured locale. Each attempt is reported, whatever it returns.
            if (countryCode.isEmpty()) {
                Log.d(TAG, "Trying to get Country by getNetworkCountryIso");
                countryCode = tm.getNetworkCountryIso();
                reportAction(REPORT_ACTION_TYPE_COUNTRY_SEARCH, "TelephonyManager.getNetworkCountryIso");
            }

            if (countryCode.isEmpty()) {
                // If we cannot get it with this method, we ask telephony services once again with a different method
                Log.d(TAG, "Trying to get Country by getSimCountryIso");
                countryCode = tm.getSimCountryIso();
                reportAction(REPORT_ACTION_TYPE_COUNTRY_SEARCH, "TelephonyManager.getSimCountryIso");
            }

            if (countryCode.isEmpty()) {
                // If we cannot get it with this method, we ask to the locale settings
                Log.d(TAG, "Trying to get Country by locale.getCountry");
                countryCode = getResources().getConfiguration().locale.getCountry();
                reportAction(REPORT_ACTION_TYPE_COUNTRY_SEARCH, "locale.getCountry");
            }

            if (!countryCode.isEmpty()) {
                // Telephony returns lowercase ISO codes such as es, while the array holds
                // uppercase ones; Locale.US keeps the conversion independent of the device
                // language.
                countryCode = countryCode.toUpperCase(Locale.US);
                int countryIndex = Arrays.asList(countryIsoArray).indexOf(countryCode);
                if (countryIndex == -1) {
                    Log.e(TAG, "Country code not ISO: " + countryCode);
                }
                else {
                    spinnerCountry.setSelection(countryIndex);
                }
            } else {
                // No source gave a code, so the spinner keeps its default first entry, and that
                // outcome is reported.
                reportAction(REPORT_ACTION_TYPE_COUNTRY_SEARCH, "default");
            }
        }

        // Weight
        mSavedProfileWeigh = mDataManager.getProfileWeigh();
        if (mSavedProfileWeigh != null) {
            EditText editText = (EditText) findViewById(R.id.profileWeightEditText);
            editText.setText(mSavedProfileWeigh);
        } else {
            profileCreated = false;
        }

        Log.d(TAG, "Profile has been loaded");

        // A missing name, mail, gender, country or weight disables the navigation drawer.
        if (!profileCreated) {
            onProfileNotCreated();
        }
        return true;
    }

    /**
     * Prefills the mail field with a device account name that matches the email pattern. The last
     * matching account is used unless a matching com.google account is found, which stops the
     * search at once. Returns true in every case.
     */
    private boolean prepopulateMail() {
        Log.d(TAG, "prepopulateMail");
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                Log.d(TAG, "Possible mail: " + possibleEmail + " ( " + account.toString() + " )");
                if (account.type.equals("com.google")) {
                    // Break if the account is google
                    break;
                }
            }
        }
        if (possibleEmail != null) {
            EditText editText = (EditText) findViewById(R.id.profileMailEditText);
            editText.setText(possibleEmail);
        }
        return true;
    }

    protected void syncUnitsSystem(String originCountry) {
        // The application sets the units system from the country, and the suffix is read back from
        // it: kg for the international system and lb otherwise.
        AltevelApplication.syncUnitsSystem(originCountry, this);
        // Update the weigh suffix
        TextView textView = (TextView) findViewById(R.id.profileUnitsTextView);
        if (AltevelApplication.isInternationalSystem()) {
            textView.setText(R.string.profile_weigh_kg_suffix);
        } else {
            textView.setText(R.string.profile_weigh_lb_suffix);
        }
    }

}
