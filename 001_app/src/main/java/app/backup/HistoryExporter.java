/*
 * Writes the history store to history.txt as one JSON object per line, holding title, url and
 * updated_at, and reads such a file back into the store. Export returns a single BackupFile on
 * success. It returns an empty list when the location gives no file, when history is empty, or
 * when writing fails. Restore skips blank, unparseable or url-less lines, then uses the strategy
 * argument to decide whether existing history is cleared before inserting.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import database.HistoryStore;
import history.Article;
import logging.Logger;
import prefs.AppSettings;

public class HistoryExporter implements BackupProvider {
    public final HistoryStore store;

    public HistoryExporter(HistoryStore store) {
        this.store = store;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        final var f = storage.resolve("history.txt");
        if (f == null) return Collections.emptyList();
        final var source = store.getHistory();
        // Returning before the FileWriter opens leaves any earlier history.txt untouched when
        // there is nothing to export.
        if (source.isEmpty()) return Collections.emptyList();
        final var result = new ArrayList<BackupFile>();
        try (final var writer = new BufferedWriter(new FileWriter(f))) {
            for (var item : source) {
                JSONObject obj = new JSONObject();
                obj.put("title", item.getTitle());
                obj.put("url", item.getUrl());
                obj.put("updated_at", item.getUpdatedAt());
                writer.write(obj.toString());
                writer.newLine();
            }
            writer.flush();
            // The file is reported only after every line was written and flushed, so an IO or JSON
            // failure logs and returns an empty list.
            result.add(new BackupFile(f));
        } catch (IOException | JSONException e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        final var f = storage.resolve("history.txt");
        if (f == null || !f.isFile()) return;
        final var source = new ArrayList<Article>();
        try (final var reader = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                try {
                    final var obj = new JSONObject(line);
                    final var item = new Article();
                    item.setTitle(obj.getString("title"));
                    item.setUrl(obj.getString("url"));
                    // A missing updated_at falls back to 0, while a missing title or url makes
                    // getString throw, and that line is logged and dropped.
                    item.setUpdatedAt(obj.optLong("updated_at", 0));
                    if (item.getUrl() != null && !item.getUrl().isEmpty()) {
                        source.add(item);
                    }
                } catch (JSONException e) {
                    Logger.errorf(e, "Failed to parse line: %s", line);
                }
            }
            // Clearing happens only when at least one valid item was read, so a file that yields
            // nothing keeps existing history; any strategy other than 1 inserts without clearing.
            if (!source.isEmpty()) {
                // strategy 1 replaces the existing history
                if (strategy == 1) store.clearHistory();
                store.insertHistory(source);
            }
            // The changed flag is set whenever the file was read without an IO error, even if no
            // item was inserted.
            AppSettings.getInstance().setHistoryChanged(true);
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
