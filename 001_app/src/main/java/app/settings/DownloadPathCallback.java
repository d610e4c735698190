/*
 * When the confirm step succeeds, asks for a password in a one-field dialog and hashes it with
 * SortKeys.saltedHash and a fixed salt. It stores the hash on the given GeneralSettingsFragment
 * and starts its zip export; cancel does nothing.
 */
package app.settings;

import android.content.Context;

import com.valmeno.support.utils.SortKeys;

import dialogs.ConfirmCallback;

import dialog.DialogBuilder;

import app.resources.ResourceIds;

public class DownloadPathCallback extends ConfirmCallback {
    public final GeneralSettingsFragment fragment;

    public DownloadPathCallback(GeneralSettingsFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        DialogBuilder
            .with(fragment.requireContext())
            .setTitle(
                ResourceIds.O4
            )
            .setMessage(
                ResourceIds.P4
            )
            .addInput(
                "",
                fragment.getString(ResourceIds.v6),
                1
            )
            .setPositiveButton(
                android.R.string.ok,
                (dialog, result) -> {
                    // The hash has to be stored before exportZipAfterPassword, because
                    // writeZipBackup reads backupPassword once and then clears it.
                    // onImportFilePicked hashes with the same salt, so a different salt here would
                    // stop encrypted entries from being restored.
                    GeneralSettingsFragment.setBackupPassword(fragment,
                        SortKeys.saltedHash(
                            result.inputs[0],
                            "3_=cZHGxZ#FZgZA@"
                        )
                    );
                    GeneralSettingsFragment.exportZipAfterPassword(fragment);
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
