/*
 * Robolectric tests of the navigation drawer and the screens it opens. The drawer's rows and the
 * result options are cut to the features of the profile's country, and each row starts its own
 * activity. The outgoing screens show a toast and then start an app, its store page or contacts,
 * or close themselves. The About links open an app when one handles its scheme and a web page
 * otherwise. Fake activities with intent filters are registered in the shadow package manager so
 * that intent resolution differs from case to case.
 */
package com.altevel.altevel;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager mPackages = shadowOf(mApp.getPackageManager());

    /**
     * Only DrawerItem rows count; the header row, whose item is null, is skipped.
     */
    private static List<String> drawerTitles(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.leftAboutDrawer)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DrawerItem) titles.add(((DrawerItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Clicks the About screen's drawer row whose item id is itemId (0: the header); returns what it starts. */
    private static Intent clickDrawer(AboutActivity about, int itemId) {
        ListView list = (ListView) about.findViewById(R.id.leftAboutDrawer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The header row has a null item and is matched by itemId 0; every other row is
            // matched by its DrawerItem id.
            if (itemId == 0 ? item == null : item instanceof DrawerItem && ((DrawerItem) item).getItemId() == itemId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Returns and consumes the intent the click started; if no row matches, the helper
                // returns null.
                return shadowOf(about).getNextStartedActivity();
            }
        }
        return null;
    }

    /**
     * The looper is drained so the data manager is ready and the drawer is filled before the test
     * reads it.
     */
    private static AboutActivity about() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Fixtures.idle();
        return about;
    }

    @Test
    public void drawerShowsTheNameAndOpensEachScreen() {
        Fixtures.profile("male", "80", "US");
        AboutActivity about = about();
        // The header shows the profile name that Fixtures stored.
        assertEquals("Ana", ((TextView) about.findViewById(R.id.drawerNameTextView)).getText().toString());
        assertEquals(".ProfileActivity", clickDrawer(about, 0).getComponent().getShortClassName());
        assertEquals(".CalcActivity", clickDrawer(about, R.id.drawerItemCalc).getComponent().getShortClassName());
        assertEquals(".UberActivity", clickDrawer(about, R.id.drawerItemUber).getComponent().getShortClassName());
        assertEquals(".CabActivity", clickDrawer(about, R.id.drawerItemCab).getComponent().getShortClassName());
        assertEquals(".RestaurantActivity", clickDrawer(about, R.id.drawerItemRestaurant).getComponent().getShortClassName());
        assertEquals(".DriverActivity", clickDrawer(about, R.id.drawerItemDriver).getComponent().getShortClassName());
        assertEquals(".FriendActivity", clickDrawer(about, R.id.drawerItemFriend).getComponent().getShortClassName());
        assertEquals(".AboutActivity", clickDrawer(about, R.id.drawerItemAbout).getComponent().getShortClassName());
        // The share row starts a chooser, so the text and subject are read from the intent carried
        // in its EXTRA_INTENT.
        Intent share = clickDrawer(about, R.id.drawerItemShareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mApp.getString(R.string.share_app_message), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(mApp.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void countryFeaturesTrimTheDrawerAndTheResultOptions() {
        Fixtures.profile("male", "80", "US");
        // The US set gives ten rows, ES gives eight, and a country with no set of its own gives
        // the six rows of the default set.
        assertEquals(10, drawerTitles(about()).size());
        Fixtures.profile("male", "80", "ES");
        assertEquals(Arrays.asList("Calculator", "Getting home", "Cab", "Restaurant", "Call a friend", "Share",
                "Share the app", "About"), drawerTitles(about()));

        // a country without its own set: the default set alone
        Fixtures.profile("male", "80", "FR");
        assertEquals(Arrays.asList("Calculator", "Getting home", "Call a friend", "Share", "Share the app", "About"),
                drawerTitles(about()));
        // The result screen is started with an empty list of consumed drink images. Its options
        // spinner then has two entries, and the second, the call icon, starts FriendActivity when
        // selected.
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class,
                new Intent().putStringArrayListExtra(CalcActivity.KEY_ARG_CONSUMED_DRINKS_IMAGES, new ArrayList<String>()))
                .setup().get();
        Fixtures.idle();
        Spinner more = (Spinner) result.findViewById(R.id.resultMoreOptionsSpinner);
        assertEquals(2, more.getAdapter().getCount());
        assertEquals("ic_call_24dp", more.getAdapter().getItem(1));
        more.setSelection(1);
        Fixtures.idle();
        assertEquals(".FriendActivity", shadowOf(result).getNextStartedActivity().getComponent().getShortClassName());
    }

    /**
     * A country's features are laid over the default set. The US overrides the limit to 0.08 and
     * enables the custom-limit virtual feature. France gets the default 0.05 and no custom-limit
     * key.
     */
    @Test
    public void featureSetsMergeOverTheDefault() {
        Fixtures.profile("male", "80", "US");
        AboutActivity about = about();
        Map<String, String> us = about.getSupportedFeatures("US");
        assertEquals("0.08", us.get("bac_limit"));
        assertEquals("true", us.get(DrawerActionBarActivity.VIRTUAL_FEATURE_CUSTOM_LIMIT));
        Map<String, String> france = about.getSupportedFeatures("FR");
        assertEquals("0.05", france.get("bac_limit"));
        assertNull(france.get(DrawerActionBarActivity.VIRTUAL_FEATURE_CUSTOM_LIMIT));
        assertEquals("USA", about.getCountryIso3("US"));
    }

    /**
     * Kept as a field so the test can drive this screen's lifecycle again after startUber returns.
     */
    private ActivityController<UberActivity> mUber;

    /** Waits for an outgoing screen's delayed task: its toast, then what it starts or its closing. */
    private static void awaitHandOff(Activity activity) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps between drains, about 10 s in all, so a
        // hand-off scheduled in real time gets to run. On timeout it returns quietly and the
        // assertions that follow fail.
        for (int i = 0; i < 100; i++) {
            Fixtures.idle();
            if (ShadowToast.shownToastCount() > 0
                    && (shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing())) return;
            Thread.sleep(100);
        }
    }

    /** Starts the Uber screen with no delay and waits for its hand-off. */
    private UberActivity startUber() throws InterruptedException {
        // Toasts are reset so the count check sees only this run's toast.
        ShadowToast.reset();
        // The lifecycle is driven step by step so that setScheduleTime(0) lands after create and
        // before start; set later, the hand-off would keep its usual delay.
        mUber = Robolectric.buildActivity(UberActivity.class).create();
        mUber.get().setScheduleTime(0);
        mUber.start().postCreate(null).resume().visible();
        awaitHandOff(mUber.get());
        return mUber.get();
    }

    private static IntentFilter viewFilter(String... schemes) {
        // ACTION_VIEW with the DEFAULT category is what an implicit startActivity must match, so
        // installed fake activities are found.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        return filter;
    }

    private void installActivity(String packageName, IntentFilter filter) {
        // The component class name is arbitrary; only the package and the intent filter affect
        // resolution.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        mPackages.addActivityIfNotPresent(component);
        mPackages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void waysHomeOpenTheAppTheStoreOrClose() throws Exception {
        Fixtures.profile("male", "80", "US");
        UberActivity uber = startUber();
        assertEquals("No app store found", ShadowToast.getTextOfLatestToast());
        assertTrue(uber.isFinishing());

        installActivity("com.android.vending", viewFilter("market"));
        uber = startUber();
        assertEquals("Uber is not installed: opening its store page", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.ubercab&referrer=utm_source%3Dcautoh.com%26utm_medium%3Dcautoh_app%26utm_campaign%3DUS",
                shadowOf(uber).getNextStartedActivity().getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installActivity("com.ubercab", launcher);
        uber = startUber();
        assertEquals("Opening Uber", ShadowToast.getTextOfLatestToast());
        assertEquals("com.ubercab", shadowOf(uber).getNextStartedActivity().getComponent().getPackageName());
        // coming back closes the screen
        mUber.pause().resume();
        // Resuming after the app was started closes the screen.
        assertTrue(uber.isFinishing());
    }

    @Test
    public void friendOpensTheContactsOrCloses() throws Exception {
        Fixtures.profile("male", "80", "US");
        ActivityController<FriendActivity> controller = Robolectric.buildActivity(FriendActivity.class).setup();
        awaitHandOff(controller.get());
        assertEquals("No contacts app found", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        IntentFilter contacts = new IntentFilter(Intent.ACTION_VIEW);
        contacts.addDataScheme("content");
        contacts.addDataAuthority(ContactsContract.AUTHORITY, null);
        installActivity("com.android.contacts", contacts);
        // Reset between runs so the latest-toast check reads the second screen's toast.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(FriendActivity.class).setup();
        awaitHandOff(controller.get());
        assertEquals("Call a friend to take you home", ShadowToast.getTextOfLatestToast());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void aboutOpensTheAppsOrTheirWebPages() {
        Fixtures.profile("male", "80", "US");
        // checkActivities(true) makes startActivity fail when no activity resolves, so an
        // http/https browser is installed first and each web link can be started.
        shadowOf(mApp).checkActivities(true);
        installActivity("com.android.browser", viewFilter("http", "https"));
        AboutActivity about = about();

        // With only the browser installed, every link opens a web page.
        about.goToLeon(null);
        assertEquals("https://person-one.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToDaniel(null);
        assertEquals("https://person-two.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToFacebook(null);
        assertEquals("https://www.facebook.com/exampleapp/", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToTwitter(null);
        assertEquals("https://twitter.com/#!/exampleapp", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToInstagram(null);
        assertEquals("http://instagram.com/exampleapp", shadowOf(about).getNextStartedActivity().getDataString());

        // Once activities for the three social apps' schemes are installed, the same calls open
        // app deep links instead of web pages.
        installActivity("com.facebook.katana", viewFilter("fb"));
        installActivity("com.twitter.android", viewFilter("twitter"));
        installActivity("com.instagram.android", viewFilter("instagram"));
        about.goToFacebook(null);
        assertEquals("fb://page/000000000000000", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToTwitter(null);
        assertEquals("twitter://user?screen_name=exampleapp", shadowOf(about).getNextStartedActivity().getDataString());
        about.goToInstagram(null);
        assertEquals("instagram://user?username=exampleapp", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
