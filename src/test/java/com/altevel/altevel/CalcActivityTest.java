package com.altevel.altevel;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalcActivityTest {

    @Test
    public void startedCalculatorShowsTheBuiltInDrinks() {
        CalcActivity activity = Robolectric.buildActivity(CalcActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        GridView grid = (GridView) activity.findViewById(R.id.gridDrinksView);
        assertEquals(14, grid.getAdapter().getCount());
    }
}
