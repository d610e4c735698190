package app;

import java.lang.ref.WeakReference;

import mark.via.browser.WindowBackgroundDrawable;

/**
 * Knows the window background drawable in use, so its colour and image can be changed later.
 */
public final class WindowBackgroundRegistry {
    private static final WindowBackgroundRegistry INSTANCE = new WindowBackgroundRegistry();
    private WeakReference<WindowBackgroundDrawable> current = new WeakReference<>(null);

    public static WindowBackgroundRegistry getInstance() {
        return INSTANCE;
    }

    public void register(WindowBackgroundDrawable drawable) {
        current = new WeakReference<>(drawable);
    }

    public WindowBackgroundDrawable get() {
        return current.get();
    }
}
