package unnamed;

import android.content.Intent;

/**
 * A fragment that takes the activity's new intents; true when it handled the intent.
 */
public interface IntentHandler {
    boolean handleIntent(Intent intent);
}
