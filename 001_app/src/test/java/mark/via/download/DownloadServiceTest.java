/*
 * Tests of the download service, the browser's hand-off of downloads and the downloads screen,
 * under Robolectric against a JDK HttpServer on 127.0.0.1. The add helper stores tasks through the
 * controller without starting them. DownloadActions or DownloadReceiver then record a service
 * start, and deliver passes that start to a single DownloadService per test. The await helper
 * polls task or screen state while idling the main looper, because the service, the notifications
 * and the list update through posted work. The /slow.bin handler and two latches hold a download
 * at exactly half, which is how pause and resume are exercised.
 */
package mark.via.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.resources.MenuIds;

import mark.via.R;
import mark.via.receiver.DownloadReceiver;
import mark.via.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import repository.AppRepository;

import unnamed.DownloadController;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Byte i is (i*31) mod 256 as a signed byte; for example, i=9 gives 279, stored as 23. Because
     * 31 is odd, the pattern repeats every 256 bytes.
     */
    static final byte[] DATA = new byte[200_000];

    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31);
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets the first /slow.bin answer write its second half. The pause tests count it down when
     * they want the rest sent, and tearDown always does, so no handler stays blocked for the 10 s
     * timeout.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when a /slow.bin exchange ends. A Range request waits on it, so its 206 answer
     * comes only after the stalled first answer has finished.
     */
    final CountDownLatch sent = new CountDownLatch(1);
    HttpServer server;
    DownloadController controller;
    DownloadService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; add and the tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a pool, exchanges are handled one at a time on the dispatcher thread. The
        // stalled /slow.bin answer would then block the Range request that has to follow it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file.bin", ex -> {
            ex.sendResponseHeaders(200, DATA.length);
            ex.getResponseBody().write(DATA);
            ex.close();
        });
        server.createContext("/image.png", ex -> {
            var png = new java.io.ByteArrayOutputStream();
            // Builds a real 8x8 PNG so the screen has an image file to make a thumbnail from.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.createContext("/missing", ex -> {
            // A length of -1 means the 404 is sent with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Sends half, then waits; a Range request gets the rest once the stalled answer has sent it.
        server.createContext("/slow.bin", ex -> {
            var range = ex.getRequestHeaders().getFirst("Range");
            try (var out = ex.getResponseBody()) {
                if (range != null) {
                    sent.await(10, TimeUnit.SECONDS);
                    // Every non-digit is stripped, so an open-ended range such as bytes=100000-
                    // gives 100000.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    // Sends the rest as a 206; from 100000, that is 200000 - 100000 = 100000
                    // bytes.
                    ex.sendResponseHeaders(206, DATA.length - from);
                    out.write(DATA, from, DATA.length - from);
                } else {
                    ex.sendResponseHeaders(200, DATA.length);
                    // Flushes the first 100,000 bytes so the client sees exactly half, while the
                    // rest waits on release.
                    out.write(DATA, 0, DATA.length / 2);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(DATA, DATA.length / 2, DATA.length / 2);
                }
            } catch (Exception ignored) {
            }
            // Placed after the try, so the count drops even when writing failed because the client
            // hung up on a pause.
            sent.countDown();
        });
        server.start();
        controller = AppRepository.getInstance().downloadController();
        // Downloads go under the app's external files folder, and add reads this back for each
        // task.
        AppRepository.prefs().setDownloadDirectory(new File(app.getExternalFilesDir(null), "Download").getPath());
        // FileProvider keeps the roots of the first test's folders.
        var cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and emptied before each
        // test.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Frees a stalled /slow.bin handler before the server stops, since stop(0) does not wait
        // for exchanges.
        release.countDown();
        server.stop(0);
    }

    /**
     * Stores a task for a path on the local server, named after the path without its slash
     * ("/file.bin" gives "file.bin"), and returns the controller's id. It does not start the
     * download.
     */
    long add(String path) {
        var task = new DownloadTask();
        task.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        task.setName(path.substring(1));
        task.setDirectory(AppRepository.prefs().getDownloadDirectory());
        return controller.insert(task);
    }

    /** Starts the service with the command DownloadActions or DownloadReceiver sent, as Android would. */
    void deliver() {
        // Takes the next service start recorded by the shadow application. The service is built
        // only on the first call and reused later, so each command reaches the same instance, as
        // it would reach a running service.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Polls up to 200 times, 50 ms apart, which is about 10 s. It idles the main looper each time
     * so posted updates run, then asserts the condition once more.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    Notification notification(long id) {
        var nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // The notification is looked up under the task id folded to an int by XORing its high and
        // low 32 bits; id 5 stays 5, since its high word is 0.
        return shadowOf(nm).getNotification((int) (id ^ id >>> 32));
    }

    void clickAction(long id) {
        // The first notification action is the pause or resume button. Its PendingIntent's saved
        // intent goes to DownloadReceiver as a broadcast would, and deliver then passes on the
        // service start that this causes.
        var action = notification(id).actions[0];
        new DownloadReceiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsFileAndFailsOn404() throws Exception {
        long ok = add("/file.bin");
        long missing = add("/missing");
        DownloadActions.resumeDownload(app, ok);
        deliver();
        DownloadActions.resumeDownload(app, missing);
        deliver();
        // Both downloads run in the one service, and the wait covers the 404 task too, which ends
        // finished but failed.
        await(() -> DownloadStatus.isFinished(controller.getTask(ok).getStatus())
                && DownloadStatus.isFinished(controller.getTask(missing).getStatus()));

        var done = controller.getTask(ok);
        assertEquals(DownloadStatus.SUCCESSFUL, done.getStatus());
        assertArrayEquals(DATA, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertEquals(app.getString(R.string.download_complete),
                notification(ok).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        var failed = controller.getTask(missing);
        assertEquals(DownloadStatus.FAILED, failed.getStatus());
        assertEquals(app.getString(R.string.download_failed_reason, "HTTP 404"),
                notification(missing).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Nothing runs any more, so the service has left the foreground and stopped.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void browserHandsPageDownloadsToTheService() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt("launch_count", 1).commit();
        var shell = Robolectric.buildActivity(mark.via.Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        var browser = (mark.via.browser.BrowserFragment) shell.getSupportFragmentManager()
                .findFragmentById(com.valmeno.support.utils.FragmentUtils.CONTAINER_ID);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Content disposition is null, so the name has to come from the URL. deliver then runs the
        // service start this causes.
        shadowOf(browser.webView).getDownloadListener().onDownloadStart(base + "/file.bin", "", null, "application/octet-stream", DATA.length);
        deliver();
        // Action 104 with a url hands a page download over. The name ../saved.bin is expected to
        // be saved as saved.bin, without the path part.
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(),
                "{\"action\":104,\"url\":\"" + base + "/file.bin\",\"name\":\"../saved.bin\"}");
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        // This and the later get(0) calls expect getAll to list the newest task first, here the
        // bridge download.
        var tasks = controller.getAll();
        assertEquals(2, tasks.size());
        await(() -> tasks.stream().allMatch(t -> DownloadStatus.isFinished(t.getStatus())));
        assertEquals("saved.bin", tasks.get(0).getName());
        for (var task : tasks) {
            assertArrayEquals(DATA, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        }
        // The browser tells of the finished download; its Open button shows the downloads screen.
        var notice = new java.util.ArrayList<View>();
        // The completion notice is the latest popup window; its views are flattened so text and
        // buttons can be searched.
        views(shadowOf(app).getLatestPopupWindow().getContentView(), notice);
        assertTrue(notice.stream().anyMatch(v -> v instanceof TextView && tasks.stream().anyMatch(t ->
                ((TextView) v).getText().toString().equals(app.getString(R.string.download_complete_name, t.getName())))));
        // The first Button in the notice is Open.
        notice.stream().filter(v -> v instanceof android.widget.Button).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shell.getSupportFragmentManager().findFragmentByTag(DownloadListFragment.class.getName()) != null);
    }

    @Test
    public void blobDownloadSavesScriptBytesAndFailsOnThrow() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt("launch_count", 1).commit();
        var shell = Robolectric.buildActivity(mark.via.Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        var browser = (mark.via.browser.BrowserFragment) shell.getSupportFragmentManager()
                .findFragmentById(com.valmeno.support.utils.FragmentUtils.CONTAINER_ID);
        browser.webView.loadUrl("https://page.test/");
        var web = shadowOf(browser.webView);
        // A blob URL of unknown length makes a task at once, with no service start. It evaluates a
        // script that reads the blob with XMLHttpRequest.
        web.getDownloadListener().onDownloadStart("blob:https://page.test/1", "", null, "application/octet-stream", -1);
        var task = controller.getAll().get(0);
        assertTrue(web.getLastEvaluatedJavascript().contains("XMLHttpRequest"));
        // The WebView runs the script: the page posts the blob's bytes, then the script ends.
        browser.pageBridge.postMessage(browser.pageBridge.getSecret(), "{\"action\":104,\"key\":\"" + task.getId()
                + "\",\"data\":\"" + android.util.Base64.encodeToString(DATA, android.util.Base64.NO_WRAP) + "\"}");
        // A result of null means the script ended without throwing.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        await(() -> task.getStatus() == DownloadStatus.SUCCESSFUL);
        assertArrayEquals(DATA, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        // A blob the page no longer holds: its read throws in the script.
        web.getDownloadListener().onDownloadStart("blob:https://page.test/2", "", null, "text/plain", -1);
        // The newest task is the second blob download.
        var failed = controller.getAll().get(0);
        // A result object carrying viaScriptError marks the task failed.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"viaScriptError\":\"NetworkError\"}");
        await(() -> failed.getStatus() == DownloadStatus.FAILED);
    }

    @Test
    public void dataUrlDownloadIsNamedFromItsType() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt("launch_count", 1).commit();
        var shell = Robolectric.buildActivity(mark.via.Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        var browser = (mark.via.browser.BrowserFragment) shell.getSupportFragmentManager()
                .findFragmentById(com.valmeno.support.utils.FragmentUtils.CONTAINER_ID);
        // The text is 16 characters × 64 = 1024 characters.
        var text = "0123456789abcdef".repeat(64);
        shadowOf(browser.webView).getDownloadListener().onDownloadStart("data:text/plain," + text, "", null, "text/plain", text.length());
        deliver();
        var task = controller.getAll().get(0);
        await(() -> task.getStatus() == DownloadStatus.SUCCESSFUL);
        // The data URL has no name, so the name is built from its text/plain type.
        assertEquals("downloadfile.txt", task.getName());
        assertArrayEquals(text.getBytes(), Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }

    /**
     * Opens Shell with the mark.via.DOWNLOADER action, which shows DownloadListFragment under its
     * class-name tag. It waits until the list has as many rows as the controller has tasks.
     */
    DownloadListFragment openScreen() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt("launch_count", 1).commit();
        var shell = Robolectric.buildActivity(mark.via.Shell.class, new Intent("mark.via.DOWNLOADER")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        var screen = (DownloadListFragment) shell.getSupportFragmentManager().findFragmentByTag(DownloadListFragment.class.getName());
        await(() -> screen.recyclerAdapter.getItemCount() == controller.getAll().size());
        return screen;
    }

    /**
     * Depth first, each parent before its children.
     */
    static void views(View view, java.util.List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The views of the dialog shown last. */
    static java.util.List<View> dialog() {
        var out = new java.util.ArrayList<View>();
        views(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Clicks the first TextView in the latest dialog whose text equals the string res. get()
     * throws when there is none, and that fails the test.
     */
    void clickText(int res) {
        dialog().stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(app.getString(res)))
                .findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenAddsListsAndDeletes() throws Exception {
        long missing = add("/missing");
        DownloadActions.resumeDownload(app, missing);
        deliver();
        await(() -> DownloadStatus.isFailed(controller.getTask(missing).getStatus()));
        var screen = openScreen();
        // The add button opens a dialog whose only EditText takes the URL.
        screen.requireView().findViewById(MenuIds.action_add).performClick();
        var url = (EditText) dialog().stream().filter(v -> v instanceof EditText).findFirst().get();
        url.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin");
        clickText(R.string.download);
        deliver();
        var tasks = controller.getAll();
        // Waits for the download to complete and for both rows to be listed.
        await(() -> DownloadStatus.isCompleted(tasks.get(0).getStatus()) && screen.recyclerAdapter.getItemCount() == 2);
        var done = tasks.get(0);
        assertEquals("file.bin", done.getName());
        assertArrayEquals(DATA, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        // Rows: the new download, then the failed one with its reason.
        var rows = screen.recyclerView;
        assertEquals("file.bin", ((TextView) rows.getChildAt(0).findViewById(MenuIds.title)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(1).findViewById(MenuIds.detail)).getText().toString().contains("HTTP 404"));

        screen.confirmDeleteTask(0);
        // Ticks every box in the dialog. The file check below shows that this also removes the
        // downloaded file.
        dialog().stream().filter(v -> v instanceof CheckBox).forEach(v -> ((CheckBox) v).setChecked(true));
        clickText(android.R.string.ok);
        await(() -> screen.recyclerAdapter.getItemCount() == 1);
        assertEquals(null, controller.getTask(done.getId()));
        assertTrue(!new File(done.getFilePath()).exists());
    }

    @Test
    public void deletingSelectedRowsRemovesOnlyTheDeletedOnes() throws Exception {
        // Three tasks that are stored but never started.
        long a = add("/missing"), b = add("/missing"), c = add("/missing");
        var screen = openScreen();
        screen.selectionState.setSelectMode(true);
        screen.selectionState.setSelected(screen.indexOfTask(b), true);
        screen.selectionState.setSelected(screen.indexOfTask(c), true);
        controller.delete(c); // already gone from the store, so its delete fails
        screen.deleteSelectedTasks();
        clickText(android.R.string.ok);
        // Select mode ends once the delete has been handled.
        await(() -> !screen.selectionState.isSelectMode());
        assertEquals(-1, screen.indexOfTask(b));
        // a was never selected, and c stays on the screen because its delete failed.
        assertTrue(screen.indexOfTask(a) >= 0 && screen.indexOfTask(c) >= 0);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void rowsShowTypeIconAndThumbnail() throws Exception {
        long image = add("/image.png");
        // The type is set on the controller's own task objects; the screen picks its icon from it.
        controller.getTask(image).setMimeType("image/png");
        long archive = add("/missing");
        controller.getTask(archive).setMimeType("application/zip");
        DownloadActions.resumeDownload(app, image);
        deliver();
        await(() -> DownloadStatus.isCompleted(controller.getTask(image).getStatus()));
        var screen = openScreen();
        var rows = screen.recyclerView;
        // Row 0 is the newest task, the zip, which shows a fixed icon. Row 1 is the image, whose
        // thumbnail arrives later, so it is awaited.
        var icon = (android.widget.ImageView) rows.getChildAt(0).findViewById(MenuIds.icon);
        assertEquals(R.drawable.ic_file_archive, shadowOf(icon.getDrawable()).getCreatedFromResId());
        var thumb = (android.widget.ImageView) rows.getChildAt(1).findViewById(MenuIds.icon);
        await(() -> thumb.getDrawable() instanceof androidx.core.graphics.drawable.RoundedBitmapDrawable);
    }

    @Test
    public void screenPausesAndResumesRow() throws Exception {
        long id = add("/slow.bin");
        DownloadActions.resumeDownload(app, id);
        deliver();
        var task = controller.getTask(id);
        // Waits until the first 100,000 bytes have arrived and the answer has stalled.
        await(() -> task.getDownloadedBytes() == DATA.length / 2);
        var screen = openScreen();
        // The row's action button pauses the download, and deliver passes the command to the
        // service.
        screen.recyclerView.getChildAt(0).findViewById(MenuIds.action).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadStatus.PAUSED, task.getStatus());
        // Frees the stalled first answer before the resume, so the Range request's wait on sent
        // can end.
        release.countDown();
        screen.recyclerView.getChildAt(0).findViewById(MenuIds.action).performClick();
        deliver();
        await(() -> DownloadStatus.isCompleted(task.getStatus()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }

    @Test
    public void pausesAndResumesFromTheNotification() throws Exception {
        long id = add("/slow.bin");
        DownloadActions.resumeDownload(app, id);
        deliver();
        var task = controller.getTask(id);
        // Waits for the notification as well, since its button is clicked next.
        await(() -> task.getDownloadedBytes() == DATA.length / 2 && notification(id) != null);

        clickAction(id);
        assertEquals(DownloadStatus.PAUSED, task.getStatus());
        // After the pause, the same button offers Resume.
        assertEquals(app.getString(R.string.download_action_resume), notification(id).actions[0].title.toString());

        clickAction(id);
        // The stalled connection sends the rest only after the resume: the stopped worker drops
        // what it reads, and the resumed one continues from what was written.
        release.countDown();
        await(() -> DownloadStatus.isFinished(task.getStatus()));
        // The download must end finished and successful, with the file identical to DATA.
        assertEquals(DownloadStatus.SUCCESSFUL, task.getStatus());
        assertArrayEquals(DATA, Files.readAllBytes(new File(task.getFilePath()).toPath()));
    }
}
