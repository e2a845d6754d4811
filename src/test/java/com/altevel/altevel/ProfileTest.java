/*
 * Tests ProfileActivity: filling in and validating the form, the values it stores in DataManager,
 * the drawer lock before and after a first profile, how the country spinner's first choice is
 * guessed, and the unit conversions in AltevelApplication. CountryGeocoder is registered as a
 * Robolectric shadow for the whole class and controls what Geocoder.getFromLocation returns
 * through its static sCountry. start() keeps the built activity in mActivity, which field,
 * spinner, save and selectCountry all read, so start must run before any of them.
 */
package com.altevel.altevel;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileTest.CountryGeocoder.class)
public class ProfileTest {

    /**
     * A geocoder that places every location in sCountry: "" gives an address without a country
     * code, and null no match at all, which the Geocoder answers with null.
     */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static so a test can set it before the activity is built; nothing in this class resets
         * it between tests.
         */
        static String sCountry;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (sCountry == null) return null;
            List<Address> addresses = new ArrayList<>();
            // The locale only affects how the address is formatted; the country code is set on its
            // own.
            Address address = new Address(Locale.US);
            if (!sCountry.isEmpty()) address.setCountryCode(sCountry);
            addresses.add(address);
            return addresses;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ProfileActivity mActivity;

