package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.resources.DrawableIds;

import com.valmeno.support.utils.Toasts;

/**
 * Runtime permissions: asking from a screen, checking and telling of a refusal.
 */
public final class Permissions {
    private Permissions() {
    }

    /**
     * A launcher that asks for the permission it is given and then runs granted or denied; made
     * while the fragment is created.
     */
    public static ActivityResultLauncher<String> register(Fragment fragment, Runnable granted, Runnable denied) {
        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                ok -> (ok ? granted : denied).run());
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showDenied(Context context, int message) {
        Toasts.show(context, message, DrawableIds.ic_warning);
    }

    /**
     * Whether shared storage may be used; below Android 10 a missing grant is asked for under
     * the request code and false is returned.
     */
    public static boolean checkStoragePermission(Fragment fragment, int requestCode) {
        var permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isGranted(fragment.requireContext(), permission)) {
            return true;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
