/*
 * One shared SQLiteOpenHelper for the app database, built on the application context so the static
 * instance holds no activity. onCreate makes two tables: country names with their codes, and user
 * rows with uid, two INTEGER time columns and an image path. Version 1 has no upgrade steps.
 */
package com.app.viscards.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper of the app database "viscards". The first run replaces its file with the copy from the
 * assets (DatabaseOperation.copyDbFromAsset), which has the same tables.
 */
public class AppDb extends SQLiteOpenHelper
{
    private static final String DB_NAME = "viscards";
    private static final int DB_VERSION = 1;
    private static AppDb instance = null;

    private AppDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized, so two threads can't each create an instance.
     */
    public static synchronized AppDb getInstance(Context context) {
        if (instance == null)
            instance = new AppDb(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE country_code_tbl (country_name TEXT, country_code TEXT)");
        db.execSQL("CREATE TABLE user_tbl (uid TEXT, _creted_d INTEGER, _lastmodify_d INTEGER, image_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        close();
    }
}
