package com.altevel.altevel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the drinks database. The schema and the upgrade policy are DrinkDBContract's; this helper
 * only remembers whether it has just built the drinks table, so DrinkDataSource seeds it once.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "drinks.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * True once this helper has created the table, on a fresh database or by an upgrade or
     * downgrade, which rebuild it empty.
     */
    private boolean mDBJustCreated = false;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DrinkDBContract.onCreate(db);
        mDBJustCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DrinkDBContract.onUpgrade(db, oldVersion, newVersion);
        mDBJustCreated = true;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DrinkDBContract.onDowngrade(db, oldVersion, newVersion);
        mDBJustCreated = true;
    }

    public boolean isDBJustCreated() {
        return mDBJustCreated;
    }
}
