/*
 * Collects a WebView, a PlayerControllerView, an orientation and two flags through chained
 * setters. apply then pushes these into the controller, narrowed by per-host checks on the page
 * hostname. apply also asks the WebView's VideoController to call attachController, which sizes
 * the controller and links it to the video; release undoes that link. setController and setWebView
 * must both be called before apply, release or attachController.
 */
package mark.via.browser;

import android.webkit.WebView;

import app.url.UrlHelper;

import app.util.CertificateFormatter;

import com.valmeno.support.widget.PlayerControllerView;

public class PlayerConfigurator
{
    public WebView webView;
    public PlayerControllerView controller;
    /**
     * Stays -1 if setOrientation is never called, and is passed on unchanged.
     */
    public int orientation = -1;
    public boolean toolbarEnabled, gesturesEnabled;

    public PlayerConfigurator setController(PlayerControllerView controller){
        this.controller = controller;
        return this;
    }

    public PlayerConfigurator setWebView(WebView webView)
    {
        this.webView = webView;
        return this;
    }

    public PlayerConfigurator setOrientation(int orientation)
    {
        this.orientation = orientation;
        return this;
    }

    public PlayerConfigurator setToolbarEnabled(boolean enabled)
    {
        this.toolbarEnabled = enabled;
        return this;
    }

    public PlayerConfigurator setGesturesEnabled(boolean enabled)
    {
        this.gesturesEnabled = enabled;
        return this;
    }

    public void apply()
    {
        controller.setSystemOrientation(orientation);
        String hostname = UrlHelper.INSTANCE.getHostname(webView.getUrl());

        // Volume and brightness gestures follow the same rule: both the flag and the host check
        // must allow them.
        controller.setVolumeGestureEnabled(gesturesEnabled
                && CertificateFormatter.allowsGestures(hostname));
        controller.setBrightnessGestureEnabled(gesturesEnabled
                && CertificateFormatter.allowsGestures(hostname));
        controller.setToolbarEnabled(toolbarEnabled
                && CertificateFormatter.allowsToolbar(hostname));

        VideoController.of(webView).attach(this::attachController);
    }

    /**
     * Detaches first, then clears the callback so the controller keeps no link to the video
     * controller.
     */
    public void release()
    {
        VideoController.of(webView).detach();
        controller.setControllerCallback(null);
    }

    public final void attachController()
    {
        VideoController videoController = VideoController.of(webView);
        String hostname = UrlHelper.INSTANCE.getHostname(webView.getUrl());

        int width = videoController.getWidth(),
                height = videoController.getHeight();
        // Fall back to a 16:9 ratio when the video size is unknown
        if (width <= 0) width = 16;
        if (height <= 0) height = 9;
        // Each side falls back on its own, so width 0 and height 720 give a size of 16 by 720.
        controller.setVideoSize(width, height);

        // Without a video the callback is cleared. With a video, the progress gesture also
        // requires that the video is not fullscreen.
        if (videoController.hasVideo())
        {
            controller.setSpeedAdjustable(CertificateFormatter.allowsSpeedAdjust(hostname));
            controller.setProgressGestureEnabled(gesturesEnabled
                    && !videoController.isFullscreen()
                    && CertificateFormatter.allowsProgressGesture(hostname));
            controller.setControllerCallback(videoController);
        }
        else
            controller.setControllerCallback(null);
    }
}
