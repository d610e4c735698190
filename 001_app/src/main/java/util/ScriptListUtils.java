/*
 * Turns stored multi-line rule text into lists and maps. parseList splits on newlines, trims each
 * line and drops blank ones; mergeLists joins two such texts in order; parseMap splits each line
 * into key and value.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rule strings of a stored script: one entry a line, a resource line being
 * "name url".
 */
public final class ScriptListUtils {
    private ScriptListUtils() {
    }

    public static List<String> parseList(String text) {
        // Null or empty text gives null, while text of only blank lines gives an empty list;
        // mergeLists skips the null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                list.add(line.trim());
            }
        }
        return list;
    }

    public static List<String> mergeLists(String first, String second) {
        List<String> list = new ArrayList<>();
        for (String text : new String[]{first, second}) {
            List<String> part = parseList(text);
            if (part != null) {
                list.addAll(part);
            }
        }
        return list;
    }

    public static Map<String, String> parseMap(String text) {
        List<String> lines = parseList(text);
        if (lines == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : lines) {
            // Limit 2 splits at the first whitespace run only, so "css a b" gives key "css" and
            // value "a b". A one-word line is dropped, and a repeated key keeps its first position
            // with the last value.
            String[] parts = line.split("\\s+", 2);
            if (parts.length == 2) {
                map.put(parts[0], parts[1]);
            }
        }
        return map;
    }
}
