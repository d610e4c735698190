/*
 * Application entry point that sets up process-wide state once per process, in an order onCreate
 * fixes. It first sets the debug flag and channel, then builds the shared component and stores it
 * in a static field. Logging comes next and reads preferences through that component, so the
 * component must already exist. After that it installs the crash and Rx error handlers and gives
 * WebView a per-process data directory.
 */
package mark.via;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.valmeno.support.crash.CrashHandler;

import core.util.FileUtils;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.File;

import executor.TaskExecutor;
import logging.Logger;
import repository.AppRepository;
import unnamed.AppHooks;
import unnamed.AppInfo;
import unnamed.DebugMode;
import unnamed.DevOptions;
import unnamed.EventReporter;
import unnamed.FileLogPrinter;

public class BrowserApp extends Application {
    /**
     * Static so any code can reach it through getAppComponent; it stays null until
     * initAppComponent runs in onCreate.
     */
    public static AppRepository appComponent;
    public static String appChannel;

    public static AppRepository getAppComponent() {
        return appComponent;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public final void setupCrashHandler() {
        CrashHandler.install((thread, throwable) -> {
            var app = this;
            // The report is posted to the main looper because a Toast needs a looper thread and
            // the crashing thread may have none.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Any failure while logging, toasting or reporting is swallowed here, so the
                // handler never throws a second exception from inside itself.
                try {
                    String message = ("Exception Happend\n" + thread + "\n" + throwable.toString());
                    Logger.error(throwable);
                    Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
                    EventReporter.getInstance().report("UncaughtException", throwable.getMessage(), throwable);
                } catch (Throwable e) {
                }
            });
        });

        // Errors that reach the Rx hook are logged and reported under the same event name as
        // crashes, but no toast is shown.
        RxJavaPlugins.setErrorHandler(error -> {
            Logger.error(error);
            EventReporter.getInstance().report("UncaughtException", error.getMessage(), error);
        });
    }

    public final void initAppComponent() {
        appComponent = AppRepository.create(this);
    }

    public final void initPlaceholder() {
    }

    /**
     * The log file's directory is the one that gets reset below.
     */
    public final void initLogging() {
        String path = FileUtils.getFilePath(this, "logs", "log.txt");
        // With no usable path, file logging is skipped entirely and the reset check below never
        // runs.
        if (path == null) {
            return;
        }
        Logger.addPrinter(new FileLogPrinter(path, 5));
        // Data from older versions: reset the log directory
        if (appComponent.preferences().getDataVersion() < 20261210) {
            // The delete and re-create run off the main thread; if the path has no parent
            // directory, nothing is removed.
            TaskExecutor.execute(() -> {
                var parent = new File(path).getParentFile();
                if (parent == null) {
                    return;
                }
                FileUtils.delete(parent);
                FileUtils.createDirectory(parent);
            });
        }
    }

    /**
     * On Android P and later, one data directory cannot be shared by WebViews in several
     * processes, so each secondary process needs its own suffix.
     */
    public final void setWebViewDataDirectorySuffix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        String packageName = getPackageName();
        // The main process, whose name equals the package name, keeps the default directory. A
        // process named like "<package>:sandbox" gets that whole name as its suffix.
        if (!TextUtils.isEmpty(processName) && !processName.equals(packageName)) {
            WebView.setDataDirectorySuffix(processName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final var ts = SystemClock.elapsedRealtime();
        Logger.debug("BrowserApp::onCreate");
        AppHooks.onAppCreate(this);
        DebugMode.Companion.setEnabled(AppInfo.isDebuggable() || DevOptions.isEnabled());
        appChannel = AppInfo.getChannel(this);
        initPlaceholder();
        // Must come before initLogging, which dereferences appComponent.
        initAppComponent();
        initLogging();
        // Settings: the remote app config, fetched off the main thread.
        TaskExecutor.execute(appComponent::syncFeatures);
        setupCrashHandler();
        setWebViewDataDirectorySuffix();
        // TLS of the app's HTTPS connections: Conscrypt when it loads.
        ssl.Platform.install();
        Logger.debug("BrowserApp::onCreate, cost time: %d", SystemClock.elapsedRealtime() - ts);
    }
}
