/*
 * Stores user scripts and their per-script variables in a SQLite database, and caches the files
 * that scripts require under an app files directory. Query methods map rows into ScriptContent or
 * ScriptMeta objects through readScript and readScriptInfo, and writes pass through
 * buildScriptValues, which merges the meta and content values. Variables are linked by the
 * script_id text rather than the row id, so updateScript moves them when a script's key changes.
 * getResourceFile turns a URL into a cached file: ensureResource and verify download, getState
 * checks, and cleanUp with removeStaleResources deletes files no stored script lists. Most query
 * methods print exceptions and return null or the rows read so far instead of throwing.
 */
package app.script;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.userscript.ContentRule;
import app.userscript.ScriptContent;
import app.userscript.ScriptMatchRules;
import app.userscript.ScriptMeta;
import app.userscript.ScriptPattern;
import app.util.ResourceNames;
import core.util.FileUtils;
import logging.Logger;

public class LocalScriptStore extends SQLiteOpenHelper implements ScriptDataSource, SettingsStore {
    /**
     * Prefix passed as the first argument of every debug line this class logs.
     */
    public static final String TAG = "b";
    /**
     * Projection for readScriptInfo; any column it reads must be listed here, since
     * getColumnIndexOrThrow would throw and make the row read as null.
     */
    public static final String[] SCRIPT_INFO_COLUMNS = new String[]{"_id", "name", "version", "enabled", "icon_url", "homepage_url", "support_url", "download_url", "last_updated_at", "created_at"};
    /**
     * Projection for readScript, kept in step with the columns it reads for the same reason as the
     * meta projection above.
     */
    public static final String[] SCRIPT_COLUMNS = new String[]{"_id", "script_id", "content", "matches", "exclude_matches", "includes", "excludes", "run_at", "requires", "resources", "grant", "flags", "enabled", "user_overrides"};
    /**
     * Absolute path of the resource cache, left null when the directory could not be created;
     * getResourceFile then returns null and removeStaleResources returns false.
     */
    public String resourceDir = null;

    /**
     * Opens database "monkey" at schema version 3 and prepares the resource folder, falling back
     * to internal storage when external files storage is unavailable.
     */
    public LocalScriptStore(Context context) {
        super(context, "monkey", null, 3);
        File externalFilesDir = context.getExternalFilesDir("gm");
        if (externalFilesDir == null) {
            externalFilesDir = new File(context.getFilesDir(), "gm");
        }
        File resourceDirFile = new File(externalFilesDir, "resources");
        // Either an existing folder or a successful mkdirs sets resourceDir; on failure the cache
        // is simply disabled.
        if (resourceDirFile.exists() || resourceDirFile.mkdirs()) {
            this.resourceDir = resourceDirFile.getAbsolutePath();
            Logger.debug("%s: %s", TAG, "resource directory: " + this.resourceDir);
        }
        Logger.debug("%s: %s", TAG, "local script data source construct");
    }

