/*
 * Reads the current page aloud and shows a floating control panel while speech is active.
 * startReadAloud asks ReadAloudRequest for the page text, splits it with TextSplitter and hands a
 * ReadAloudItem to a lazily created ReadAloudManager. The listener redraws the panel on every speech
 * item change, and the panel's buttons call ReadAloudControl. attachContainer must be called first,
 * since nothing is started or shown without a container. The panel's vertical position is saved to
 * StateCache when it is removed and restored when it is next created.
 */
package mark.via.browser;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.text.TextSplitter;

import cache.StateCache;

import com.valmeno.support.utils.Toasts;

import com.valmeno.support.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import config.BrowserSettings;

import logging.Logger;

import mainthread.UiSchedulers;

import unnamed.ReadAloudControl;
import unnamed.ReadAloudInjector;
import unnamed.ReadAloudItem;
import unnamed.ReadAloudListener;
import unnamed.ReadAloudManager;
import unnamed.ReadAloudPanel;
import unnamed.ReadAloudSettingsDialog;

final class ReadAloudController implements DefaultLifecycleObserver {

    private final Fragment fragment;
    private final BrowserSettings settings;
    /**
     * Any change reported by the speech manager refreshes the panel without forcing it to be
     * rebuilt.
     */
    private final ReadAloudListener listener = item -> updatePanel(false);
    private ReadAloudManager speechManager;
    private ReadAloudRequest pendingRequest;
    private ViewGroup container;
    private ReadAloudPanel panel;
    /**
     * Id of the item being spoken; the panel is shown only while the manager still has an item for
     * it.
     */
    private String currentId;

