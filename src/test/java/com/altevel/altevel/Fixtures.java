package com.altevel.altevel;

import android.os.Handler;

import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's data as a user past the first run has it. */
final class Fixtures {

    private Fixtures() {
    }

    static DataManager dataManager() {
        return new DataManager(RuntimeEnvironment.getApplication(), new Handler());
    }

    /** First run done, disclosure accepted and a complete profile, units synced to the country. */
    static DataManager profile(String gender, String weight, String country) {
        DataManager dm = dataManager();
        dm.saveWalkThroughDisplayed(true);
        dm.saveDisclosureAccepted(true);
        dm.saveContactReported(true);
        dm.saveContactReportedToMailManager(true);
        dm.saveProfileName("Ana");
        dm.saveProfileMail("ana@example.org");
        dm.saveProfileGender(gender);
        dm.saveProfileWeigh(weight);
        dm.saveProfileCountry(country);
        dm.saveOriginCountry(country);
        AltevelApplication.syncUnitsSystem(country, RuntimeEnvironment.getApplication());
        return dm;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
