/*
 * Holds app-wide settings read from a PreferenceSource: short-named string values, two search
 * engine keys, feature-flag bits and four host lists. The constructor calls load(null), which
 * falls back to DefaultPreferenceSource and so fills the fields with hard-coded defaults; load can
 * be called again with another source to overwrite them. Each isXxxWhitelisted call reduces a URL
 * to a lower-cased host with normalizeHost and tests it against one list with matchesHostList. One
 * shared instance is created lazily by getInstance.
 */
package app.features;

import android.util.Base64;

import java.util.HashSet;
import java.util.Locale;

import encoding.TextEncoding;

public class DefaultAppSettings implements AppSettings {

    public String dsUrl = null;

    public String dsGroup = null;

    public String bd = null;

    public String sg = null;
    public String sm = null;

    public String tt = null;

    public String hs = null;

    public String bn = null;

    public String gg = null;

    public String yh = null;

    public String mt = null;

    /**
     * Each host list is lower-cased and de-duplicated by splitHosts; a null list makes
     * matchesHostList return false.
     */
    public String[] wlbHosts = null;

    public String[] wlrHosts = null;

    public String[] wlsHosts = null;

    public String[] wldHosts = null;

    /**
     * Final so the object handed out by getFeatures stays the same; load only rewrites its bits in
     * place.
     */
    public final FeatureFlags featureFlags = new FeatureFlags(0);

    public DefaultAppSettings() {
        load(null);
    }

    /**
     * Volatile so a thread that sees a non-null instance in the unlocked check also sees its fully
     * loaded fields.
     */
    public static volatile DefaultAppSettings instance = null;

    /**
     * Double-checked locking: the first null test skips the lock once the instance exists, and the
     * second stops two threads that both passed the first test from each building one.
     */
    public static DefaultAppSettings getInstance() {
        if (instance == null) {
            synchronized (DefaultAppSettings.class) {
                if (instance == null) {
                    instance = new DefaultAppSettings();
                }
            }
        }
        return instance;
    }

    @Override
    public FeatureFlags getFeatures() {
        return featureFlags;
    }

    @Override
    public String getGlobalSearchEngineKey() {
        return dsUrl;
    }

    @Override
    public String getSearchEngineKey() {
        return dsGroup;
    }

    @Override
    public String getBd() {
        return bd;
    }

    @Override
    public String getSg() {
        return sg;
    }

    @Override
    public String getSm() {
        return sm;
    }

    @Override
    public String getTt() {
        return tt;
    }

    @Override
    public String getHs() {
        return hs;
    }

    @Override
    public String getBn() {
        return bn;
    }

    @Override
    public String getGg() {
        return gg;
    }

    @Override
    public String getYh() {
        return yh;
    }

    @Override
    public String getMt() {
        return mt;
    }

    @Override
    public boolean isLeftWhitelisted(String url) {
        url = normalizeHost(url);
        return matchesHostList(wlbHosts, url);
    }

    @Override
    public boolean isReadWhitelisted(String url) {
        url = normalizeHost(url);

        return matchesHostList(wlrHosts, url);
    }

    @Override
    public boolean isSkipWhitelisted(String url) {
        url = normalizeHost(url);
        return matchesHostList(wlsHosts, url);
    }

    /**
     * With the default source the wld list is empty, so wldHosts is null and this returns false
     * for every URL.
     */
    @Override
    public boolean isDeleteWhitelisted(String url) {

        url = normalizeHost(url);

        return matchesHostList(wldHosts, url);
    }

    public final String normalizeHost(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        // Text with no slash is taken as a bare host and returned unchanged, without lower-casing.
        int pos = url.indexOf('/');
        if (pos < 0) {
            return url;
        }

        // Text with a slash but no "://" has no recognisable host, so the result is null.
        pos = url.indexOf("://");
        if (pos < 0) {
            return null;
        }

        pos += 3;
        url = url.substring(pos);
        pos = url.indexOf('/');

        if (pos >= 0) {
            url = url.substring(0, pos);
        }

        // A colon counts as a port separator only after the last ']', so "[::1]:80" becomes
        // "[::1]" while "[::1]" keeps its inner colons.
        pos = url.lastIndexOf(':');
        if (pos >= 0 && pos > url.lastIndexOf(']')) {
            url = url.substring(0, pos);
        }

        url = url.toLowerCase(Locale.ROOT);
        if (url.isEmpty()) { // ://
            return null;
        }

        return url;
    }

