/*
 * Persists the tab list and selected index in two files: a Parcel-marshalled Bundle as the primary
 * copy and a JSON mirror with one tab per line. save writes both, storing tabs under tab_N keys
 * plus a cur index, and adds a final INDEX line to the JSON. load reads the bundle first and turns
 * to the JSON only when the bundle is missing, unreadable or yields no tabs. Both paths drop
 * unusable entries, shift the selected index so it still points at the same tab, then clamp it
 * into range.
 */
package app.tabs.session;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import app.AppFiles;
import browser.tab.BundleTab;
import browser.tab.Tab;
import core.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTabStore implements TabStore {
    public final File bundleFile;
    public final File jsonFile;

    public FileTabStore(AppFiles db) {
        bundleFile = db.getTabBundleFile();
        jsonFile = db.getTabJsonFile();

        // Creating the parent directories here lets the later file writes succeed on first use.
        FileUtils.ensureDirectory(bundleFile.getParentFile());
        FileUtils.ensureDirectory(jsonFile.getParentFile());
    }

    // Loads the stored tab list or returns an empty TabState when no usable data exists.
    @Override
    public TabState load() {
        TabState state = new TabState();

        Bundle bundle = null;
        if (bundleFile.exists() && (bundle = readBundle()) != null && !bundle.isEmpty()) {
            int current = bundle.getInt("cur", 0);

            // Only keys made of tab_ and digits are collected; keys is sized to the whole bundle,
            // which also holds cur, so ind counts the real entries.
            final Iterator<String> iterator = bundle.keySet().iterator();
            final int[] keys = new int[bundle.size()];
            int ind = 0;
            while (iterator.hasNext()) {
                String string = iterator.next();
                if (string.startsWith("tab_")) {
                    string = string.substring(4);
                    if (TextUtils.isDigitsOnly(string)) {
                        keys[ind++] = Integer.parseInt(string);
                    }
                }
            }

            final int[] indices = Arrays.copyOf(keys, ind);

            // Numeric sorting keeps tab_10 after tab_2, which a string sort would not.
            Arrays.sort(indices);

            List<Tab> tabs = new ArrayList<>();
            for (int i = 0; i < ind; i++) {
                final int key = indices[i];
                final Bundle val = bundle.getBundle("tab_" + key);
                // A key whose value is not a Bundle is skipped, and the selection moves down when
                // the gap lies before it: keys 0, 1, 2 with cur 2 and tab_1 unusable give two tabs
                // and index 1.
                if (val == null) {
                    if (i < current) {
                        current--;
                    }
                } else {
                    tabs.add(new BundleTab(val));
                }
            }
            // No tabs falls through to the JSON file instead of returning.
            if (!tabs.isEmpty()) {
                state.setTabs(tabs);
                state.setIndex(Math.min(tabs.size() - 1, Math.max(current, 0)));

                return state;
            }
        }

        List<JSONObject> objects;
        if (jsonFile.exists() && (objects = readJsonLines()) != null && !objects.isEmpty()) {
            List<Tab> tabs = new ArrayList<>();

            // Reads the index from the extra line, then imports the URL/title rows.
            int index = -1;

            int ind = objects.size();
            // The INDEX record is expected on the last line; without it index stays -1 and is
            // later clamped to 0.
            JSONObject item = objects.get(ind - 1);
            if (item.has("INDEX")) {
                index = item.optInt("INDEX", -1);
                ind--;
            }

            Tab tab;
            for (int i = 0; i < ind; i++) {
                if ((tab = entryOf(objects.get(i))) == null) {
                    // Rows without a URL are dropped, shifting the index as the bundle path does.
                    if (i < index) index--;
                } else {
                    tabs.add(tab);
                }
            }

            // A file holding only the INDEX line yields an empty state.
            if (tabs.isEmpty()) {
                return state;
            }

            state.setTabs(tabs);
            state.setIndex(Math.min(tabs.size() - 1, Math.max(index, 0)));
            return state;
        }

        return state;
    }

    @Override
    public boolean exists() {
        return bundleFile.exists() || jsonFile.exists();
    }

    // Saves the current tab list and selected tab index, returning false on write failures.
    @Override
    public boolean save(TabState state) {
        if (state == null || state.isEmpty()) {
            // Saving nothing deletes both files rather than writing empty ones.
            return clearFiles();
        }

        JSONObject object;
        List<JSONObject> objects = new ArrayList<>();
        Bundle bundle = new Bundle();

        int ind = state.getIndex();
        // The JSON lines skip URL-less tabs that the bundle keeps, so the mirror counts its own
        // index.
        int jsonInd = ind;
        int count = 0;
        Bundle tab;
        // bundleOf returns null only for a non-BundleTab without a URL; such a tab is left out of
        // both files, and both indices drop when it comes before the selection. Example: tabs [no
        // URL, B, C] with index 2 save B as tab_0 and C as tab_1 with cur 1.
        for (Tab btb : state.getTabs()) {
            if ((tab = bundleOf(btb)) == null) {
                if (count < ind) {
                    ind--;
                }
                if (objects.size() < jsonInd) {
                    jsonInd--;
                }
                continue;
            }

            // Keys are renumbered from 0 over kept tabs only, so load sees contiguous keys.
            bundle.putBundle("tab_" + (count++), tab);
            if ((object = jsonOf(btb)) != null) {
                objects.add(object);
            } else if (objects.size() < jsonInd) {
                jsonInd--;
            }
        }

        if (count == 0) {
            return clearFiles();
        }

        ind = Math.min(count - 1, Math.max(0, ind));

        bundle.putInt("cur", ind);

        boolean to = writeBundle(bundle);

        try {
            object = new JSONObject();
            object.put("INDEX", Math.min(objects.size() - 1, Math.max(0, jsonInd)));
            objects.add(object);
        } catch (Exception e) {
            Logger.error(e);
        }

        // The non-short-circuit | makes the JSON mirror get written even when the bundle write
        // succeeded; the result is true if either file was written.
        return (to | writeJsonLines(objects));
    }

    /**
     * A BundleTab contributes the Bundle its getBundle returns; any other tab is reduced to its
     * URL under the URL key.
     */
    public final Bundle bundleOf(final Tab tab) {
        if (tab == null) return null;

        if (tab instanceof BundleTab) {
            return ((BundleTab) tab).getBundle();
        }

        final String url = tab.getUrl();
        Bundle bundle = null;
        if (url != null && !url.isEmpty()) {
            bundle = new Bundle();
            bundle.putString("URL", url);
        }
        return bundle;
    }

    /**
     * The title comes only from a BundleTab; other tabs are stored with the URL alone.
     */
    public final JSONObject jsonOf(final Tab tab) {
        if (tab == null) return null;

        final String url = tab.getUrl();
        String title = null;
        if (url == null || url.isEmpty()) return null;

        if (tab instanceof BundleTab) {
            title = ((BundleTab) tab).getTitle();
        }

        try {
            JSONObject object = new JSONObject();
            object.put("URL", url);
            if (title != null && !title.isEmpty()) {
                object.put("TITLE", title);
            }
            return object;
        } catch (JSONException e) {
            Logger.error(e);
            return null;
        }
    }

    public final Tab entryOf(final JSONObject value) {
        if (value == null) return null;
        // optString gives an empty string for a missing key, so missing and empty URLs are both
        // rejected.
        final String url = value.optString("URL");
        if (url.isEmpty()) return null;
        final String title = value.optString("TITLE");
        final Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        if (!title.isEmpty()) {
            bundle.putString("TITLE", title);
        }

        return new BundleTab(bundle);
    }

    // Parses the binary Bundle storage file into a Bundle.
    public final Bundle readBundle() {
        if (!bundleFile.exists()) return null;
        Bundle bundle = null;
        try (FileInputStream fin = new FileInputStream(bundleFile)) {
            final Parcel parcel;
            byte[] data;
            final int size;
            parcel = Parcel.obtain();
            // The whole file is read into one array sized from the channel, in a single read call.
            fin.read((data = new byte[(size = (int) fin.getChannel().size())]), 0, size);
            parcel.unmarshall(data, 0, size);
            // Rewinds after unmarshall so readBundle starts from the first byte.
            parcel.setDataPosition(0);
            if ((bundle = parcel.readBundle(ClassLoader.getSystemClassLoader())) != null) {
                // Copying into itself makes the bundle unparcel its contents.
                bundle.putAll(bundle);
            }
            parcel.recycle();
        } catch (IOException e) {
            Logger.warn(e);
            return null;
        } catch (NullPointerException e) {
            Logger.warn(e);
            return null;
        } catch (RuntimeException e) {
            Logger.warn(e);
            return null;
        }
        return bundle;
    }

    // Reads one JSON object per line.
    public final List<JSONObject> readJsonLines() {
        if (!jsonFile.exists()) return null;
        List<JSONObject> objects = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {

            objects = new ArrayList<>();

            String content;

            // Blank lines are skipped; one malformed line makes the whole read return null.
            while ((content = reader.readLine()) != null) {
                if (!content.isEmpty()) objects.add(new JSONObject(content));
            }
        } catch (IOException e) {
            Logger.warn(e);
            return null;
        } catch (NullPointerException e) {
            Logger.warn(e);
            return null;
        } catch (JSONException e) {
            Logger.warn(e);
            return null;
        }
        return objects;
    }

    public boolean clearFiles() {
        // Both deletes are attempted; the result is true when nothing existed or every existing
        // file was removed.
        boolean success = true;
        if (bundleFile.exists()) {
            success &= bundleFile.delete();
        }

        if (jsonFile.exists()) {
            success &= jsonFile.delete();
        }

        return success;
    }

    // Writes the binary tab bundle.
    public final boolean writeBundle(final Bundle bundle) {
        try (FileOutputStream fout = new FileOutputStream(bundleFile)) {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            fout.write(parcel.marshall());
            fout.flush();
            parcel.recycle();
        } catch (IOException e) {
            Logger.warn(e);
            return false;
        }
        return true;
    }

    // Writes the line-delimited JSON mirror file.
    public final boolean writeJsonLines(final List<JSONObject> objects) {
        // An empty list returns false without touching the existing file.
        if (objects == null || objects.isEmpty()) return false;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(jsonFile))) {

            for (JSONObject object : objects) {
                writer.write(object.toString());
                writer.newLine();
            }

        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
        return true;
    }
}
