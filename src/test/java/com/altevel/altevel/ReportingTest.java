/*
 * Checks what the app sends outward: subscriptions posted to a local MailManagerServer when the
 * profile mail changes, hits logged under the Tracker tag, and the sample drinks the database
 * check screen inserts. The subscription test routes HTTPS through the server by setting JVM-wide
 * proxy properties and replacing the default SSL socket factory with one that trusts the server's
 * key store. stopServer undoes those changes and resets the default locale after every test.
 */
package com.altevel.altevel;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import mailmanager.MailManagerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private MailManagerServer mServer;
    private final SSLSocketFactory mDefaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void stopServer() {
        // Only the subscription test creates a server, so mServer is null in the others.
        if (mServer != null) mServer.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSslFactory);
        Locale.setDefault(Locale.US);
    }

    /** Saves the profile with a new mail, with the mail manager's requests run in place. */
    private static void saveProfileWithMail(String mail) {
        // AsyncTasks then run on the calling thread, so the mail manager's requests finish before
        // saveChanges returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Fixtures.idle();
        ((EditText) profile.findViewById(R.id.profileMailEditText)).setText(mail);
        // Saving with a changed mail is what sends the subscription.
        profile.saveChanges(null);
        Fixtures.idle();
    }

    @Test
    public void subscriptionThroughTheMailManager() throws Exception {
        // The server is given 0, and the port it actually listens on is then read back from
        // getPort.
        mServer = new MailManagerServer(0);
        // HttpsURLConnection reads these JVM properties, so every HTTPS request goes through the
        // local server whatever host the app names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(mServer.getPort()));
        // the app trusts the stand-in's certificate, and reaches it over HTTPS only
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(mServer.getKeyStore())) {
            keyStore.load(in, MailManagerServer.KEY_STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager means no client certificate, and a null random source means the
        // default one.
        context.init(null, trust.getTrustManagers(), null);
        // This default is JVM-wide, and stopServer puts the saved one back.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        DataManager dm = Fixtures.profile("female", "60", "ES");

        // The first save sends one subscription and sets the reported flag.
        saveProfileWithMail("ana@example.com");
        assertTrue(dm.getContactReportedToMailManager());
        // Under a Spanish locale the second save uses the Spanish form and group, and its
        // confirmation address.
        Locale.setDefault(new Locale("es", "ES"));
        saveProfileWithMail("ana@example.net");
        List<Map<String, String>> subscriptions = mServer.getSubscriptions();
        assertEquals(2, subscriptions.size());
        // These keys are the form fields as the server recorded them for each request.
        assertEquals("FORM_ID_EN", subscriptions.get(0).get("form"));
        assertEquals("4", subscriptions.get(0).get("groups[]"));
        assertEquals("ana@example.com", subscriptions.get(0).get("email"));
        assertEquals("Ana", subscriptions.get(0).get("name"));
        assertEquals("ES", subscriptions.get(0).get("f_1"));
        assertEquals("FORM_ID_ES", subscriptions.get(1).get("form"));
        assertEquals("3", subscriptions.get(1).get("groups[]"));
        assertEquals("http://company.example/es/subscription-confirm/", subscriptions.get(1).get("confirmationUrl"));

        // no e-mail: refused
        saveProfileWithMail("");
        // An empty mail clears the flag and sends nothing, so the count stays at 2.
        assertFalse(dm.getContactReportedToMailManager());
        assertEquals(2, mServer.getSubscriptions().size());
    }

    @Test
    public void screensAndActionsReachTheTrackerAndContactDataOnce() {
        DataManager dm = Fixtures.profile("female", "60", "ES");
        // With the flag cleared, the next screen sends the contact data once and sets the flag
        // again.
        dm.saveContactReported(false);
        // Clearing the log first means only this screen's hits are read.
        ShadowLog.clear();
        Robolectric.buildActivity(AboutActivity.class).setup();
        Fixtures.idle();
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        assertTrue(hits.contains("&t=screenview"));
        assertTrue(hits.contains("&cd=com.altevel.altevel.AboutActivity"));
        // The contact event's label joins name, mail and country with semicolons.
        assertTrue(hits.contains("&el=Ana;ana@example.org;ES;"));
        assertTrue(dm.getContactReported());

        ShadowLog.clear();
        Robolectric.buildActivity(AboutActivity.class).setup();
        Fixtures.idle();
        // The flag now set, a second screen sends no contact_data event.
        assertFalse(ShadowLog.getLogsForTag("Tracker").toString().contains("&ea=contact_data"));
    }

    /**
     * Applies the CountryGeocoder shadow to this test only.
     */
    @Test
    @Config(shadows = ProfileTest.CountryGeocoder.class)
    public void databaseCheckScreenAddsItsSampleDrinks() {
        // a location that the geocoder finds no match for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        // A null country makes the geocoder answer with no match.
        ProfileTest.CountryGeocoder.sCountry = null;
        // The drinks are read right after setup with no looper idle, so the inserts must happen
        // during setup itself.
        Robolectric.buildActivity(TestingDatabaseActivity.class).setup();
        DrinkDataSource drinks = new DrinkDataSource(RuntimeEnvironment.getApplication());
        drinks.open();
        assertEquals(14 + 2, drinks.getAllDrinks().size());
        // Each inserted drink is logged under the activity's tag, and this checks one of them by
        // name.
        assertTrue(ShadowLog.getLogsForTag("TestingDatabaseActivity").toString().contains("name=Guaro"));
    }
}
