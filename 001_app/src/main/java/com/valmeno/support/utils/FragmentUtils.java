package com.valmeno.support.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;

/**
 * Shows the app's screens: each activity has one full-screen container, and a screen opened from
 * another goes on top of it, on the back stack.
 */
public final class FragmentUtils {
    public static final int CONTAINER_ID = View.generateViewId();

    private FragmentUtils() {
    }

    public static FrameLayout createContainer(Activity activity) {
        var container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return container;
    }

    /**
     * Replaces what the container shows, with no back stack entry.
     */
    public static void show(FragmentActivity activity, Class<? extends Fragment> cls, Bundle args, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, cls, args, tag)
                .commitAllowingStateLoss();
    }

    public static void open(Fragment from, Class<? extends Fragment> cls) {
        open(from, cls, null);
    }

    /**
     * Opens a screen over the one that from belongs to; back returns to it.
     */
    public static void open(Fragment from, Class<? extends Fragment> cls, Bundle args) {
        var top = from;
        while (top.getParentFragment() != null) {
            top = top.getParentFragment();
        }
        top.getParentFragmentManager().beginTransaction()
                .hide(top)
                .add(CONTAINER_ID, cls, args, cls.getName())
                .addToBackStack(cls.getName())
                .commitAllowingStateLoss();
    }

    // Page tools: lifecycle observers, liveness and dialogs of a screen.
    public static void observe(Fragment fragment, LifecycleObserver observer) {
        fragment.getLifecycle().addObserver(observer);
    }

    /**
     * Whether the fragment can't show anything: not added, leaving or its state saved.
     */
    public static boolean isInactive(Fragment fragment) {
        return !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()
                || fragment.getParentFragmentManager().isStateSaved();
    }

    public static boolean isInvalid(Fragment fragment) {
        return isInactive(fragment);
    }

    public static void showDialog(Fragment fragment, Class<? extends DialogFragment> cls, DialogFragment dialog) {
        dialog.show(fragment.getParentFragmentManager(), cls.getName());
    }
}
