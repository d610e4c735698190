/*
 * Stores closed tabs in one SQLite table through SQLiteOpenHelper, which creates the table on
 * first open. add gives each tab a random id and the current time; every read goes through query,
 * which returns rows newest first.
 */
package tabs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The closed tabs, kept in a small SQLite database: the browser adds each tab it closes, and the
 * closed-tabs screen lists, searches, deletes and clears them.
 */
public class TabRepository extends SQLiteOpenHelper {
    private static final String TABLE = "closed_tabs";
    /**
     * The order here fixes the cursor indices read in query: 0 id, 1 url, 2 title, 3 closed_time.
     */
    private static final String[] COLUMNS = {"id", "url", "title", "closed_time"};

    public TabRepository(Context context) {
        super(context, "closed_tabs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE closed_tabs (id TEXT PRIMARY KEY, url TEXT NOT NULL, title TEXT,"
                + " closed_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public TabItem add(String url, String title) {
        var item = new TabItem(UUID.randomUUID().toString(), url, title, System.currentTimeMillis());
        var values = new ContentValues();
        values.put("id", item.getId());
        values.put("url", url);
        values.put("title", title);
        values.put("closed_time", item.getClosedTime());
        getWritableDatabase().insert(TABLE, null, values);
        return item;
    }

    public TabItem get(String id) {
        var items = query("id = ?", new String[]{id}, null);
        return items.isEmpty() ? null : items.get(0);
    }

    public List<TabItem> getAll() {
        return query(null, null, null);
    }

    /**
     * Tabs whose title or URL contains the query, at most limit of them.
     */
    public List<TabItem> search(String query, int limit) {
        // Backslashes are escaped first so the escapes added for % and _ aren't doubled; "50%_off"
        // becomes "%50\%\_off%", matching those characters literally.
        var like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return query("title LIKE ? ESCAPE '\\' OR url LIKE ? ESCAPE '\\'", new String[]{like, like},
                String.valueOf(limit));
    }

    public boolean delete(String id) {
        // True only when a row with that id existed.
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{id}) > 0;
    }

    public boolean clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
        // Reports true even when the table was already empty.
        return true;
    }

    private List<TabItem> query(String where, String[] args, String limit) {
        var items = new ArrayList<TabItem>();
        // A null limit means no limit; search passes its limit as text, so a limit of 10 yields at
        // most ten rows. The cursor is closed when the loop ends.
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null,
                "closed_time DESC", limit)) {
            while (c.moveToNext()) {
                items.add(new TabItem(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
            }
        }
        return items;
    }
}
