package unnamed;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * The link last copied, which the browser offers to open: a link whose download is deleted is
 * taken off the clipboard.
 */
public final class LinkHistory {
    private final ClipboardManager clipboard;

    private LinkHistory(Context context) {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static LinkHistory get(Context context) {
        return new LinkHistory(context.getApplicationContext());
    }

    public void remove(String url) {
        var clip = clipboard.getPrimaryClip();
        if (url != null && clip != null && clip.getItemCount() > 0
                && url.equals(String.valueOf(clip.getItemAt(0).getText()))) {
            clipboard.clearPrimaryClip();
        }
    }
}
