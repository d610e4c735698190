/*
 * Supplies background threads: one cached thread pool is shared by execute and getExecutor, and is
 * wrapped as the Rx scheduler returned by background. io instead returns RxJava's own io
 * scheduler, which does not use this pool.
 */
package executor;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work: one shared thread pool, also offered as an Rx scheduler.
 */
public final class TaskExecutor {
    /**
     * A cached pool creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Scheduler background = Schedulers.from(executor);

    private TaskExecutor() {
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    public static Scheduler background() {
        return background;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
