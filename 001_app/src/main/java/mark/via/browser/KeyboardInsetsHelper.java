/*
 * Tracks the soft keyboard over a BrowserBackgroundView, raises the content frame or overlay
 * container by the keyboard's overlap through bottom margins, and reports visibility to the
 * callback. start registers a window insets listener on the host, plus a global layout listener
 * below API 30. stop removes them, zeroes both margins and reports false. Both paths end in
 * applyImeOffset. On API 30 and later the offset comes from the IME inset, while older systems
 * without a visible IME inset compare the visible display frame with the host's bottom on screen.
 * The listening flag makes start and stop do nothing when repeated and makes insets arriving after
 * stop do nothing.
 */
package mark.via.browser;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valmeno.support.utils.ColorUtils2;

import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class KeyboardInsetsHelper {
    public final BrowserBackgroundView host;
    public final Consumer<Boolean> callback;
    /**
     * visibleRect and location are scratch buffers reused by every measurement; location is
     * overwritten by each getLocation call, so it is read right after each fill.
     */
    public final Rect visibleRect = new Rect();
    public final int[] location = new int[2];
    public boolean listening;
    /**
     * True only on API 30 and later and when the given sdkInt is at least 139; when it is true,
     * the content frame keeps margin 0 and only the overlay container moves.
     */
    public final boolean insetsSupported;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            this::onLayoutChanged;

    public KeyboardInsetsHelper(BrowserBackgroundView host, int sdkInt, Consumer<Boolean> callback) {
        this.host = host;
        this.callback = callback;
        this.insetsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && sdkInt >= 139;
    }

    public boolean isInsetsSupported() {
        return insetsSupported;
    }

    public void start() {
        if (listening) {
            return;
        }
        listening = true;
        // Before API 30 the keyboard height is measured from layout changes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            host.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        ViewCompat.setOnApplyWindowInsetsListener(host, (view, insets) -> {
            onInsetsChanged(insets);
            return insets;
        });
        // Asks for an insets pass right away, so the listener gets a first value without waiting
        // for a change.
        ViewCompat.requestApplyInsets(host.contentFrame);
    }

    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            host.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        ViewCompat.setOnApplyWindowInsetsListener(host, null);
        setBottomMargin(host.contentFrame, 0);
        setBottomMargin(host.overlayContainer, 0);
        callback.accept(false);
    }

    /**
     * Registered only below API 30: it uses the root insets while the host is attached, and
     * otherwise measures the keyboard from the display frame.
     */
    public final void onLayoutChanged() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(host);
        if (insets != null) {
            onInsetsChanged(insets);
            return;
        }
        int offset = computeKeyboardHeight();
        applyImeOffset(offset > 0, offset);
    }

    public void onInsetsChanged(WindowInsetsCompat insets) {
        if (!listening) {
            return;
        }
        boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        int offset;
        // Offset is how far the host's bottom in the window reaches below the keyboard's top; for
        // example, host bottom 2000, root height 2200 and IME bottom 800 give 2000 - 1400 = 600.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || keyboardVisible) {
            host.getLocationInWindow(location);
            offset = keyboardVisible
                    ? Math.max(0, (location[1] + host.getHeight())
                            - (host.getRootView().getHeight() - imeBottom))
                    : 0;
        } else {
            // An older system reporting the IME as hidden may still show a keyboard, so the
            // display-frame measurement decides both the offset and the visibility.
            offset = computeKeyboardHeight();
            keyboardVisible = offset > 0;
        }
        applyImeOffset(keyboardVisible, offset);
    }

    public final int computeKeyboardHeight() {
        host.getWindowVisibleDisplayFrame(visibleRect);
        host.getRootView().getLocationOnScreen(location);
        // Treat small gaps below the visible frame as no keyboard
        if ((location[1] + host.getRootView().getHeight()) - visibleRect.bottom
                < ColorUtils2.dpToPx(host.getContext(), 120.0f)) {
            return 0;
        }
        host.getLocationOnScreen(location);
        // For example, a host bottom of 2000 on screen and a visible frame bottom of 1400 give
        // 600; max keeps the result at 0 when the host ends above the frame.
        return Math.max(0, (location[1] + host.getHeight()) - visibleRect.bottom);
    }

    /**
     * Without insetsSupported, the content frame takes the whole offset as its margin. With it,
     * the frame stays at 0 and only the overlay is raised, so that its bottom sits at the host
     * bottom minus the offset.
     */
    public final void applyImeOffset(boolean keyboardVisible, int offset) {
        setBottomMargin(host.contentFrame, insetsSupported ? 0 : offset);
        if (insetsSupported) {
            host.getLocationInWindow(location);
            int hostBottom = location[1] + host.getHeight() - offset;
            host.overlayContainer.getLocationInWindow(location);
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) host.overlayContainer.getLayoutParams();
            // Adding the current margin gives the overlay's bottom as if it had none, so the new
            // margin is computed from scratch; for example, 1900 + 100 = 2000 against hostBottom
            // 1400 gives 600.
            int overlayBottom = location[1] + host.overlayContainer.getHeight() + params.bottomMargin;
            setBottomMargin(host.overlayContainer, keyboardVisible ? Math.max(0, overlayBottom - hostBottom) : 0);
        }
        callback.accept(keyboardVisible);
    }

    /**
     * Skips requestLayout when the margin is already set, so a layout pass that computes the same
     * margin does not schedule another.
     */
    public static void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params.bottomMargin == bottomMargin) {
            return;
        }
        params.bottomMargin = bottomMargin;
        view.requestLayout();
    }
}
