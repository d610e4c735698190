package com.valmeno.support.widget;

import android.webkit.ValueCallback;

/**
 * The video controls' view of a playing video.
 */
public final class VideoControlPanel {
    private VideoControlPanel() {
    }

    public interface Controller {
        /**
         * Answers 1 playing, 2 paused, 0 no video.
         */
        void queryPlayState(ValueCallback<Integer> callback);

        /**
         * Moves the playback by the given seconds.
         */
        void seekTo(int seekTimeSeconds);

        void setSpeed(float speed);

        float getSpeed();

        float getDuration();
    }
}
