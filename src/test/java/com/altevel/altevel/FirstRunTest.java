/*
 * Drives the first-run flow under Robolectric: the calculator redirects to the walkthrough, the
 * walkthrough's last page records that it was shown and hands on to the disclosure, and accepting
 * the disclosure leaves later calculator starts with nowhere to go. Other tests cover the
 * disclosure redirect after an upgrade, the execution counter, and the rate dialog behind the
 * result screen's two "calc again" buttons. Resetting two static fields of DrawerActionBarActivity
 * is how a new app run is simulated. That reset happens before every test and again inside a test
 * whenever a further run is needed.
 */
package com.altevel.altevel;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Runs before each test, and is also called directly by eachRunCountsOneExecution and
     * resultInRun to start another run in the same process.
     */
    @Before
    public void newRunOfTheApp() {
        // Both fields are set by name through reflection, so renaming either one in
        // DrawerActionBarActivity breaks these tests at run time, not at compile time.
        ReflectionHelpers.setStaticField(DrawerActionBarActivity.class, "mFirstInstance", true);
        ReflectionHelpers.setStaticField(DrawerActionBarActivity.class, "rateAlreadySuggested", false);
    }

    /**
     * setup() creates, starts and resumes the activity; the looper idle then runs posted work,
     * such as a redirect, before any assertion.
     */
    private static CalcActivity startCalc() {
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();
        return calc;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one. The short
     * class name starts with a dot for classes in the app's package, and the result is null when
     * nothing was started.
     */
    private static String nextScreen(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void walkthroughThenDisclosureOnTheFirstRunOnly() {
        CalcActivity calc = startCalc();
        // On a first run, simply starting the calculator queues the walkthrough.
        assertEquals(".WelcomeWalkThroughActivity", nextScreen(calc));

        WelcomeWalkThroughActivity walkThrough = Robolectric.buildActivity(WelcomeWalkThroughActivity.class).setup().get();
        Fixtures.idle();
        ViewPager pager = (ViewPager) walkThrough.findViewById(R.id.walkThroughPager);
        // The pager has four pages, so index 3 is the last one.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        Fixtures.idle();
        Fragment last = null;
        // If no WelcomeWalkthrough4Fragment is attached, last stays null and the getView call
        // below throws.
        for (Fragment page : walkThrough.getSupportFragmentManager().getFragments()) {
            if (page instanceof WelcomeWalkthrough4Fragment) last = page;
        }
        ViewGroup page = (ViewGroup) last.getView();
        // Clicks the last child of the page's root group, which the test takes to be the finishing
        // control; reordering that layout changes what gets clicked.
        page.getChildAt(page.getChildCount() - 1).performClick();
        // Fixtures.dataManager() builds a new DataManager each time, so this reads the persisted
        // value rather than in-memory state.
        assertTrue(Fixtures.dataManager().getWalkThroughDisplayed());
        assertTrue(walkThrough.isFinishing());
        assertEquals(".DisclosureActivity", nextScreen(walkThrough));

        DisclosureActivity disclosure = Robolectric.buildActivity(DisclosureActivity.class).setup().get();
        disclosure.exitActivity(null);
        assertTrue(Fixtures.dataManager().getDisclosureAccepted());
        assertTrue(disclosure.isFinishing());

        // With both flags stored, a fresh calculator queues nothing.
        assertNull(nextScreen(startCalc()));
    }

    @Test
    public void upgradeWithoutAcceptanceOpensTheDisclosure() {
        // The walkthrough has been seen but the disclosure was never accepted, which is the state
        // after an upgrade.
        Fixtures.dataManager().saveWalkThroughDisplayed(true);
        CalcActivity calc = startCalc();
        assertEquals("Please read and accept the disclosure", ShadowToast.getTextOfLatestToast());
        assertEquals(".DisclosureActivity", nextScreen(calc));
        // the calculator's menu opens it too
        Fixtures.dataManager().saveDisclosureAccepted(true);
        // Acceptance is stored now, so the intent checked next is expected to come from the menu
        // click rather than from startup.
        calc = startCalc();
        shadowOf(calc).clickMenuItem(R.id.actionDisclosure);
        assertEquals(".DisclosureActivity", nextScreen(calc));
    }

    @Test
    public void eachRunCountsOneExecution() {
        Fixtures.profile("male", "80", "ES");
        startCalc();
        startCalc();
        assertEquals(2, Fixtures.dataManager().getExecutionCounter());
        // Resetting the statics makes the next start count as a new run, taking the counter from 2
        // to 3.
        newRunOfTheApp();
        startCalc();
        assertEquals(3, Fixtures.dataManager().getExecutionCounter());
    }

    /** A result in a new run of the app that brings the execution counter to counter. */
    private CalcResultActivity resultInRun(int counter) {
        newRunOfTheApp();
        // Stores one less than the target, so this run's calculator start brings the counter to
        // it; resultInRun(6) stores 5.
        Fixtures.dataManager().saveExecutionCounter(counter - 1);
        CalcActivity calc = startCalc();
        calc.showCalculatedResult(null);
        // Builds the result screen from the intent the calculator queued, just as the system would
        // deliver it.
        CalcResultActivity result = Robolectric.buildActivity(CalcResultActivity.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        Fixtures.idle();
        return result;
    }

    @Test
    public void rateDialogAfterFiveExecutionsThreeTimesAtMost() {
        Fixtures.profile("male", "80", "ES");
        // At execution 5 leaving the result finishes at once, with no dialog.
        CalcResultActivity result = resultInRun(5);
        result.CalcAgainButton(null);
        assertTrue(result.isFinishing());

        for (int display = 1; display <= 3; display++) {
            result = resultInRun(6);
            result.CalcAgainButton(null);
            assertFalse(result.isFinishing());
            // ShadowDialog returns the most recently shown dialog.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // once a run
            result.CalcAgainButton(null);
            assertTrue(result.isFinishing());
        }
        // After three displays the fourth run shows none, and the other button finishes
        // immediately too.
        result = resultInRun(6);
        result.CalcAgainAndClearButton(null);
        assertTrue(result.isFinishing());
    }

    @Test
    public void acceptingTheRateDialogOpensTheStoreAndStopsIt() {
        Fixtures.profile("male", "80", "ES");
        CalcResultActivity result = resultInRun(6);
        result.CalcAgainAndClearButton(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click start the store activity before the intent is read.
        Fixtures.idle();
        assertEquals("market://details?id=com.altevel.altevel",
                shadowOf(result).getNextStartedActivity().getDataString());
        // Accepting stores -2 in the rate counter; the next run at execution 6 then finishes
        // without asking.
        assertEquals(-2, Fixtures.dataManager().getRateAppCounter());
        result = resultInRun(6);
        result.CalcAgainButton(null);
        assertTrue(result.isFinishing());
    }
}
