package com.valmeno.support.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

    /** Settings (issue 4): true while the screen can't open another (not added, or state saved). */
    public static boolean isBusy(Fragment fragment) {
        return !fragment.isAdded() || fragment.getParentFragmentManager().isStateSaved();
    }
}
