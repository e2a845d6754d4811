/*
 * Checks the drinks grid of CalcActivity. After setup and a drained looper the grid holds the 14
 * seeded drinks. A pause then resume gives the adapter a new cursor, closes the previous one and
 * keeps the same count.
 */
package com.altevel.altevel;

import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalcActivityTest {

    @Test
    public void startedCalculatorShowsTheBuiltInDrinks() {
        CalcActivity activity = Robolectric.buildActivity(CalcActivity.class).setup().get();
        // The grid is filled only after work queued on the main looper runs, so the looper is
        // drained before counting.
        shadowOf(getMainLooper()).idle();

        GridView grid = (GridView) activity.findViewById(R.id.gridDrinksView);
        assertEquals(14, grid.getAdapter().getCount());
    }

    @Test
    public void eachResumeClosesThePreviousDrinksCursor() {
        ActivityController<CalcActivity> controller = Robolectric.buildActivity(CalcActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        GridView grid = (GridView) controller.get().findViewById(R.id.gridDrinksView);
        // Kept so the test can check, after the resume, that this cursor was closed rather than
        // leaked.
        Cursor first = ((CursorAdapter) grid.getAdapter()).getCursor();

        controller.pause().resume();
        assertTrue(first.isClosed());
        assertEquals(14, grid.getAdapter().getCount());
    }
}