    public ReadAloudController(Fragment host, BrowserSettings settings) {
        this.fragment = host;
        this.settings = settings;
        FragmentUtils.observe(host, this);
        // Second observer: its onDestroy stops playback whenever an item was started, while the
        // main observer's onDestroy only detaches the panel.
        host.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                if (currentId != null) {
                    ReadAloudControl.stop(host.requireContext());
                }
            }
        });
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        updatePanel(false);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        detachPanel();
    }

    void attachContainer(ViewGroup newContainer) {
        // The same container again is a no-op; a new one drops the old panel and pending request,
        // then adds back the listener that detachPanel removed.
        if (container != newContainer) {
            detachPanel();
            container = newContainer;
            if (speechManager != null) {
                speechManager.addListener(listener);
            }
        }
    }

    /**
     * A null web view cancels any pending request; otherwise only a request made for that web view
     * is cancelled.
     */
    void cancelPending(WebView webView) {
        if (pendingRequest != null
                && (webView == null || pendingRequest.webView == webView)) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private void detachPanel() {
        cancelPending(null);
        // The listener is removed only when a container was attached, matching the adds in
        // attachContainer and startReadAloud.
        if (container != null && speechManager != null) {
            speechManager.removeListener(listener);
        }
        container = null;
        hidePanel();
    }

    void startReadAloud(WebView web) {
        if (container == null) return;
        cancelPending(null);
        // The manager is created once; speed is read from settings only at creation.
        if (speechManager == null) {
            speechManager = ReadAloudInjector.provideManager(fragment.requireContext());
            speechManager.addListener(listener);
            // update play speed
            speechManager.getPlayer().setSpeed(settings.getReadAloudSpeed());
        }
        int state = speechManager.getPlayer().getState();
        // Any player state other than STARTING, READY or SPEAKING shows the unavailable message and stops here.
        if (state != ReadAloudManager.Player.STARTING
                && state != ReadAloudManager.Player.READY
                && state != ReadAloudManager.Player.SPEAKING) {
            Toasts.show(fragment.requireContext(), ResourceIds.tts_unavailable, DrawableIds.ic_error);
            return;
        }
        Toasts.show(fragment.requireContext(), ResourceIds.read_aloud_preparing, DrawableIds.ic_read_aloud);
        // A random UUID with its dashes removed, giving 32 hex characters, identifies the new
        // item.
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String url = web.getUrl();
        final String title = web.getTitle();
        ReadAloudRequest newRequest = new ReadAloudRequest(web,
                TabUtils.useTabScript());
        pendingRequest = newRequest;
        newRequest.start(result -> {
            // post
            UiSchedulers.mainThread().scheduleDirect(() -> {
                // A result for a request that was cancelled or replaced since it started is
                // dropped.
                if (pendingRequest != newRequest) return;
                pendingRequest = null;
                List<String> texts = new ArrayList<>();
                // Shorter than two characters cannot be a JSON array (the shortest is "[]"); a
                // result like ["Hello","World"] gives two texts, and a parse error is reported and
                // leaves the list empty.
                if (result != null && result.length() >= 2) {
                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); ++i) {
                            texts.add(array.optString(i));
                        }
                    } catch (JSONException e) {
                        Logger.warn(e);
                    }
                }
                List<CharSequence> list = TextSplitter.split(texts);
                if (list.isEmpty()) {
                    Toasts.show(fragment.requireContext(), ResourceIds.read_aloud_empty, DrawableIds.ic_error);
                } else {
                    ReadAloudItem speech = new ReadAloudItem(id, url, title,
                            list, 0);
                    String newId = speechManager.speak(speech);
                    // newId is not null
                    if (newId != null) {
                        currentId = newId;
                        ReadAloudControl.play(fragment.requireContext(), newId);
                        Toasts.showAction(fragment.requireContext(), ResourceIds.read_aloud_started,
                                DrawableIds.ic_read_aloud, ResourceIds.settings, v -> openReadAloudSettings());
                        updatePanel(false);
                    }
                }
            });
        });
    }

    public void updatePanel(boolean force) {
        // Without a container there is nowhere to draw, so the panel is left as it is.
        if (container == null) return;
        String id = currentId;
        ReadAloudItem item = speechManager != null && id != null
                ? speechManager.getItem(id) : null;
        if (item != null) {
            // Forcing removes the current panel, so a new one is built below.
            if (force) {
                hidePanel();
            }
            if (panel == null) {
                panel = new ReadAloudPanel(fragment.requireContext());
                panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                panel.setCallback(flag -> {
                    switch (flag) {
                        case 1:
                            ReadAloudControl.play(fragment.requireContext(), currentId);
                            break;
                        case 2:
                            ReadAloudControl.pause(fragment.requireContext(), currentId);
                            break;
                        case 3:
                            ReadAloudControl.stop(fragment.requireContext());
                            currentId = null;
                            updatePanel(false);
                            break;
                        case 4:
                            openReadAloudSettings();
                            break;
                    }
                });
                BaseBundle bundle = StateCache.getInstance().get(ReadAloudPanel.class.getName());
                // -1 means no position was saved, and the panel starts at half the container
                // height: 1200 px gives 600.
                int y = bundle == null ? -1 : bundle.getInt("y", -1);
                panel.setTranslationY(y == -1 ? container.getHeight() / 2 : y);
                panel.setAlpha(0);
                container.addView(panel);
                ViewCompat.animate(panel).alpha(1).setDuration(100).start();
            } else {
                // Reusing the panel stops a running fade-out and makes it fully opaque again.
                ViewCompat.animate(panel).withEndAction(null).cancel();
                panel.setAlpha(1);
            }
            panel.setPlaying(item.isPlaying());
        } else if (panel != null) {
            final ReadAloudPanel panelBackup = panel;
            ViewCompat.animate(panel).alpha(0).setDuration(100).withEndAction(() -> {
                // The fade-out finishes later, so it removes the panel only if that same panel has
                // not been replaced in the meantime.
                if (this.panel == panelBackup) {
                    hidePanel();
                }
            }).start();
        }
    }

    private void hidePanel() {
        if (panel == null) return;
        Bundle bundle = new Bundle();
        // The offset is saved before removal so the next panel reopens where the user left it.
        bundle.putInt("y", (int) panel.getTranslationY());
        StateCache.getInstance().put(ReadAloudPanel.class.getName(), bundle);
        ViewCompat.animate(panel).withEndAction(null).cancel();
        panel.setPlaying(false);
        panel.setCallback(null);
        ViewGroup parent = (ViewGroup) panel.getParent();
        if (parent != null) parent.removeView(panel);
        panel = null;
    }

    public void openReadAloudSettings() {
        // Does nothing when the fragment is inactive, which avoids showing a dialog from a
        // fragment that cannot host it.
        if (FragmentUtils.isInactive(fragment)) return;
        ReadAloudSettingsDialog.newInstance().show(fragment.getChildFragmentManager(), null);
    }
}
