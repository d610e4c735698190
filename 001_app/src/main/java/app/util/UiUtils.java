/*
 * Runs tasks either on a background executor or on an activity's UI thread, skipping the UI case
 * when the activity is finishing or the fragment is not attached.
 */
package app.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import executor.TaskExecutor;
import logging.Logger;

public abstract class UiUtils {
    public static void runAsync(Runnable task) {
        if (task == null) {
            return;
        }
        // Exceptions from the task are caught and logged, so they never escape onto the executor
        // thread.
        TaskExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.error(e);
            }
        });
    }

    public static void runOnActivity(Activity activity, Runnable task) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(task);
        }
    }

    public static void runOnFragment(Fragment fragment, Runnable task) {
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            fragment.requireActivity().runOnUiThread(task);
        }
    }
}
