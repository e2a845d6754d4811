/*
 * Robolectric tests of BacCalculator run against the real seeded drinks database. Each test stores
 * a profile through Fixtures and builds a calculator over an opened DrinkDataSource. It then lets
 * the main looper run so the data manager can report ready, reports drinks, and reads back the
 * maps and lists that getDrinksGraph fills. The expected figures follow from gender, weight, the
 * country's weight unit and a fixed hourly elimination rate. The error codes the calculator
 * returns before it is usable are checked as well.
 */
package com.altevel.altevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BacCalculatorTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000), used to place drinks in the past and to check
     * back-to-zero times.
     */
    private static final long HOUR = 3600000L;
    private DrinkDataSource mSource;
    private Drink mBeer;
    private Drink mWhisky;

    /**
     * Runs before every test, so each test gets a freshly opened source. Beer and Whisky are
     * picked by name from the seeded rows; if seeding lacked either name, the field would stay
     * null and the tests using it would fail.
     */
    @Before
    public void openDrinks() {
        mSource = new DrinkDataSource(RuntimeEnvironment.getApplication());
        mSource.open();
        for (Drink drink : mSource.getAllDrinks()) {
            if (drink.getName().equals("Beer")) mBeer = drink;
            if (drink.getName().equals("Whisky")) mWhisky = drink;
        }
    }

    /**
     * Fixtures.idle drains the main looper so the data manager's ready message reaches the
     * calculator. Without it, reportDrink answers -3, as drinkOperationsFailUntilReady shows.
     */
    private BacCalculator readyCalculator() {
        BacCalculator calculator = new BacCalculator(RuntimeEnvironment.getApplication(), null, mSource);
        Fixtures.idle();
        return calculator;
    }

    /** The BAC that one drink taken now adds for the stored profile. */
    private double oneDrinkNow(Drink drink) {
        // A new calculator still sees the stored history, so it is cleared first; otherwise drinks
        // from earlier calls would be added in.
        BacCalculator calculator = readyCalculator();
        calculator.cleanDrinksHistory();
        calculator.reportDrink(drink, System.currentTimeMillis());
        Map<Long, Double> drinkPoints = new HashMap<>();
        // A return of 0 means the graph was built. drinkPoints gets one entry keyed by drink time,
        // so the single value read next is this drink's contribution.
        assertEquals(0, calculator.getDrinksGraph(null, null, drinkPoints, null, null, null, null, null));
        return drinkPoints.values().iterator().next();
    }

    /**
     * BAC × weight comes to about 1.614 for the male profile and 1.995 for the female one, a
     * gender factor of about 1.24. 132 lb is about 59.87 kg, just under 60 kg, so the US reading
     * is higher by the same ratio of about 1.002.
     */
    @Test
    public void drinkValueFollowsGenderAndWeight() {
        Fixtures.profile("male", "80", "ES");
        assertEquals(0.020171, oneDrinkNow(mBeer), 1e-6);
        Fixtures.profile("female", "60", "ES");
        assertEquals(0.033252, oneDrinkNow(mBeer), 1e-6);
        // in the US the weight is taken in lb: 132 lb
        Fixtures.profile("female", "132", "US");
        assertEquals(0.033322, oneDrinkNow(mBeer), 1e-6);
    }

    /**
     * One whisky an hour ago, then the graph's zero crossing, predicted and current points. At
     * 0.015 an hour a peak near 0.0688 reaches zero about 4.58 h after the drink. The graph also
     * starts with a zero point a quarter hour before the drink. For a female profile, 0.034 at
     * 0.017 an hour takes exactly 2 h, and a negative level gives -1.
     */
    @Test
    public void bacDecaysBackToZero() {
        Fixtures.profile("male", "80", "ES");
        BacCalculator calculator = readyCalculator();
        long taken = System.currentTimeMillis() - HOUR;
        calculator.reportDrink(mWhisky, taken);

        Map<Long, Double> inflexion = new HashMap<>(), predicted = new HashMap<>(), current = new HashMap<>();
        List<Long> lastZero = new ArrayList<>();
        assertEquals(0, calculator.getDrinksGraph(null, null, null, null, inflexion, predicted, current, lastZero));

        // 0.0688 at 0.015 an hour: zero 4.58 h after the drink, 0.054 an hour after it
        assertEquals(taken + 16503913L, (long) lastZero.get(0), 1000);
        assertEquals(0.0, predicted.get(lastZero.get(0)), 0);
        assertEquals(0.054, current.values().iterator().next(), 1e-9);
        assertEquals(0.0, inflexion.get(taken - HOUR / 4), 0);
        // female elimination rate: 0.017 an hour
        Fixtures.profile("female", "80", "ES");
        assertEquals(2 * HOUR, calculator.calcBackToZeroMilliseconds(0.034), 1);
        assertEquals(-1, calculator.calcBackToZeroMilliseconds(-0.01));
    }

    /**
     * Each case must add 0: a drink whose id 9999 has no stored row, a null weight, a weight that
     * isn't a number, and a null gender. Fixtures.profile returns the data manager, so the gender
     * can be cleared in the same statement.
     */
    @Test
    public void drinkWithoutProfileWeightGenderOrStoredRowAddsNothing() {
        Fixtures.profile("male", "80", "ES");
        Drink gone = new Drink("Gone", 0.4, 50, "");
        gone.setId(9999);
        assertEquals(0.0, oneDrinkNow(gone), 0);

        Fixtures.dataManager().saveProfileWeigh(null);
        assertEquals(0.0, oneDrinkNow(mBeer), 0);
        Fixtures.dataManager().saveProfileWeigh("heavy");
        assertEquals(0.0, oneDrinkNow(mBeer), 0);
        Fixtures.profile("male", "80", "ES").saveProfileGender(null);
        assertEquals(0.0, oneDrinkNow(mBeer), 0);
    }

    /**
     * The codes seen: -3 before the looper has delivered the ready message, -1 with no data
     * source, -2 with a source that was never opened, and 0 once ready.
     */
    @Test
    public void drinkOperationsFailUntilReady() {
        Fixtures.profile("male", "80", "ES");
        long now = System.currentTimeMillis();
        // the data manager reports ready only through the looper
        assertEquals(-3, new BacCalculator(RuntimeEnvironment.getApplication(), null, mSource).reportDrink(mBeer, now));
        assertEquals(-1, new BacCalculator(RuntimeEnvironment.getApplication(), null).reportDrink(mBeer, now));
        DrinkDataSource closed = new DrinkDataSource(RuntimeEnvironment.getApplication());
        assertEquals(-2, new BacCalculator(RuntimeEnvironment.getApplication(), null, closed).cleanOldDrinks(now));
        BacCalculator ready = readyCalculator();
        assertEquals(0, ready.reportDrink(mBeer, now));
    }
}
