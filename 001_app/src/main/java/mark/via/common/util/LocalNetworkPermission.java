/*
 * Runs an action that may need local-network access, asking first for
 * android.permission.ACCESS_LOCAL_NETWORK when the device is at API 37 or later and the permission
 * is missing. runWithPermission checks the host, requestAccess stores the action in pendingAction
 * and launches the request, and the result callback set up in the constructor runs or drops that
 * stored action. Lifecycle observation clears pendingAction through i.
 */
package mark.via.common.util;

import android.os.Build;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import unnamed.HostMatcher;
import unnamed.Permissions;
import unnamed.Strings;
import unnamed.Toasts;
import unnamed.tq1;
import unnamed.v2;
import unnamed.x2;
import unnamed.xj0;

/**
 * Requests the local-network permission on API level 37 and above.
 */
public final class LocalNetworkPermission implements xj0 {
    public final Fragment fragment;
    public final x2 permissionLauncher;
    public Runnable pendingAction;

    public LocalNetworkPermission(Fragment fragment) {
        this.fragment = fragment;
        // The action is read and pendingAction cleared before branching, so each stored action
        // gets at most one result; on denial a toast is shown and the action never runs.
        permissionLauncher = fragment.w2(new v2(), granted -> {
            Runnable action = pendingAction;
            pendingAction = null;
            if (action == null) return;
            if (granted) {
                action.run();
            } else {
                Toasts.show(fragment.H(), Strings.permissionDenied);
            }
        });
        FragmentUtils.observeLifecycle(fragment, this);
    }

    public boolean requestAccess(Runnable action) {
        if (Build.VERSION.SDK_INT < 37 || Permissions.isGranted(fragment.H(), "android.permission.ACCESS_LOCAL_NETWORK")) {
            return false;
        }
        // While a request is outstanding a second action is dropped, yet true is still returned,
        // so the caller must not run it.
        if (pendingAction == null) {
            pendingAction = action;
            permissionLauncher.a("android.permission.ACCESS_LOCAL_NETWORK");
        }
        return true;
    }

    public void runWithPermission(String host, Runnable action) {
        // The action runs at once unless the API is 37 or later, the host is local and
        // requestAccess returned true.
        if (Build.VERSION.SDK_INT < 37 || !HostMatcher.INSTANCE.isLocalNetworkHost(host) || !requestAccess(action)) {
            action.run();
        }
    }

    @Override
    public void i(tq1 owner) {
        // Dropping the stored action here means a result arriving after i has nothing to run.
        pendingAction = null;
    }
}
