package unnamed;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page view: a WebView that can clear the page's text selection and take the reader's
 * accent colour (-1 for none).
 */
public class BrowserWebView extends WebView {
    private int accentColor = -1;

    public BrowserWebView(Context context) {
        super(context);
    }

    public void resetSelection() {
        evaluateJavascript("window.getSelection&&window.getSelection().removeAllRanges()", null);
        clearFocus();
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        invalidate();
    }
}
