package documents;

import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.function.Consumer;

/** Asks the system's document picker for a document to read; must be a field of the fragment. */
public class OpenDocumentLauncher {
    private final ActivityResultLauncher<String[]> launcher;
    private Consumer<Uri> callback;

    public OpenDocumentLauncher(Fragment fragment) {
        launcher = fragment.registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            if (callback != null) {
                callback.accept(uri);
            }
        });
    }

    public void launch(String[] types, Consumer<Uri> callback) {
        this.callback = callback;
        launcher.launch(types);
    }
}
