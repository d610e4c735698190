/*
 * The constructor loads every stored row into the tasks map in id order, and a running status read
 * from disk becomes paused. insert, update and delete write both the map and the table. start
 * registers a Worker in running and hands it to TaskExecutor. The Worker, holding the task's lock,
 * fetches and reports through changeStatus, which persists and then posts to listeners. stop
 * removes a worker from running and flags it, and finish records an outcome only for a worker that
 * is still registered. The tasks map is guarded by the controller's monitor, and running is a
 * concurrent map read without it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import executor.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger;

/**
 * The download engine: the task store (the "downloads" database, cached in memory) and the HTTP
 * work. Each running task is fetched by one worker with HttpURLConnection into its file; a paused
 * task resumes with a Range request when the server allows it. Listeners hear of status changes
 * and progress on the main thread.
 */
public class DownloadController {
    private static final String TABLE = "tasks";
    /**
     * This order fixes the cursor indexes 0 to 11 used in the constructor.
     */
    private static final String[] COLUMNS = {"id", "url", "referer", "name", "mime", "directory",
            "status", "total", "downloaded", "reason", "created", "uri"};

    private final Context context;
    private final SQLiteOpenHelper db;
    /**
     * Insertion order follows the ids: rows load sorted by id, and insert always makes a larger
     * id, so getAll can reverse this order to list the newest first.
     */
    private final Map<Long, DownloadTask> tasks = new LinkedHashMap<>();
    /**
     * A concurrent map, because hasRunning reads it without the controller's lock.
     */
    private final Map<Long, Worker> running = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners may be added or removed while a posted callback is iterating.
     */
    private final List<DownloadStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<DownloadProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public DownloadController(Context context) {
        this.context = context;
        // Version 1, with nothing done on upgrade.
        db = new SQLiteOpenHelper(context, "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, url TEXT, referer TEXT,"
                        + " name TEXT, mime TEXT, directory TEXT, status INTEGER, total INTEGER,"
                        + " downloaded INTEGER, reason TEXT, created INTEGER, uri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        try (Cursor c = db.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                var task = new DownloadTask();
                task.setId(c.getLong(0));
                task.setUrl(c.getString(1));
                task.setReferer(c.getString(2));
                task.setName(c.getString(3));
                task.setMimeType(c.getString(4));
                task.setDirectory(c.getString(5));
                // A task that was running when the process ended waits to be resumed.
                int status = c.getInt(6);
                task.setStatus(DownloadStatus.isRunning(status) ? DownloadStatus.PAUSED : status);
                task.setTotalBytes(c.getLong(7));
                task.setDownloadedBytes(c.getLong(8));
                task.setErrorReason(c.getString(9));
                task.setCreatedTime(c.getLong(10));
                // A null column gives a null uri.
                task.setUri(c.isNull(11) ? null : Uri.parse(c.getString(11)));
                tasks.put(task.getId(), task);
            }
        }
    }

    public void addStateListener(DownloadStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(DownloadStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addProgressListener(DownloadProgressListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(DownloadProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Newest first.
     */
    public synchronized List<DownloadTask> getAll() {
        var list = new ArrayList<>(tasks.values());
        // For example, ids 10, 20 and 30 come out as 30, 20, 10.
        java.util.Collections.reverse(list);
        return list;
    }

    public synchronized DownloadTask getTask(long id) {
        return tasks.get(id);
    }

    public synchronized long insert(DownloadTask task) {
        if (task.getCreatedTime() == 0) {
            // The creation time is kept in seconds, while ids are kept in milliseconds.
            task.setCreatedTime(System.currentTimeMillis() / 1000);
        }
        // Ids follow the clock, so that a task's notification id (its folded id) stays clear of the
        // service's foreground notification, id 1.
        long id = System.currentTimeMillis();
        // The new id is greater than every known id, even when the clock has not moved. For
        // example, with a clock of 1000 and a known id of 1000, the new id is 1001.
        for (var known : tasks.keySet()) {
            id = Math.max(id, known + 1);
        }
        task.setId(id);
        var values = values(task);
        // values() leaves out the id, so it is added here for the insert.
        values.put("id", id);
        db.getWritableDatabase().insert(TABLE, null, values);
        tasks.put(task.getId(), task);
        return task.getId();
    }

    public synchronized void update(DownloadTask task) {
        // The update also puts the task into the map, which changeStatus relies on by checking
        // that the task is still known first.
        tasks.put(task.getId(), task);
        db.getWritableDatabase().update(TABLE, values(task), "id = ?", new String[]{String.valueOf(task.getId())});
    }

    /**
     * Stops the task and forgets it; its file stays for the caller to keep or delete.
     */
    public synchronized boolean delete(long id) {
        // Stopping first keeps the worker's finish from finding itself registered after the task
        // is gone.
        stop(id);
        var removed = tasks.remove(id) != null;
        db.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        return removed;
    }

    public boolean hasRunning() {
        return !running.isEmpty();
    }

    /**
     * True when the task was running and is now paused.
     */
    public synchronized boolean pause(long id) {
        // A task with no worker in running is left alone and gives false.
        if (!stop(id)) {
            return false;
        }
        changeStatus(tasks.get(id), DownloadStatus.PAUSED);
        return true;
    }

    /**
     * Starts a stored task that is neither running nor complete, from where its file ends.
     */
    public synchronized void resume(long id) {
        // fromStart false makes the worker continue from the current length of the file.
        start(id, false, null);
    }

    /**
     * Saves bytes that a page handed over (a blob it read) as the file of the task stored under
     * key, its id.
     */
    public synchronized void save(String key, byte[] bytes) {
        // A key that is not a number makes Long.parseLong throw NumberFormatException.
        start(Long.parseLong(key), true, bytes);
    }

    /**
     * Sets the status of the task stored under key, its id, as a page's script reports it.
     */
    public synchronized void setStatus(String key, int status) {
        // An unknown id is ignored.
        var task = tasks.get(Long.parseLong(key));
        if (task != null) {
            changeStatus(task, status);
        }
    }

    private void start(long id, boolean fromStart, byte[] bytes) {
        var task = tasks.get(id);
        // Nothing starts for a missing task, one that already has a worker, or one that is
        // complete.
        if (task == null || running.containsKey(id) || DownloadStatus.isCompleted(task.getStatus())) {
            return;
        }
        var worker = new Worker(task, fromStart, bytes);
        // The worker is registered before it is queued, so a second start before it runs is
        // refused by the check above.
        running.put(id, worker);
        // The previous failure is cleared, so listeners see no stale reason while the task waits.
        task.setErrorReason(null);
        task.setThrowable(null);
        // The task stays WAITING until the worker has a response and switches it to RUNNING.
        changeStatus(task, DownloadStatus.WAITING);
        TaskExecutor.execute(worker);
    }

    /**
     * Starts the task again from the first byte.
     */
    public synchronized void redownload(long id) {
        var task = tasks.get(id);
        if (task == null) {
            return;
        }
        // Any current worker is stopped before the counters reset, so it cannot finish over the
        // new run.
        stop(id);
        task.setDownloadedBytes(0);
        // A total of -1 means the total is unknown until the server reports a length.
        task.setTotalBytes(-1);
        // The status is set to NONE before start, so start's completed check runs against NONE and
        // not the old status.
        task.setStatus(DownloadStatus.NONE);
        start(id, true, null);
    }

    /**
     * True when at least one task was paused.
     */
    public synchronized boolean pauseAll() {
        var paused = false;
        // The keys are copied because pause removes from running while the loop goes on.
        for (var id : new ArrayList<>(running.keySet())) {
            // The result is true when any pause succeeded.
            paused |= pause(id);
        }
        return paused;
    }

    /**
     * Resumes every paused or waiting task; true when at least one started.
     */
    public synchronized boolean resumeAll() {
        var resumed = false;
        // The loop iterates a snapshot of the stored tasks.
        for (var task : new ArrayList<>(tasks.values())) {
            int status = task.getStatus();
            // A status of NONE is resumed too, as are paused tasks. A task that already has a
            // worker is skipped.
            if ((DownloadStatus.isPaused(status) || status == DownloadStatus.NONE) && !running.containsKey(task.getId())) {
                resume(task.getId());
                resumed = true;
            }
        }
        return resumed;
    }

    private boolean stop(long id) {
        // Removing the worker here is what makes finish ignore it later.
        var worker = running.remove(id);
        if (worker == null) {
            return false;
        }
        // The worker checks this flag between reads and after each one.
        worker.stopped = true;
        // A read that waits on the server ends only when data comes or it times out; the worker
        // then drops what it read, and a resumed worker waits for it to end.
        var connection = worker.connection;
        if (connection != null) {
            // The disconnect runs on the executor, so the caller, which holds the controller's
            // lock, does not block on it.
            TaskExecutor.execute(connection::disconnect);
        }
        return true;
    }

    private synchronized void changeStatus(DownloadTask task, int status) {
        // The old status is captured so that listeners get both ends of the change.
        int old = task.getStatus();
        task.setStatus(status);
        // Only tasks still in the map are written back. update puts into the map, so writing a
        // deleted task would bring it back.
        if (tasks.containsKey(task.getId())) {
            update(task);
        }
        // The values posted are captured now, so a later change does not alter what listeners are
        // told about this one.
        main.post(() -> {
            for (var listener : stateListeners) {
                listener.onStateChanged(task, old, status);
            }
        });
    }

    private synchronized void finish(Worker worker, int status) {
        // A worker that was stopped leaves the status to the pause or delete that stopped it.
        if (running.remove(worker.task.getId(), worker)) {
            // The speed is cleared, so a finished task does not show its last rate.
            worker.task.setSpeed(0);
            changeStatus(worker.task, status);
        }
    }

    /**
     * The id is left out; insert adds it, and update matches on it in the where clause.
     */
    private static ContentValues values(DownloadTask task) {
        var values = new ContentValues();
        values.put("url", task.getUrl());
        values.put("referer", task.getReferer());
        values.put("name", task.getName());
        values.put("mime", task.getMimeType());
        values.put("directory", task.getDirectory());
        values.put("status", task.getStatus());
        values.put("total", task.getTotalBytes());
        values.put("downloaded", task.getDownloadedBytes());
        values.put("reason", task.getErrorReason());
        values.put("created", task.getCreatedTime());
        values.put("uri", task.getUri().toString());
        return values;
    }

    /**
     * The worker runs on a TaskExecutor thread. stop writes the fields below from another thread.
     */
    private class Worker implements Runnable {
        final DownloadTask task;
        final boolean fromStart;
        final byte[] bytes;
        volatile boolean stopped;
        /**
         * Kept so that stop can disconnect a read that is blocked on the server.
         */
        volatile HttpURLConnection connection;

        Worker(DownloadTask task, boolean fromStart, byte[] bytes) {
            this.task = task;
            this.fromStart = fromStart;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            // One worker at a time writes a task's file, so a resumed one starts from what the
            // stopped one wrote.
            synchronized (task) {
                fetch();
            }
        }

        private void fetch() {
            try {
                var uri = task.getUri();
                // Bytes handed over by a page and data: URLs are written directly, with no network
                // request.
                if (bytes != null || task.getUrl().startsWith("data:")) {
                    saveData(uri);
                    return;
                }
                // For example, a file that already holds 4000 bytes sends Range: bytes=4000-.
                long start = fromStart ? 0 : length(uri);
                connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
                // The connect timeout is 15 seconds and the read timeout 30 seconds. After that, a
                // blocked read throws, and the task fails unless it was stopped.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (task.getReferer() != null) {
                    connection.setRequestProperty("Referer", task.getReferer());
                }
                if (start > 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = connection.getResponseCode();
                // Only 200 and 206 are accepted, and any other code fails the task with the code
                // as its reason.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // Without 206 the server sends the whole file again.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                long length = connection.getContentLengthLong();
                task.setDownloadedBytes(append ? start : 0);
                // Content-Length counts only the bytes still to come. For example, a start of 4000
                // with a 206 of 6000 bytes gives a total of 10000. A 200 of 10000 bytes gives 0
                // downloaded and a total of 10000.
                task.setTotalBytes(length < 0 ? -1 : task.getDownloadedBytes() + length);
                if (task.getMimeType() == null) {
                    task.setMimeType(connection.getContentType());
                }
                // This check comes before RUNNING, so a worker stopped during the request never
                // reports that it is running.
                if (stopped) {
                    return;
                }
                changeStatus(task, DownloadStatus.RUNNING);
                // The file is appended to only for a 206. A 200 truncates the file and writes it
                // from its start.
                try (InputStream in = connection.getInputStream(); OutputStream out = open(uri, append)) {
                    var buffer = new byte[8192];
                    long markTime = System.nanoTime();
                    long markBytes = task.getDownloadedBytes();
                    int n;
                    // Checking stopped after the read drops a block that arrives once the task is
                    // stopped, so that block is not written after the pause.
                    while (!stopped && (n = in.read(buffer)) != -1 && !stopped) {
                        out.write(buffer, 0, n);
                        task.setDownloadedBytes(task.getDownloadedBytes() + n);
                        long now = System.nanoTime();
                        if (now - markTime >= 500_000_000L) {
                            // This is a rate in bytes per second over at least half a second. For
                            // example, 1,000,000 bytes in 500,000,000 ns gives 2,000,000.
                            task.setSpeed((task.getDownloadedBytes() - markBytes) * 1_000_000_000L / (now - markTime));
                            markTime = now;
                            markBytes = task.getDownloadedBytes();
                            postProgress();
                        }
                    }
                }
                if (stopped) {
                    return;
                }
                // When the length was unknown, the total becomes the number of bytes actually
                // received.
                task.setTotalBytes(task.getDownloadedBytes());
                postProgress();
                finish(this, DownloadStatus.SUCCESSFUL);
            } catch (IOException | RuntimeException e) {
                // A stopped worker's errors, such as the one the disconnect in stop causes, are
                // dropped without changing the status.
                if (stopped) {
                    return;
                }
                Logger.warn(e);
                // Exceptions without a message are recorded by their class name.
                task.setErrorReason(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                task.setThrowable(e);
                finish(this, DownloadStatus.FAILED);
            } finally {
                // The connection is disconnected on every exit path, including when stop has
                // already disconnected it.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The bytes handed over, or those of a data URL, which holds the file itself:
         * data:[type][;base64],bytes.
         */
        private void saveData(Uri uri) throws IOException {
            var bytes = this.bytes;
            if (bytes == null) {
                var url = task.getUrl();
                // The comma splits the header from the payload. A URL without one fails the task.
                int comma = url.indexOf(',');
                if (comma < 0) {
                    throw new IOException("Bad data URL");
                }
                var data = url.substring(comma + 1);
                // "+" becomes "%2B" before decoding, because URLDecoder turns "+" into a space.
                // For example, "a+b%20c" decodes to "a+b c".
                bytes = url.substring(0, comma).endsWith(";base64") ? Base64.decode(data, Base64.DEFAULT)
                        : URLDecoder.decode(data.replace("+", "%2B"), "UTF-8").getBytes(StandardCharsets.UTF_8);
            }
            // The data is always written to a fresh file, never appended.
            try (var out = open(uri, false)) {
                out.write(bytes);
            }
            // Both counters become the byte count, so the task shows as fully done.
            task.setDownloadedBytes(bytes.length);
            task.setTotalBytes(bytes.length);
            finish(this, DownloadStatus.SUCCESSFUL);
        }

        /**
         * Returns the size of the existing file, or 0 when the file cannot be opened or its size
         * is unknown, which makes the request start from the first byte.
         */
        private long length(Uri uri) {
            if ("file".equals(uri.getScheme())) {
                return new File(uri.getPath()).length();
            }
            try (var pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                return pfd == null ? 0 : Math.max(pfd.getStatSize(), 0);
            } catch (IOException | RuntimeException e) {
                return 0;
            }
        }

        private OutputStream open(Uri uri, boolean append) throws IOException {
            if ("file".equals(uri.getScheme())) {
                var file = new File(uri.getPath());
                // Parent folders are created first, so a directory that is missing does not fail
                // the open.
                file.getParentFile().mkdirs();
                return new FileOutputStream(file, append);
            }
            // Mode "wa" appends and "wt" truncates, the same two cases as the file branch.
            return context.getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
        }

        private void postProgress() {
            // The numbers are read now, so the posted callback reports them as they were at this
            // point.
            long done = task.getDownloadedBytes();
            long total = task.getTotalBytes();
            main.post(() -> {
                for (var listener : progressListeners) {
                    listener.onProgress(task, done, total);
                }
            });
        }
    }
}
