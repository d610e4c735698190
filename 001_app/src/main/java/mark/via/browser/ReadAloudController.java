/*
 * Reads the current page aloud and shows a floating control panel while speech is active.
 * startReadAloud asks ReadAloudRequest for the page text, splits it with TextSplitter and hands a
 * SpeechItem to a lazily created SpeechManager. The listener redraws the panel on every speech
 * item change, and the panel's buttons call SpeechControls. attachContainer must be called first,
 * since nothing is started or shown without a container. The panel's vertical position is saved to
 * StateStore when it is removed and restored when it is next created.
 */
package mark.via.browser;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.valmeno.support.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BrowserSettings;
import unnamed.Icons;
import unnamed.Logger;
import unnamed.ReadAloudPanel;
import unnamed.ReadAloudSettingsDialog;
import unnamed.Snackbars;
import unnamed.Speech;
import unnamed.SpeechControls;
import unnamed.SpeechItem;
import unnamed.SpeechListener;
import unnamed.SpeechManager;
import unnamed.StateStore;
import unnamed.Strings;
import unnamed.TextSplitter;
import unnamed.UiThread;
import unnamed.bu3;
import unnamed.tq1;
import unnamed.wj0;
import unnamed.xj0;

final class ReadAloudController implements xj0 {

    private final Fragment fragment;
    private final BrowserSettings settings;
    /**
     * Any change reported by the speech manager refreshes the panel without forcing it to be
     * rebuilt.
     */
    private final SpeechListener listener = item -> updatePanel(false);
    private SpeechManager speechManager;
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
        // Second observer: its i stops playback whenever an item was started, while the main
        // observer's i only detaches the panel.
        host.h0().a(new xj0() {
            @Override
            public void i(tq1 owner) {
                if (currentId != null) {
                    SpeechControls.stop(host.H());
                }
            }

            @Override
            public void k(tq1 owner) {
                wj0.a(this, owner);
            }

            @Override
            public void c(tq1 owner) {
                wj0.e(this, owner);
            }

            @Override
            public void j(tq1 owner) {
                wj0.c(this, owner);
            }

            @Override
            public void d(tq1 owner) {
                wj0.d(this, owner);
            }

            @Override
            public void f(tq1 owner) {
                wj0.b(this, owner);
            }
        });
    }

    @Override
    public void k(tq1 owner) {
        wj0.a(this, owner);
    }

    @Override
    public void c(tq1 owner) {
        wj0.e(this, owner);
    }

    @Override
    public void j(tq1 owner) {
        updatePanel(false);
    }

    @Override
    public void d(tq1 owner) {
        wj0.d(this, owner);
    }

    @Override
    public void i(tq1 owner) {
        detachPanel();
    }

    @Override
    public void f(tq1 owner) {
        wj0.b(this, owner);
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
            speechManager = Speech.getManager(fragment.H());
            speechManager.addListener(listener);
            // update play speed
            speechManager.getPlayer().setSpeed(settings.getReadAloudSpeed());
        }
        int state = speechManager.getPlayer().getState();
        // Any player state other than 0, 1 or 2 shows the unavailable message and stops here.
        if (state != 0
                && state != 1
                && state != 2) {
            Snackbars.show(fragment.H(), Strings.tts_unavailable, Icons.ic_error);
            return;
        }
        Snackbars.show(fragment.H(), Strings.read_aloud_preparing, Icons.ic_read_aloud);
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
            UiThread.post(fragment.s0(), () -> {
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
                        Logger.report(e);
                    }
                }
                List<CharSequence> list = TextSplitter.INSTANCE.split(texts);
                if (list.isEmpty()) {
                    Snackbars.show(fragment.H(), Strings.read_aloud_empty, Icons.ic_error);
                } else {
                    SpeechItem speech = new SpeechItem(id, url, title,
                            list, 0);
                    String newId = speechManager.speak(speech);
                    // newId is not null
                    if (newId != null) {
                        currentId = newId;
                        SpeechControls.play(fragment.H(), newId);
                        Snackbars.showAction(fragment.H(), Strings.read_aloud_started,
                                Icons.ic_read_aloud, Strings.settings, v -> openReadAloudSettings());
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
        SpeechItem item = speechManager != null && id != null
                ? speechManager.getItem(id) : null;
        if (item != null) {
            // Forcing removes the current panel, so a new one is built below.
            if (force) {
                hidePanel();
            }
            if (panel == null) {
                panel = new ReadAloudPanel(fragment.H());
                panel.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
                panel.setCallback(flag -> {
                    switch (flag) {
                        case 1:
                            SpeechControls.play(fragment.H(), currentId);
                            break;
                        case 2:
                            SpeechControls.pause(fragment.H(), currentId);
                            break;
                        case 3:
                            SpeechControls.stop(fragment.H());
                            currentId = null;
                            updatePanel(false);
                            break;
                        case 4:
                            openReadAloudSettings();
                            break;
                    }
                });
                BaseBundle bundle = StateStore.getInstance().get(ReadAloudPanel.class.getName());
                // -1 means no position was saved, and the panel starts at half the container
                // height: 1200 px gives 600.
                int y = bundle == null ? -1 : bundle.getInt("y", -1);
                panel.setTranslationY(y == -1 ? container.getHeight() / 2 : y);
                panel.setAlpha(0);
                container.addView(panel);
                bu3.c(panel).a(1).d(100).f();
            } else {
                // Reusing the panel stops a running fade-out and makes it fully opaque again.
                bu3.c(panel).i(null).b();
                panel.setAlpha(1);
            }
            panel.setPlaying(item.isPlaying());
        } else if (panel != null) {
            final ReadAloudPanel panelBackup = panel;
            bu3.c(panel).a(0).d(100).i(() -> {
                // The fade-out finishes later, so it removes the panel only if that same panel has
                // not been replaced in the meantime.
                if (this.panel == panelBackup) {
                    hidePanel();
                }
            }).f();
        }
    }

    private void hidePanel() {
        if (panel == null) return;
        Bundle bundle = new Bundle();
        // The offset is saved before removal so the next panel reopens where the user left it.
        bundle.putInt("y", (int) panel.getTranslationY());
        StateStore.getInstance().put(ReadAloudPanel.class.getName(), bundle);
        bu3.c(panel).i(null).b();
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
        ReadAloudSettingsDialog.newInstance().i3(fragment.x0(), null);
    }
}
