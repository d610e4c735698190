package unnamed;

import java.util.Locale;

/**
 * Tells hosts on the local network (LocalNetworkPermission): localhost, dotless and .local names,
 * and loopback, private and link-local IP literals.
 */
public final class HostMatcher {
    public static final HostMatcher INSTANCE = new HostMatcher();

    public boolean isLocalNetworkHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) h = h.substring(1, h.length() - 1);
        if (h.contains(":")) {
            return h.equals("::1") || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd");
        }
        if (h.equals("localhost") || h.endsWith(".local") || h.indexOf('.') < 0) return true;
        if (!h.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return false;
        String[] p = h.split("\\.");
        int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
        return a == 10 || a == 127 || (a == 172 && b >= 16 && b < 32) || (a == 192 && b == 168) || (a == 169 && b == 254);
    }
}
