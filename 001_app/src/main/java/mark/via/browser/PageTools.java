/*
 * Builds the read-aloud and reader-mode controllers, registers page-bridge handlers for video
 * state and video source messages, and registers a receiver for the three media-button actions
 * used in picture-in-picture. onPageShown must run for every page, since it resets the video
 * sessions and gives the new page the bridge secret. The fullscreen player is a black FrameLayout
 * holding the page's custom view under a PlayerControllerView, laid over root and torn down by
 * hideFullscreen. destroy unregisters the receiver, so it can run only once per construction.
 */
package mark.via.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import app.util.PictureInPicture;

import com.valmeno.support.widget.PlayerControllerView;

import org.json.JSONObject;

/**
 * The browser's page tools, as BrowserFragment drives them: read aloud, reader mode, the page's
 * videos (sessions, detected URLs, the fullscreen player) and picture-in-picture with its media
 * buttons. BrowserFragment's one WebChromeClient shows and hides the fullscreen player here.
 */
final class PageTools implements ReadModeController.ReadModeListener {
    final BrowserFragment fragment;
    final ReadAloudController readAloud;
    final ReadModeController readMode;
    /**
     * Relays the video URLs the page reports; whoever lists them sets its listener.
     */
    final UrlMessageHandler videoUrls = new UrlMessageHandler();
    /**
     * Whether the page shown can be read in reader mode.
     */
    boolean readable;
    /**
     * Non-null exactly while the fullscreen player is shown; player is set and cleared along with
     * it.
     */
    FrameLayout fullscreen;
    private PlayerConfigurator player;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The controller is looked up on each broadcast, so the buttons act on whatever page
            // the WebView shows now.
            var video = VideoController.of(fragment.webView);
            // String.valueOf turns a null action into "null", so the switch never throws on it,
            // and unknown actions are ignored.
            switch (String.valueOf(intent.getAction())) {
                case "mark.via.MEDIA_PLAY":
                    // The toggle's resulting state refreshes the picture-in-picture buttons, so
                    // the play or pause icon follows the video.
                    video.toggle(state -> PictureInPicture.setPipActions(context, state));
                    break;
                case "mark.via.MEDIA_REWIND":
                    video.seekTo(-10);
                    break;
                case "mark.via.MEDIA_FASTFORWARD":
                    video.seekTo(10);
                    break;
            }
        }
    };

    PageTools(BrowserFragment fragment, ViewGroup root) {
        this.fragment = fragment;
        readAloud = new ReadAloudController(fragment, ServiceHolder.getService());
        readAloud.attachContainer(root);
        // The supplier gives the current WebView when asked, not the one present at construction.
        readMode = new ReadModeController(fragment, ServiceHolder.getService(), () -> fragment.webView, this);
        fragment.pageBridge.register(VideoScripts.ACTION_STATE, (data, frame) ->
                VideoController.of(fragment.webView).updateSession(frame, data));
        fragment.pageBridge.register(VideoScripts.ACTION_SOURCE, this::relayVideoUrl);
        // These must match the receiver's cases exactly; a new media action needs an entry in both
        // places.
        var filter = new IntentFilter("mark.via.MEDIA_PLAY");
        filter.addAction("mark.via.MEDIA_REWIND");
        filter.addAction("mark.via.MEDIA_FASTFORWARD");
        var context = fragment.requireActivity();
        // From API 33 the not-exported flag is passed, which keeps broadcasts from other apps out
        // of mediaReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mediaReceiver, filter);
        }
    }

    /**
     * A new page is shown: its video sessions start over and get the video script, and reader
     * mode looks at it.
     */
    void onPageShown() {
        var webView = fragment.webView;
        var video = VideoController.of(webView);
        // Sessions are cleared before the script is injected, so none from the previous page
        // survives.
        video.reset();
        video.injectScript();
        // The && guard skips pages where the video script has not defined __VIA_VIDEO. The secret
        // is needed so the script's posts pass PageBridge's check.
        webView.evaluateJavascript("window.__VIA_VIDEO&&(window.__VIA_VIDEO.secret="
                + JSONObject.quote(fragment.pageBridge.getSecret()) + ")", null);
        // Set back to false for each page; reader mode reports the real value through
        // onReadModeChanged.
        readable = false;
        readMode.applyPendingMode();
        readMode.applyModeIfReady(webView);
    }

    void relayVideoUrl(JSONObject data, TabUtils.TabInfo frame) {
        var bundle = new Bundle();
        // The frame's URL is used when the message has no url; src and title become null when
        // absent.
        bundle.putString("url", data.optString("url", frame.url.toString()));
        bundle.putString("src", data.optString("src", null));
        bundle.putString("title", data.optString("title", null));
        // The listener gets url, src and title in the message's bundle.
        Message message = videoUrls.obtainMessage();
        message.setData(bundle);
        videoUrls.sendMessage(message);
    }

    @Override
    public void onReadModeChanged(boolean readMode) {
        readable = readMode;
    }

    @Override
    public void onColorChanged(int color, boolean isSystemColor) {
        // The page view keeps the colour (BrowserWebView.setAccentColor); this screen has no bar to tint.
    }

    void showFullscreen(ViewGroup root, View view, WebChromeClient.CustomViewCallback callback) {
        // Clearing first means a second custom view replaces the first, and the old callback is
        // told its view was hidden.
        hideFullscreen();
        Activity activity = fragment.requireActivity();
        fullscreen = new FrameLayout(activity);
        fullscreen.setBackgroundColor(Color.BLACK);
        fullscreen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        var controls = new PlayerControllerView(activity);
        // Added after the video view, so the controls draw on top of it.
        fullscreen.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(fullscreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenCallback = callback;
        player = new PlayerConfigurator().setController(controls).setWebView(fragment.webView)
                .setOrientation(activity.getRequestedOrientation()).setToolbarEnabled(true).setGesturesEnabled(true);
        player.apply();
    }

    void hideFullscreen() {
        // Returning when nothing is shown lets showFullscreen and destroy call this in any state.
        if (fullscreen == null) {
            return;
        }
        // The player is released before its views leave the hierarchy.
        player.release();
        ((ViewGroup) fullscreen.getParent()).removeView(fullscreen);
        fullscreen = null;
        player = null;
        // Last, so the WebView learns the custom view is gone only after it has been removed.
        fullscreenCallback.onCustomViewHidden();
    }

    /**
     * Enters picture-in-picture in the current video's aspect ratio, with its media buttons.
     */
    boolean enterPictureInPicture() {
        var context = fragment.requireActivity();
        var video = VideoController.of(fragment.webView);
        // Without platform support or a video on the page, nothing changes and false is returned.
        if (!PictureInPicture.checkPipFeature(context) || !video.hasVideo()) {
            return false;
        }
        // The window follows the video's shape, for example 1920 × 1080 gives a 16:9 window.
        PictureInPicture.setPipAspectRatio(context, video.getWidth(), video.getHeight());
        // The initial buttons reflect whether the video is paused.
        PictureInPicture.setPipActions(context, video.getPaused());
        return PictureInPicture.enterPip(context);
    }

    void destroy() {
        hideFullscreen();
        fragment.requireActivity().unregisterReceiver(mediaReceiver);
        VideoController.of(fragment.webView).reset();
    }
}
