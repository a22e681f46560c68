/*
 * A shared SQLite helper with one table keyed by date. A day's row starts as the negated raw
 * counter at the start of that day, and steps are added to it later, so the counter plus the row
 * gives the day's steps. The row with date -1 holds the last raw counter instead. Readers report a
 * missing row as Integer.MIN_VALUE.
 */
package com.jalrolin.tool.toolsbox.pedometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 每天一行: 当天开始的毫秒数和步数偏移; date为-1的一行保存计步传感器的最后读数
 */
public class StepDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "steps";
    private static final int DB_VERSION = 1;
    /**
     * Day starts are positive milliseconds, so -1 never clashes with a day, and the "date > ?"
     * filters leave this row out.
     */
    private static final long CURRENT_STEPS_DATE = -1;

    /**
     * The tests reset this field by name through reflection, so renaming it breaks them at
     * runtime.
     */
    private static StepDatabase instance;

    private StepDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * One shared instance; after close() it opens its database again when next used.
     */
    public static synchronized StepDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StepDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because date is the primary key, replace() in putSteps overwrites a day's row instead of
        // adding a second one.
        db.execSQL("CREATE TABLE " + DB_NAME + " (date INTEGER PRIMARY KEY, steps INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The day's value, or Integer.MIN_VALUE where the day has no row.
     */
    public int getSteps(long date) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT steps FROM " + DB_NAME + " WHERE date = ?",
                new String[]{String.valueOf(date)})) {
            // MIN_VALUE stands apart from 0 and from negative offsets, which are both valid stored
            // values.
            return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
        }
    }

    /**
     * Stores -offset for the day, so that the raw counter plus the stored value gives the day's
     * steps: counter 5000 with 4800 inserted shows 200.
     */
    public void insertNewDay(long date, int offset) {
        putSteps(date, -offset);
    }

    /**
     * Adds to the value of the latest day's row.
     */
    public void addToLastEntry(int steps) {
        // The latest day is the largest date above -1, which keeps the counter row out; with no
        // day rows nothing is updated. Example: today at -80 plus 100 gives 20.
        getWritableDatabase().execSQL("UPDATE " + DB_NAME + " SET steps = steps + ? WHERE date = "
                + "(SELECT MAX(date) FROM " + DB_NAME + " WHERE date > ?)", new Object[]{steps, CURRENT_STEPS_DATE});
    }

    /**
     * After a reboot the hardware counter starts from 0 again, so a day with a negative value
     * would show negative steps: those rows go.
     */
    public void cleanUpEntries() {
        // The counter row is excluded, so only day rows are removed: a yesterday stored as -500
        // goes, while a day at 30 stays.
        getWritableDatabase().delete(DB_NAME, "steps < 0 AND date > ?", new String[]{String.valueOf(CURRENT_STEPS_DATE)});
    }

    public void saveCurrentSteps(int steps) {
        putSteps(CURRENT_STEPS_DATE, steps);
    }

    /**
     * The last raw counter value, or Integer.MIN_VALUE where none is stored.
     */
    public int getCurrentSteps() {
        return getSteps(CURRENT_STEPS_DATE);
    }

    private void putSteps(long date, int steps) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("steps", steps);
        // replace() inserts the row or overwrites the one with the same date, leaving one row per
        // date.
        getWritableDatabase().replace(DB_NAME, null, values);
    }
}
