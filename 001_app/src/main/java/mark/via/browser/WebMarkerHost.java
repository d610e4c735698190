/*
 * Declares a component attached to a BrowserPage, and a factory that creates one per
 * WebViewContainer.
 */
package mark.via.browser;

import unnamed.WebViewContainer;

public interface WebMarkerHost {
  void attach(BrowserPage host);

  interface WebMarkerHostFactory {
    WebMarkerHost create(WebViewContainer webView);
  }
}
