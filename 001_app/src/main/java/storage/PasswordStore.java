package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import repository.AppRepository;

/**
 * The saved logins, and the hosts the user told never to save for, in the app's "passwords"
 * database. Saving is on while the password switch is on and the page's host is not such a host.
 */
public class PasswordStore extends SQLiteOpenHelper {
    private static final String TABLE = "passwords";
    private static final String HOSTS = "hosts";
    private static final String[] COLUMNS = {"id", "host", "url", "username", "password", "create_time", "access_time"};

    public PasswordStore(Context context) {
        super(context, "passwords.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE passwords (id TEXT PRIMARY KEY, host TEXT, url TEXT, username TEXT,"
                + " password TEXT, create_time INTEGER, access_time INTEGER)");
        db.execSQL("CREATE TABLE hosts (host TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<PasswordEntry> getAll() {
        return query(null, null);
    }

    public List<PasswordEntry> getEntries() {
        return getAll();
    }

    public boolean isEmpty() {
        return getAll().isEmpty();
    }

    /**
     * Entries whose host, page URL or user name contains the text.
     */
    public List<PasswordEntry> search(String text) {
        var like = "%" + text + "%";
        return query("host LIKE ? OR url LIKE ? OR username LIKE ?", new String[]{like, like, like});
    }

    public List<PasswordEntry> listForUrl(String url) {
        return query("host = ?", new String[]{hostOf(url)});
    }

    public String findId(String host, String user) {
        var list = query("host = ? AND username = ?", new String[]{host, user});
        return list.isEmpty() ? null : list.get(0).getId();
    }

    public PasswordEntry loadEntry(String id) {
        var list = query("id = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    public PasswordEntry findEntry(String id) {
        return loadEntry(id);
    }

    public Boolean insert(PasswordEntry entry) {
        return getWritableDatabase().insert(TABLE, null, values(entry)) != -1;
    }

    public Boolean update(String id, PasswordEntry entry) {
        return getWritableDatabase().update(TABLE, values(entry), "id = ?", new String[]{id}) > 0;
    }

    /**
     * Inserts all entries or none.
     */
    public boolean importEntries(List<PasswordEntry> entries) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (var entry : entries) {
                if (db.insert(TABLE, null, values(entry)) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean remove(String id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{id}) > 0;
    }

    /**
     * Locked while the app lock is on.
     */
    public boolean isLocked() {
        return AppRepository.authGate().isLocked();
    }

    public boolean isSaveEnabled(String url) {
        if (!AppRepository.prefs().getSettings().isEnabled()) {
            return false;
        }
        try (var c = getReadableDatabase().query(HOSTS, null, "host = ?", new String[]{hostOf(url)}, null, null, null)) {
            return !c.moveToFirst();
        }
    }

    /**
     * Turning saving off for a URL adds its host to the never-save hosts.
     */
    public void setSaveEnabled(String url, boolean enabled) {
        updateHost(url, enabled);
    }

    public List<String> getHosts() {
        var hosts = new ArrayList<String>();
        try (var c = getReadableDatabase().query(HOSTS, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                hosts.add(c.getString(0));
            }
        }
        return hosts;
    }

    public void updateHost(String url, boolean remove) {
        var host = hostOf(url);
        if (remove) {
            getWritableDatabase().delete(HOSTS, "host = ?", new String[]{host});
        } else {
            var values = new ContentValues();
            values.put("host", host);
            getWritableDatabase().insertWithOnConflict(HOSTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static String hostOf(String url) {
        var host = url == null ? null : Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    private List<PasswordEntry> query(String where, String[] args) {
        var list = new ArrayList<PasswordEntry>();
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "host, username")) {
            while (c.moveToNext()) {
                var e = new PasswordEntry();
                e.setId(c.getString(0));
                e.setHost(c.getString(1));
                e.setUrl(c.getString(2));
                e.setUsername(c.getString(3));
                e.setPassword(c.getString(4));
                e.setCreateTime(c.getLong(5));
                e.setAccessTime(c.getLong(6));
                list.add(e);
            }
        }
        return list;
    }

    private static ContentValues values(PasswordEntry e) {
        var v = new ContentValues();
        v.put("id", e.getId());
        v.put("host", e.getHost());
        v.put("url", e.getUrl());
        v.put("username", e.getUsername());
        v.put("password", e.getPassword());
        v.put("create_time", e.getCreateTime());
        v.put("access_time", e.getAccessTime());
        return v;
    }
}
