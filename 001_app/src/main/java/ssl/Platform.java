package ssl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS setup of the app's HTTP connections (HttpsURLConnection). The base uses the JDK/Android
 * provider; ConscryptPlatform overrides it when Conscrypt is available.
 */
public class Platform {

    /** Picks Conscrypt when it loads and makes its socket factory the default of HTTPS connections. */
    public static Platform install() {
        Platform platform = ConscryptPlatform.create();
        if (platform == null) {
            platform = new Platform();
        }
        try {
            SSLContext context = platform.createSslContext();
            context.init(null, null, null);
            SSLSocketFactory factory = context.getSocketFactory();
            platform.enableEngineSocket(factory);
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        } catch (Exception e) {
            logging.Logger.warn(e);
        }
        return platform;
    }

    public static List<String> toProtocolNames(List protocols) {
        List<String> names = new ArrayList<>();
        if (protocols != null) {
            for (Object protocol : protocols) {
                names.add(String.valueOf(protocol));
            }
        }
        return names;
    }

    public void enableEngineSocket(SSLSocketFactory factory) {
    }

    public void configureSocket(SSLSocket sslSocket, String peerHost, List alpnProtocols) {
    }

    public SSLContext createSslContext() {
        try {
            return SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No TLS provider", e);
        }
    }

    public String getAlpnProtocol(SSLSocket socket) {
        return null;
    }
}
