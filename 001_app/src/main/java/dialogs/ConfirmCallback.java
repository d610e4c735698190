package dialogs;

import android.content.Context;

/** Work that runs once the user has confirmed (see ConfirmDialog). */
public abstract class ConfirmCallback {
    public final Context context;

    public ConfirmCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess();
}
