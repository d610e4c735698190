package mark.via.browser;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valmeno.support.utils.ColorUtils2;

import x.a_2;

import y.k0_2;
import y.r_2;

/**
 * Keeps browser content above the keyboard by adjusting bottom margins, and reports keyboard
 * visibility to the callback.
 */
public final class KeyboardInsetsHelper {
    public final BrowserBackgroundView host;
    public final a_2 callback;
    public final Rect visibleRect = new Rect();
    public final int[] location = new int[2];
    public boolean listening;
    public final boolean insetsSupported;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            this::onLayoutChanged;

    public KeyboardInsetsHelper(BrowserBackgroundView host, int sdkInt, a_2 callback) {
        this.host = host;
        this.callback = callback;
        // Requires both API 30 or higher and a passed sdkInt of at least 139.
        this.insetsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && sdkInt >= 139;
    }

    public boolean isInsetsSupported() {
        return insetsSupported;
    }

    public void start() {
        // Repeated start calls register the layout listener only once.
        if (listening) {
            return;
        }
        listening = true;
        // Before API 30 the keyboard height is measured from layout changes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            host.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        r_2.V(host.contentLayout);
    }

    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            host.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Stopping clears both margins and reports the keyboard as hidden.
        setBottomMargin(host.contentLayout, 0);
        setBottomMargin(host.overlay, 0);
        callback.accept(false);
    }

    public final void onLayoutChanged() {
        k0_2 insets = r_2.y(host);
        // Insets are used when available. Otherwise the height is measured from the visible frame.
        if (insets != null) {
            onInsetsChanged(insets);
            return;
        }
        int offset = computeKeyboardHeight();
        applyImeOffset(offset > 0, offset);
    }

    public void onInsetsChanged(k0_2 insets) {
        if (!listening) {
            return;
        }
        boolean keyboardVisible = insets.k(k0_2.m_2.c());
        int imeBottom = insets.f(k0_2.m_2.c()).d;
        int offset;
        // The offset is how far the host's bottom reaches below the keyboard's top. For example, a
        // host at top 100 with height 1900 ends at 2000. A root height of 2000 with imeBottom 800
        // puts the keyboard top at 1200, so the offset is 800.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || keyboardVisible) {
            host.getLocationInWindow(location);
            offset = keyboardVisible
                    ? Math.max(0, (location[1] + host.getHeight())
                            - (host.getRootView().getHeight() - imeBottom))
                    : 0;
        } else {
            // Before API 30, a hidden report from insets is checked again by measurement.
            offset = computeKeyboardHeight();
            keyboardVisible = offset > 0;
        }
        applyImeOffset(keyboardVisible, offset);
    }

    public final int computeKeyboardHeight() {
        // At density 3 the 120 dp threshold below is 360 px.
        host.getWindowVisibleDisplayFrame(visibleRect);
        host.getRootView().getLocationOnScreen(location);
        // Treat small gaps below the visible frame as no keyboard
        if ((location[1] + host.getRootView().getHeight()) - visibleRect.bottom
                < ColorUtils2.dpToPx(host.getContext(), 120.0f)) {
            return 0;
        }
        host.getLocationOnScreen(location);
        return Math.max(0, (location[1] + host.getHeight()) - visibleRect.bottom);
    }

    public final void applyImeOffset(boolean keyboardVisible, int offset) {
        // When insets are supported, the content keeps no margin and only the overlay is lifted.
        setBottomMargin(host.contentLayout, insetsSupported ? 0 : offset);
        if (insetsSupported) {
            host.getLocationInWindow(location);
            int hostBottom = location[1] + host.getHeight() - offset;
            host.overlay.getLocationInWindow(location);
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) host.overlay.getLayoutParams();
            // Adding the current margin gives the overlay's unshifted bottom, so repeated calls
            // don't stack. For example, an overlay bottom of 1900 plus a margin of 100, against a
            // hostBottom of 1200, gives a margin of 800.
            int overlayBottom = location[1] + host.overlay.getHeight() + params.bottomMargin;
            setBottomMargin(host.overlay, keyboardVisible ? Math.max(0, overlayBottom - hostBottom) : 0);
        }
        callback.accept(keyboardVisible);
    }

    public static void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Skipping unchanged margins avoids a new layout pass, which would fire the global layout
        // listener again.
        if (params.bottomMargin == bottomMargin) {
            return;
        }
        params.bottomMargin = bottomMargin;
        view.requestLayout();
    }
}
