/*
 * Keeps saved logins in memory and mirrors them to a JSON file, with the never-save hosts in a
 * second file beside it. The constructor reads both files once; after that every read works on the
 * in-memory lists, and every change rewrites the matching file whole. Entries are matched to pages
 * by host: a page URL is reduced to its hostname and compared with each entry's group. Methods
 * that read or change the lists are synchronized on the store, and getAll and getHosts return new
 * lists rather than the live ones.
 */
package storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.url.UrlHelper;
import app.util.FileStore;
import logging.Logger;
import repository.AppRepository;

/**
 * The saved logins, kept as a JSON array in one private file, and the hosts the user told never to
 * save for, in a second file beside it. Saving is on while the password switch is on and the
 * page's host is not such a host.
 */
public class PasswordStore {
    private final File file;
    private final File hostsFile;
    private final List<PasswordEntry> entries = new ArrayList<>();
    private final List<String> hosts = new ArrayList<>();
    /**
     * Each flag is set only when its file parsed; until then that file is never written, so a file
     * that failed to read is not overwritten.
     */
    private boolean entriesLoaded;
    private boolean hostsLoaded;

    public PasswordStore(File file) {
        this.file = file;
        this.hostsFile = new File(file.getParentFile(), "password_hosts.json");
        try {
            String text = FileStore.readText(file);
            // Null or empty text is read as an empty array, so a store with no file yet starts
            // with no entries.
            JSONArray array = new JSONArray(text == null || text.isEmpty() ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                PasswordEntry e = new PasswordEntry();
                // The id is required, and an object without one throws and stops loading; the
                // other fields fall back to empty text or zero.
                e.setId(o.getString("id"));
                e.setTitle(o.optString("title"));
                e.setUrl(o.optString("url"));
                e.setUsername(o.optString("username"));
                e.setPassword(o.optString("password"));
                e.setNote(o.optString("note"));
                e.setHost(o.optString("host"));
                e.setCreateTime(o.optLong("create_time"));
                e.setAccessTime(o.optLong("access_time"));
                entries.add(e);
            }
            // Set after the entries parsed but before the hosts are read, so a hosts file that
            // fails to parse still leaves entries saveable.
            entriesLoaded = true;
            String hostText = FileStore.readText(hostsFile);
            JSONArray hostArray = new JSONArray(hostText == null || hostText.isEmpty() ? "[]" : hostText);
            for (int i = 0; i < hostArray.length(); i++) {
                hosts.add(hostArray.getString(i));
            }
            hostsLoaded = true;
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    public synchronized List<PasswordEntry> getAll() {
        return new ArrayList<>(entries);
    }

    public List<PasswordEntry> getEntries() {
        return getAll();
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Entries whose title, URL or user name contains the text, ignoring case.
     */
    public synchronized List<PasswordEntry> search(String text) {
        // The fields are joined with line breaks, so a query without one can't match across two
        // fields: "ab" does not match title "a" with URL "b".
        String q = text.toLowerCase(Locale.ROOT);
        List<PasswordEntry> found = new ArrayList<>();
        for (PasswordEntry e : entries) {
            if ((e.getTitle() + "\n" + e.getUrl() + "\n" + e.getUsername()).toLowerCase(Locale.ROOT).contains(q)) {
                found.add(e);
            }
        }
        return found;
    }

    public synchronized List<PasswordEntry> listForUrl(String url) {
        String host = hostOf(url);
        List<PasswordEntry> found = new ArrayList<>();
        for (PasswordEntry e : entries) {
            // getGroup is never null, and an entry without a saved host is matched by its URL's
            // hostname.
            if (host.equals(e.getGroup())) {
                found.add(e);
            }
        }
        return found;
    }

    public synchronized String findId(String host, String user) {
        for (PasswordEntry e : entries) {
            if (e.getGroup().equals(host) && e.getUsername().equals(user)) {
                return e.getId();
            }
        }
        return null;
    }

    public synchronized PasswordEntry loadEntry(String id) {
        for (PasswordEntry e : entries) {
            if (e.getId().equals(id)) {
                // Returns a copy, so edits reach the store only when passed to update.
                return e.copy();
            }
        }
        return null;
    }

    public PasswordEntry findEntry(String id) {
        return loadEntry(id);
    }

    public synchronized Boolean insert(PasswordEntry entry) {
        // The given object itself is stored, not a copy.
        entries.add(entry);
        return save();
    }

    public synchronized Boolean update(String id, PasswordEntry entry) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId().equals(id)) {
                entries.set(i, entry);
                return save();
            }
        }
        // No entry has that id: nothing is written and the result is false.
        return false;
    }

    public synchronized boolean remove(String id) {
        // save runs only when something was removed, so an unknown id writes nothing.
        return entries.removeIf(e -> e.getId().equals(id)) && save();
    }

    /** Adds the entries under new ids; false when they could not be saved. */
    public synchronized boolean importEntries(List<PasswordEntry> list) {
        for (PasswordEntry e : list) {
            // The passed entries themselves get fresh random ids, so ids carried in the imported
            // data can't clash with stored ones.
            e.setId(UUID.randomUUID().toString());
            entries.add(e);
        }
        return save();
    }

    /**
     * Locked while the app lock is on.
     */
    public boolean isLocked() {
        return AppRepository.authGate().isLocked();
    }

    public synchronized boolean isSaveEnabled(String url) {
        return AppRepository.prefs().getSettings().isEnabled() && !hosts.contains(hostOf(url));
    }

    /**
     * Turning saving off for a URL adds its host to the never-save hosts.
     */
    public void setSaveEnabled(String url, boolean enabled) {
        // The flag is passed as remove: enabling takes the host off the never-save list, disabling
        // puts it on.
        updateHost(url, enabled);
    }

    public synchronized List<String> getHosts() {
        return new ArrayList<>(hosts);
    }

    public synchronized void updateHost(String url, boolean remove) {
        String host = hostOf(url);
        // Removing first means repeated calls to turn saving off for one site add its host only
        // once.
        hosts.remove(host);
        if (!remove) {
            hosts.add(host);
        }
        if (hostsLoaded) {
            FileStore.writeText(hostsFile, new JSONArray(hosts).toString());
        }
    }

    private static String hostOf(String url) {
        return UrlHelper.instance.getHostname(url);
    }

    private boolean save() {
        if (!entriesLoaded) {
            return false;
        }
        JSONArray array = new JSONArray();
        try {
            for (PasswordEntry e : entries) {
                // getTitle and getHost are written, so an entry with a blank title or host is
                // stored with its URL's hostname in those fields.
                array.put(new JSONObject().put("id", e.getId()).put("title", e.getTitle()).put("url", e.getUrl())
                        .put("username", e.getUsername()).put("password", e.getPassword()).put("note", e.getNote())
                        .put("host", e.getHost()).put("create_time", e.getCreateTime())
                        .put("access_time", e.getAccessTime()));
            }
        } catch (JSONException e) {
            Logger.error(e);
            return false;
        }
        // The whole array is rewritten on every change; the result is whatever writeText reports.
        return FileStore.writeText(file, array.toString());
    }
}
