package app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Keyboard helpers. */
public final class DeviceHelper {
    private DeviceHelper() {
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        keyboard(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        keyboard(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager keyboard(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
