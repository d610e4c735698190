package app.util;

import app.url.UrlHelper;

import androidx.core.util.Pair;

/**
 * v://scheme URL 构造与判断工具。
 * 集中处理 v://blocker/、v://error/、v://tabs/、v://search/ 等内部地址。
 */
public abstract class UrlScheme {

    // ======== Blocker ========

    private static final String PREFIX_BLOCKER = "v://blocker/jump?url=";

    public static String makeBlockerUrl(String realUrl) {
        // Encoding keeps the target's own '?' and '&' from being read as parameters of the blocker
        // address.
        return PREFIX_BLOCKER + UrlCodec.encode(realUrl);
    }

    public static boolean isBlockerUrl(String url) {
        return startsWithIgnoreCase(url, PREFIX_BLOCKER);
    }

    public static String decodeBlockerUrl(String url) {
        // Non-blocker input is returned unchanged, so callers can pass any URL.
        if (!isBlockerUrl(url)) return url;
        return UrlCodec.decode(url.substring(PREFIX_BLOCKER.length()));
    }

    // ======== Error ========

    private static final String PREFIX_ERROR = "v://error/jump?url=";

    public static String wrapErrorUrl(String url) {
        UrlHelper helper = UrlHelper.instance;
        if (helper.isHttpOrHttps(url) || helper.isFileUrl(url) || helper.isDataUrl(url)) {
            return PREFIX_ERROR + UrlCodec.encode(url);
        }
        return url;
    }

    public static boolean isErrorUrl(String url) {
        return startsWithIgnoreCase(url, PREFIX_ERROR);
    }

    public static String decodeErrorUrl(String url) {
        if (!isErrorUrl(url)) return url;
        int ampIdx = url.indexOf('&', PREFIX_ERROR.length());
        int end = ampIdx > 0 ? ampIdx : url.length();
        return UrlCodec.decode(url.substring(PREFIX_ERROR.length(), end));
    }

    // ======== Search ========

    public static boolean isSearchUrl(String url) {
        return matchesPath(url, "v://search");
    }

    // ======== Downloader ========

    public static boolean isDownloaderUrl(String url) {
        return matchesPath(url, "v://downloader");
    }

    // ======== Scanner ========

    public static boolean isScannerUrl(String url) {
        return matchesPath(url, "v://scanner");
    }

    // ======== Read Aloud ========

    public static boolean isReadAloudUrl(String url) {
        return matchesPath(url, "v://readaloud");
    }

    // ======== Skins ========

    public static boolean isSkinsUrl(String url) {
        return matchesPath(url, "v://skins");
    }

    // ======== History tab (v://history) ========

    public static boolean isHistoryUrl(String url) {
        return matchesPath(url, "v://history");
    }

    // ======== History URL prefix (history://) ========

    private static final String PREFIX_HISTORY_URL = "history://";

    public static boolean isHistoryPrefixUrl(String url) {
        // This is a plain prefix test, with no '?' or '/' requirement.
        return startsWithIgnoreCase(url, PREFIX_HISTORY_URL);
    }

    // ======== Bookmarks ========

    private static final String PREFIX_BOOKMARKS = "v://bookmarks";

    public static boolean isBookmarksUrl(String url) {
        return matchesPath(url, "v://bookmarks");
    }

    public static String makeBookmarksUrl(String folderId) {
        if (folderId == null || folderId.isEmpty()) {
            // With no folder ID, the bookmarks root address is returned.
            return PREFIX_BOOKMARKS;
        }
        // The folder ID is appended unencoded. Only the folder name goes through UrlCodec.
        return PREFIX_BOOKMARKS + "/?folder=" + folderId;
    }

    public static String makeBookmarksFolderUrl(String folderId, String folderName) {
        if (folderId == null || folderId.isEmpty()) {
            return PREFIX_BOOKMARKS;
        }
        if (folderName == null || folderName.isEmpty()) {
            // With no name, the result is the same as makeBookmarksUrl.
            return makeBookmarksUrl(folderId);
        }
        return PREFIX_BOOKMARKS + "/?folder=" + folderId + "&folderName=" + UrlCodec.encode(folderName);
    }

