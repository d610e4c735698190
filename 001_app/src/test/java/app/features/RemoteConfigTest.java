/*
 * Robolectric tests of the feature toggle path. A FeatureToggleServer serves a JSON file, the
 * repository's toggle client fetches it and caches it under the last_fetched preference, and
 * DefaultAppSettings loads values through a ToggleListSource. FeatureToggleParser is also checked
 * on bad input, and SettingsProvider's settings on host lists and a key.
 */
package app.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import repository.AppRepository;
import stubs.features.FeatureToggleServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Builds four entries: one with a payload value, one with only a variant name, one with no
     * name and one disabled. bd becomes the payload value, so a test can tell a fresh fetch from a
     * cached one.
     */
    private static String toggles(String bd) {
        return "{\"toggles\":[{\"name\":\"BD\",\"enabled\":true,\"variant\":{\"name\":\"a\",\"enabled\":true,"
                + "\"payload\":{\"value\":\"" + bd + "\"}}},{\"name\":\"fl1\",\"enabled\":true,\"variant\":{\"name\":\"0x1\"}},"
                + "{\"enabled\":true},{\"name\":\"wls\",\"enabled\":false,\"variant\":{\"name\":\"disabled\"}}]}";
    }

    @Test
    public void togglesComeFromTheServerThenFromTheCache() throws Exception {
        Path file = Files.createTempFile("toggles", ".json");
        Files.writeString(file, toggles("from=server"));
        FeatureToggleServer server = new FeatureToggleServer(file);
        AppRepository repo = AppRepository.getInstance();
        repo.preferences().putString("config_url", server.start(0));
        try {
            DefaultAppSettings settings = new DefaultAppSettings();
            settings.load(new ToggleListSource(repo.featureToggleClient().fetchToggles()));
            assertEquals("from=server", settings.getBd());
            assertFalse(settings.getFeatures().isSyncAvailable());
            assertEquals("s=MT_PARTNER_ID&referrer_s=MT_PARTNER_ID", settings.getMt());

            Files.writeString(file, toggles("changed"));
            settings.load(new ToggleListSource(repo.featureToggleClient().fetchToggles()));
            // Still the first value, because the client answers from its cache until last_fetched
            // is reset to 0, which forces the next fetch to reach the server.
            assertEquals("from=server", settings.getBd());
            repo.preferences().putLong("last_fetched", 0);
            assertEquals("changed", repo.featureToggleClient().fetchToggles().get(0).getPayload());
        } finally {
            server.stop();
        }
        // Server gone: the cached list is still served.
        repo.preferences().putLong("last_fetched", 0);
        // With the server stopped, the fetch falls back to the cached list, which is expected to
        // hold 3 of the 4 served entries.
        assertEquals(3, repo.featureToggleClient().fetchToggles().size());
    }

    @Test
    public void parserSkipsBadInputAndDisabledVariant() {
        assertTrue(FeatureToggleParser.parseToggles("not json").isEmpty());
        assertTrue(FeatureToggleParser.parseToggles(null).isEmpty());
        // Index 2 is expected to be the disabled entry, after the entry with no name is left out;
        // its variant must come back null.
        FeatureToggle wls = FeatureToggleParser.parseToggles(toggles("x")).get(2);
        assertEquals(null, wls.getVariant());
    }

    @Test
    public void hostListsMatchTheHostOrItsSubdomains() {
        AppSettings settings = SettingsProvider.getSettings();
        assertTrue(settings.isSkipWhitelisted("https://v.qq.com/x"));
        assertTrue(settings.isLeftWhitelisted("https://m.youku.com/"));
        // Only the host itself or a dot-bounded subdomain matches. A host that begins with a
        // listed name, or ends with it with no dot before it, does not.
        assertFalse(settings.isLeftWhitelisted("https://qq.com.cn/"));
        assertFalse(settings.isLeftWhitelisted("https://xqq.com/"));
        assertEquals("gg", settings.getGlobalSearchEngineKey());
    }
}
