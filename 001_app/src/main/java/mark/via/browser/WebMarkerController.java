/*
 * Runs an interactive element-marking session across a set of TabInfo clients tied to one WebView
 * by evaluating window marker functions in each client's page. Marking is active while a listener
 * is set. session is bumped on every stop, so page messages and dialog callbacks from an earlier
 * session are ignored. One client at a time holds the marker and its filter. The confirm dialog
 * pauses every client and, when accepted, applies the filter through MarkerScripts and ends the
 * session.
 */
package mark.via.browser;

import android.webkit.WebView;

import com.valmeno.support.dialog.SimpleDialog;

import java.util.HashSet;
import java.util.Set;

import mark.via.browser.MarkerBridge.TabInfo;

import org.json.JSONObject;

import unnamed.Ids;
import unnamed.MarkerScripts;
import unnamed.Strings;

public final class WebMarkerController {
  public final WebView webView;
  public final Set<TabInfo> markedViews = new HashSet<>();
  public MarkerListener listener;
  public SimpleDialog dialog;
  /**
   * Sent to pages when enabling marking and expected back in each filter message; incremented by
   * stopMarking.
   */
  public long session;
  public TabInfo marker;
  public String filter = "";

  public WebMarkerController(WebView webView) {
    this.webView = webView;
  }

  /**
   * One controller per WebView, stored as a view tag under Ids.markerController and created on
   * first use.
   */
  public static WebMarkerController forView(WebView webView) {
    WebMarkerController controller = (WebMarkerController) webView.getTag(Ids.markerController);
    if (controller == null) {
      controller = new WebMarkerController(webView);
      webView.setTag(Ids.markerController, controller);
    }
    return controller;
  }

  public void clearAll() {
    stopMarking();
    markedViews.clear();
  }

  public void startMarking(MarkerListener listener) {
    // stopMarking first drops any earlier listener and advances session, so the pages are enabled
    // with a fresh session number.
    stopMarking();
    this.listener = listener;
    for (TabInfo client : markedViews) {
      client.evaluate("window.__setMarkerEnabled(true," + session + ");");
    }
  }

  public void stopMarking() {
    listener = null;
    session++;
    marker = null;
    filter = "";
    if (dialog != null){
      dialog.dismiss();
    }
    dialog = null;
    for (TabInfo client : markedViews) {
      client.evaluate("window.__setMarkerEnabled(false);");
    }
  }

  public void addClient(TabInfo client) {
    markedViews.add(client);
    if (listener != null) {
      // A client that joins mid-session is enabled with the current session, and paused if the
      // confirm dialog is open.
      client.evaluate("window.__setMarkerEnabled(true," + session + ");window.__setMarkerPaused("
              + (dialog != null) + ");");
    }
  }

  public void removeClient(TabInfo client) {
    markedViews.remove(client);
    // When the client holding the marker leaves, the filter is cleared, the dialog is closed, and
    // the listener is told the filter is now empty.
    if (marker == client) {
      marker = null;
      filter = "";
      if (dialog != null) {
        dialog.dismiss();
      }
      if (listener != null){
        listener.onFilterChanged(filter);
      }
    }
  }

  public void receiveFilter(TabInfo client, JSONObject message) {
    // Messages are accepted only while marking is active, with no dialog open, from a known
    // client, and carrying the current session. An empty filter is ignored.
    if (listener == null || dialog != null || !markedViews.contains(client) ||
            message.optLong("session") != session) {
      return;
    }
    String nextFilter = message.optString("filter");
    if (nextFilter.isEmpty()) {
      return;
    }
    // A selection in another client clears the mark in the previous one, so only one client shows
    // a marker.
    if (marker != null && marker != client) {
      marker.evaluate("window.__clearMarker();");
    }
    marker = client;
    filter = nextFilter;
    listener.onFilterChanged(filter);
  }

  public void setPaused(boolean paused) {
    runScript(MarkerScripts.INSTANCE.pausedScript(paused));
  }

  public void markParent() {
    runScript("window.__markParent();");
  }

  public void markChild() {
    runScript("window.__markChild();");
  }

  public void showConfirmDialog() {
    if (listener == null || marker == null || dialog != null) {
      return;
    }
    // These values are captured so the buttons act only on the state the dialog was opened for.
    String initialFilter = filter;
    String host = marker.origin.getHost();
    TabInfo initialMarker = marker;
    long initialSession = session;
    for (TabInfo client : markedViews) {
      client.evaluate("window.__setMarkerPaused(true);");
    }
    dialog = SimpleDialog
            .create(webView.getContext())
            .setTitle(Strings.markerDialogTitle)
            .setMessage(webView.getContext().getString(Strings.markerDialogMessage) + "(" + initialFilter + ")")
            .setPositiveButton(android.R.string.ok, (c, which) -> {
              // The listener is saved before stopMarking clears it. stopMarking also advances
              // session, so the dismiss callback that follows sees a changed session and does not
              // unpause the pages.
              if (session == initialSession && marker == initialMarker) {
                MarkerListener confirmed = listener;
                initialMarker.evaluate(MarkerScripts.INSTANCE.filterScript(initialFilter));
                stopMarking();
                confirmed.onConfirmed(host, initialFilter);
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(dialog -> {
              if (session == initialSession) {
                this.dialog = null;
                for (TabInfo client : markedViews) {
                  client.evaluate("window.__setMarkerPaused(false);");
                }
              }
            });
    dialog.show();
  }

  public void runScript(String script) {
    // Scripts go only to the marked client, and only while marking is active and no dialog is
    // open.
    if (listener != null && marker != null && dialog == null) {
      marker.evaluate(script);
    }
  }

  public interface MarkerListener {
    void onFilterChanged(String filter);

    void onConfirmed(String host, String filter);
  }
}
