/*
 * Stores MenuItem records in an SQLite table named settings and reads them back. createTable
 * builds the schema for a new database, and upgradeTable adds the same table when upgrading from
 * version 8 or earlier. Every operation fetches the database from the held DatabaseHolder.
 * toContentValues and readSetting convert between a MenuItem and the table's eight columns in both
 * directions. Read methods catch query errors and return an empty list or null, while saveAll runs
 * its whole batch inside one transaction.
 */
package app.settings2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHolder;
import logging.Logger;

public class SettingDao implements SettingDataSource {
    /**
     * The database is fetched from this holder on every call; no SQLiteDatabase reference is kept
     * between operations.
     */
    public final DatabaseHolder dbProvider;

    public SettingDao(DatabaseHolder provider) {
        this.dbProvider = provider;
    }

    public static void createTable(SQLiteDatabase database) {
        // Numeric columns default to 0, so rows inserted without flag, type or timestamps store 0
        // in them.
        database.execSQL("CREATE TABLE settings(id INTEGER PRIMARY KEY,title TEXT,content TEXT," +
                "note TEXT,flag INTEGER DEFAULT 0,type INTEGER DEFAULT 0,updated_at INTEGER DEFAULT 0," +
                "created_at INTEGER DEFAULT 0)");
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases at version 8 or lower get the table with the same column layout as
        // createTable; for higher old versions nothing runs.
        if (oldVersion <= 8) {
            //新建settings表
            database.execSQL("CREATE TABLE settings(id INTEGER PRIMARY KEY,title TEXT,content TEXT," +
                    "note TEXT,flag INTEGER DEFAULT 0,type INTEGER DEFAULT 0,updated_at INTEGER DEFAULT 0," +
                    "created_at INTEGER DEFAULT 0)");
        }
    }

    /**
     * Returns true only when at least one row was removed, so an id with no row gives false. The
     * int id is concatenated into a plain numeric comparison.
     */
    @Override
    public boolean deleteById(int id) {
        return dbProvider.getDatabase().delete("settings", "id = " + id, null) > 0;
    }

    /**
     * toContentValues also writes the item's id when it is positive, so the matched row's id
     * column takes that value; a zero id leaves it unchanged. Returns true only if a row matched.
     */
    @Override
    public boolean updateById(int id, MenuItem item) {
        return dbProvider.getDatabase().update("settings", toContentValues(item), "id = " + id, null) > 0;
    }

    @Override
    public List<MenuItem> listByType(int type) {
        List<MenuItem> models = new ArrayList<>();
        SQLiteDatabase database = dbProvider.getDatabase();
        try (Cursor cursor = database.query("settings", null, "type = " + type, null, null, null, null)) {
            while (cursor.moveToNext()) {
                MenuItem m = readSetting(cursor);
                // readSetting returns null for a row it cannot map, so such rows are dropped
                // instead of failing the whole list.
                if (m != null) models.add(m);
            }
        } catch (Exception e) {
            // The exception is printed and the rows collected so far are returned, which may be
            // none.
            e.printStackTrace();
        }
        return models;
    }

    @Override
    public MenuItem getById(int id) {
        MenuItem model = null;
        // With a limit of 1 the loop runs at most once; with no matching row or an error, model
        // stays null.
        try (Cursor cursor = dbProvider.getDatabase().query("settings", null, "id = " + id, null, null, null, null, "1")) {
            while (cursor.moveToNext()) { //只有一条数据，单循环处理
                model = readSetting(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    @Override
    public List<MenuItem> listAll() {
        List<MenuItem> models = new ArrayList<>();
        SQLiteDatabase database = dbProvider.getDatabase();
        // Same mapping as listByType but without a where clause, so rows of every type are
        // returned.
        try (Cursor cursor = database.query("settings", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                MenuItem m = readSetting(cursor);
                if (m != null) models.add(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    @Override
    public MenuItem findByContent(String s, int type) {
        // A null or empty content returns null without querying.
        if (s == null || s.isEmpty()) return null;
        MenuItem item = null;
        // Type and content are bound as arguments, so the content text needs no escaping; only the
        // first match is read.
        try (Cursor cursor = dbProvider.getDatabase().query("settings", null, "type = ? and content = ?", new String[]{String.valueOf(type), s}, null, null, null, "1")) {
            if (cursor.moveToFirst()) { //只有一条数据
                item = readSetting(cursor);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return item;
    }

    @Override
    public boolean saveAll(List<MenuItem> models) {
        // Only rows actually inserted are counted, so skipped null items and skipped duplicates
        // make the result false even though the transaction commits. Example: three items, one of
        // type 1 already stored, gives count 2 and returns false while the other two are saved.
        int count = 0;
        if (models != null && !models.isEmpty()) {
            SQLiteDatabase database = dbProvider.getDatabase();
            try {
                database.beginTransaction();
                for (MenuItem item : models) {
                    if (item == null) continue;
                    // Resetting the id makes toContentValues omit it, so SQLite assigns a new key
                    // to each inserted row; the caller's objects are changed by this.
                    item.setId(0);
                    // Types 1 and 2: skip when the same type and content is stored, else replace rows with that content
                    if (item.getType() == 1 || item.getType() == 2) {
                        boolean exists = false;
                        try (Cursor cursor = database.query("settings", new String[]{"content"},
                                "type = ? and content = ?", new String[]{String.valueOf(item.getType()), item.getContent()}, null, null, null, "1")) {
                            exists = cursor.moveToFirst();
                        } catch (Exception e) {
                            // On a lookup error exists stays false, so the item goes on to the
                            // delete and insert.
                            Logger.error(e);
                        }

                        if (exists) {
                            continue;
                        }
                        // This delete matches content across every type, not just the item's type,
                        // before the item is inserted.
                        database.delete("settings", "content = ?", new String[]{item.getContent()});
                    }
                    if (database.insert("settings", null, toContentValues(item)) > 0) {
                        count++;
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // setTransactionSuccessful was not reached, so endTransaction rolls back every
                // insert and delete of this batch.
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
            return count == models.size();
        }
        // A null or empty list returns false without opening a transaction.
        return false;
    }

    @Override
    public int insertOne(MenuItem item) {
        // Returns the new row id narrowed to int, or -1 when SQLiteDatabase.insert fails; a null
        // item returns 0 without touching the database.
        if (item == null) return 0;
        ContentValues cv = toContentValues(item);
        return (int) dbProvider.getDatabase().insert("settings", null, cv);
    }

    public final ContentValues toContentValues(MenuItem model) {
        ContentValues cv = new ContentValues();
        // A null model yields empty values rather than an exception.
        if (model == null) return cv;
        // The id is written only when positive, so inserting an item with id 0 lets SQLite choose
        // the key.
        if (model.getId() > 0) cv.put("id", model.getId());
        cv.put("title", model.getTitle());
        cv.put("content", model.getContent());
        cv.put("note", model.getNote());
        cv.put("flag", model.getFlag());
        cv.put("type", model.getType());
        cv.put("updated_at", model.getUpdatedAt());
        cv.put("created_at", model.getCreatedAt());
        return cv;
    }

    /**
     * 将cursor中的数据读取为一个实体
     *
     * @param cursor Cursor
     * @return MenuItem
     */
    public final MenuItem readSetting(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) return null;
        try {
            MenuItem model = new MenuItem();
            model.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            model.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            model.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            model.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            model.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow("flag")));
            model.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            model.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
            model.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
            return model;
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
