package com.valmeno.support.utils;

/**
 * Text helpers.
 */
public final class SortKeys {
    private SortKeys() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The text cut to at most max characters; null stays null.
     */
    public static String truncate(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
