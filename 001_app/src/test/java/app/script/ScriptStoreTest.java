/*
 * Checks LocalScriptStore through the shared AppRepository instance. It covers parsing a
 * userscript header into stored metadata and match rules, and keeping user overrides and stored
 * values across an update. It also covers caching @require resources fetched from a ScriptServer
 * and migrating the flags column. Scripts are added through ContentRule.create, and its null
 * result for unusable text is tested too.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.userscript.ContentRule;
import app.userscript.ScriptMatchRules;
import app.userscript.ScriptMeta;
import app.userscript.ScriptPattern;

import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class ScriptStoreTest {
    /**
     * Shared header lines: the match covers example.com and its subdomains for any scheme, and the
     * exclude cuts out example.com/private paths.
     */
    private static final String RULES = "// @supportURL https://s.test/help\n// @match *://*.example.com/*\n"
            + "// @exclude *://example.com/private*\n// @run-at document-end\n";
    private final LocalScriptStore store = AppRepository.getInstance().getScriptStore();

    @Test
    public void storesParsedScriptWithItsRulesOverridesAndValues() {
        // The download URL passed here is the one getDownloadUrl later returns.
        int id = store.addScript(ContentRule.create(ScriptServer.script("Demo", "1.0", RULES), "https://d.test/demo.user.js"));
        ScriptMeta meta = store.getScriptInfo(id);
        assertEquals("Demo", meta.getName());
        assertEquals("https://s.test/help", meta.getSupportUrl());
        assertEquals("https://d.test/demo.user.js", meta.getDownloadUrl());
        ScriptPattern pattern = ScriptPattern.fromContent(store.getScript(id));
        assertEquals(2, pattern.getType());
        assertTrue(pattern.matchesUrl("https://www.example.com/a"));
        // "*.example.com" also matches the bare host, here example.com over http.
        assertTrue(pattern.matchesUrl("http://example.com/a"));
        assertFalse(pattern.matchesUrl("https://example.com/private/x"));
        assertFalse(pattern.matchesUrl("https://example.org/"));

        ScriptMatchRules overrides = new ScriptMatchRules();
        overrides.setExcludes("*://www.example.com/*");
        store.updateUserOverrides(id, overrides);
        // Values are keyed by namespace and name: "t" from the built header, then the script name.
        store.setVariable("t:Demo", "k", "v");
        // A renamed script keeps its values and the user's overrides.
        assertTrue(store.updateScript(id, ContentRule.create(ScriptServer.script("Demo2", "1.1", RULES), null)));
        // After the rename, the value is read under the new key "t:Demo2".
        assertEquals("v", store.getVariable("t:Demo2", "k"));
        assertFalse(ScriptPattern.fromContent(store.getScript(id)).matchesUrl("https://www.example.com/a"));
        assertTrue(ScriptPattern.fromContent(store.getScript(id)).matchesUrl("https://m.example.com/a"));
    }

    @Test
    public void textWithoutHeaderOrNameIsNoScript() {
        assertNull(ContentRule.create("var a = 1;", null));
        // A header with a match but no @name is rejected as well.
        assertNull(ContentRule.create("// ==UserScript==\n// @match *://*/*\n// ==/UserScript==\n", null));
    }

    @Test
    public void requiredResourcesAreCachedFor15Days() throws Exception {
        try (ScriptServer server = new ScriptServer()) {
            server.files.put("/lib.js", "lib()");
            String lib = server.url("/lib.js");
            int id = store.addScript(ContentRule.create(ScriptServer.script("Res", "1", "// @require " + lib + "\n"), null));
            // The script sits in state 1 until its requirement is fetched, and a successful verify
            // sets it to 0.
            assertEquals(1, store.getState(id));
            assertTrue(store.verify("t:Res"));
            assertEquals(0, store.getState(id));
            assertEquals("lib()", store.getResourceText(lib));
            assertTrue(store.verify("t:Res"));
            // The second verify is served from the cache, so the server saw only one request.
            assertEquals(1, server.hits.get());
            // Backdating the cached file by 16 days (16 × 86,400,000 ms) puts it past 15 days. The
            // next verify then fetches again and hits becomes 2.
            assertTrue(store.getResourceFile(lib).setLastModified(System.currentTimeMillis() - 16L * 86400000));
            assertTrue(store.verify("t:Res"));
            assertEquals(2, server.hits.get());

            store.deleteScript(id);
            // cleanUp removes the resource file once its script is deleted.
            store.cleanUp();
            assertFalse(store.getResourceFile(lib).exists());
            int broken = store.addScript(ContentRule.create(ScriptServer.script("Gone", "1", "// @require " + server.url("/gone.js") + "\n"), null));
            // A requirement that returns 404 makes verify fail and leaves the state at 1.
            assertFalse(store.verify("t:Gone"));
            assertEquals(1, store.getState(broken));
        }
    }

    @Test
    public void flagsMigrationAddsParsedBitOnce() {
        int id = store.addScript(ContentRule.create(ScriptServer.script("Frames", "1", "// @noframes\n"), null));
        ContentValues values = new ContentValues();
        values.put("flags", 0);
        // Zeroes the flags column directly, so the migration has a row to rewrite.
        store.getWritableDatabase().update("scripts", values, "_id = ?", new String[]{String.valueOf(id)});
        assertEquals(1, store.migrateFlags(0));
        // The migration restores the noframes flag from the script's header.
        assertEquals(ContentRule.FLAG_NOFRAMES, store.getScript(id).getFlags());
    }
}
