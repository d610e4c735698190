package app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import java.util.Locale;

/**
 * Keyboard helpers.
 */
public final class DeviceHelper {
    private DeviceHelper() {
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        var imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        var imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Whether the device is set to mainland China.
     */
    public static boolean isChina() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    public static boolean isChinaDevice() {
        return isChina();
    }

    public static String getBuildLabel() {
        return Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * A line of sample text to preview page settings on.
     */
    public static String getPreviewText() {
        return "Aa Bb Cc 0123456789";
    }

    /**
     * The user agent's label: the stored one, or the WebView's default when none is stored.
     */
    public static String getUserAgentLabel(Context context, String userAgent) {
        return TextUtils.isEmpty(userAgent) ? WebSettings.getDefaultUserAgent(context) : userAgent;
    }

    /** Whether the system WebView runs the page scripts the built-in features use. */
    public static boolean isSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /** Focuses the field and shows the keyboard for it. */
    public static void showKeyboard(android.widget.EditText view) {
        view.requestFocus();
        var imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
