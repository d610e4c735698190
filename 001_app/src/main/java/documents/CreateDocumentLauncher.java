package documents;

import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.util.UriUtils;

import java.util.function.BiConsumer;

/**
 * Asks the system's document picker for a new document of one type; must be a field of the
 * fragment. The callback gets the document (null when none was made) and its display name.
 */
public class CreateDocumentLauncher {
    private final Fragment fragment;
    private final ActivityResultLauncher<String> launcher;
    private BiConsumer<Uri, String> callback;

    public CreateDocumentLauncher(Fragment fragment, String mime) {
        this.fragment = fragment;
        this.launcher = fragment.registerForActivityResult(new ActivityResultContracts.CreateDocument() {
            @Override
            public android.content.Intent createIntent(android.content.Context context, String input) {
                return super.createIntent(context, input).setType(mime);
            }
        }, uri -> {
            if (callback != null) {
                callback.accept(uri, uri == null ? null : UriUtils.getDisplayName(fragment.requireContext(), uri));
            }
        });
    }

    public void create(String name, BiConsumer<Uri, String> callback) {
        this.callback = callback;
        launcher.launch(name);
    }
}
