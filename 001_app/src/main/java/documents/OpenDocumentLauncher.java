/*
 * Wraps the system file picker. launch stores the callback and opens the picker with the given
 * MIME types; the handler registered in the constructor passes the chosen URI, or null when
 * cancelled, to that callback once.
 */
package documents;

import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.function.Consumer;

/** The system's file picker; create it as a field of the fragment. Null means cancelled. */
public class OpenDocumentLauncher {
    private final ActivityResultLauncher<String[]> launcher;
    private Consumer<Uri> pending;

    public OpenDocumentLauncher(Fragment fragment) {
        launcher = fragment.registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            Consumer<Uri> callback = pending;
            // Cleared before the call, so a result that arrives without a fresh launch reaches no
            // callback.
            pending = null;
            if (callback != null) callback.accept(uri);
        });
    }

    public void launch(String[] mimeTypes, Consumer<Uri> callback) {
        pending = callback;
        launcher.launch(mimeTypes);
    }
}
