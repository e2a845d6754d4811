/*
 * Robolectric tests of the drinks editor. They create, update, copy and delete drinks through the
 * list and its editor fragment, and check the validation toasts and built-in drink protection.
 * They also cover editor state surviving recreation, input filters, one-time seeding and the oz/ml
 * conversion for US profiles. Results are checked both on screen and by reading the database back
 * through a fresh DrinkDataSource.
 */
package com.altevel.altevel;

import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditDrinksTest {

    private CalcEditDrinksActivity mActivity;

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.editDrinksListView);
    }

    /** Opens the list row at position (0 is "add new") in the editor. */
    private void open(int position) {
        // The header row at position 0 is clicked with id -1 and every other row with its position
        // as id; no row view is passed.
        list().performItemClick(null, position, position == 0 ? -1 : position);
        Fixtures.idle();
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    /**
     * Clicks the finish button, drains the looper, and returns the latest toast as the outcome of
     * the save.
     */
    private String save() {
        mActivity.findViewById(R.id.editDrinkFinishButton).performClick();
        Fixtures.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void startEditor() {
        Fixtures.profile("female", "60", "ES");
        mActivity = Robolectric.buildActivity(CalcEditDrinksActivity.class).setup().get();
        Fixtures.idle();
    }

    private boolean editorOpen() {
        // The editor is open only while an EditDrinkFragment sits in the edit layout of the
        // framework fragment manager.
        return mActivity.getFragmentManager().findFragmentById(R.id.editDrinksLayout) instanceof EditDrinkFragment;
    }

    /** The oldest stored drink of that name. */
    private static Drink stored(String name) {
        // Returns the last match in getAllDrinks order, or null when no row has that name.
        DrinkDataSource source = new DrinkDataSource(RuntimeEnvironment.getApplication());
        source.open();
        Drink found = null;
        for (Drink drink : source.getAllDrinks()) {
            if (drink.getName().equals(name)) found = drink;
        }
        return found;
    }

    @Test
    public void createUpdateCopyAndDeleteDrinks() {
        Fixtures.profile("female", "60", "ES");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        // Reaches the editor through the calculator's menu and starts it with the intent the menu
        // item sent.
        shadowOf(calc).clickMenuItem(R.id.actionEditDrinks);
        mActivity = Robolectric.buildActivity(CalcEditDrinksActivity.class,
                shadowOf(calc).getNextStartedActivity()).setup().get();
        Fixtures.idle();
        // One "add new" header row plus the 14 seeded drinks.
        assertEquals(1 + 14, list().getAdapter().getCount());

        open(0);
        assertEquals(View.GONE, mActivity.findViewById(R.id.editDrinkDeleteButton).getVisibility());
        field(R.id.editDrinkNameEditText).setText("House punch");
        // Content is typed as a percentage and stored as a fraction: 12 becomes 0.12.
        field(R.id.editDrinkContentEditText).setText("12");
        field(R.id.editDrinkSizeEditText).setText("250");
        ((Spinner) mActivity.findViewById(R.id.drinkImageSpinner)).setSelection(1);
        Fixtures.idle();
        assertEquals("New drink created", save());
        assertEquals(1 + 15, list().getAdapter().getCount());
        Drink punch = stored("House punch");
        assertEquals(0.12, punch.getAlcoholContent(), 1e-9);
        assertEquals(250, punch.getSize(), 1e-9);
        // Only the image's file name after the last '/' is compared; spinner position 1 gives the
        // bottle image.
        assertEquals("bt_dr_bottle1_48dp", punch.getImage().substring(punch.getImage().lastIndexOf('/') + 1));

        // newest first: House punch is row 1, Beer row 2
        open(1);
        // The delete button shows only for a user drink; for Beer, a built-in drink, it stays
        // hidden.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.editDrinkDeleteButton).getVisibility());
        field(R.id.editDrinkSizeEditText).setText("300");
        assertEquals("Drink updated", save());
        assertEquals(300, stored("House punch").getSize(), 1e-9);

        open(2);
        assertEquals(View.GONE, mActivity.findViewById(R.id.editDrinkDeleteButton).getVisibility());
        field(R.id.editDrinkContentEditText).setText("5");
        // Saving a changed built-in drink adds a copy as a new row, and the original Beer keeps
        // its 0.04.
        assertEquals("Built-in drinks can't be changed: a copy has been created", save());
        assertEquals(1 + 16, list().getAdapter().getCount());
        assertEquals(0.04, stored("Beer").getAlcoholContent(), 1e-9);

        // Reopening without edits saves nothing, and an empty name is refused while the editor
        // stays open; back then returns to the list.
        open(2);
        assertEquals("No changes to save", save());
        open(2);
        field(R.id.editDrinkNameEditText).setText("");
        assertEquals("The drink needs a name", save());
        assertEquals(true, editorOpen());
        mActivity.onBackPressed();
        Fixtures.idle();
        assertEquals(false, editorOpen());

        // the copy is now row 1 and House punch row 2
        open(2);
        // Deleting asks for confirmation; only the positive button removes the row and closes the
        // editor.
        mActivity.findViewById(R.id.editDrinkDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals("Drink deleted", ShadowToast.getTextOfLatestToast());
        assertNull(stored("House punch"));
        assertEquals(false, editorOpen());
    }

    @Test
    public void builtInDrinkIsNotDeleted() {
        startEditor();
        open(1);
        // The click is refused with a toast even though the button is hidden, and Beer stays
        // stored.
        mActivity.findViewById(R.id.editDrinkDeleteButton).performClick();
        assertEquals("Built-in drinks can't be deleted", ShadowToast.getTextOfLatestToast());
        assertNotNull(stored("Beer"));
        // the home button closes the editor first, as back does
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        Fixtures.idle();
        assertEquals(false, editorOpen());
    }

    @Test
    public void emptyContentOrSizeKeepsTheEditorOpen() {
        startEditor();
        open(0);
        field(R.id.editDrinkNameEditText).setText("House punch");
        field(R.id.editDrinkSizeEditText).setText("250");
        // A missing content and a missing size give the same toast; the editor stays open and
        // nothing is stored.
        assertEquals("The drink needs an alcohol content and a size", save());
        field(R.id.editDrinkContentEditText).setText("12");
        field(R.id.editDrinkSizeEditText).setText("");
        assertEquals("The drink needs an alcohol content and a size", save());
        assertEquals(true, editorOpen());
        assertNull(stored("House punch"));
    }

    @Test
    public void openEditorSurvivesRecreationAndTheListClosesItsCursor() {
        Fixtures.profile("female", "60", "ES");
        ActivityController<CalcEditDrinksActivity> controller =
                Robolectric.buildActivity(CalcEditDrinksActivity.class).setup();
        mActivity = controller.get();
        Fixtures.idle();
        // The list's cursor adapter sits inside a HeaderViewListAdapter because of the "add new"
        // row, so it is unwrapped to reach the cursor.
        Cursor listCursor = ((CursorAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter()).getCursor();
        open(1);
        // Opening the editor closes the list's cursor.
        assertTrue(listCursor.isClosed());
        field(R.id.editDrinkContentEditText).setText("5");

        // After recreation the editor fragment is back with the unsaved "5" still in its field,
        // and back shows the 15 rows again.
        mActivity = controller.recreate().get();
        Fixtures.idle();
        assertEquals(true, editorOpen());
        assertEquals("5", field(R.id.editDrinkContentEditText).getText().toString());
        mActivity.onBackPressed();
        Fixtures.idle();
        assertEquals(false, editorOpen());
        assertEquals(1 + 14, list().getAdapter().getCount());
    }

    @Test
    public void fieldsRefuseOutOfRangeValues() {
        startEditor();
        open(0);
        EditText content = field(R.id.editDrinkContentEditText);
        EditText size = field(R.id.editDrinkSizeEditText);
        // Appending 0 to 45 would make 450 and is refused, so the text stays 45. Inserting '-'
        // before 250 leaves 0, and the content field is not touched by the size edit.
        content.setText("45");
        content.getText().append("0");
        assertEquals("45", content.getText().toString());
        size.setText("250");
        size.getText().insert(0, "-");
        assertEquals("0", size.getText().toString());
        assertEquals("45", content.getText().toString());
    }

    @Test
    public void builtInDrinksAreSeededOnce() {
        // The first source opens and closes the database. A second open of an existing database
        // does not seed again, so there are still 14 drinks.
        DrinkDataSource first = new DrinkDataSource(RuntimeEnvironment.getApplication());
        first.open();
        first.close();
        DrinkDataSource again = new DrinkDataSource(RuntimeEnvironment.getApplication());
        again.open();
        assertEquals(14, again.getAllDrinks().size());
    }

    @Test
    public void sizesShowInOzAndAreStoredInMl() {
        // The US profile shows sizes in oz at about 29.57 ml per fluid ounce. Beer's 330 ml is
        // about 11.16 oz, shown as 11.2, and an entered 16 oz is stored as about 473.18 ml.
        Fixtures.profile("male", "180", "US");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Fixtures.idle();
        GridView grid = (GridView) calc.findViewById(R.id.gridDrinksView);
        // Beer, 330 ml
        assertEquals("11.2", ((TextView) grid.getChildAt(0).findViewById(R.id.drinkItemSizeView)).getText().toString());

        mActivity = Robolectric.buildActivity(CalcEditDrinksActivity.class).setup().get();
        Fixtures.idle();
        // Child 0 of the list is the "add new" header, so child 1 is the Beer row.
        assertEquals("11.2", ((TextView) list().getChildAt(1).findViewById(R.id.editDrinkItemSizeView)).getText().toString());
        open(1);
        assertEquals("11.2", field(R.id.editDrinkSizeEditText).getText().toString());
        assertEquals("oz", ((TextView) mActivity.findViewById(R.id.editDrinkSizeTailTextView)).getText().toString());
        field(R.id.editDrinkNameEditText).setText("Big beer");
        field(R.id.editDrinkSizeEditText).setText("16");
        save();
        assertEquals(473.17, stored("Big beer").getSize(), 0.01);
    }
}
