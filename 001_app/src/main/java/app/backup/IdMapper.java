/*
 * Rewrites stored ids through an old-to-new mapping, either one at a time or inside
 * comma-separated lists and JSON objects keyed by id. Negative ids pass through unchanged, while
 * zero and unmapped positive ids are dropped.
 */
package app.backup;

import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

public abstract class IdMapper {
    public static Integer mapId(int id, Map<Integer, Integer> mapping) {
        // Example with mapping {5→9}: 5 gives 9, 7 gives null, -2 gives -2 and 0 gives null.
        if (id < 0) return id;
        if (id > 0) return mapping.get(id);
        return null;
    }

    public static String mapIdList(String value, Map<Integer, Integer> mapping) {
        if (value == null || value.isEmpty()) return "";
        // The insertion-ordered set removes duplicates when several old ids map to one new id;
        // "5,x,6" with {5→9, 6→9} gives "9", since non-numeric tokens are skipped.
        final var merged = new LinkedHashSet<Integer>();
        for (var token : value.split(",")) {
            try {
                final var id = Integer.parseInt(token.trim());
                final var result = mapId(id, mapping);
                if (result != null) merged.add(result);
            } catch (NumberFormatException ignored) {
            }
        }
        final var sb = new StringBuilder();
        for (var id : merged) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    public static String mapIdJson(String value, Map<Integer, Integer> mapping) {
        if (value == null || value.isEmpty()) return "";
        try {
            final var source = new JSONObject(value);
            final var result = new JSONObject();
            for (var it = source.keys(); it.hasNext(); ) {
                final var key = it.next();
                final var id = Integer.parseInt(key);
                final var mapped = mapId(id, mapping);
                // When two keys map to the same new id, the first key seen keeps its value.
                if (mapped != null && !result.has(String.valueOf(mapped))) {
                    result.put(String.valueOf(mapped), source.optString(key, ""));
                }
            }
            return result.toString();
        } catch (Exception ignored) {
        }
        // Any parse failure, including a non-numeric key, returns the input unchanged rather than
        // a partial result.
        return value;
    }
}
