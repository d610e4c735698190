/*
 * Opens one SQLite file at schema VERSION. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is lower, and both only hand the database to SettingDao.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.settings2.SettingDao;

/**
 * The app's SQLite database; each store creates and upgrades its own tables here.
 */
public class DatabaseHolder extends SQLiteOpenHelper {
    public static final String NAME = "browser.db";
    /**
     * Raising this number makes the next open call onUpgrade with the old and new versions.
     */
    public static final int VERSION = 9;

    public DatabaseHolder(Context context) {
        super(context, NAME, null, VERSION);
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SettingDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SettingDao.upgradeTable(db, oldVersion, newVersion);
    }
}
