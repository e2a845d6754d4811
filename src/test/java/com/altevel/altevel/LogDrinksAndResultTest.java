/*
 * Covers the path from logging drinks to the result. A tap on the drinks grid logs a drink now,
 * and a long press picks a past time from a list or from a custom picker dialog. The drinks land
 * in the DataManager history and the calculator's history row, and then reach CalcResultActivity,
 * whose BAC text, colour, time-to-zero, legal-limit text, plot and mood image are checked. Further
 * tests cover a result under the limit, an unreadable history, a redirect for an incomplete
 * profile, and pruning of old drinks. Each test first writes the stored state it needs through
 * Fixtures.
 */
package com.altevel.altevel;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogDrinksAndResultTest {

    @Test
    public void loggedDrinksGiveTheResult() {
        DataManager dm = Fixtures.profile("male", "80", "ES");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();
        GridView grid = (GridView) calc.findViewById(R.id.gridDrinksView);

        // Beer now; Whisky an hour ago; Tequila 0 h 30 min ago
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A tap logs the grid's first drink at the current time, and the toast names it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Beer at "));
        // Long-pressing grid position 5 opens a list of times. Picking position 3 there is
        // expected, by the time checks below, to log the drink one hour back.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(5), 5, 5);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Whisky at "));
        // Position 5 of the same time list opens a custom dialog with number pickers. Setting the
        // minutes to 30 and confirming logs this drink half an hour back.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 4);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) custom.findViewById(R.id.minuteNumberPicker)).setValue(30);
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog's positive button, including the toast checked
        // next.
        Fixtures.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tequila at "));

        // These lists are filled again later, so the size checks there rely on getDrinksHistory
        // replacing their content rather than appending to it.
        List<Long> ids = new ArrayList<>(), times = new ArrayList<>();
        dm.getDrinksHistory(ids, times);
        long now = System.currentTimeMillis();
        // The starting values 0 and Long.MAX_VALUE make the first time seen set both bounds.
        long newest = 0, oldest = Long.MAX_VALUE;
        for (long t : times) {
            newest = Math.max(newest, t);
            oldest = Math.min(oldest, t);
        }
        // The beer (now) and the whisky (an hour ago) are 3,600,000 ms apart; the one-minute
        // tolerance absorbs the time the test itself takes.
        assertEquals(3600000, newest - oldest, 60000);
        assertEquals(3600000, now - oldest, 60000);
        // The history row shows the three drinks, newest (the beer) first
        LinearLayout history = (LinearLayout) calc.findViewById(R.id.drinksHistoryLayout);
        assertEquals(3, history.getChildCount());
        // Newest first: the bottle is the beer, the shot the tequila at 30 minutes, and the glass
        // the whisky at one hour.
        assertEquals(R.drawable.bt_dr_bottle1_48dp, historyImage(history, 0));
        assertEquals(R.drawable.bt_dr_shot2_48dp, historyImage(history, 1));
        assertEquals(R.drawable.bt_dr_glass3_48dp, historyImage(history, 2));

        calc.showCalculatedResult(null);
        Intent next = shadowOf(calc).getNextStartedActivity();
        // The intent carries one image name per logged drink, three here.
        assertEquals(3, next.getStringArrayListExtra(CalcActivity.KEY_ARG_CONSUMED_DRINKS_IMAGES).size());
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class, next).setup().get();
        Fixtures.idle();

        // whisky 0.0688 an hour ago, tequila 0.0269 half an hour ago, beer 0.0202 now: 0.100
        assertEquals("0.10", text(result, R.id.calcResultBACTextView));
        // The third decimal is shown apart from the rest: 0.100 shows as "0.10" plus "0".
        assertEquals("0 BAC", text(result, R.id.calcThirdDecimalResultBACTextView));
        // 0.10 is above Spain's 0.05, so the text takes the failed colour.
        assertEquals(result.getResources().getColor(R.color.text_color_test_failed),
                ((TextView) result.findViewById(R.id.calcResultBACTextView)).getCurrentTextColor());
        assertEquals("Back to zero in 06h:40m", text(result, R.id.resultTimeToZeroMessageTextView));
        assertEquals("Legal limit in ESP: 0.05", text(result, R.id.calcResultLawTextView));
        // the plot: limit line, past curve and dashed future curve
        assertEquals(3, ((XYPlot) result.findViewById(R.id.BACGraphPlot)).getSeriesSet().size());
        // getCreatedFromResId gives the resource the ImageView's drawable was loaded from.
        assertEquals(R.drawable.bt_mood_male_drunk, shadowOf(
                ((ImageView) result.findViewById(R.id.moodButton)).getDrawable()).getCreatedFromResId());

        // calc again keeps the drinks; calc again and clear empties the history
        result.CalcAgainButton(null);
        // Finishing alone must leave the stored history untouched, as the next check confirms.
        assertTrue(result.isFinishing());
        dm.getDrinksHistory(ids, times);
        assertEquals(3, ids.size());
        // The first result activity is finishing, so a second one is built from the same intent to
        // try the other button.
        result = Robolectric.buildActivity(CalcResultActivity.class, next).setup().get();
        Fixtures.idle();
        result.CalcAgainAndClearButton(null);
        assertTrue(result.isFinishing());
        dm.getDrinksHistory(ids, times);
        // The clearing button leaves the history with 0 entries.
        assertEquals(0, ids.size());
    }

    @Test
    public void underTheLimitPassesWithoutTimeToZero() {
        Fixtures.profile("female", "60", "FR");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();
        GridView grid = (GridView) calc.findViewById(R.id.gridDrinksView);
        // One beer logged now, with nothing else in the history.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        calc.showCalculatedResult(null);
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        Fixtures.idle();

        // a beer for a 60 kg woman: 0.033, under the default 0.05 of a country without its own set
        assertEquals("0.03", text(result, R.id.calcResultBACTextView));
        // 0.033 shows as "0.03" plus the third decimal "3".
        assertEquals("3 BAC", text(result, R.id.calcThirdDecimalResultBACTextView));
        // 0.03 is below 0.05, so the text takes the passed colour.
        assertEquals(result.getResources().getColor(R.color.text_color_test_passed),
                ((TextView) result.findViewById(R.id.calcResultBACTextView)).getCurrentTextColor());
        // With no excess over the limit, the time-to-zero message is hidden entirely, not just
        // left empty.
        assertEquals(android.view.View.GONE, result.findViewById(R.id.resultTimeToZeroMessageTextView).getVisibility());
        assertEquals("The usual legal limit is 0.05", text(result, R.id.calcResultLawTextView));
    }

    @Test
    public void withoutAResultOptionsStillWorkAndNothingIsShared() {
        Fixtures.profile("male", "80", "ES");
        // an unreadable drinks history: the result can't be computed
        RuntimeEnvironment.getApplication().getSharedPreferences("com.altevel.altevel.DATA_FILE_KEY", 0)
                .edit().putString("drinksHistory", "corrupted").commit();
        // An empty images list, as if no drinks were logged, built without going through the
        // calculator.
        Intent intent = new Intent().putStringArrayListExtra(CalcActivity.KEY_ARG_CONSUMED_DRINKS_IMAGES, new ArrayList<String>());
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class, intent).setup().get();
        Fixtures.idle();

        // The friend entry is the spinner's last item. Its listener is called directly, just as a
        // user selection would call it.
        Spinner more = (Spinner) result.findViewById(R.id.resultMoreOptionsSpinner);
        int friend = more.getAdapter().getCount() - 1;
        more.getOnItemSelectedListener().onItemSelected(more, null, friend, friend);
        assertEquals(FriendActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        shadowOf(result).clickMenuItem(R.id.actionShareResult);
        Fixtures.idle();
        // Sharing with no computed result adds no share dialog fragment.
        assertNull(result.getFragmentManager().findFragmentByTag("share_calc_result_dialog"));
    }

    @Test
    public void resultWithAnIncompleteProfileOpensTheProfile() {
        // The flags are set without any profile fields, so the profile stays incomplete.
        Fixtures.dataManager().saveWalkThroughDisplayed(true);
        Fixtures.dataManager().saveDisclosureAccepted(true);
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();

        // Asking for a result with an incomplete profile opens ProfileActivity instead of the
        // result screen.
        calc.showCalculatedResult(null);
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drinksRecordedOver18HoursAgoAreDropped() {
        DataManager dm = Fixtures.profile("male", "80", "ES");
        List<Long> ids = new ArrayList<>(), times = new ArrayList<>(), stamps = new ArrayList<>();
        long now = System.currentTimeMillis();
        // One drink at 19 h and one at 1 h, so only the first lies beyond the 18-hour cutoff named
        // in the test.
        ids.add(1L); times.add(now - 19 * 3600000L); stamps.add(now - 19 * 3600000L);
        ids.add(2L); times.add(now - 3600000L); stamps.add(now - 3600000L);
        dm.saveDrinksHistory(ids, times, stamps);

        // Starting the calculator is what drops the old entry, both from storage and from the
        // history row.
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();

        dm.getDrinksHistory(ids, times);
        assertEquals(1, ids.size());
        assertEquals(2L, (long) ids.get(0));
        assertEquals(1, ((LinearLayout) calc.findViewById(R.id.drinksHistoryLayout)).getChildCount());
    }

    private static int historyImage(LinearLayout history, int index) {
        // Each history entry is a LinearLayout whose first child is the drink's ImageView.
        ImageView image = (ImageView) ((LinearLayout) history.getChildAt(index)).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(android.app.Activity activity, int id) {
        // Throws if the id is missing or isn't a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
