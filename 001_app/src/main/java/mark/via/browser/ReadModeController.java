/*
 * Drives a reader mode on the page in the current browser WebView by running ReadModeScripts
 * against it and turning the numeric mode each script reports into toasts, accent colors and
 * listener calls. Every entry point reads the WebView from webViewRef. Every asynchronous script
 * reply is rechecked with isCurrentValid, so a reply that arrives after navigation, a tab switch
 * or activity destruction is dropped. The reader style text, color and saturation live in
 * BrowserSettings, and each applied color is also recorded per URL in AccentColorStore.
 * showEditTextDialog edits the style and reapplies it once the dialog returns a result.
 */
package mark.via.browser;

import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.Toasts;

import config.BrowserSettings;

import java.util.function.Supplier;

import unnamed.AccentColorStore;
import unnamed.BrowserWebView;
import unnamed.EditTextDialog;
import unnamed.ModeCallback;
import unnamed.ReadModeScripts;
import unnamed.ReadModeState;
import unnamed.SiteSettings;
import unnamed.WebViewTarget;

public final class ReadModeController {
  public final Fragment fragment;
  public final BrowserSettings settings;
  public final Supplier<? extends WebView> webViewRef;
  /**
   * Receives reader-mode state changes and every color this controller applies or clears.
   */
  public final ReadModeListener listener;

  public ReadModeController(Fragment fragment, BrowserSettings settings, Supplier<? extends WebView> webViewRef, ReadModeListener listener) {
    this.fragment = fragment;
    this.settings = settings;
    this.webViewRef = webViewRef;
    this.listener = listener;
  }

  public interface ReadModeListener {
    void onReadModeChanged(boolean readMode);
    /**
     * isSystemColor is true when applyThemeColor sets the color and false when resetTheme clears
     * it to -1.
     */
    void onColorChanged(int color,boolean isSystemColor);
  }

  public void toggleCurrent() {
    enableReadMode((BrowserWebView) webViewRef.get());
  }

  public void queryCurrentMode(@Nullable ModeCallback callback) {
    requestMode((WebView) webViewRef.get(), callback);
  }

  public void  showEditTextDialog(){
    if (FragmentUtils.isInvalid(fragment)) {
      return;
    }
    final FragmentManager fragmentManager = fragment.getParentFragmentManager();
    // Cleanup ties the result listener's lifetime to the dialog. Its callbacks call release when
    // an ON_DESTROY lifecycle event arrives (this fragment library reports no popped fragment to
    // back stack listeners).
    class Cleanup implements FragmentManager.OnBackStackChangedListener, LifecycleEventObserver {
      @Override
      public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
          release();
        }
      }

      /**
       * Passes the same request key and this object that were used for the registrations below. It
       * can be reached from the result callback, a dialog pop or destruction.
       */
      void release() {
        fragmentManager.clearFragmentResultListener("edit_text_result");
        fragmentManager.removeOnBackStackChangedListener(this);
        getFragment(ReadModeController.this).getLifecycle().removeObserver(this);
      }

