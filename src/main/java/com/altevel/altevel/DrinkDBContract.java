/*
 * Defines the drinks table layout as SQL text and column constants, and gives static create,
 * upgrade and downgrade hooks that run that SQL on a database passed in. Upgrade and downgrade
 * both drop the table and rebuild it empty, so stored rows do not survive a version change.
 */
package com.altevel.altevel;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * DrinkDBContract is the schema definition of the drinks table.
 */
public final class DrinkDBContract implements BaseColumns {

    /**
     * These fragments are concatenated into SQL_CREATE_DRINKS, and each type string carries its
     * own leading space, giving for example "name TEXT,alcohol_content REAL".
     */
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String INT_TYPE = " INTEGER";
    private static final String TAG = "DrinkDBContract";


    // Table meta
    public static final String TABLE_NAME = "drinks";

    // Columns meta
    public static final String COLUMN_NAME_DRINK_NAME = "name";
    public static final String COLUMN_NAME_DRINK_ALCOHOL_CONTENT = "alcohol_content";
    public static final String COLUMN_NAME_DRINK_SIZE = "size";
    public static final String COLUMN_NAME_DRINK_IMAGE = "image";
    public static final String COLUMN_NAME_DRINK_EDITABLE = "editable";

    /**
     * Positions count from 0 at _ID and match both the column order in SQL_CREATE_DRINKS and the
     * projection DrinkDataSource queries with. Reordering either one breaks the cursor binding
     * that switches on these values.
     */
    public static final int COLUMN_POSITION_DRINK_NAME = 1;
    public static final int COLUMN_POSITION_DRINK_ALCOHOL_CONTENT = 2;
    public static final int COLUMN_POSITION_DRINK_SIZE = 3;
    public static final int COLUMN_POSITION_DRINK_IMAGE = 4;
    public static final int COLUMN_POSITION_DRINK_EDITABLE = 5;


    // SQL commands to create and delete the table.
    public static final String SQL_CREATE_DRINKS =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + INT_TYPE + " PRIMARY KEY," +
                    COLUMN_NAME_DRINK_NAME + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DRINK_ALCOHOL_CONTENT + REAL_TYPE + COMMA_SEP +
                    COLUMN_NAME_DRINK_SIZE + REAL_TYPE + COMMA_SEP +
                    COLUMN_NAME_DRINK_IMAGE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DRINK_EDITABLE + INT_TYPE +
                    " )";

    /**
     * IF EXISTS lets the upgrade path run even when the table is absent.
     */
    public static final String SQL_DELETE_DRINKS =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate");
        database.execSQL(SQL_CREATE_DRINKS);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        Log.d(TAG, "onUpgrade");

        db.execSQL(SQL_DELETE_DRINKS);
        onCreate(db);
    }

    public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade");
        // Reuses the drop-and-create path, so a downgrade also empties the table.
        onUpgrade(db, oldVersion, newVersion);
    }

}
