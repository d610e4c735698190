/*
 * Confirms an action before running a ConfirmCallback. show checks for a secure lock screen; when
 * one exists it stores the callback in pending and launches the system credential screen, whose
 * result handler (registered in the constructor) runs the callback only on RESULT_OK. Without a
 * secure lock screen, an OK/cancel dialog runs the callback from its OK button.
 */
package dialogs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import dialog.DialogBuilder;

/**
 * With a secure lock screen, the system's credential screen confirms; otherwise an OK/cancel
 * dialog does. Must be created before the fragment is (as a field), since it registers for the
 * credential screen's result.
 */
public class ConfirmDialogImpl implements ConfirmDialog {
    private final Fragment fragment;
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * Callback waiting for the credential screen's result. It is set just before launch and
     * cleared when the result arrives, so a second show before that result replaces the first
     * callback.
     */
    private ConfirmCallback pending;

    public ConfirmDialogImpl(Fragment fragment) {
        this.fragment = fragment;
        this.launcher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Taken and cleared before running, so one result triggers at most one callback; a
            // cancelled or failed credential check drops it without running it.
            ConfirmCallback callback = pending;
            pending = null;
            if (callback != null && result.getResultCode() == Activity.RESULT_OK) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void show(String title, String message, ConfirmCallback callback) {
        Context context = fragment.requireContext();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service or a null intent sends the request to the plain dialog below.
        Intent intent = keyguard != null && keyguard.isDeviceSecure()
                ? keyguard.createConfirmDeviceCredentialIntent(title, message) : null;
        if (intent != null) {
            pending = callback;
            launcher.launch(intent);
            return;
        }
        // Cancel gets a null listener, so only OK ever runs the callback.
        DialogBuilder.with(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (view, result) -> callback.onSuccess())
                .setNegativeButton(android.R.string.cancel, (android.view.View.OnClickListener) null)
                .show();
    }
}
