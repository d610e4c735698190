package app.settings;

import com.valmeno.wormhole.LegacyBackupFormat;

import java.util.List;
import java.util.Map;

import adblock.FilterStore;
import app.util.BookmarkIo;
import prefs.AppSettings;
import u4.AppDatabase;
import unnamed.BackupEntry;
import unnamed.BackupFavorite;
import unnamed.RulesBackup;

/**
 * Restores a backup in the old text format for General settings' restore row.
 */
public class BackupController {
    /** Bookmarks, favorites and custom ad-block rules; false when the text holds none of them. */
    public static boolean restoreLegacy(AppDatabase database, FilterStore filters, String text) {
        Map<String, Object> map = LegacyBackupFormat.INSTANCE.readJsonMap(text);
        if (map == null) return false;
        List<BackupEntry> bookmarks = map.get("bookmarks") instanceof String
                ? LegacyBackupFormat.INSTANCE.readSubscriptions((String) map.get("bookmarks")) : null;
        if (bookmarks != null && database.importBookmarks(BookmarkIo.split(bookmarks)) > 0) {
            AppSettings.getInstance().setBookmarksChanged(true);
        }
        List<BackupFavorite> favorites = map.get("favorites") instanceof String
                ? LegacyBackupFormat.INSTANCE.readFavorites((String) map.get("favorites")) : null;
        if (favorites != null) database.importFavorites(favorites);
        RulesBackup rules = map.get("adblock") instanceof String
                ? LegacyBackupFormat.INSTANCE.readSubscribedRules((String) map.get("adblock"), true) : null;
        if (rules != null && rules.getCustom() != null) filters.saveRules(rules.getCustom());
        return bookmarks != null || favorites != null || rules != null;
    }
}
