/*
 * Tests backup, restore, import and export from the general settings and password settings
 * screens, driven as a user would. A row tap starts each flow, and the dialog helpers read and
 * press views in the latest dialog. answer replies to the document request with a file, and the
 * test then polls for a toast or dialog text. Passing empty to open deletes the three stores'
 * files and builds a new AppRepository, so a restore lands in empty stores. Some tests call the
 * stores, exporters and format classes directly.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.FragmentUtils;

import com.valmeno.wormhole.AndroidBookmarkHtml;
import com.valmeno.wormhole.LegacyBackupFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.BackupDirectory;
import app.backup.HistoryExporter;
import app.hosts.PasswordCsvFragment;
import app.util.BookmarkIo;
import app.util.FileStore;
import base.BaseFragment;
import history.Article;
import items.SettingItem;
import mark.via.Shell;
import repository.AppRepository;
import storage.PasswordEntry;
import unnamed.BackupEntry;
import unnamed.BackupFavorite;

/** General settings' backup rows (and the password settings' CSV rows), the document screens answered by files. */
@RunWith(RobolectricTestRunner.class)
public class GeneralBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Shell shell;
    /**
     * Replaced when open runs with empty and in bookmarkMissingAFieldKeepsTheOthers; the tests
     * read their stores from it.
     */
    private AppRepository repo;

    @Before
    public void start() {
        // Mode 0 is Context.MODE_PRIVATE, and commit() stores the count before the activity is
        // built.
        app.getSharedPreferences("settings", 0).edit().putInt("launch_count", 1).commit();
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        repo = AppRepository.getInstance();
    }

    /** Opens a screen over the browser; with empty, first a fresh app state: the stores' files deleted, a new component. */
    private <T extends BaseFragment> T open(Class<T> cls, boolean empty) {
        if (empty) {
            // A failed delete of a missing file is ignored, so the first run and later runs end up
            // the same.
            for (String f : new String[] {"bookmarks.json", "passwords.json", "history.json"}) new File(app.getFilesDir(), f).delete();
            // Built after the deletes, the new repository starts with no bookmarks, passwords or
            // history.
            repo = AppRepository.create(app);
        }
        // The screen opens over whichever fragment holds the main container.
        FragmentUtils.open(shell.getSupportFragmentManager().findFragmentById(FragmentUtils.CONTAINER_ID), cls);
        shadowOf(Looper.getMainLooper()).idle();
        return cls.cast(shell.getSupportFragmentManager().findFragmentByTag(cls.getName()));
    }

    /** Taps the screen's row with that id, as the user does. */
    private void row(BaseFragment screen, List<?> items, int id) {
        RecyclerView list = screen.recyclerView;
        // A layout 20,000 pixels tall gives every row of a long settings list a view holder at
        // once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        // Every position whose SettingItem has the id is clicked, and other item types are
        // skipped.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof SettingItem && ((SettingItem) items.get(i)).getId() == id) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
    }

    private void generalRow(boolean empty, int id) {
        GeneralSettingsFragment general = open(GeneralSettingsFragment.class, empty);
        row(general, general.adapter.getItems(), id);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus 10 ms, about five seconds, before the final assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<View> views(View v, List<View> out) {
        out.add(v);
        // Pre-order walk that adds the view and all its descendants to out.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private List<View> dialogViews() {
        // Idling first lets a dialog opened by earlier clicks be created and shown.
        shadowOf(Looper.getMainLooper()).idle();
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    private String dialogText() {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their texts also join the '|'-separated
        // string.
        for (View v : dialogViews()) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    private void click(String label) {
        // Clicks every Button whose label matches exactly.
        for (View v : dialogViews()) if (v instanceof Button && ((Button) v).getText().toString().equals(label)) v.performClick();
    }

    private void type(String text) {
        // Every EditText in the dialog gets the text.
        for (View v : dialogViews()) if (v instanceof EditText) ((EditText) v).setText(text);
    }

    private void pickItem(int position) {
        // The ListView itself is passed as the clicked view, and the position doubles as the id.
        for (View v : dialogViews()) if (v instanceof ListView) ((ListView) v).performItemClick(v, position, position);
    }

    /** Answers the document screen the controller opened with a file. */
    private void answer(File file) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next intent the activity started for a result. If no document screen was
        // opened, this line throws.
        Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static BackupEntry link(String title, String url, String parent) {
        // The title also serves as the id, so "f" or "" can be named as a parent.
        return new BackupEntry(title, parent, title, url, 1, 1700000000L, 1700000000L);
    }

    private static PasswordEntry pass(String url, String user, String password) {
        PasswordEntry e = new PasswordEntry();
        // The title is set to the URL.
        e.setTitle(url);
        e.setUrl(url);
        e.setUsername(user);
        e.setPassword(password);
        return e;
    }

    private void seed() {
        // One folder "News" with id "f" holds A, and B sits at the root with parent "". B's title
        // contains & and <.
        repo.database().importBookmarks(new Pair<>(Arrays.asList(new BackupEntry("f", "", "News", null, 1, 1, 1)),
                Arrays.asList(link("A", "https://a.example/", "f"), link("B & <b>", "https://b.example/x?y=1", ""))));
        // "p,1\"x" contains a comma and a quote, which the export formats have to carry intact.
        repo.passwordStore().importEntries(Arrays.asList(pass("https://a.example", "ann", "p,1\"x"), pass("https://b.example", "bob", "p2")));
    }

    private File backupWithPassword() throws Exception {
        seed();
        // Taps row 22 on the general screen, with the seeded stores kept.
        generalRow(false, 22);
        // Checks item 5 of the list dialog, confirms two dialogs, types the password and confirms
        // again before the file is requested.
        for (View v : dialogViews()) if (v instanceof ListView) ((ListView) v).setItemChecked(5, true);
        click("OK");
        click("OK");
        type("secret");
        click("OK");
        File zip = tmp.newFile("backup.zip");
        answer(zip);
        // The wait ends when the finished dialog's text contains the expected marker.
        await(() -> dialogText().contains("k5"));
        return zip;
    }

    private void restore(File file, String password) throws Exception {
        // Taps row 21 on a fresh app state, so restored data is not mixed with the seed.
        generalRow(true, 21);
        answer(file);
        // With a null password, no password dialog is answered.
        if (password != null) {
            type(password);
            click("OK");
        }
        // Any toast ends the wait, and the caller checks its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void zipBackupWithPasswordRestoresIntoEmptiedStores() throws Exception {
        File zip = backupWithPassword();
        restore(zip, "secret");
        assertEquals("W6", ShadowToast.getTextOfLatestToast());
        assertEquals(2, repo.database().getBookmarks().size());
        assertEquals("News", repo.database().getFolders().get(0).getTitle());
        List<PasswordEntry> restored = repo.passwordStore().getAll();
        assertEquals(2, restored.size());
        // The comma and the quote survive the round trip.
        assertEquals("p,1\"x", restored.get(0).getPassword());
        // Neither the exported parts nor the zip copies stay behind in app storage.
        assertEquals(0, new File(app.getFilesDir(), "backup").list().length);
        assertEquals(0, new File(app.getFilesDir(), "temp").list().length);
    }

    @Test
    public void wrongPasswordSkipsThePasswords() throws Exception {
        // Restores the same kind of backup with a different password.
        restore(backupWithPassword(), "wrong");
        assertEquals("T6", ShadowToast.getTextOfLatestToast());
        // Bookmarks still come back even though the passwords are dropped.
        assertEquals(2, repo.database().getBookmarks().size());
        assertTrue(repo.passwordStore().getAll().isEmpty());
    }

    @Test
    public void restoreRefusesFilesOverTheLimit() throws Exception {
        File big = tmp.newFile("big.zip");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 64 × 1024 × 1024 + 1 = 67,108,865 bytes, one byte past 64 MiB.
            f.setLength(64L * 1024 * 1024 + 1);
        }
        restore(big, null);
        assertEquals("V6", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldTextBackupRestores() throws Exception {
        LegacyBackupFormat f = LegacyBackupFormat.INSTANCE;
        // A folder title with a slash and a URL whose encoded form holds both '/' and '+', as
        // checked next.
        String bookmarks = f.encodeBackupEntries(Arrays.asList(new BackupEntry("d", "", "a/b", null, 1, 5, 5),
                link("Q", "https://q.example/?~~~??>>>", "d")));
        assertTrue(bookmarks.contains("/") && bookmarks.contains("+"));
        // The three sections are packed into one text with encodeMapBase64.
        String text = f.encodeMapBase64(Map.of("bookmarks", bookmarks,
                "favorites", f.encodeFavorites(Arrays.asList(new BackupFavorite("https://fav.example/", "Fav", 3))),
                "adblock", f.buildRulesPayload("||ads.example^", Arrays.asList("https://list.example/a.txt"), false)));
        File file = tmp.newFile("old.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Restored with no password, straight from the text file.
        restore(file, null);
        assertEquals("W6", ShadowToast.getTextOfLatestToast());
        BackupEntry q = repo.database().getBookmarks().get(0);
        assertEquals("https://q.example/?~~~??>>>", q.getUrl());
        assertEquals("a/b", repo.database().getFolders().get(0).getTitle());
        // The link's parent id points at the restored folder, so the tree is rebuilt and not just
        // the titles.
        assertEquals(q.getParentId(), repo.database().getFolders().get(0).getId());
        assertEquals("Fav", repo.database().getFavorites().get(0).getTitle());
        // The filter text is read back from the file path the filter store reports.
        assertEquals("||ads.example^", FileStore.readText(new File(repo.filterStore().getRulesPath())));
    }

    @Test
    public void bookmarkHtmlExportImportsBack() throws Exception {
        seed();
        generalRow(false, 20);
        // Item 0 of the list is used for the export run, and item 1 for the import run below.
        pickItem(0);
        File html = tmp.newFile("b.html");
        answer(html);
        await(() -> dialogText().contains("h5"));
        // The import runs on a fresh state, so only what the HTML file holds comes back.
        generalRow(true, 20);
        pickItem(1);
        answer(html);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("P1: 2", ShadowToast.getTextOfLatestToast());
        BackupEntry folder = repo.database().getFolders().get(0);
        List<BackupEntry> links = repo.database().getBookmarks();
        assertEquals("News", folder.getTitle());
        assertEquals("A", links.get(0).getTitle());
        // A stays inside News, B stays at the root with parent "", and B's & and < come back
        // unescaped.
        assertEquals(folder.getId(), links.get(0).getParentId());
        assertEquals("B & <b>", links.get(1).getTitle());
        assertEquals("https://b.example/x?y=1", links.get(1).getUrl());
        assertEquals("", links.get(1).getParentId());
    }

    @Test
    public void otherBrowsersHtmlImportsLeniently() throws Exception {
        String html = "<html><dl><dt><h3>Bar</h3><dl><dt><a href=\"place:sort=8\">Recent</a>"
                + "<dt><a href='https://x.example/'>X &amp; Y</a><dd>note</dl><dt><a href=https://z.example/>Z</a></dl>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        // AndroidBookmarkHtml.parseDocument returns null for this markup, while
        // BookmarkIo.readHtml still reads it.
        assertNull(AndroidBookmarkHtml.INSTANCE.parseDocument(new ByteArrayInputStream(bytes)));
        Pair<List<BackupEntry>, List<BackupEntry>> read = BookmarkIo.readHtml(new ByteArrayInputStream(bytes));
        assertEquals("Bar", read.first.get(0).getTitle());
        // Only two links are read from the three anchors: X and Z, without the place: link.
        assertEquals(2, read.second.size());
        assertEquals("X & Y", read.second.get(0).getTitle());
        // X lies inside the Bar folder, and Z follows the inner list with its own order of 2.
        assertEquals(read.first.get(0).getId(), read.second.get(0).getParentId());
        assertEquals("https://z.example/", read.second.get(1).getUrl());
        assertEquals(2, read.second.get(1).getOrder());
        // Z's tag carries no date, yet a creation time above zero is set.
        assertTrue(read.second.get(1).getCreatedAt() > 0);
    }

    @Test
    public void passwordCsvImportsAndExportsBack() throws Exception {
        // Quoted fields: the password has a comma and a doubled quote, the note spans two lines,
        // and rows end in CRLF.
        String csv = "name,url,username,password,note\r\nA,https://a.example,ann,\"p,1\"\"x\",\"two\nlines\"\r\nB,https://b.example,bob,p2,\r\n";
        File in = tmp.newFile("in.csv");
        Files.write(in.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        PasswordCsvFragment page = open(PasswordCsvFragment.class, false);
        row(page, page.adapter.getItems(), 3);
        answer(in);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast counts only the two data rows, not the header row.
        assertEquals("Imported 2 passwords", ShadowToast.getTextOfLatestToast());
        File out = tmp.newFile("out.csv");
        row(page, page.adapter.getItems(), 4);
        // The export asks for confirmation before the document screen opens.
        click("OK");
        answer(out);
        await(() -> dialogText().contains("Exported to"));
        // The exported file equals the input with the CRs removed: same fields, quoting and note,
        // with LF line ends. The note's own newline had no CR to lose.
        assertEquals(csv.replace("\r", ""), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void bookmarkMissingAFieldKeepsTheOthers() throws Exception {
        // The first bookmark has no parent field, and the second has every field.
        String text = "{\"bookmarks\":[{\"id\":\"x\",\"title\":\"X\",\"url\":\"https://x.example/\"},"
                + "{\"id\":\"a\",\"parent\":\"\",\"title\":\"A\",\"url\":\"https://a.example/\"}]}";
        Files.write(new File(app.getFilesDir(), "bookmarks.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A new repository reads the file written just above.
        repo = AppRepository.create(app);
        // Only the complete bookmark loads: the one lacking a field is dropped without losing the
        // rest.
        assertEquals(1, repo.database().getBookmarks().size());
    }

    @Test
    public void historyExportReplacesOnRestore() throws Exception {
        Article a = new Article();
        a.setTitle("T");
        a.setUrl("https://h.example/");
        // 42 is the timestamp checked again after the restore.
        a.setUpdatedAt(42);
        repo.historyStore().insertHistory(Arrays.asList(a));
        BackupDirectory dir = new BackupDirectory(tmp.newFolder());
        HistoryExporter exporter = new HistoryExporter(repo.historyStore());
        assertEquals("history.txt", exporter.export(dir).get(0).getName());
        // Adds two more copies, so the store differs from the export.
        repo.historyStore().insertHistory(Arrays.asList(a, a));
        exporter.restore(dir, 1);
        // One entry with updatedAt 42 remains, so the restore replaced the history rather than
        // adding to it.
        assertEquals(1, repo.historyStore().getHistory().size());
        assertEquals(42, repo.historyStore().getHistory().get(0).getUpdatedAt());
    }
}
