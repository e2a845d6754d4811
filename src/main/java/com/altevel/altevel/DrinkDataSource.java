/*
 * Wraps a writable SQLite database, obtained through DBHelper, to create, read, update and delete
 * drink rows, turning each row into a Drink through cursorToDrink. open() must run before any
 * other call, since every query uses the mDatabase it sets; on a freshly created database it also
 * seeds a fixed set of non-editable drinks. All reads share one projection (mAllColumns) and one
 * ordering, newest _ID first, so getAllDrinks and getAllDrinksCursor list rows in the same order.
 * close() releases the helper and clears the open flag.
 */
package com.altevel.altevel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DrinkDataSource {

    // DB Meta
    private DBHelper mDbHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Tracks only calls to open() and close(); isOpen reports this flag, not the database's own
     * state.
     */
    private boolean mOpen = false;
    private Context mContext;

    /**
     * Projection order must stay _ID, name, alcohol content, size, image, editable to match
     * DrinkDBContract's COLUMN_POSITION_* values, which callers binding the cursor by column index
     * rely on.
     */
    private String[] mAllColumns = {
            DrinkDBContract._ID,
            DrinkDBContract.COLUMN_NAME_DRINK_NAME,
            DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT,
            DrinkDBContract.COLUMN_NAME_DRINK_SIZE,
            DrinkDBContract.COLUMN_NAME_DRINK_IMAGE,
            DrinkDBContract.COLUMN_NAME_DRINK_EDITABLE };

    private static final String TAG = "DrinkDataSource";

    /**
     * Builds the helper only; no database is opened until open().
     */
    public DrinkDataSource(Context context) {
        mDbHelper = new DBHelper(context);
        mContext = context;
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
        mOpen = true;

        // Seeding runs inside open() because createDrink needs mDatabase already set, and the
        // helper is asked whether to seed right after the database is obtained.
        if (mDbHelper.isDBJustCreated()) {
            prepopulateDrinks();
        }
    }

    /**
     * Inserts fourteen drinks as non-editable rows, with alcohol content as a fraction (0.35 for
     * 35%), size as a plain number, and an image path resolved from a drawable. Because reads sort
     * by _ID descending, the last drink inserted here is listed first.
     */
    private void prepopulateDrinks() {
        this.createDrink(
                mContext.getString(R.string.drink_jager_name),
                0.35, 44.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_shot3_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_craft_beer),
                0.04, 300.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_beer1_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_white_wine),
                0.1, 150.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_wine3_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_margarita),
                0.30, 150.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_cocktail1_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_screwdriver),
                0.13, 250.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_glass3_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_cuba_libre),
                0.12, 250.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_glass4_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_mojito),
                0.11, 250.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_cocktail1_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_vodka_coktail),
                0.05, 300.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_bottle3_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_whisky),
                0.45, 100.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_glass3_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_tequila),
                0.40, 44.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_shot2_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_rum),
                0.37, 44.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_shot4_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_aguardiente),
                0.32, 44.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_shot1_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_red_wine),
                0.12, 200.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_wine1_48dp, mContext),
                false);
        this.createDrink(
                mContext.getString(R.string.drink_beer),
                0.04, 330.0,
                AltevelApplication.getDrawablePath(R.drawable.bt_dr_bottle1_48dp, mContext),
                false);
    }

    public void close() {
        mDbHelper.close();
        mOpen = false;
    }

    /**
     * Shorthand for drinks a user adds: editable defaults to true.
     */
    public Drink createDrink(
            String drinkName, double alcoholContent, double drinkSize, String drinkImagePath) {
        return createDrink(drinkName, alcoholContent, drinkSize, drinkImagePath, true);
    }

    public Drink createDrink(
            String drinkName, double alcoholContent, double drinkSize, String drinkImagePath,
            boolean editable) {
        ContentValues values = new ContentValues();
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_NAME, drinkName);
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT, alcoholContent);
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_SIZE, drinkSize);
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_IMAGE, drinkImagePath);
        // The boolean is stored in the INTEGER column as 1 or 0, which cursorToDrink reads back
        // with != 0.
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_EDITABLE, editable);
        long insertId = mDatabase.insert(DrinkDBContract.TABLE_NAME, null, values);
        // Reads the inserted row back by its new rowid so the returned Drink carries the
        // database-assigned id; for example, an insert returning 15 gives a query with _id = 15.
        Cursor cursor = mDatabase.query(
                DrinkDBContract.TABLE_NAME,
                mAllColumns, DrinkDBContract._ID
                        + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Drink newDrink = cursorToDrink(cursor);
        cursor.close();
        return newDrink;
    }

    /**
     * Writes every field of the Drink onto the row that matches its id, passing the id as a bound
     * argument.
     */
    public int updateDrink(Drink drink) {
        long drinkId = drink.getId();
        Log.d(TAG, "Drink updated with id: " + drinkId);
        ContentValues values = new ContentValues();
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_NAME, drink.getName());
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT, drink.getAlcoholContent());
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_SIZE, drink.getSize());
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_IMAGE, drink.getImage());
        values.put(DrinkDBContract.COLUMN_NAME_DRINK_EDITABLE, drink.isEditable());

        String selection = DrinkDBContract._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(drinkId) };

        int count = mDatabase.update(
                DrinkDBContract.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        Log.d(TAG, "Drink deleted with id: " + drinkId);
        return (count != 0) ? -1 : 0;
    }

    public void deleteDrink(Drink drink) {
        long drinkId = drink.getId();
        Log.d(TAG, "Drink deleted with id: " + drinkId);
        // The id is a long, so concatenating it gives a numeric where clause such as _id = 7.
        mDatabase.delete(DrinkDBContract.TABLE_NAME, DrinkDBContract._ID
                + " = " + drinkId, null);
    }

    public List<Drink> getAllDrinks() {
        List<Drink> drinks = new ArrayList<Drink>();

        Cursor cursor = getAllDrinksCursor();

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drink drink = cursorToDrink(cursor);
            drinks.add(drink);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return drinks;
    }

    /**
     * Runs a linear scan over every row, converting each to a Drink until the id matches; returns
     * null when no row has that id.
     */
    public Drink getDrink(long drinkId) {
        Drink requestedDrink = null;
        Cursor cursor = getAllDrinksCursor();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drink drink = cursorToDrink(cursor);
            if (drink.getId() == drinkId) {
                requestedDrink = drink;
                break;
            }
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return requestedDrink;
    }

    /**
     * The caller owns the returned cursor and must close it; rows come newest id first.
     */
    public Cursor getAllDrinksCursor() {
        return mDatabase.query(
                DrinkDBContract.TABLE_NAME,
                mAllColumns, null, null, null, null,
                DrinkDBContract._ID + " DESC");
    }

    /**
     * Looks each column up by name, so it works with any cursor that includes all six columns,
     * whatever their order.
     */
    private Drink cursorToDrink(Cursor cursor) {
        Drink drink = new Drink();
        drink.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DrinkDBContract._ID)));
        drink.setName(cursor.getString(
                cursor.getColumnIndexOrThrow(DrinkDBContract.COLUMN_NAME_DRINK_NAME)));
        drink.setAlcoholContent(cursor.getDouble(
                cursor.getColumnIndexOrThrow(DrinkDBContract.COLUMN_NAME_DRINK_ALCOHOL_CONTENT)));
        drink.setSize(cursor.getDouble(
                cursor.getColumnIndexOrThrow(DrinkDBContract.COLUMN_NAME_DRINK_SIZE)));
        drink.setImage(cursor.getString(
                cursor.getColumnIndexOrThrow(DrinkDBContract.COLUMN_NAME_DRINK_IMAGE)));
        drink.setEditable(
                cursor.getInt(cursor.getColumnIndexOrThrow(DrinkDBContract.COLUMN_NAME_DRINK_EDITABLE)) != 0);
        return drink;
    }

    public boolean isOpen() {
        return mOpen;
    }

}