    /**
     * A null or missing file counts as deleted and returns true. For a directory, children go
     * first because File.delete cannot remove a non-empty directory, and the walk stops at the
     * first child that fails, leaving the rest in place.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error; that case is treated as an empty directory
            // and the delete is attempted anyway.
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("%s: %s", TAG, "local script data source on create");
        // The create statement already contains grant and user_overrides, so fresh installs never
        // run onUpgrade.
        db.execSQL("CREATE TABLE scripts (_id INTEGER PRIMARY KEY, script_id TEXT NOT NULL, name TEXT, version TEXT, content TEXT NOT NULL, matches TEXT, exclude_matches TEXT, includes TEXT, excludes TEXT, run_at INTEGER DEFAULT 0, requires TEXT, resources TEXT, enabled INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, grant INTEGER DEFAULT 0, icon_url TEXT, homepage_url TEXT, support_url TEXT, download_url TEXT, user_overrides TEXT, last_updated_at INTEGER DEFAULT 0, created_at INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE variables (_id INTEGER PRIMARY KEY, script_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("%s: %s", TAG, "local script data source on upgrade");
        // Steps are cumulative: a database at version 1 runs both blocks and one at version 2 runs
        // only the second, bringing each up to the schema in onCreate.
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE scripts ADD COLUMN grant INTEGER;");
            // Existing rows receive a fixed grant value, because the added column starts out null
            // for them.
            db.execSQL("UPDATE scripts SET grant = " + String.valueOf(268435455));
        }
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE scripts ADD COLUMN user_overrides TEXT;");
        }
    }

    @Override
    public int addScript(ContentRule contentRule) {
        Logger.debug("%s: %s", TAG, "add script: " + contentRule);
        if (contentRule == null) {
            return 0;
        }
        ContentValues values = buildScriptValues(contentRule);
        return (int) getWritableDatabase().insert("scripts", null, values);
    }

    @Override
    public boolean updateScript(int scriptDbId, ContentRule contentRule) {
        if (scriptDbId <= 0 || contentRule == null) {
            return false;
        }
        ContentValues values = buildScriptValues(contentRule);
        String uuid;
        String oldUuid;

        // Dropped so the stored creation time survives the update.
        values.remove("created_at");
        // With no source supplied, user_overrides is left out of the update so the stored
        // overrides are kept instead of being overwritten with null.
        if (contentRule.getScriptContent() == null || contentRule.getScriptContent().getSource() == null) {
            values.remove("user_overrides");
            if (contentRule.getScriptContent() != null) {
                contentRule.getScriptContent().setSource(getUserOverridesJson(scriptDbId));
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        // The script_id lookup, the row update and the variable move commit together; any return
        // before setTransactionSuccessful rolls back.
        db.beginTransaction();
        try {
            Cursor cursor = db.query("scripts", new String[]{"script_id"}, "_id = ?", new String[]{String.valueOf(scriptDbId)}, null, null, null);
            try {
                if (!cursor.moveToFirst()) {
                    return false;
                }
                // Old key captured before the update, because the update may change script_id.
                oldUuid = cursor.getString(0);
            } finally {
                cursor.close();
            }

            if (db.update("scripts", values, "_id = " + scriptDbId, null) <= 0) {
                return false;
            }

            // variables follow the script when its script_id changes; existing ones of the new id win
            uuid = contentRule.getScriptId();
            if (!oldUuid.equals(uuid)) {
                // Rows under the new key whose names also exist under the old key are deleted
                // first, and then the old rows are renamed. Example: old key has x=1, new key has
                // x=2 and y=3; afterwards the new key holds x=1 and y=3.
                db.delete("variables", "script_id = ? AND name IN (SELECT name FROM variables WHERE script_id = ?)", new String[]{uuid, oldUuid});
                ContentValues v = new ContentValues();
                v.put("script_id", uuid);
                db.update("variables", v, "script_id = ?", new String[]{oldUuid});
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteScript(int scriptDbId) {
        if (scriptDbId <= 0) {
            return false;
        }
        return getWritableDatabase().delete("scripts", "_id = " + scriptDbId, null) > 0;
    }

    @Override
    public ScriptContent getScript(int scriptDbId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The large cursor window must be installed before the first move so that a long
            // content column fits.
            Cursor cursor = db.query("scripts", SCRIPT_COLUMNS, "_id = " + scriptDbId, null, null, null, "LENGTH(content) ASC");
            try {
                configureCursorWindow(cursor);
                if (cursor.moveToNext()) {
                    return readScript(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List getAllScripts() {
        List scripts = new ArrayList<>();
        String[] columns = SCRIPT_COLUMNS;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query("scripts", columns, null, null, null, null, "LENGTH(content) ASC");
            try {
                configureCursorWindow(cursor);
                while (cursor.moveToNext()) {
                    ScriptContent script = readScript(cursor);
                    if (script == null) {
                        continue;
                    }
                    Logger.debug("%s: %s", TAG, "query db for: " + script.getScriptId());
                    scripts.add(script);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scripts;
    }

    /**
     * Maps one row of the script projection into a ScriptContent, with column grant stored as
     * state and user_overrides as source. Returns null for a null or closed cursor or any read
     * error.
     */
    public final ScriptContent readScript(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            ScriptContent script = new ScriptContent();
            script.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            script.setScriptId(cursor.getString(cursor.getColumnIndexOrThrow("script_id")));
            script.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            script.setMatches(cursor.getString(cursor.getColumnIndexOrThrow("matches")));
            script.setExcludeMatches(cursor.getString(cursor.getColumnIndexOrThrow("exclude_matches")));
            script.setIncludes(cursor.getString(cursor.getColumnIndexOrThrow("includes")));
            script.setExcludes(cursor.getString(cursor.getColumnIndexOrThrow("excludes")));
            script.setRunAt(cursor.getInt(cursor.getColumnIndexOrThrow("run_at")));
            script.setRequires(cursor.getString(cursor.getColumnIndexOrThrow("requires")));
            script.setResources(cursor.getString(cursor.getColumnIndexOrThrow("resources")));
            // Only a stored 1 counts as enabled; 0, null or any other number reads as disabled.
            script.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
            script.setState(cursor.getInt(cursor.getColumnIndexOrThrow("grant")));
            script.setFlags(cursor.getInt(cursor.getColumnIndexOrThrow("flags")));
            script.setSource(cursor.getString(cursor.getColumnIndexOrThrow("user_overrides")));
            return script;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List getAllScriptInfos() {
        List<ScriptMeta> infos = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query("scripts", SCRIPT_INFO_COLUMNS, null, null, null, null, "created_at DESC");
            try {
                while (cursor.moveToNext()) {
                    ScriptMeta info = readScriptInfo(cursor);
                    if (info == null) {
                        continue;
                    }
                    infos.add(info);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    @Override
    public ScriptMeta getScriptInfo(int scriptDbId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("scripts", SCRIPT_INFO_COLUMNS, "_id = " + scriptDbId, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return readScriptInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ScriptMeta findScriptInfo(String scriptUuid, String downloadUrl) {
        if ((scriptUuid == null || scriptUuid.isEmpty()) && (downloadUrl == null || downloadUrl.isEmpty())) {
            return null;
        }
        String selection;
        String[] selectionArgs;
        if (scriptUuid != null && !scriptUuid.isEmpty()) {
            if (downloadUrl != null && !downloadUrl.isEmpty()) {
                selection = "script_id = ? OR download_url = ?";
                selectionArgs = new String[]{scriptUuid, downloadUrl};
            } else {
                selection = "script_id = ?";
                selectionArgs = new String[]{scriptUuid};
            }
        } else {
            selection = "download_url = ?";
            selectionArgs = new String[]{downloadUrl};
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("scripts", SCRIPT_INFO_COLUMNS, selection, selectionArgs, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return readScriptInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ScriptMeta findScriptInfoByScriptId(String scriptUuid) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("scripts", SCRIPT_INFO_COLUMNS, "script_id = ?", new String[]{scriptUuid}, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return readScriptInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of readScript for SCRIPT_INFO_COLUMNS; timestamps are read as long, and any
     * failure yields null.
     */
    public final ScriptMeta readScriptInfo(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            ScriptMeta info = new ScriptMeta();
            info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            info.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            info.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
            info.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
            info.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("icon_url")));
            info.setHomepageUrl(cursor.getString(cursor.getColumnIndexOrThrow("homepage_url")));
            info.setSupportUrl(cursor.getString(cursor.getColumnIndexOrThrow("support_url")));
            info.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("download_url")));
            info.setLastUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("last_updated_at")));
            info.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getScriptContent(int scriptDbId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("scripts", new String[]{"content"}, "_id = " + scriptDbId, null, null, null, null);
            try {
                configureCursorWindow(cursor);
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ScriptMatchRules getScriptRules(int scriptDbId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Columns are then read by position, so indices 0 to 4 must stay in this projection
            // order.
            Cursor cursor = db.query("scripts", new String[]{"run_at", "matches", "exclude_matches", "includes", "excludes"}, "_id = " + scriptDbId, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    ScriptMatchRules rules = new ScriptMatchRules();
                    rules.setRunAt(cursor.getInt(0));
                    rules.setMatches(cursor.getString(1));
                    rules.setExcludeMatches(cursor.getString(2));
                    rules.setIncludes(cursor.getString(3));
                    rules.setExcludes(cursor.getString(4));
                    return rules;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean setScriptEnabled(int scriptDbId, boolean enabled) {
        Logger.debug("%s: %s", TAG, "set script enabled, script: " + scriptDbId + ", enalbed: " + enabled);
        if (scriptDbId <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("enabled", Integer.valueOf(enabled ? 1 : 0));
        return getWritableDatabase().update("scripts", values, "_id = " + scriptDbId, null) > 0;
    }

    @Override
    public boolean updateUserOverrides(int scriptDbId, ScriptMatchRules overrides) {
        if (scriptDbId <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("user_overrides", ScriptMatchRules.toJson(overrides));
        return getWritableDatabase().update("scripts", values, "_id = " + scriptDbId, null) > 0;
    }

    @Override
    public ScriptMatchRules getUserOverrides(int scriptDbId) {
        String json = getUserOverridesJson(scriptDbId);
        return ScriptMatchRules.fromJson(json);
    }

    /**
     * Raw JSON of user_overrides for one row, or null when the row is missing, the column is empty
     * or the query fails.
     */
    public String getUserOverridesJson(int scriptDbId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("scripts", new String[]{"user_overrides"}, "_id = " + scriptDbId, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setVariable(String scriptUuid, String name, String value) {
        if (scriptUuid == null || scriptUuid.isEmpty() || name == null || name.isEmpty()) {
            return;
        }
        deleteVariable(scriptUuid, name);
        if (value == null || value.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Inside the transaction the delete and insert commit together, so at most one row per
            // key and name remains.
            db.delete("variables", "script_id = ? AND name = ?", new String[]{scriptUuid, name});
            ContentValues values = buildVariableValues(scriptUuid, name, value);
            db.insert("variables", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getVariable(String scriptUuid, String name) {
        if (scriptUuid == null || scriptUuid.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("variables", new String[]{"value"}, "script_id = ? AND name = ?", new String[]{scriptUuid, name}, null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return readVariableValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String[] getVariableNames(String scriptUuid) {
        if (scriptUuid == null || scriptUuid.isEmpty()) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("variables", new String[]{"name"}, "script_id = ?", new String[]{scriptUuid}, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (name != null && !name.isEmpty()) {
                        names.add(name);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean deleteVariable(String scriptUuid, String name) {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete("variables", "script_id = ? AND name = ?", new String[]{scriptUuid, name});
        return count > 0;
    }

    @Override
    public boolean deleteVariables(String scriptUuid) {
        if (scriptUuid == null || scriptUuid.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete("variables", "script_id = ?", new String[]{scriptUuid});
        return count > 0;
    }

    @Override
    public boolean removeStaleResources(Set resourceUrls) {
        if (this.resourceDir == null || this.resourceDir.isEmpty()) {
            return false;
        }
        File dir = new File(this.resourceDir);
        if (resourceUrls == null || resourceUrls.isEmpty()) {
            boolean deleteResult = deleteRecursively(dir);
            dir.mkdirs();
            return deleteResult;
        }

        Set<String> targetNames = new HashSet<>();
        for (Object urlObj : resourceUrls) {
            // URLs are mapped with the same toResourceFileName used by getResourceFile, so names
            // compare equal to the cached files.
            targetNames.add(toResourceFileName((String) urlObj));
        }

        File[] children = dir.listFiles();
        // An empty or unlistable directory returns false here even though nothing needed removing.
        if (children == null || children.length == 0) return false;

        int failCount = 0;
        for (File child : children) {
            if (!targetNames.contains(child.getName())) {
                if (!deleteRecursively(child)) failCount++;
            }
        }
        return failCount == 0;
    }

    // On API 28+ give the cursor an 8 MB window so large script contents fit into one row
    public final void configureCursorWindow(Cursor cursor) {
        // Below API 28, or for cursors that are not windowed, the platform's default window size
        // stays in place.
        if (Build.VERSION.SDK_INT >= 28 && (cursor instanceof AbstractWindowedCursor)) {
            ((AbstractWindowedCursor) cursor).setWindow(new CursorWindow("test", 8388608L));
        }
    }

    /**
     * Returns the cache file for a URL, or null when the cache directory is unset or the URL is
     * null or empty; the file may not exist yet.
     */
    public final File getResourceFile(String url) {
        if (this.resourceDir != null && !this.resourceDir.isEmpty() && url != null && !url.isEmpty()) {
            return new File(this.resourceDir, toResourceFileName(url));
        }
        return null;
    }

    public final String toResourceFileName(String url) {
        return ResourceNames.toFileName(url);
    }

    /**
     * Merges meta values first and content values second; putAll overwrites shared keys, so _id
     * and enabled from ScriptContent win. Example: meta enabled true with content enabled false
     * stores 0. A null part contributes nothing.
     */
    public final ContentValues buildScriptValues(ContentRule contentRule) {
        ContentValues values = new ContentValues();
        if (contentRule == null) {
            return values;
        }
        ScriptMeta scriptInfo = contentRule.getMeta();
        ScriptContent scriptContent = contentRule.getScriptContent();

        values.putAll(buildScriptInfoValues(scriptInfo));
        values.putAll(buildScriptDetailValues(scriptContent));
        return values;
    }

    public final ContentValues buildScriptInfoValues(ScriptMeta scriptInfo) {
        ContentValues values = new ContentValues();
        if (scriptInfo == null) {
            return values;
        }
        // Ids of 0 or below are omitted so that insert lets SQLite assign the row id.
        if (scriptInfo.getId() > 0) {
            values.put("_id", Integer.valueOf(scriptInfo.getId()));
        }
        values.put("name", scriptInfo.getName());
        values.put("version", scriptInfo.getVersion());
        values.put("enabled", Integer.valueOf(scriptInfo.isEnabled() ? 1 : 0));
        values.put("icon_url", scriptInfo.getIconUrl());
        values.put("homepage_url", scriptInfo.getHomepageUrl());
        values.put("support_url", scriptInfo.getSupportUrl());
        values.put("download_url", scriptInfo.getDownloadUrl());
        values.put("last_updated_at", Long.valueOf(scriptInfo.getLastUpdatedAt()));
        values.put("created_at", Long.valueOf(scriptInfo.getCreatedAt()));
        return values;
    }

    public final ContentValues buildScriptDetailValues(ScriptContent scriptContent) {
        ContentValues values = new ContentValues();
        if (scriptContent == null) {
            return values;
        }
        if (scriptContent.getId() > 0) {
            values.put("_id", Integer.valueOf(scriptContent.getId()));
        }
        values.put("script_id", scriptContent.getScriptId());
        // A null content is stored as an empty string because the content column is NOT NULL.
        values.put("content", scriptContent.getContent() == null ? "" : scriptContent.getContent());
        values.put("matches", scriptContent.getMatches());
        values.put("exclude_matches", scriptContent.getExcludeMatches());
        values.put("includes", scriptContent.getIncludes());
        values.put("excludes", scriptContent.getExcludes());
        values.put("run_at", Integer.valueOf(scriptContent.getRunAt()));
        values.put("requires", scriptContent.getRequires());
        values.put("resources", scriptContent.getResources());
        values.put("enabled", Integer.valueOf(scriptContent.isEnabled() ? 1 : 0));
        // The script's state is stored in the grant column, and readScript maps it back the same
        // way.
        values.put("grant", Integer.valueOf(scriptContent.getState()));
        values.put("flags", Integer.valueOf(scriptContent.getFlags()));
        values.put("user_overrides", scriptContent.getSource());
        return values;
    }

    public final ContentValues buildVariableValues(String scriptUuid, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("script_id", scriptUuid);
        values.put("name", name);
        values.put("value", value);
        return values;
    }

    /**
     * Reads the value column of the current row, or null for a closed cursor or a read error.
     */
    public final String readVariableValue(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            return cursor.getString(cursor.getColumnIndexOrThrow("value"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] getResourceBytes(String url) {
        byte[] hint = FileUtils.readBytes(url);
        if (hint.length > 0) {
            return hint;
        }
        return FileUtils.readFileBytes(getResourceFile(url));
    }

    @Override
    public String getResourceText(String url) {
        // A non-null text from FileUtils.readText on the URL wins over the cached file.
        String hint = FileUtils.readText(url);
        if (hint != null) {
            return hint;
        }
        return FileUtils.readFileText(getResourceFile(url));
    }

    @Override
    public String getResourcePath(String url) {
        if (url == null || url.length() < 4 || !"http".equals(url.substring(0, 4).toLowerCase(Locale.ROOT))) {
            return null;
        }
        File file = getResourceFile(url);
        return file == null ? null : file.getAbsolutePath();
    }

    @Override
    public boolean ensureResource(String url) {
        File target = getResourceFile(url);
        if (target == null) {
            return false;
        }
        // a non-empty copy younger than 15 days is reused
        if (target.exists() && target.length() > 0) {
            // 1296000000 ms is 15 days; older or empty files are downloaded again.
            if (target.lastModified() >= System.currentTimeMillis() - 1296000000) {
                Logger.debug("%s: %s", TAG, "resource exists and valid for: " + url);
                return true;
            }
        }
        String str = TAG;
        Logger.debug("%s: %s", str, "download resource: " + url);
        // Downloading into a .tmp sibling and renaming afterwards means the target is never left
        // half-written, and a failed download keeps no partial file.
        File tempFile = new File(target.getParent(), target.getName() + ".tmp");
        boolean downloadSuccess = FileUtils.download(url, tempFile);
        if (downloadSuccess) {
            // The old copy is removed first, because renameTo may fail when the target exists.
            deleteRecursively(target);
            boolean renamed = tempFile.renameTo(target);
            downloadSuccess = renamed;
        } else {
            deleteRecursively(tempFile);
        }
        Logger.debug("%s: %s", str, "download resource: " + url + ", result: " + downloadSuccess);
        return downloadSuccess;
    }

    // Merges flag bit 2 parsed from each stored script into its flags column
    public int migrateFlags(int dbVersion) {
        // Runs only for a stored version below 1, and afterwards returns 1 for the caller to
        // record; higher versions return unchanged.
        if (dbVersion >= 1) return dbVersion;
        
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(
                "scripts",
                new String[]{"_id", "content", "flags", "download_url"},
                null, null, null, null,
                "LENGTH(content) ASC"
            );
            try {
                configureCursorWindow(cursor);
                while (cursor.moveToNext()) {
                    String content = cursor.getString(1);
                    String downloadUrl = cursor.getString(3);
                    // Each stored content is parsed again with its download URL; rows that do not
                    // parse are left as they are.
                    ContentRule contentRule = ContentRule.create(content, downloadUrl);
                    if (contentRule == null) continue;
                    int originalFlags = cursor.getInt(2);
                    int newFlags = contentRule.getScriptContent().getFlags();

                    // Only bit 2 is added and no bit is ever cleared. Example: stored 1 and parsed
                    // 6 give 1 | 2 = 3, which is written; stored 3 and parsed 2 give 3, which is
                    // skipped.
                    int mergedFlags = originalFlags | (newFlags & 2);
                    if (mergedFlags == originalFlags) continue;

                    ContentValues values = new ContentValues();
                    values.put("flags", mergedFlags);
                    // All row updates share the outer transaction and commit together after the
                    // loop.
                    db.update("scripts", values, "_id = ?", new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 1;
    }

    // Script manager: keys, resource checks and clean-up.

    public String getKey(int scriptDbId) {
        // Returns the script_id of the row, or null when no row has that id; try-with-resources
        // closes the cursor, and query errors are not caught here.
        try (Cursor cursor = getReadableDatabase().query("scripts", new String[]{"script_id"}, "_id = ?", new String[]{String.valueOf(scriptDbId)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * 1 (broken) when a @require or @resource of the script is not in the cache, else 0.
     */
    public int getState(int scriptDbId) {
        // URLs are checked with requires first and then resources, and the first one without a
        // cached file returns 1; a null cache path also counts as missing.
        for (String url : resourceUrls(ScriptPattern.fromContent(getScript(scriptDbId)))) {
            File file = getResourceFile(url);
            if (file == null || !file.exists()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Downloads what the script with this key requires; false when the script is missing or a
     * download fails.
     */
    public Boolean verify(String scriptUuid) {
        // A null key returns false before querying.
        ScriptMeta info = scriptUuid == null ? null : findScriptInfoByScriptId(scriptUuid);
        if (info == null) {
            return false;
        }
        boolean ok = true;
        for (String url : resourceUrls(ScriptPattern.fromContent(getScript(info.getId())))) {
            // The non-short-circuit &= keeps downloading the remaining URLs after one fails, while
            // the result still ends up false.
            ok &= ensureResource(url);
        }
        return ok;
    }

    /**
     * Drops cached resources that no stored script uses any more.
     */
    public void cleanUp() {
        // Collects every URL that a stored script references and keeps only those files in the
        // cache.
        Set<String> urls = new HashSet<>();
        List scripts = getAllScripts();
        // An incomplete read keeps every cached resource.
        if (scripts.size() != DatabaseUtils.queryNumEntries(getReadableDatabase(), "scripts")) {
            return;
        }
        for (Object script : scripts) {
            urls.addAll(resourceUrls(ScriptPattern.fromContent((ScriptContent) script)));
        }
        removeStaleResources(urls);
    }

    /**
     * Re-scans all scripts after a change so that files no longer referenced are removed.
     */
    public void onUpdated() {
        cleanUp();
    }

    /**
     * Requires entries are added as they are, followed by the second element of each resources
     * row; a null pattern gives an empty list.
     */
    private static List<String> resourceUrls(ScriptPattern pattern) {
        List<String> urls = new ArrayList<>();
        if (pattern != null && pattern.getRequires() != null) {
            urls.addAll(java.util.Arrays.asList(pattern.getRequires()));
        }
        if (pattern != null && pattern.getResources() != null) {
            for (String[] row : pattern.getResources()) {
                urls.add(row[1]);
            }
        }
        return urls;
    }

    // Built-in scripts (FilterUtils): rows under fixed ids below 0, found by key as script_id.

    public ScriptMeta findScriptByKey(String key) {
        return findScriptInfoByScriptId(key);
    }

    /**
     * False when no row has the id, the read fails or the row is disabled.
     */
    public boolean getFlag(int id) {
        ScriptMeta info = getScriptInfo(id);
        return info != null && info.isEnabled();
    }

    /**
     * False when no script is stored under the id.
     */
    public boolean updateFlag(int id, boolean enabled) {
        // Binds the id as an argument and skips the id check in setScriptEnabled, so rows with ids
        // at or below 0 can be toggled here.
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        return getWritableDatabase().update("scripts", values, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * rule and its meta must be non-null. The meta id is always used as _id, even at or below 0,
     * and CONFLICT_REPLACE replaces any row with that id as a whole, so columns missing from the
     * values fall back to their defaults.
     */
    public void saveScript(ContentRule rule) {
        ContentValues values = buildScriptValues(rule);
        values.put("_id", rule.getMeta().getId());
        getWritableDatabase().insertWithOnConflict("scripts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Clearing the app's cache drops the scripts' downloaded resources too; they are fetched
     * again on the next verify.
     */
    @Override
    public void onCacheCleared() {
        // A null set makes removeStaleResources delete and recreate the whole cache directory.
        removeStaleResources(null);
    }
}
