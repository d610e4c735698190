/*
 * Runs an action that may need local-network access, asking first for
 * android.permission.ACCESS_LOCAL_NETWORK when the device is at API 37 or later and the permission
 * is missing. runWithPermission checks the host, requestAccess stores the action in pendingAction
 * and launches the request, and the result callback set up in the constructor runs or drops that
 * stored action. Lifecycle observation clears pendingAction in onDestroy.
 */
package mark.via.common.util;

import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.resources.ResourceIds;

import com.valmeno.support.utils.Toasts;

import unnamed.HostMatcher;
import unnamed.Permissions;

/**
 * Requests the local-network permission on API level 37 and above.
 */
public final class LocalNetworkPermission implements LifecycleEventObserver {
    public final Fragment fragment;
    public final ActivityResultLauncher<String> permissionLauncher;
    public Runnable pendingAction;

    public LocalNetworkPermission(Fragment fragment) {
        this.fragment = fragment;
        // The action is read and pendingAction cleared before branching, so each stored action
        // gets at most one result; on denial a toast is shown and the action never runs.
        permissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            Runnable action = pendingAction;
            pendingAction = null;
            if (action == null) return;
            if (granted) {
                action.run();
            } else {
                Toasts.show(fragment.requireContext(), ResourceIds.permissionDenied);
            }
        });
        fragment.getLifecycle().addObserver(this);
    }

    public boolean requestAccess(Runnable action) {
        if (Build.VERSION.SDK_INT < 37 || Permissions.isGranted(fragment.requireContext(), "android.permission.ACCESS_LOCAL_NETWORK")) {
            return false;
        }
        // While a request is outstanding a second action is dropped, yet true is still returned,
        // so the caller must not run it.
        if (pendingAction == null) {
            pendingAction = action;
            permissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK");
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
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // Dropping the stored action here means a result arriving after onDestroy has nothing to run.
        if (event == Lifecycle.Event.ON_DESTROY) {
            pendingAction = null;
        }
    }
}
