/*
 * Tests the MenuItem DAO against the app's repository: saving, skipping duplicates by content and
 * type, listing, lookups, update and delete by id.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import repository.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class SettingDaoTest {
    /**
     * Builds a MenuItem with the given title, content and type; only content and type matter for
     * the duplicate check.
     */
    private static MenuItem item(String title, String content, int type) {
        MenuItem m = MenuItem.create(7, title);
        m.setContent(content);
        m.setType(type);
        return m;
    }

    @Test
    public void storesEnginesAndSkipsDuplicates() {
        SettingDao dao = AppRepository.getInstance().menuItemDao();
        // saveAll returns true when it stores something; the second call stores nothing and
        // returns false.
        assertTrue(dao.saveAll(List.of(item("A", "https://a/?q=", 2), item("N", "note", 0))));
        // The same engine again is skipped; a row of another type with that content is replaced.
        assertFalse(dao.saveAll(List.of(item("A2", "https://a/?q=", 2))));
        assertTrue(dao.saveAll(List.of(item("N2", "note", 1))));
        // Only two rows remain: the engine kept its first title A, and the note row was replaced
        // by N2.
        assertEquals(2, dao.listAll().size());
        MenuItem engine = dao.findByContent("https://a/?q=", 2);
        assertEquals("A", engine.getTitle());
        assertEquals("N2", dao.listByType(1).get(0).getTitle());
        engine.setTitle("B");
        assertTrue(dao.updateById(engine.getId(), engine));
        assertEquals("B", dao.getById(engine.getId()).getTitle());
        assertTrue(dao.deleteById(engine.getId()));
        // After deletion, getById returns null rather than throwing.
        assertEquals(null, dao.getById(engine.getId()));
    }
}