      @Override
      public void onBackStackChanged() {}
    }

    // All three registrations are made before FragmentUtils.showDialog, so they are in place by
    // the time the dialog can produce a result.
    final Cleanup cleanup = new Cleanup();
    fragment.getLifecycle().addObserver(cleanup);
    fragmentManager.addOnBackStackChangedListener(cleanup);
    fragmentManager.setFragmentResultListener("edit_text_result",fragment,(requestKey,result)->{
      // A missing "text" entry yields null, which leaves the saved style untouched; the listener
      // is released in either case.
      final String text = result.getString("text", null);
      if (text != null){
        settings.setReadModeStyle(text);
        applyThemeColorToCurrent();
      }
      cleanup.release();
    });
    FragmentUtils.showDialog(fragment, EditTextDialog.class,
            EditTextDialog.newInstance(fragment.getString(ResourceIds.readModeStyle), settings.getReadModeStyle(),
                    fragment.getString(ResourceIds.readModeStyle),true));
  }

  public void applyThemeColorToCurrent(){
    final BrowserWebView webView = (BrowserWebView) webViewRef.get();
    final String url = webView == null ? null : webView.getUrl();
    // The URL is read just before the check, so the check here only confirms that the activity is
    // alive and that the WebView is still the one held by webViewRef.
    if (webView != null && isCurrentValid(webView, url, (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue())) {
      applyThemeColor(webView);
    }
  }

  /**
   * Pushes the saved color, saturation and style into the page, then records the color in
   * AccentColorStore for this URL, on the WebView and through the listener.
   */
  public void applyThemeColor(@NonNull BrowserWebView webView){

    // Saturation is clamped to 8..84: a stored 100 becomes 84, and a stored 3 becomes 8.
    final int saturation = Math.min(
            84, Math.max(8, settings.getReadModeSaturation()));
    int color = settings.getReadModeColor();
    // A stored color of 0 is replaced by -1, the same value resetTheme uses when it clears the
    // accent.
    if (color == 0) {
      color = -1;
    }
    ReadModeScripts.INSTANCE.apply(new WebViewTarget(webView), color, saturation,settings.getReadModeStyle());
    AccentColorStore.getInstance().put(webView.getUrl(), color);
    webView.setAccentColor(color);
    listener.onColorChanged(color,true);
  }

  public  void resetCurrentTheme(){
    BrowserWebView webView = (BrowserWebView) webViewRef.get();
    resetTheme(webView);
  }

  public void resetTheme(@Nullable BrowserWebView webView){
    if (webView == null){
      return;
    }
    final String url = webView.getUrl();
    final LifecycleOwner fragmentActivity = (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue();
    if (!isCurrentValid(webView, url, fragmentActivity)) {
      return;
    }
    // Fallback for a null script reply. 2 matches no branch below, so a missing reply changes
    // nothing and shows no toast.
    int accentModeKnown = 2;

    ReadModeScripts.INSTANCE.reset(new WebViewTarget(webView), mode -> {
      final int accentMode = mode == null ? accentModeKnown : mode;
      // The reply is asynchronous, so the activity, WebView and URL are checked again against the
      // values captured before the call.
      if (!isCurrentValid(webView, url, fragmentActivity)) {
        return null;
      }
      if (accentMode == 0) {
        AccentColorStore.getInstance().remove(url);
        webView.setAccentColor(-1);
        listener.onColorChanged(-1,false);
        Toasts.show(fragment.requireContext(), ResourceIds.readModeDisabled, DrawableIds.success);
      } else if (accentMode == 1){
        Toasts.show(fragment.requireContext(), ResourceIds.readModeFailed, DrawableIds.failure);
      }
      return null;
    });
  }

  /**
   * Acts as a toggle. Mode 3 from the page resets the theme. Any other value tries to enable
   * reader mode, including the 0 that requestMode substitutes for a null reply.
   */
  public void queryModeOfCurrent(){
    final BrowserWebView webView = (BrowserWebView) webViewRef.get();
    requestMode(webView, mode -> {
      if (mode == 3){
        resetTheme(webView);
      }else {
        enableReadMode(webView);
      }
    });
  }

  public void enableReadMode(@Nullable BrowserWebView webView) {
    if (webView == null){
      return;
    }
    final String url = webView.getUrl();
    final LifecycleOwner fragmentActivity = (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue();
    if (!isCurrentValid(webView, url, fragmentActivity)) {
      return;
    }

    // Sites excluded in SiteSettings get a failure toast, and the enable script is never run.
    if (SiteSettings.getInstance().isBlocked(url)) {
      Toasts.show(fragment.requireContext(), ResourceIds.readModeExcluded, DrawableIds.failure);
      return;
    }

    // A null reply falls back to 4, which shows the unavailable toast.
    int accentModeKnown = 4;
    ReadModeScripts.INSTANCE.enable(new WebViewTarget(webView), mode -> {
      final int accentMode = mode == null ? accentModeKnown : mode;
      if (!isCurrentValid(webView, url, fragmentActivity)) {
        return null;
      }
      // Only mode 0 applies the color. Modes 1, 3 and 4 show their own failure toasts, and any
      // other value is ignored.
      if (accentMode == 0) {
        applyThemeColor(webView);
        Toasts.show(fragment.requireContext(), ResourceIds.readModeEnabled, DrawableIds.success);
        listener.onReadModeChanged(true);
      } else if (accentMode == 1) {
        Toasts.show(fragment.requireContext(), ResourceIds.readModeFailed, DrawableIds.failure);
      } else if (accentMode == 3) {
        Toasts.show(fragment.requireContext(), ResourceIds.readModeAlreadyEnabled, DrawableIds.failure);
      } else if (accentMode == 4) {
        Toasts.show(fragment.requireContext(), ResourceIds.readModeUnavailable, DrawableIds.failure);
      }
      return null;
    });
  }

  /**
   * Mode 1 reports reader mode to the listener as active. Mode 5 enables it, which requires the
   * WebView passed here to be a BrowserWebView because of the cast.
   */
  public void queryReadMode(@Nullable WebView webView) {
    requestMode(webView, mode -> {
      final int accentMode = mode;
      if (accentMode == 1) {
        listener.onReadModeChanged(true);
      } else if (accentMode == 5) {
        enableReadMode((BrowserWebView) webView);
      }
    });
  }

  /**
   * First checks that the reader scripts can run on the page. The mode is queried only if the
   * WebView and URL are still current when that answer arrives. The URL is captured before the
   * check, so a page change in between drops the reply.
   */
  public void applyModeIfReady(WebView webView) {
    final String url = webView.getUrl();
    final LifecycleOwner fragmentActivity = (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue();
    ReadModeScripts.INSTANCE.checkAvailable(new WebViewTarget(webView), available -> {
      boolean isAvailable = available;

      if (isAvailable && isCurrentValid(webView, url, fragmentActivity)) {
        queryReadMode(webView);
      }
      return null;
    });
  }

  /**
   * The callback is never called when it is null, when the WebView is missing or not shown, or
   * when the page stops being current before the reply. A null reply reaches it as 0.
   */
  public void requestMode(@Nullable final WebView webView, @Nullable final ModeCallback callback) {
    if (callback == null || webView == null || !webView.isShown()) {
      return;
    }
    final String url = webView.getUrl();
    final LifecycleOwner fragmentActivity = (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue();
    if (!isCurrentValid(webView, url, fragmentActivity)) {
      return;
    }

    ReadModeScripts.INSTANCE.queryMode(new WebViewTarget(webView), readMode -> {
      final Integer readModeResult = readMode;
      if (!isCurrentValid(webView, url, fragmentActivity)) {
        return null;
      }
      callback.onResult(readModeResult == null ? 0 : readModeResult);
      return null;
    });
  }

  /**
   * Shared guard for all async replies. The activity must exist and its lifecycle state must not
   * be DESTROYED, the WebView must still be the one in webViewRef, and its URL must equal the
   * captured one. Example: a reply for page A that arrives after the tab navigated to page B fails
   * the last test and is dropped.
   */
  public boolean isCurrentValid(
          @NonNull WebView expectedWebView,
          @Nullable String expectedUrl,
          @Nullable LifecycleOwner fragmentActivity
  ) {
    return fragmentActivity != null
            && fragmentActivity.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED
            && expectedWebView == webViewRef.get()
            && TextUtils.equals(expectedUrl, expectedWebView.getUrl());
  }

  /**
   * Static accessor used by Cleanup.release to reach the fragment of the enclosing controller.
   */
  public static Fragment getFragment(ReadModeController controller) {
    return controller.fragment;
  }

  /**
   * The pending flag in ReadModeState is cleared before any other check, so it is consumed even
   * when the WebView is missing or no longer current.
   */
  public void applyPendingMode() {
    if (ReadModeState.getInstance().isPending()){
      ReadModeState.getInstance().setPending(false);
    }else {
      return;
    }
    final BrowserWebView webView = (BrowserWebView) webViewRef.get();
    if (webView == null){
      return;
    }
    final String url = webView.getUrl();
    final LifecycleOwner fragmentActivity = (LifecycleOwner) fragment.getViewLifecycleOwnerLiveData().getValue();
    if (!isCurrentValid(webView, url, fragmentActivity)) {
      return;
    }
    // The mode query is posted to the WebView's queue and validated again when it runs. Only mode
    // 3 leads to the color being reapplied.
    webView.post(() -> {
      if (!isCurrentValid(webView, url, fragmentActivity)) {
        return;
      }
      requestMode(webView, mode -> {
        if (mode == 3 ){
          applyThemeColor(webView);
        }
      });
    });


  }
}
