/*
 * Tracks the videos playing in one WebView's page and relays the control panel's commands to one
 * of them. When lockSupported is true, pages report state through updateSession keyed by TabInfo,
 * and refresh picks one Session as current. Commands then go through that key's evaluateScript to
 * the page's __VIA_VIDEO object, and lock calls pin the page to the chosen video while a listener
 * is attached. When lockSupported is false, attach runs one info query to build a keyless Session,
 * and commands run VideoScripts snippets on the WebView. The generation counter rises on attach,
 * detach, reset and every change of current, so callbacks started under an older state are
 * dropped.
 */
package mark.via.browser;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valmeno.support.widget.VideoControlPanel;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import logging.Logger;

import org.json.JSONObject;

import app.resources.MenuIds;

import scripting.WebViewScripts;

import unnamed.ScriptCallback;

public final class VideoController implements VideoControlPanel.Controller {
    /**
     * An identity map, so TabInfo keys match by reference and not by equals.
     */
    public final Map<TabUtils.TabInfo, Session> sessions = new IdentityHashMap<>();
    public final WebView webView;
    public final boolean lockSupported;
    /**
     * The session whose values the getters report and the commands target; null means no video.
     */
    public Session current;
    /**
     * Source of activeOrder values, so a larger order means a more recent activity report.
     */
    public long sequence;
    public long generation;
    /**
     * Non-null only between attach and detach, and its presence is the locked flag passed to
     * pickCurrent.
     */
    public Runnable listener;
    public boolean scriptInjected;

    public VideoController(WebView webView) {
        this.webView = webView;
        lockSupported = TabUtils.useTabScript();
    }

    /**
     * Caches one controller per WebView in the view tag, so every caller shares the same sessions
     * and generation.
     */
    public static VideoController of(WebView webView) {
        VideoController controller = (VideoController) webView.getTag(MenuIds.video_controller);
        if (controller == null) {
            controller = new VideoController(webView);
            webView.setTag(MenuIds.video_controller, controller);
        }
        return controller;
    }

    public void injectScript() {
        WebViewScripts.evaluate(webView, VideoScripts.installScript(webView.getContext()));
        scriptInjected = true;
    }

    /**
     * Uninstalls only when this controller injected the script.
     */
    public void removeScript() {
        if (!scriptInjected) {
            return;
        }
        WebViewScripts.evaluate(webView, VideoScripts.uninstallScript(webView.getContext()));
        scriptInjected = false;
    }

    /**
     * A target of 0, negative or missing drops the key's session. A new target replaces the
     * session, so its values are compared against Session defaults and count as changed.
     */
    public void updateSession(TabUtils.TabInfo key, JSONObject state) {
        long target = state.optLong("target");
        if (target <= 0L) {
            removeSession(key);
            return;
        }
        Session session = sessions.get(key);
        if (session == null || session.target != target) {
            session = new Session(key, target);
            sessions.put(key, session);
        }
        float duration = (float) state.optDouble("duration", -1.0);
        float rate = (float) state.optDouble("rate", 1.0);
        int width = state.optInt("width");
        int height = state.optInt("height");
        // The page reports fullscreen as a code, and only 2 means fullscreen.
        boolean fullscreen = state.optInt("fullscreen") == 2;
        boolean meaningfulChange = session.duration != duration
                || session.rate != rate
                || session.width != width
                || session.height != height
                || session.fullscreen != fullscreen;
        // Clamps priority to PRIORITY_WEAK..PRIORITY_STRONG: a missing 0 becomes 1 and a 5 becomes
        // 3.
        session.priority = Math.max(Session.PRIORITY_WEAK, Math.min(
                Session.PRIORITY_STRONG, state.optInt("priority")));
        // A session gets an order on its first report and a fresh one whenever it reports active,
        // which is how pickCurrent breaks priority ties.
        if (session.activeOrder == 0L || state.optBoolean("active")) {
            session.activeOrder = ++sequence;
        }
        session.duration = duration;
        session.rate = rate;
        session.width = width;
        session.height = height;
        session.paused = state.optInt("paused");
        session.fullscreen = fullscreen;
        // A value change counts only for the current session, but refresh may still switch current
        // because of another session's new priority or order.
        refresh(meaningfulChange && session == current);
    }

