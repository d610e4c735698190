/*
 * Helpers for building SQLite queries and tuning cursor windows. escapeLikePattern
 * backslash-escapes LIKE wildcards, and buildLikeClause uses it to produce a WHERE fragment with
 * its bound arguments. buildPlaceholders makes a parameter list for IN, and buildUrlVariants
 * expands one URL into alternative spellings for lookup. The window methods split by API level:
 * from API 28 a cursor's own window is replaced, below it the process-wide default is changed by
 * reflection.
 */
package app.util;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.url.UrlHelper;
import androidx.core.util.Pair;

import logging.Logger;

public abstract class QueryUtils {
    public static void setCursorWindowSize(Cursor cursor, int bytesize) {
        // The CursorWindow constructor taking a byte size exists only from API 28, so cursors on
        // older versions keep their window.
        if (Build.VERSION.SDK_INT >= 28 && cursor instanceof AbstractWindowedCursor) {
            CursorWindow win = new CursorWindow("test", bytesize);
            AbstractWindowedCursor ac = (AbstractWindowedCursor) cursor;
            ac.setWindow(win);
        }
    }

    public static void setDefaultWindowSize(int size) {
        if (Build.VERSION.SDK_INT >= 28) {
            // skip, do not change size
            return;
        }
        try {
            // modify default cursor window size
            Field sCursorWindowSize = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            sCursorWindowSize.setAccessible(true);
            // The field is static, so a null receiver is used and windows created afterwards get
            // the new size; any reflection failure is only logged.
            sCursorWindowSize.set(null, size);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static String escapeLikePattern(String query) {
        if (query == null || query.isEmpty()) {
            return null;
        }
        // returns null when nothing needs escaping
        StringBuilder builder = null;
        int len = query.length();
        for (int i = 0; i < len; ) {
            int codepoint = query.codePointAt(i);
            int charCount = Character.charCount(codepoint);

            // The builder is created lazily at the first wildcard with the untouched prefix copied
            // in, so strings without '_' or '%' never allocate one.
            if (codepoint == '_' || codepoint == '%') {
                if (builder == null) {
                    builder = new StringBuilder();
                    builder.append(query.substring(0, i));
                }
                builder.append('\\');
                builder.appendCodePoint(codepoint);
            } else {
                if (builder != null) {
                    builder.appendCodePoint(codepoint);
                }
            }
            i += charCount;
        }
        if (builder == null) {
            return null;
        } else {
            return builder.toString();
        }
    }

    public static Pair<String, String[]> buildLikeClause(String keyword, String type, String url) {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }

        String escaped = escapeLikePattern(keyword);
        String escapedClause = "";
        // The ESCAPE clause is added only when the keyword contained a wildcard, matching the
        // escaped text used in the arguments.
        if (escaped != null) {
            escapedClause = " escape '\\'";
        }
        String[] params;
        String field = type;
        String candidate = keyword;
        if (escaped != null) {
            candidate = escaped;
        }
        String likeSql;
        // A keyword that looks like an http(s) URL is matched only as a prefix of the url column.
        // Anything else is matched after at least one leading character in the url or type column,
        // or as a prefix of the type column. Example: keyword a_b with columns url and title gives
        // three conditions with arguments %_a\_b%, %_a\_b%, a\_b%.
        if (UrlHelper.INSTANCE.isHttpOrHttps(candidate)) {
            likeSql = "%s like ?" + escapedClause;
            likeSql = String.format(likeSql, url);
            String cond = candidate + "%";
            params = new String[]{cond};
        } else {
            likeSql = "%s like ?" + escapedClause + " or %s like ?" + escapedClause + " or %s like ?" + escapedClause;
            likeSql = String.format(likeSql, url, field, field);

            String likeCond1 = "%_" + candidate + "%";
            String likeCond2 = candidate + "%";
            params = new String[]{likeCond1, likeCond1, likeCond2};
        }
        return new Pair<>(likeSql, params);
    }

    public static String buildPlaceholders(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("count can smaller than 0");
        }
        StringBuilder builder = new StringBuilder();
        // Example: count 3 yields (?, ?, ?); a count of zero or less throws.
        builder.append("(?");
        int max = count - 1;
        while (max-- > 0) {
            builder = builder.append(", ?");
        }
        builder = builder.append(")");
        return builder.toString();
    }

    public static String[] buildUrlVariants(String url) {
        if (url == null || url.isEmpty()) {
            throw new NullPointerException("seed can not be null");
        }
        List<String> results = new ArrayList<>();
        results.add(url);

        int endIndex = -1;
        int domainIndex = url.indexOf("://");
        if (domainIndex > 0) {
            endIndex = url.indexOf('/', domainIndex + 3);
        }

        String noEndSlash = null;
        if (domainIndex > 0 && url.charAt(url.length() - 1) == '/' && endIndex == url.length() - 1) {
            noEndSlash = url.substring(0, url.length() - 1);
            results.add(noEndSlash);
        }

        String punyUrl = null;
        // When the host contains an xn-- label it is converted with UrlCodec.toUnicodeHost, and
        // that form, plus its slashless twin if one exists, is added.
        if (domainIndex > 0 && url.indexOf("xn--", domainIndex + 3) > 0) {
            int index = endIndex >= 0 ? endIndex : url.length();
            String domain = url.substring(domainIndex + 3, index);
            domain = UrlCodec.toUnicodeHost(domain);
            punyUrl = url.substring(0, domainIndex + 3) + domain + url.substring(index);
            results.add(punyUrl);
            if (noEndSlash != null) {
                results.add(punyUrl.substring(0, punyUrl.length() - 1));
            }
        }
        // A path containing '%' also gets a copy with the path passed through
        // UrlCodec.decodePercent, for the original host and the converted one; this is skipped
        // when the trailing-slash variant was produced.
        if (endIndex > 0 && noEndSlash == null) {
            String suffix = url.substring(endIndex);
            if (suffix.indexOf('%') >= 0) {
                results.add(url.substring(0, endIndex) + UrlCodec.decodePercent(suffix));
                if (punyUrl != null) {
                    results.add(punyUrl.substring(0, punyUrl.indexOf('/', domainIndex + 3)) + UrlCodec.decodePercent(suffix));
                }
            }
        }
        String[] ret = new String[results.size()];
        int count = results.size();
        for (int i = 0; i < count; i++) {
            ret[i] = results.get(i);
        }
        return ret;
    }
}
