/*
 * Lays out three white text buttons on a coloured bar and reports taps to the callback as flags.
 * The first button toggles between play and pause, following the state last passed to setPlaying.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import mark.via.R;

/**
 * The floating read-aloud panel: play or pause, stop and settings buttons. The callback gets 1
 * for play, 2 for pause, 3 for stop and 4 for settings.
 */
public class ReadAloudPanel extends LinearLayout {
    public interface Callback {
        void onAction(int flag);
    }

    private final TextView playButton;
    private Callback callback;
    private boolean playing;

    public ReadAloudPanel(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(context.getColor(R.color.read_aloud_panel));
        playButton = addButton(R.string.read_aloud_play, 0);
        // This button is added with flag 0, so it gets no fixed flag; it sends 2 while playing and
        // 1 otherwise.
        playButton.setOnClickListener(v -> send(playing ? 2 : 1));
        addButton(R.string.read_aloud_stop, 3);
        addButton(R.string.settings, 4);
    }

    private TextView addButton(int text, int flag) {
        TextView button = new TextView(getContext());
        // Converts 12 dp to pixels, so at density 2.0 the padding is 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFFFFFFF);
        button.setText(text);
        if (flag != 0) {
            button.setOnClickListener(v -> send(flag));
        }
        addView(button);
        return button;
    }

    private void send(int flag) {
        // Taps made before setCallback are dropped.
        if (callback != null) {
            callback.onAction(flag);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPlaying(boolean playing) {
        // Only the label and the stored state change here; the caller must call this after play or
        // pause so that later taps send the right flag.
        this.playing = playing;
        playButton.setText(playing ? R.string.read_aloud_pause : R.string.read_aloud_play);
    }
}