    public void removeSession(TabUtils.TabInfo key) {
        if (sessions.remove(key) != null) {
            refresh(false);
        }
    }

    /**
     * Bumps generation so pending command callbacks are ignored, then notifies the listener
     * directly without sending any lock calls.
     */
    public void reset() {
        sessions.clear();
        current = null;
        ++generation;
        Runnable listener = this.listener;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * The callback receives parseResult's 0, 1 or 2; the value argument is unused for "state".
     */
    @Override
    public void queryPlayState(ValueCallback<Integer> callback) {
        sendCommand("state", 0f, callback);
    }

    @Override
    public void seekTo(int seekTimeSeconds) {
        sendCommand("seek", seekTimeSeconds, null);
    }

    @Override
    public void setSpeed(float speed) {
        sendCommand("rate", speed, null);
    }

    @Override
    public float getSpeed() {
        return current == null ? 1 : current.rate;
    }

    @Override
    public float getDuration() {
        return current == null ? 0 : current.duration;
    }

    public int getHeight() {
        return current == null ? 0 : current.height;
    }

    public int getPaused() {
        return current == null ? 0 : current.paused;
    }

    public int getWidth() {
        return current == null ? 0 : current.width;
    }

    public boolean hasVideo() {
        return current != null;
    }

    public boolean isFullscreen() {
        return current != null && current.fullscreen;
    }

    public void toggle(ValueCallback<Integer> callback) {
        sendCommand("toggle", 0f, callback);
    }

    /**
     * Captures current and generation before any async work, so a late result is delivered only if
     * nothing changed since. In lock mode the call looks like "command(7,'seek',30.0)", because
     * float concatenation renders 30 as 30.0, and the script answers 0 when __VIA_VIDEO is absent.
     */
    public final void sendCommand(String action, float value, ValueCallback<Integer> callback) {
        final Session session = current;
        final long gen = generation;
        if (lockSupported && session != null) {
            session.key.evaluateScript("window.__VIA_VIDEO?window.__VIA_VIDEO.command("
                            + session.target + ",'" + action + "'," + value + "):0;",
                    new ScriptCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (gen != generation || callback == null) {
                                return;
                            }
                            callback.onReceiveValue(parseResult(String.valueOf(result)));
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (gen != generation) {
                                return;
                            }
                            // A failed evaluation drops the session, which refreshes the
                            // selection, and the caller gets 0.
                            removeSession(session.key);
                            if (callback != null) {
                                callback.onReceiveValue(0);
                            }
                            Logger.log("Video command failed (%s)", e);
                        }
                    });
            return;
        }
        // In lock mode with no current session, the answer is 0 at once and no script runs.
        if (lockSupported) {
            if (callback != null) {
                callback.onReceiveValue(0);
            }
            return;
        }
        // Without lock support, any unknown action falls back to the state query, and seek
        // truncates the value to whole seconds.
        final String script = switch (action) {
            case "rate" -> VideoScripts.rateScript(webView.getContext(), value);
            case "seek" -> VideoScripts.seekScript(webView.getContext(), (int) value);
            case "toggle" -> VideoScripts.toggleScript(webView.getContext());
            default -> VideoScripts.stateScript(webView.getContext());
        };
        if (script != null) {
            webView.evaluateJavascript(script, result -> {
                if (callback != null) {
                    // A stale result here is dropped without ever invoking the callback.
                    if (gen == generation) {
                        callback.onReceiveValue(parseResult(result));
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onReceiveValue(0);
            }
        }
    }

    /**
     * Accepts both a bare and a JSON-quoted "1" or "2". Any other result, including "null", yields
     * 0.
     */
    public static int parseResult(String result) {
        if ("1".equals(result) || "\"1\"".equals(result)) {
            return 1;
        }
        if ("2".equals(result) || "\"2\"".equals(result)) {
            return 2;
        }
        return 0;
    }

    /**
     * On a switch, the old session is unlocked before current changes and the new one is locked
     * after, because setLocked always acts on current. A switch forces a listener notification
     * even when no value changed.
     */
    public final void refresh(boolean valueChanged) {
        Session selected = pickCurrent(sessions.values(), current, listener != null);
        if (current != selected) {
            if (listener != null) {
                setLocked(false);
            }
            current = selected;
            ++generation;
            if (listener != null) {
                setLocked(true);
            }
            valueChanged = true;
        }
        if (valueChanged && listener != null) {
            listener.run();
        }
    }

    /**
     * Picks the highest priority and, on a tie, the larger activeOrder. For example, a locked
     * current session at priority 2 stays chosen over a newer priority-2 session but yields to any
     * priority-3 one. An empty collection returns null, and a current session missing from the
     * collection never holds the lock.
     */
    public static Session pickCurrent(Collection<Session> sessions, Session current, boolean locked) {
        Session strongest = null;
        boolean active = false;
        for (Session session : sessions) {
            if (session == current) {
                active = locked;
            }
            if (strongest == null || session.priority > strongest.priority
                    || session.priority == strongest.priority
                    && session.activeOrder > strongest.activeOrder) {
                strongest = session;
            }
        }
        // While locked, the current session stays unless the best one has the strongest priority.
        return active && strongest.priority < Session.PRIORITY_STRONG ? current : strongest;
    }

    /**
     * Does nothing without lock support or without a current session, and does not wait for the
     * page's reply.
     */
    public final void setLocked(boolean locked) {
        if (current == null || !lockSupported) {
            return;
        }
        current.key.evaluateScript("window.__VIA_VIDEO&&window.__VIA_VIDEO.lock(" + current.target
                + "," + locked + ");", null);
    }

    /**
     * Bumping generation first makes any pending info or command result from an earlier attach
     * stale.
     */
    public void attach(Runnable valueChangedListener) {
        this.listener = valueChangedListener;
        final long expectedGeneration = ++generation;
        if (lockSupported) {
            setLocked(true);
            valueChangedListener.run();
            return;
        }
        // Clears current and notifies first, so the panel shows no video until the query answers.
        current = null;
        valueChangedListener.run();
        String script = VideoScripts.videoInfoScript(webView.getContext());
        if (script == null) {
            return;
        }
        webView.evaluateJavascript(script, result -> {
            if (expectedGeneration != this.generation) {
                return;
            }
            // Expected result: "duration,rate,width,height[,fullscreen]"
            String[] values = result.replace("\"", "").split(",");
            if (values.length >= 4) {
                try {
                    Session session = new Session(null, 0L);
                    session.duration = Float.parseFloat(values[0]);
                    // Float.parseFloat accepts "Infinity" and "NaN", and both become -1 so
                    // duration stays a finite number.
                    if (Float.isInfinite(session.duration) || Float.isNaN(session.duration)) {
                        session.duration = -1;
                    }
                    session.rate = Float.parseFloat(values[1]);
                    session.width = Integer.parseInt(values[2]);
                    session.height = Integer.parseInt(values[3]);
                    session.fullscreen = values.length > 4 && "2".equals(values[4]);
                    current = session;
                } catch (NumberFormatException e) {
                    Logger.warn(e);
                }
            }
            // Runs even when parsing failed or returned fewer than four values, so the panel
            // always hears back from the query.
            listener.run();
        });
    }

    /**
     * Only acts while attached. In lock mode it recomputes current with no lock held, so the
     * strongest, most recent session wins again; without lock support current is left as it was.
     */
    public void detach() {
        if (listener != null) {
            setLocked(false);
            listener = null;
            ++generation;
            if (lockSupported) {
                current = pickCurrent(sessions.values(), null, false);
            }
        }
    }

    /**
     * Holds one video's last reported state. key is null and target is 0 for the session that
     * attach builds without lock support.
     */
    public static final class Session {
        static final int PRIORITY_WEAK = 1;
        static final int PRIORITY_STRONG = 3;

        public final TabUtils.TabInfo key;
        public final long target;
        public float duration;
        public float rate = 1;
        public int width;
        public int height;
        public int paused;
        public boolean fullscreen;
        /**
         * Kept within PRIORITY_WEAK..PRIORITY_STRONG by updateSession, but left at 0 in sessions
         * built by attach.
         */
        public int priority;
        public long activeOrder;

        public Session(TabUtils.TabInfo key, long target) {
            this.key = key;
            this.target = target;
        }
    }
}
