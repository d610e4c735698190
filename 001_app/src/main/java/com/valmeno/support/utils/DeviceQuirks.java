package com.valmeno.support.utils;

import android.os.Build;

/**
 * Platform behaviours that need a work-around.
 */
public final class DeviceQuirks {
    private DeviceQuirks() {
    }

    /**
     * From Android 10 MediaStore keeps the size and image dimensions it recorded when an entry
     * was created, so bytes written later through the entry's URI leave them stale.
     */
    public static boolean hasMediaStoreQuirk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Below Android 10 a file written straight to storage is not scanned into MediaStore.
     */
    public static boolean hasMediaScanQuirk() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
