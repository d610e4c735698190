/*
 * Declares a component attached to a BrowserFragment, and a factory that creates one per
 * page view.
 */
package mark.via.browser;

import unnamed.BrowserWebView;

public interface WebMarkerHost {
  void attach(BrowserFragment host);

  interface WebMarkerHostFactory {
    WebMarkerHost create(BrowserWebView webView);
  }
}
