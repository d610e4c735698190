/*
 * Runs once the user confirms an export. It builds a file name of the form
 * <app_name>_<passwords>_<timestamp>.csv and opens a document creator with that name.
 */
package app.hosts;

import android.content.Context;

import dialogs.ConfirmCallback;

import app.util.Timestamps;

import app.resources.ResourceIds;

public class ExportConfirmCallback extends ConfirmCallback {
    private final PasswordCsvFragment fragment;

    public ExportConfirmCallback(PasswordCsvFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        StringBuilder filename = new StringBuilder();
        filename.append(fragment.getString(ResourceIds.app_name)).append("_");
        filename.append(fragment.getString(ResourceIds.passwords)).append("_");
        filename.append(Timestamps.now()).append(".csv");
        // The chosen uri and its display name go to exportCsv, which returns at once on a null
        // uri.
        fragment.createDocumentLauncher.create(filename.toString(), (uri, uriName) -> {
            fragment.exportCsv(uri, uriName);
        });
    }
}