    /**
     * Each call builds a new activity and replaces mActivity, which is how a test reopens the
     * profile.
     */
    private ProfileActivity start() {
        mActivity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Fixtures.idle();
        return mActivity;
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    private Spinner spinner(int id) {
        return (Spinner) mActivity.findViewById(id);
    }

    /**
     * Returns the latest toast, which is an earlier toast's text if this save showed none.
     */
    private String save() {
        mActivity.saveChanges(null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void selectCountry(String iso) {
        String[] isos = mApp.getResources().getStringArray(R.array.country_iso_code_array);
        // Spinner positions follow country_iso_code_array, so the code's index in that array is
        // its position; an unknown code gives -1. Idling lets the pending selection callbacks run.
        spinner(R.id.profileCountrySpinner).setSelection(java.util.Arrays.asList(isos).indexOf(iso));
        Fixtures.idle();
    }

    @Test
    public void newUserSavesTheProfile() {
        // Only the first-run flags are set, with no profile, just as for a new user.
        Fixtures.dataManager().saveWalkThroughDisplayed(true);
        Fixtures.dataManager().saveDisclosureAccepted(true);
        // The mail field is expected to be prefilled from this account's name.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("ana@example.org", "com.google"));
        start();
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawerProfileLayout);
        // Without a saved profile the drawer is locked closed; once the profile is saved, it opens
        // unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals("ana@example.org", field(R.id.profileMailEditText).getText().toString());

        field(R.id.profileNameEditText).setText("Ana");
        // With only a name entered, the save is refused for the weight, and focus moves to that
        // field.
        assertEquals("Please enter your weight", save());
        assertTrue(field(R.id.profileWeightEditText).isFocused());
        field(R.id.profileWeightEditText).setText("7x");
        // "7x" fails the whole-number check, and the activity stays open.
        assertEquals("The weight must be a whole number", save());
        assertFalse(mActivity.isFinishing());

        // Gender position 1 is stored as "female".
        spinner(R.id.profileGenderSpinner).setSelection(1);
        field(R.id.profileWeightEditText).setText("60");
        selectCountry("ES");
        // The first save stores the country both as the profile country and as the origin country.
        assertEquals("Profile saved. Your units follow this country.", save());
        assertTrue(mActivity.isFinishing());
        DataManager dm = Fixtures.dataManager();
        assertEquals("Ana", dm.getProfileName());
        assertEquals("ana@example.org", dm.getProfileMail());
        assertEquals("female", dm.getProfileGender());
        assertEquals("60", dm.getProfileWeigh());
        assertEquals("ES", dm.getProfileCountry());
        assertEquals("ES", dm.getOriginCountry());

        // reopened: the saved values; a new country changes the profile country only
        start();
        assertEquals("Ana", field(R.id.profileNameEditText).getText().toString());
        assertEquals("60", field(R.id.profileWeightEditText).getText().toString());
        assertEquals(1, spinner(R.id.profileGenderSpinner).getSelectedItemPosition());
        // The spinner holds country names, while the store keeps ISO codes.
        assertEquals("Spain", spinner(R.id.profileCountrySpinner).getSelectedItem());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) mActivity.findViewById(R.id.drawerProfileLayout)).getDrawerLockMode(Gravity.START));
        // A later change moves only the profile country; the origin stays ES.
        selectCountry("US");
        save();
        assertEquals("US", dm.getProfileCountry());
        assertEquals("ES", dm.getOriginCountry());
    }

    @Test
    public void countryIsGuessedFromLocationNetworkSimThenLocale() {
        // The permissions let the activity read the last known location that is set next.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // A location with no coordinates set, which is fine because CountryGeocoder ignores them.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkCountryIso("mx");
        telephony.setSimCountryIso("br");

        // When the geocoder yields a code, that code wins over both the network and the SIM.
        CountryGeocoder.sCountry = "CO";
        start();
        assertEquals("Colombia", spinner(R.id.profileCountrySpinner).getSelectedItem());
        // An address without a country code falls back to the network country, "mx".
        CountryGeocoder.sCountry = "";
        start();
        assertEquals("Mexico", spinner(R.id.profileCountrySpinner).getSelectedItem());
        // With no geocoder match and an empty network code, the SIM country "br" is used.
        CountryGeocoder.sCountry = null;
        telephony.setNetworkCountryIso("");
        start();
        assertEquals("Brazil", spinner(R.id.profileCountrySpinner).getSelectedItem());
        // With every source empty, the guess falls to the default locale, which gives United
        // States here.
        telephony.setSimCountryIso("");
        start();
        assertEquals("United States", spinner(R.id.profileCountrySpinner).getSelectedItem());
    }

    @Test
    public void unitsFollowTheSelectedCountryUntilTheFirstSave() {
        start();
        selectCountry("US");
        // The units label follows the selected country while no profile is saved: lb for US, kg
        // for ES.
        assertEquals("lb", ((TextView) mActivity.findViewById(R.id.profileUnitsTextView)).getText().toString());
        selectCountry("ES");
        assertEquals("kg", ((TextView) mActivity.findViewById(R.id.profileUnitsTextView)).getText().toString());
    }

    @Test
    public void unitConversionsApplyOnlyOnceSyncedToAnEnglishSystemCountry() {
        // Both statics are reset because Fixtures.profile and earlier tests may already have
        // synced the units.
        ReflectionHelpers.setStaticField(AltevelApplication.class, "mUnitSystemSynced", false);
        ReflectionHelpers.setStaticField(AltevelApplication.class, "mInternationalSystem", false);
        // While unsynced, a value passes through unchanged: 70 stays 70.
        assertEquals(70, AltevelApplication.getSyncedKilogram(70), 0);
        // A null country before any sync leaves the units unsynced.
        AltevelApplication.syncUnitsSystem(null, mApp);
        assertFalse(AltevelApplication.isUnitSystemSynced());

        AltevelApplication.syncUnitsSystem("US", mApp);
        // 70 kg × 2.20462 = 154.3234 lb, and 500 ml × 0.033814 = 16.907 fl oz.
        assertEquals(154.3234, AltevelApplication.getSyncedKilogram(70), 1e-9);
        assertEquals(16.907, AltevelApplication.getSyncedMilliliter(500), 1e-9);
        // Converting to the synced units and back returns the input within 1e-9.
        assertEquals(60, AltevelApplication.getKilogramFromSynced(AltevelApplication.getSyncedKilogram(60)), 1e-9);
        assertEquals(250, AltevelApplication.getMilliliterFromSynced(AltevelApplication.getSyncedMilliliter(250)), 1e-9);
        // two decimals with a point, whatever the locale, so the helpers read them back
        assertEquals("16.91", AltevelApplication.getSyncedMilliliter("500"));
        // German formatting would use a decimal comma, yet the string must stay "70.00".
        Locale.setDefault(Locale.GERMANY);
        assertEquals("70.00", AltevelApplication.getKilogramFromSynced(AltevelApplication.getSyncedKilogram("70")));
        Locale.setDefault(Locale.US);
        // Non-numeric text gives null rather than throwing.
        assertNull(AltevelApplication.getSyncedKilogram("heavy"));
        // a null country keeps the last sync
        AltevelApplication.syncUnitsSystem(null, mApp);
        assertFalse(AltevelApplication.isInternationalSystem());

        // ES switches to the international system, where 70 stays 70.
        AltevelApplication.syncUnitsSystem("ES", mApp);
        assertEquals(70, AltevelApplication.getSyncedKilogram(70), 0);
    }
}
