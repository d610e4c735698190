/*
 * Clears browsing data in steps chosen by a bitmask in which 1, 2, 4, 8, 16, 32 and 64 each switch
 * on one step. applyFlags runs the steps saved as automatic flags, and chooseLimit only edits
 * those flags. chooseFlags shows the same multi-choice list for a manual clear, and done runs the
 * chosen steps at once and saves them as the manual flags. Both dialogs map row i to bit
 * rowBits[i] in the order 1, 2, 4, 64, 8, 16, 32, so the fourth row is bit 64. The manual and
 * automatic masks are stored apart, so editing one never changes the other.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.data.PresetStore;
import dialog.DialogBuilder;
import app.history.HistoryStore;
import app.model.Article;
import app.resources.ArrayIds;
import app.resources.ResourceIds;
import app.script.SettingsStore;
import prefs.AppPrefs;
import prefs.AppSettings;
import com.valmeno.support.utils.Toasts;

public abstract class ActionDispatcher {
    /**
     * Each bit acts on its own, so any mix of steps can run in one call. A null settingsStore or
     * presets only skips the part that uses it.
     */
    public static void applyFlags(Context context, AppPrefs appPrefs, SettingsStore settingsStore, PresetStore presets, HistoryStore thumbnails) {
        int limit = appPrefs.getAutoClearFlags();
        // Flag 1 is also applied when the last run is five days old or more.
        if (((limit & 1) != 0) || (System.currentTimeMillis() - appPrefs.getLastCacheClearTime() >= 5L * DateUtils.DAY_IN_MILLIS)) {
            CertificateFormatter.clearCache(context);
            CertificateFormatter.clearCacheFiles(context);
            // Resetting the stamp restarts the five-day window, so the age rule fires at most once
            // per five days when bit 1 is off.
            appPrefs.updateCacheClearTime();
            if (settingsStore != null) {
                settingsStore.onCacheCleared();
            }
        }
        if ((limit&2) != 0) {
            CertificateFormatter.clearHistory(context);
        }
        if ((limit&4) != 0) {
            CertificateFormatter.clearCookies(context);
        }
        if (((limit & 0x40) != 0) && (presets != null)) {
           // Bit 64 clears presets on a background task, so it may still be running when this
           // method returns.
           UiUtils.runAsync(()-> presets.clear());
        }
        if ((limit&8) != 0) {
            CertificateFormatter.clearWebStorage();
        }
        if ((limit&16) != 0) {
            CertificateFormatter.clearFormData(context);
        }
        if ((limit&32) != 0) {
            CertificateFormatter.clearSiteData(context);
            // Bit 32 also drops the stored entries keyed by the history items.
            removeEntries(context, thumbnails);
        }
    }

    /**
     * Gathers the key of every history item into a set, so duplicate keys collapse, and removes
     * those keys from the store CoverResolver gives for this context. It returns without work on a
     * null store or a null or empty list.
     */
    public static void removeEntries(Context context, HistoryStore thumbnails) {
        if (thumbnails == null) {
            return;
        }
        List list = thumbnails.getAll();
        if (list == null || list.isEmpty()) {
            return;
        }
        Set keys = new HashSet();
        for (Article thumbnail : (List<Article>) list) {
            keys.add(thumbnail.getKey());
        }
        CoverResolver.removeKeys(CoverResolver.getStore(context), keys);
    }

    /**
     * Rows start checked from the saved manual flags. OK hands the checked rows to done, and
     * cancel leaves both the data and the flags as they were.
     */
    public static void chooseFlags(Context context, AppPrefs appPrefs, SettingsStore settingsStore, PresetStore presets, HistoryStore thumbnails) {
        int i;
        int[] rowBits = {1, 2, 4, 64, 8, 16, 32};
        int[] checkedRows = new int[7];
        int flags = appPrefs.getClearFlags();
        int checkedCount = 0;
        // Turns the mask into row indices, for example flags 65 (1 + 64) gives checkedRows {0, 3},
        // and copyOf trims the array to those two entries.
        for (i = 0; i < 7; ++i) {
            if ((flags&rowBits[i]) == 0) {
                continue;
            }
            checkedRows[checkedCount++] = i;
        }
        DialogBuilder.with(context).setTitle(ResourceIds.l2).setMultiChoiceItems(ArrayIds.b, Arrays.copyOf(checkedRows, checkedCount)).setPositiveButton(android.R.string.ok, (view, selection) -> {
            done(selection.checkedItems, rowBits, context, settingsStore, thumbnails, presets, appPrefs);
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Adds up the bits of the checked rows, for example rows {0, 3} give 1 + 64 = 65. Addition
     * gives the same result as OR only while each index appears once, because every row has a
     * distinct bit.
     */
    private static void done(int[] selectedItems, int[] options, Context context, SettingsStore settingsStore, HistoryStore thumbnails, PresetStore presets, AppPrefs appPrefs) {
        int flags = 0;
        if (selectedItems != null && selectedItems.length > 0) {
            int value = 0;
            for (int option : selectedItems) {
                value += options[option];
            }
            int actionCount = 0;
            if ((value & 1) != 0) {
                CertificateFormatter.clearCache(context);
                CertificateFormatter.clearCacheFiles(context);
                appPrefs.updateCacheClearTime();
                if (settingsStore != null) {
                    settingsStore.onCacheCleared();
                }
                ++actionCount;
            }
            if ((value&2) != 0) {
                CertificateFormatter.clearHistory(context);
                ++actionCount;
            }
            if ((value&4) != 0) {
                CertificateFormatter.clearCookies(context);
                // Only the manual path marks settings dirty after clearing cookies. applyFlags
                // does not do this.
                AppSettings.getInstance().setDirty(true);
                ++actionCount;
            }
            if (((value & 0x40) != 0) && (presets != null)) {
                UiUtils.runAsync(()-> presets.clear());
                ++actionCount;
            }
            if ((value&8) != 0) {
                CertificateFormatter.clearWebStorage();
                ++actionCount;
            }
            if ((value&16) != 0) {
                CertificateFormatter.clearFormData(context);
                ++actionCount;
            }
            if ((value&32) != 0) {
                CertificateFormatter.clearSiteData(context);
                removeEntries(context, thumbnails);
                ++actionCount;
            }
            // The toast appears only when at least one step ran. If row 3 is the only choice and
            // presets is null, nothing runs, yet 64 is still saved.
            if (actionCount > 0) {
                Toasts.show(context, ResourceIds.e3);
            }
            flags = value;
        }
        // An empty or null selection saves 0, so the next manual dialog opens with no rows
        // checked.
        appPrefs.setClearFlags(flags);
    }

    /**
     * Uses the same rows and bit order as chooseFlags, but only stores the automatic mask that
     * applyFlags reads, and clears nothing now.
     */
    public static void chooseLimit(Context context, AppPrefs appPrefs) {
        int i;
        int[] allOptions = {1, 2, 4, 64, 8, 16, 32};
        int[] selectedIndices = new int[7];
        int flags = appPrefs.getAutoClearFlags();
        int count = 0;
        for (i = 0; i < 7; ++i) {
            if ((flags&allOptions[i]) == 0) {
                continue;
            }
            selectedIndices[count++] = i;
        }
        DialogBuilder.with(context).setTitle(ResourceIds.m2).setMultiChoiceItems(ArrayIds.b, Arrays.copyOf(selectedIndices, count)).setPositiveButton(android.R.string.ok, (view, selection) -> {
            int newFlags = 0;
            int[] selectedItems = selection.checkedItems;
            if (selectedItems != null) {
                for (int index : selectedItems) {
                    newFlags += allOptions[index];
                }
            }
            // Saving 0 turns off every automatic step except the five-day cache rule in
            // applyFlags.
            appPrefs.setAutoClearFlags(newFlags);
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
