/*
 * Tests how DataManager stores the drinks history in shared preferences as a string set, one
 * newline-separated entry per drink. storeRawHistory writes entries directly to the same
 * preferences file and key, bypassing DataManager, so the reader can be fed malformed data.
 */
package com.altevel.altevel;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own data manager and empty
     * result lists.
     */
    private final DataManager mDataManager = Fixtures.dataManager();
    private final List<Long> mIds = new ArrayList<>();
    private final List<Long> mTimes = new ArrayList<>();

    private void storeRawHistory(String... entries) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.altevel.altevel.DATA_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putStringSet("drinksHistory", new HashSet<>(java.util.Arrays.asList(entries))).commit();
    }

    @Test
    public void historyKeepsTheLastTenDrinks() {
        List<Long> ids = new ArrayList<>(), times = new ArrayList<>();
        // Twelve drinks with ids 1 to 12 at times 1000 to 12000 ms.
        for (long i = 1; i <= 12; i++) {
            ids.add(i);
            times.add(1000 * i);
        }
        assertEquals(0, mDataManager.saveDrinksHistory(ids, times, times));
        assertEquals(0, mDataManager.getDrinksHistory(mIds, mTimes));
        // A string set has no order, so the ids are sorted before checking. Ten remain and the
        // smallest is 3, meaning ids 1 and 2, the earliest, were dropped.
        Collections.sort(mIds);
        assertEquals(10, mIds.size());
        assertEquals(3L, (long) mIds.get(0));
    }

    @Test
    public void corruptHistoryIsAReadError() {
        // An entry whose third field isn't a number is a read error, and so is an entry with a
        // single field.
        storeRawHistory("4\n1000\nlater");
        assertEquals(DataManager.ERROR_READ, mDataManager.getDrinksHistory(mIds, mTimes));
        storeRawHistory("4");
        assertEquals(DataManager.ERROR_READ, mDataManager.getDrinksHistory(mIds, mTimes));
    }

    @Test
    public void olderTwoFieldEntryEndsTheReadWithoutError() {
        // A two-field entry stops the read with success and adds nothing to the lists.
        storeRawHistory("4\n1000");
        assertEquals(0, mDataManager.getDrinksHistory(mIds, mTimes));
        assertEquals(0, mIds.size());
    }
}
