/*
 * Runs an interactive element-marking session across a set of TabInfo clients tied to one WebView
 * by evaluating window marker functions in each client's page. Marking is active while a listener
 * is set. session is bumped on every stop, so page messages and dialog callbacks from an earlier
 * session are ignored. One client at a time holds the marker and its filter. The confirm dialog
 * pauses every client and, when accepted, applies the filter through MarkerScripts and ends the
 * session.
 */
package mark.via.browser;

import android.view.View;
import android.webkit.WebView;

import adblock.FilterStore;

import app.resources.MenuIds;
import app.resources.ResourceIds;

import dialog.DialogBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import logging.Logger;

import mark.via.browser.TabUtils.TabInfo;

import org.json.JSONObject;

import repository.AppRepository;

import unnamed.BrowserWebView;
import unnamed.MarkerScripts;

public final class WebMarkerController implements WebMarkerHost {
  public static final WebMarkerHost.WebMarkerHostFactory FACTORY = WebMarkerController::forView;
  public final WebView webView;
  public final Set<TabInfo> markedViews = new HashSet<>();
  public MarkerListener listener;
  public DialogBuilder dialog;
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
   * One controller per WebView, stored as a view tag under MenuIds.markerController and created on
   * first use.
   */
  public static WebMarkerController forView(WebView webView) {
    WebMarkerController controller = (WebMarkerController) webView.getTag(MenuIds.markerController);
    if (controller == null) {
      controller = new WebMarkerController(webView);
      webView.setTag(MenuIds.markerController, controller);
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
      client.evaluateScript("window.__setMarkerEnabled(true," + session + ");", null);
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
      client.evaluateScript("window.__setMarkerEnabled(false);", null);
    }
  }

  public void addClient(TabInfo client) {
    markedViews.add(client);
    if (listener != null) {
      // A client that joins mid-session is enabled with the current session, and paused if the
      // confirm dialog is open.
      client.evaluateScript("window.__setMarkerEnabled(true," + session + ");window.__setMarkerPaused("
              + (dialog != null) + ");", null);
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
      marker.evaluateScript("window.__clearMarker();", null);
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
    String host = marker.url.getHost();
    TabInfo initialMarker = marker;
    long initialSession = session;
    for (TabInfo client : markedViews) {
      client.evaluateScript("window.__setMarkerPaused(true);", null);
    }
    dialog = DialogBuilder
            .create(webView.getContext())
            .setTitle(ResourceIds.markerDialogTitle)
            .setMessage(webView.getContext().getString(ResourceIds.markerDialogMessage) + "(" + initialFilter + ")")
            .setPositiveButton(android.R.string.ok, (c, which) -> {
              // The listener is saved before stopMarking clears it. stopMarking also advances
              // session, so the dismiss callback that follows sees a changed session and does not
              // unpause the pages.
              if (session == initialSession && marker == initialMarker) {
                MarkerListener confirmed = listener;
                initialMarker.evaluateScript(MarkerScripts.INSTANCE.filterScript(initialFilter), null);
                stopMarking();
                confirmed.onConfirmed(host, initialFilter);
              }
            })
            .setNegativeButton(android.R.string.cancel, (View.OnClickListener) null)
            .setOnDismissListener(dialog -> {
              if (session == initialSession) {
                this.dialog = null;
                for (TabInfo client : markedViews) {
                  client.evaluateScript("window.__setMarkerPaused(false);", null);
                }
              }
            });
    dialog.show();
  }

  public void runScript(String script) {
    // Scripts go only to the marked client, and only while marking is active and no dialog is
    // open.
    if (listener != null && marker != null && dialog == null) {
      marker.evaluateScript(script, null);
    }
  }

  /**
   * Marker messages from the host's pages come here; a confirmed element's hide rule goes to
   * the filter store.
   */
  @Override
  public void attach(BrowserFragment host) {
    host.pageBridge.register(MarkerScripts.ACTION, (data, frame) -> receiveFilter(frame, data));
    hostListener = new MarkerListener() {
      @Override
      public void onFilterChanged(String filter) {
        if (!filter.isEmpty()) {
          showConfirmDialog();
        }
      }

      @Override
      public void onConfirmed(String host, String filter) {
        FilterStore store = AppRepository.getInstance().filterStore();
        try {
          File file = new File(store.getRulesPath());
          String rules = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
          store.saveRules(rules + (rules.isEmpty() || rules.endsWith("\n") ? "" : "\n") + host + "##" + filter + "\n");
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    };
  }

  public MarkerListener hostListener;

  /**
   * Marks elements of the page shown now: each tapped element is offered for hiding.
   */
  public void start(String secret) {
    webView.evaluateJavascript(MarkerScripts.INSTANCE.installScript(secret), null);
    for (TabInfo frame : TabUtils.from(webView).getFrames()) {
      addClient(frame);
    }
    startMarking(hostListener);
  }

  public interface MarkerListener {
    void onFilterChanged(String filter);

    void onConfirmed(String host, String filter);
  }
}