    /** 从 v://bookmarks/?folder=xxx[&folderName=yyy] 中提取文件夹 ID */
    public static String extractFolderId(String url) {
        if (!isBookmarksUrl(url)) return null;
        String marker = "?folder=";
        int idx = url.indexOf(marker);
        if (idx < 0) return null;
        int start = idx + marker.length();
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    public static Pair parseBookmarkFolder(String url) {
        String id = extractFolderId(url);
        // A Pair of two nulls is returned instead of null, so callers can read the first element
        // without a null check on the pair.
        if (id == null || id.isEmpty()) return Pair.create(null, null);
        String marker = "&folderName=";
        int idx = url.indexOf(marker);
        if (idx < 0) return Pair.create(id, null);
        int start = idx + marker.length();
        int end = url.indexOf('&', start);
        // The name runs to the next '&' or the end of the string, and is then decoded.
        String name = UrlCodec.decode(end < 0 ? url.substring(start) : url.substring(start, end));
        return Pair.create(id, name);
    }

    // ======== Tabs ========

    private static final String PREFIX_TABS = "v://tabs";

    /** 构建标签恢复 URL：v://tabs/restore?ids=a,b,c&selected=x */
    public static String makeTabsRestoreUrl(String[] ids, String selectedId) {
        if (ids == null || ids.length == 0) {
            return PREFIX_TABS;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX_TABS).append("/restore?ids=");
        boolean hasValid = false;
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            if (hasValid) sb.append(',');
            sb.append(id);
            hasValid = true;
        }
        if (!hasValid) {
            return PREFIX_TABS;
        }
        if (selectedId != null && !selectedId.isEmpty()) {
            sb.append("&selected=").append(selectedId);
        }
        return sb.toString();
    }

    public static boolean isInternalUrl(String url) {
        return startsWithIgnoreCase(url, "v://");
    }

    public static boolean isTabsUrl(String url) {
        return startsWithIgnoreCase(url, "v://tabs");
    }

    public static boolean isFolderUrl(String url) {
        return startsWithIgnoreCase(url, "folder://");
    }

    /** 从 v://tabs/restore?ids=a,b,c&selected=x 中解析标签 ID 列表与选中项 */
    public static Pair parseRestoreTabs(String url) {
        if (!isTabsUrl(url)) return null;
        String marker = "/restore?ids=";
        int idx = url.indexOf(marker);
        if (idx < 0) return null;
        int idsStart = idx + marker.length();
        // A missing "&selected=" makes the IDs run to the end and the second element null. An
        // empty ID segment splits into a one-element array holding "".
        int selIdx = url.indexOf("&selected=");
        if (selIdx < 0) {
            String[] ids = url.substring(idsStart).split(",");
            return Pair.create(ids, null);
        }
        String[] ids = url.substring(idsStart, selIdx).split(",");
        String selected = url.substring(selIdx + "&selected=".length());
        return Pair.create(ids, selected);
    }

    // ======== 搜索关键词 ========

    public static String extractSearchQuery(String url) {
        if (!isSearchUrl(url)) return null;
        return UrlHelper.instance.getQueryParam(url, "q=", true);
    }

    // ======== 工具 ========

    /** A bookmark's URL as a link: given a scheme and an encoded host (UrlHelper.normalizeUrl) when it is one. */
    public static String normalize(String url) {
        String normalized = UrlHelper.instance.normalizeUrl(url, null);
        // An empty normalisation result means the input was not recognised, so the original string
        // is kept.
        return normalized.isEmpty() ? url : normalized;
    }

    /** 精确匹配或 scheme 后紧跟 "?" 或 "/"（如 v://search?q=xxx 或 v://search/xxx） */
    public static boolean matchesPath(String url, String prefix) {
        if (!startsWithIgnoreCase(url, prefix)) return false;
        // A length at or below the prefix's means an exact match, because the prefix test already
        // ensured the URL is at least as long.
        return url.length() <= prefix.length()
            || url.charAt(prefix.length()) == '?'
            || url.charAt(prefix.length()) == '/';
    }

    public static boolean startsWithIgnoreCase(String url, String prefix) {
        // A null URL is always false. The length check keeps substring from going out of bounds.
        return url != null
            && url.length() >= prefix.length()
            && prefix.equalsIgnoreCase(url.substring(0, prefix.length()));
    }
}
