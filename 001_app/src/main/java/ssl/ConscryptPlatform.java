/*
 * Platform variant that routes TLS through Conscrypt when the library is present and reports
 * itself available. Otherwise create() returns null, leaving the choice of another Platform to its
 * caller. Sockets made by Conscrypt get session tickets, hostname and ALPN set directly, while
 * other sockets go to the base Platform behaviour. createSslContext asks for TLSv1.3 first, then
 * generic TLS, each from a freshly built Conscrypt provider.
 */
package ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;

public class ConscryptPlatform extends Platform {

    public static ConscryptPlatform create() {
        try {
            // A ClassNotFoundException here means the library is not bundled, and null is returned
            // instead of a platform.
            Class.forName("org.conscrypt.Conscrypt");
            boolean available = Conscrypt.isAvailable();
            if (!available) return null;
            return new ConscryptPlatform();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void enableEngineSocket(SSLSocketFactory factory) {
        if (Conscrypt.isConscrypt(factory)) {
            Conscrypt.setUseEngineSocket(factory, true);
        }
    }

    @Override
    public void configureSocket(SSLSocket sslSocket, String peerHost, List alpnProtocols) {
        if (Conscrypt.isConscrypt(sslSocket)) {
            // Session tickets and the hostname used for SNI are set only when a peer host is
            // known; ALPN is set either way.
            if (peerHost != null) {
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, peerHost);
            }
            Conscrypt.setApplicationProtocols(sslSocket, Platform.toProtocolNames(alpnProtocols).toArray(new String[0]));
        } else {
            super.configureSocket(sslSocket, peerHost, alpnProtocols);
        }
    }

    @Override
    public SSLContext createSslContext() {
        try {
            return SSLContext.getInstance("TLSv1.3", getProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", getProvider());
            } catch (NoSuchAlgorithmException ee) {
                // The exception from the TLSv1.3 attempt is attached as the cause, and the second
                // exception is dropped.
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }


    /**
     * Builds a new Provider with Conscrypt's own trust manager on every call, so each context
     * created gets a separate provider instance.
     */
    public final Provider getProvider() {
        return Conscrypt.newProviderBuilder()
                .provideTrustManager()
                .build();
    }

    @Override
    public String getAlpnProtocol(SSLSocket socket) {
        if (Conscrypt.isConscrypt(socket)) {
            return Conscrypt.getApplicationProtocol(socket);
        }
        return super.getAlpnProtocol(socket);
    }
}
