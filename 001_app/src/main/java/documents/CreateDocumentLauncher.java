package documents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.function.BiConsumer;

import app.util.UriUtils;

/**
 * The system's "save as" screen. Create it as a field of the fragment, since it registers for the
 * result. The callback gets the chosen URI (null when cancelled) and its display name.
 */
public class CreateDocumentLauncher {
    private final Fragment fragment;
    private final ActivityResultLauncher<String> launcher;
    private BiConsumer<Uri, String> pending;

    public CreateDocumentLauncher(Fragment fragment, String mime) {
        this.fragment = fragment;
        launcher = fragment.registerForActivityResult(new ActivityResultContracts.CreateDocument() {
            @Override
            public Intent createIntent(Context context, String input) {
                return super.createIntent(context, input).setType(mime);
            }
        }, uri -> {
            BiConsumer<Uri, String> callback = pending;
            pending = null;
            if (callback != null) {
                callback.accept(uri, uri == null ? null : UriUtils.getDisplayName(fragment.requireContext(), uri));
            }
        });
    }

    public void create(String suggestedName, BiConsumer<Uri, String> callback) {
        pending = callback;
        launcher.launch(suggestedName);
    }
}
