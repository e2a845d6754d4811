/*
 * Diagnostic screen whose onCreate only writes to the log. It inserts two sample drinks through
 * DrinkDataSource and lists every drink it returns. It logs the device locale's country and
 * language in several forms, and the SIM and network country codes. For each location provider it
 * logs the last known fix and the country reverse-geocoded from it. All of this runs synchronously
 * in onCreate, including the geocoder lookup.
 */
package com.altevel.altevel;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestingDatabaseActivity extends ActionBarActivity {

    private static final String TAG = "TestingDatabaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing_database);

        DrinkDataSource datasource = new DrinkDataSource(this);
        // The inserts and the listing run between open and close, so the data source stays open
        // for each of them.
        datasource.open();

        datasource.createDrink("Guaro", 0.25, 10.0, "c:image.peng", true);
        datasource.createDrink("Ron",0.29, 10.0, "c:image2.peng",false);
        Log.d(TAG, "Some drinks has been created");

        List<Drink> values = datasource.getAllDrinks();
        for(Drink drink: values)
        {
            Log.d(TAG, "Drink: " + drink.toString());
        }
        datasource.close();

        // Each getter reads the current configuration's locale again; country comes as a
        // two-letter code, a display name and a three-letter code, and language as three-letter
        // and two-letter codes.
        String locale = this.getResources().getConfiguration().locale.getCountry();
        Log.d(TAG, "Country: " + locale);

        locale = this.getResources().getConfiguration().locale.getDisplayCountry();
        Log.d(TAG, "Country: " + locale);

        locale = this.getResources().getConfiguration().locale.getISO3Country();
        Log.d(TAG, "Country: " + locale);

        locale = this.getResources().getConfiguration().locale.getISO3Language();
        Log.d(TAG, "Language: " + locale);

        locale = this.getResources().getConfiguration().locale.getLanguage();
        Log.d(TAG, "Language: " + locale);


        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Both ISO codes come from the telephony service and can be empty on a device without a
        // SIM or network.
        String countryCode = tm.getSimCountryIso();
        Log.d(TAG, "countryCode: " + countryCode);

        countryCode = tm.getNetworkCountryIso();
        Log.d(TAG, "countryCode: " + countryCode);

        LocationManager lm = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        // getAllProviders also lists disabled providers, so each one is tried in turn.
        List<String> matchingProviders = lm.getAllProviders();

        for (String provider : matchingProviders) {
            Location location = null;
            try {
                // Without location permission getLastKnownLocation throws; the catch logs it and
                // location stays null, so the provider is skipped.
                location = lm.getLastKnownLocation(provider);
            }
            catch(Exception e){
                Log.w(TAG, "Exception (" + provider + "): " + e);
            }
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // Accuracy is in meters and time in milliseconds since the epoch; the whole
                // location is also appended after the formatted text.
                Log.d(TAG, String.format("matchingProviders %s: (%f,%d - %s) ",
                        provider,
                        accuracy,
                        time, location) + location);

                Geocoder gcd = new Geocoder(this);
                // Starts as an empty list, so after a caught exception the size check below simply
                // finds nothing.
                List<Address> addresses = new ArrayList<Address>();
                try {
                    // Asks for at most one address; getFromLocation blocks on a network lookup and
                    // throws IOException when the service can't be reached.
                    addresses = gcd.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                } catch (Exception e) {
                    Log.w(TAG, "Geocoder Exception: " + e);

                    // The missing-backend check runs only after a failure, to log one likely
                    // cause.
                    if (!Geocoder.isPresent()) {
                        Log.w(TAG, "Geocoder not present");
                    }
                }
                // The Geocoder answers null when it finds no match.
                if (addresses != null && addresses.size() > 0) {
                    String countryName = addresses.get(0).getCountryName();
                    Log.d(TAG, String.format("matchingProvider countryName: %s", countryName));
                }
            }
        }
    }
}
