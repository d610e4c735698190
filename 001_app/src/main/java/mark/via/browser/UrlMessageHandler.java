/*
 * Delivers URL detections, posted as Messages, to a UrlListener on the main thread. It reads the
 * page URL, the "src" value and a title from the message's data Bundle.
 */
package mark.via.browser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UrlMessageHandler extends Handler {
    public interface UrlListener {
        void onUrlDetected(String pageUrl, String videoUrl, String title);
    }

    public UrlListener listener;

    public UrlMessageHandler() {
        // Bind the Handler to the Android main looper so messages posted from other threads
        // are delivered on the UI thread.
        super(Looper.getMainLooper());
    }

    /**
     * Attach a listener to receive detected URLs.
     * Pass null to remove the listener.
     */
    public void setListener(UrlListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener == null) {
            // No listener registered - nothing to do.
            return;
        }

        // A message without data is dropped. A message with data but missing a key passes null for
        // that value.
        if (msg.getData().isEmpty()){
          return;
        }

        // Read url,src, and title from the message data.
        final String pageUrl = msg.getData().getString("url");
        final String videoUrl = msg.getData().getString("src");
        final String title = msg.getData().getString("title");

        // Forward detected URLs to the registered listener.
        listener.onUrlDetected(pageUrl, videoUrl, title);
    }
}
