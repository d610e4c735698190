/*
 * Robolectric tests for three unrelated jobs. The first checks that a browser page registers a
 * connectivity callback for as long as its activity lives. The second checks that the default
 * HTTPS socket factory is Conscrypt and that ConscryptPlatform sets SNI and ALPN on its sockets.
 * The third checks how HostMatcher sorts host names into local-network and public ones. The tests
 * share only the application context, and each builds the rest of what it needs.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valmeno.support.utils.FragmentUtils;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import mark.via.browser.BrowserFragment;

import org.conscrypt.Conscrypt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ssl.ConscryptPlatform;
import unnamed.HostMatcher;

@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void browserPageFollowsNetworkChangesUntilDestroyed() {
        // A launch count of 1 skips the first-run welcome screen, so after setup the container
        // holds the browser page rather than the welcome fragment.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, Shell.class)).setup();
        // Idling the main looper runs posted fragment transactions, so findFragmentById finds the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        var page = (BrowserFragment) controller.get().getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID);
        var connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The page's listener must be among the callbacks the shadow ConnectivityManager holds
        // while the activity is alive.
        assertTrue(connectivity.getNetworkCallbacks().contains(page.networkListener));
        ((ConnectivityManager.NetworkCallback) page.networkListener).onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The full pause, stop and destroy sequence must unregister the listener; if it stayed
        // registered, the manager would still reference the destroyed page.
        controller.pause().stop().destroy();
        assertFalse(connectivity.getNetworkCallbacks().contains(page.networkListener));
    }

    @Test
    public void httpsConnectionsUseConscryptWithSniAndAlpn() throws Exception {
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This checks the process-wide default factory, so the test depends on Conscrypt being
        // installed as the provider before it runs.
        assertTrue(Conscrypt.isConscrypt(factory));
        ConscryptPlatform platform = ConscryptPlatform.create();
        // The socket is never connected; try-with-resources closes it, and the hostname and
        // protocols are read straight back from it.
        try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
            List<Object> protocols = Arrays.asList("h2", "http/1.1");
            platform.configureSocket(socket, "example.org", protocols);
            assertEquals("example.org", Conscrypt.getHostname(socket));
            // The protocol list must come back in the order it was given, h2 first.
            assertEquals(Arrays.asList("h2", "http/1.1"), Arrays.asList(Conscrypt.getApplicationProtocols(socket)));
        }
    }

    @Test
    public void localNetworkHosts() {
        // Each host here must count as local: loopback, a .local name, a dotless name, addresses
        // in the private IPv4 blocks 10/8, 172.16/12 and 192.168/16, bracketed IPv6 loopback, and
        // link-local fe80::.
        for (String host : new String[] {"localhost", "printer.local", "nas", "10.1.2.3", "172.20.0.1", "192.168.1.1", "[::1]", "fe80::1"}) {
            // The host is the assertion message, so a failure names the host that was
            // misclassified.
            assertTrue(host, HostMatcher.INSTANCE.isLocalNetworkHost(host));
        }
        for (String host : new String[] {"example.org", "8.8.8.8", "172.32.0.1", "2001:db8::1"}) {
            assertFalse(host, HostMatcher.INSTANCE.isLocalNetworkHost(host));
        }
    }
}
