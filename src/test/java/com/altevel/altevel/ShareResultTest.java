/*
 * Robolectric tests of sharing a calculated result. Each test first builds a result from three
 * drink taps on the calc screen. It then opens the share dialog, either from the menu or through
 * showShareResultDialog, presses its share button and checks the chooser intent that the result
 * activity starts. Fake sharing apps registered with the shadow package manager decide which
 * packages the chooser names. With no such app a toast is expected instead, and a media store that
 * fails to open the image must stop any share. mResult is null until resultWithThreeDrinks runs,
 * so each test calls it first.
 */
package com.altevel.altevel;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {

    private CalcResultActivity mResult;

    /** A result after Beer, Red wine and Aguardiente taken now: 0.079 for a man of 80 kg. */
    private void resultWithThreeDrinks() {
        // Stored before CalcActivity is built so that its setup reads this profile; the asserted
        // BAC and the male mood image depend on it.
        Fixtures.profile("male", "80", "ES");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        // Idling first lets the grid lay out its children, which getChildAt needs for the taps
        // below.
        Fixtures.idle();
        GridView grid = (GridView) calc.findViewById(R.id.gridDrinksView);
        // Taps positions 0, 1 and 2, passing each position also as the item id.
        for (int i = 0; i < 3; i++) grid.performItemClick(grid.getChildAt(i), i, i);
        // Starts CalcResultActivity, and the next line picks up that intent from the shadow.
        calc.showCalculatedResult(null);
        // Building from the captured intent gives the result activity the extras the calc screen
        // sent.
        mResult = Robolectric.buildActivity(CalcResultActivity.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        Fixtures.idle();
    }

    /**
     * Throws a NullPointerException unless the dialog with this tag is showing.
     */
    private View shareDialog() {
        return ((ShareCalcResultDialogFragment) mResult.getFragmentManager()
                .findFragmentByTag("share_calc_result_dialog")).getView();
    }

    /** Installs an app whose activity takes image/jpeg shares. */
    private static void installSharingApp(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(component);
        // CATEGORY_DEFAULT is added because implicit intents only resolve to activities whose
        // filter has it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    private Intent share() {
        shareDialog().findViewById(R.id.shareButton).performClick();
        Fixtures.idle();
        // Null when the click started no activity.
        return shadowOf(mResult).getNextStartedActivity();
    }

    @Test
    public void resultMenuSharesToTheListedApps() throws Exception {
        resultWithThreeDrinks();
        shadowOf(mResult).clickMenuItem(R.id.actionShareResult);
        Fixtures.idle();
        View dialog = shareDialog();
        assertEquals("BAC 0.079", ((TextView) dialog.findViewById(R.id.shareBacTextView)).getText().toString());
        assertEquals(R.drawable.bt_mood_male_tipsy, shadowOf(
                ((ImageView) dialog.findViewById(R.id.shareMoodImage)).getDrawable()).getCreatedFromResId());
        RelativeLayout drinks = (RelativeLayout) dialog.findViewById(R.id.drinkHistoryLayout);
        assertEquals(3, drinks.getChildCount());
        // The second drink is placed LEFT_OF the first, so the history runs right to left.
        int[] rules = ((RelativeLayout.LayoutParams) drinks.getChildAt(1).getLayoutParams()).getRules();
        assertEquals(drinks.getChildAt(0).getId(), rules[RelativeLayout.LEFT_OF]);
        ViewPager backgrounds = (ViewPager) dialog.findViewById(R.id.backgroundPager);
        // The pager starts on item 2 and is expected on item 0 once 300 ms of main looper time
        // have passed.
        assertEquals(2, backgrounds.getCurrentItem());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, backgrounds.getCurrentItem());

        // The notes app accepts images too, but the chooser is expected to leave it out.
        installSharingApp("com.example.notes");
        installSharingApp("com.whatsapp");
        installSharingApp("com.facebook.katana");
        Intent chooser = share();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the first listed app is the target, the others initial intents; the notes app is left out
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(target.getParcelableExtra(Intent.EXTRA_STREAM));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One initial intent plus the target gives the two expected apps; comparing them as sets
        // ignores which one the code makes the target.
        assertEquals(1, others.length);
        assertEquals(new HashSet<>(Arrays.asList("com.whatsapp", "com.facebook.katana")),
                new HashSet<>(Arrays.asList(target.getPackage(), ((Intent) others[0]).getPackage())));
    }

    @Test
    public void moodButtonSharesWithThePlainChooserWhenNoListedApp() throws Exception {
        resultWithThreeDrinks();
        mResult.showShareResultDialog(null);
        Fixtures.idle();
        installSharingApp("com.example.notes");
        Intent chooser = share();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With only the notes app installed, the target stays a plain image/jpeg share with no
        // package and the chooser has no initial intents.
        assertNull(target.getPackage());
        assertEquals("image/jpeg", target.getType());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void noAppTakesAnImage() {
        resultWithThreeDrinks();
        mResult.showShareResultDialog(null);
        Fixtures.idle();
        // No app has been installed here, so no activity is started.
        assertNull(share());
        assertEquals("No app can share an image", ShadowToast.getTextOfLatestToast());
        // "not now" closes the dialog
        shareDialog().findViewById(R.id.notNowButton).performClick();
        Fixtures.idle();
        assertNull(mResult.getFragmentManager().findFragmentByTag("share_calc_result_dialog"));
    }

    @Test
    public void nothingIsSharedWhenTheMediaStoreFails() throws Exception {
        resultWithThreeDrinks();
        mResult.showShareResultDialog(null);
        Fixtures.idle();
        installSharingApp("com.whatsapp");
        // the media store can't open the image, its first, for writing
        shadowOf(mResult.getContentResolver()).registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), () -> {
                    throw new IllegalStateException("storage unavailable");
                });
        // The supplier throws, so no share intent is started even though an app accepts images.
        assertNull(share());
    }
}
