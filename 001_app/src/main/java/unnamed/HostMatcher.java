package unnamed;

import java.util.Locale;

/**
 * Tells hosts on the local network (this device, the LAN) from hosts on the internet, by name
 * and address alone.
 */
public final class HostMatcher {
    public static final HostMatcher INSTANCE = new HostMatcher();

    private HostMatcher() {
    }

    public boolean isLocalNetworkHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        var h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) {
            h = h.substring(1, h.length() - 1);
            return h.equals("::1") || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd");
        }
        if (!h.contains(".") || h.equals("localhost") || h.endsWith(".local") || h.endsWith(".localhost")) {
            return true;
        }
        var parts = h.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        try {
            int a = Integer.parseInt(parts[0]);
            int b = Integer.parseInt(parts[1]);
            return a == 10 || a == 127 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168)
                    || (a == 169 && b == 254);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