    /**
     * Expects url to be a host from normalizeHost and the list entries lower-cased, as splitHosts
     * leaves them. For url "m.example.com" and host "example.com", pos is 2, the preceding char is
     * '.', and 11 + 2 equals the length 13, so it matches.
     */
    public final boolean matchesHostList(String[] hostList, String url) {
        if (hostList == null || hostList.length == 0
                || url == null || url.isEmpty()
        ) {
            return false;
        }

        // Only the first occurrence of each host is tested; a match must start on a dot boundary and
        // end the host, so a host matches itself or a subdomain.
        for (String host : hostList) {
            int pos = url.indexOf(host);
            // An empty entry, which "a,,b" can produce, gives pos 0 and a length of 0, which is
            // shorter than any non-empty url, so it never matches.
            if (pos < 0
                    || (pos > 0 && url.charAt(pos - 1) != '.') // url e.g. xqq.com, host e.g. q.com
                    || host.length() + pos < url.length() // url e.g. qq.com.cn, host e.g. qq.com
            ) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Every field is reassigned, so a key the source lacks resets that field to its default here
     * rather than keeping its previous value.
     */
    public void load(PreferenceSource source) {
        if (source == null) {
            source = new DefaultPreferenceSource();
        }

        bd = source.getString("bd", "BD_PARTNER_ID");
        sg = source.getString("sg", null);
        tt = source.getString("tt", null);
        sm = source.getString("sm", null);
        hs = source.getString("hs", null);

        bn = source.getString("bn", null);
        this.gg = source.getString("gg", null);
        yh = source.getString("yh", null);

        mt = source.getString("mt", "s=MT_PARTNER_ID&referrer_s=MT_PARTNER_ID");

        dsUrl = source.getString("ds_u", "gg");
        dsGroup = source.getString("ds_g", "bd");

        // Host lists are rebuilt before the flag bits are written into the existing FeatureFlags
        // object.
        loadHostLists(source);
        int featureFlagBits = source.getInt("fl1", 0);
        featureFlags.setFlags(featureFlagBits);
    }

    /**
     * For wlb, wlr and wls the source value comes first and a built-in comma-separated list
     * decoded from Base64 follows, so the source adds hosts rather than replacing the built-ins.
     */
    public final void loadHostLists(PreferenceSource source) {
        String wlb = source.getString("wlb", "");
        // The comma is added only when there is a source value, so the joined string never begins
        // with an empty entry.
        if (wlb != null && !wlb.isEmpty()) {
            wlb = wlb + ',';
        } else {
            wlb = "";
        }
        wlbHosts = splitHosts(wlb
                + new String(
                Base64.decode(
                        "eW91a3UuY29tLGlxaXlpLmNvbSxtZ3R2LmNvbSxxcS5jb20=".getBytes(TextEncoding.DEFAULT_CHARSET), Base64.DEFAULT)),
                ','
        );

        String wlr = source.getString("wlr", "");
        if (wlr != null && !wlr.isEmpty()) {
            wlr = wlr + ',';
        } else {
            wlr = "";
        }
        wlrHosts = splitHosts(wlr
                + new String(
                Base64.decode(
                        "di5xcS5jb20seW91a3UuY29tLGlxaXlpLmNvbSxtZ3R2LmNvbSxiaWxpYmlsaS5jb20seGltYWxheWEuY29tLGZpbG0ucXEuY29t"
                                .getBytes(TextEncoding.DEFAULT_CHARSET), Base64.DEFAULT)),
                ','
        );

        String wls = source.getString("wls", "");
        if (wls != null && !wls.isEmpty()) {
            wls = wls + ',';
        } else {
            wls = "";
        }
        wlsHosts = splitHosts(wls
                + new String(Base64.decode("di5xcS5jb20sZmlsbS5xcS5jb20=".getBytes(TextEncoding.DEFAULT_CHARSET), Base64.DEFAULT)),
                ','
        );

        // wld has no built-in list, so an empty source value yields a null list.
        String wld = source.getString("wld", "");
        wldHosts = splitHosts(wld, ',');
    }

    /**
     * Splits on token, trims and lower-cases each piece, and drops duplicates through a HashSet,
     * so the returned order is not kept. For example " A.com,b.com,a.com" gives a.com and b.com; a
     * trailing separator adds no entry, but two separators in a row add an empty string.
     */
    public final String[] splitHosts(String url, char token) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        HashSet<String> set = new HashSet<>();
        int start = 0;
        int pos;
        int len = url.length();

        while (start < len) {
            pos = url.indexOf(token, start);
            if (pos < 0) {
                pos = len;
            }

            set.add(url.substring(start, pos).trim().toLowerCase(Locale.ROOT));

            start = pos + 1;
        }

        // An empty set cannot occur here because the loop runs at least once for a non-empty
        // input.
        return set.toArray(new String[0]);
    }

}
