/*
 * Keeps read-aloud items by id with at most one current item, and drives an inner Player that
 * wraps TextToSpeech. play marks the current item as playing, and speakCurrent hands its sentence
 * to the engine under the utterance id "id#index". The engine's done and error callbacks are
 * posted to the main looper, where onUtteranceDone advances the index and speaks the next
 * sentence. If the engine is not ready yet, onInit calls speakCurrent later, and every change
 * reaches listeners through notifyChanged.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items to read aloud and speaks the current one sentence by sentence with Android's
 * TextToSpeech. Listeners hear of every change of an item, on the main thread.
 */
public class ReadAloudManager {
    /**
     * Items are kept by id in insertion order; stopAll removes the item it stops, so a stopped
     * page can no longer be found by its id.
     */
    private final Map<String, ReadAloudItem> items = new LinkedHashMap<>();
    private final List<ReadAloudListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Player player;
    private ReadAloudItem current;

    public ReadAloudManager(Context context) {
        player = new Player(context);
    }

    public Player getPlayer() {
        return player;
    }

    public void addListener(ReadAloudListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ReadAloudListener listener) {
        listeners.remove(listener);
    }

    public ReadAloudItem getCurrent() {
        return current;
    }

    public ReadAloudItem find(String id) {
        return id == null ? null : items.get(id);
    }

    public ReadAloudItem getItem(String id) {
        return find(id);
    }

    /**
     * Adds the item and makes it current, without starting it; play starts it.
     */
    public String speak(ReadAloudItem item) {
        // Switching to another item first stops and removes the old one, and its listeners are
        // notified.
        if (current != null && current != item) {
            stopAll();
        }
        items.put(item.getId(), item);
        current = item;
        return item.getId();
    }

    public boolean play(String id) {
        ReadAloudItem item = find(id);
        // A finished item, for example one at index 3 with three sentences, cannot be played until
        // its index is moved back.
        if (item == null || item.isFinished()) {
            return false;
        }
        if (current != null && current != item) {
            stopAll();
        }
        current = item;
        item.playing = true;
        // Stopping the engine first cuts off any sentence still sounding before the current one is
        // spoken again from its index.
        player.stop();
        speakCurrent();
        notifyChanged(item);
        return true;
    }

    /**
     * Pauses the item of the id, or the current one for a null id.
     */
    public boolean pause(String id) {
        ReadAloudItem item = id == null ? current : find(id);
        if (item == null || !item.playing) {
            return false;
        }
        item.playing = false;
        player.stop();
        notifyChanged(item);
        return true;
    }

    public void stopAll() {
        player.stop();
        ReadAloudItem item = current;
        current = null;
        if (item != null) {
            items.remove(item.getId());
            item.playing = false;
            notifyChanged(item);
        }
    }

    void speakCurrent() {
        ReadAloudItem item = current;
        // Speaking waits for a READY engine; while the engine is still starting, onInit calls this
        // method again once it is ready.
        if (item != null && item.playing && !item.isFinished() && player.state == Player.READY) {
            player.speak(item.getTexts().get(item.getIndex()), item.getId() + "#" + item.getIndex());
        }
    }

    /**
     * A sentence was spoken (or failed): the next one follows, and after the last the item is
     * finished.
     */
    void onUtteranceDone(String utteranceId) {
        ReadAloudItem item = current;
        // Ids of another item or of an earlier sentence are ignored, so a late callback cannot
        // advance the wrong position; item "a" at index 2 accepts only "a#2".
        if (item == null || !item.playing || !(item.getId() + "#" + item.getIndex()).equals(utteranceId)) {
            return;
        }
        // If "a" has three sentences, finishing index 2 moves it to 3, isFinished turns true, and
        // playing is cleared instead of speaking again.
        item.setIndex(item.getIndex() + 1);
        if (item.isFinished()) {
            item.playing = false;
        } else {
            speakCurrent();
        }
        notifyChanged(item);
    }

    void notifyChanged(ReadAloudItem item) {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback.
        for (ReadAloudListener listener : new ArrayList<>(listeners)) {
            listener.onItemChanged(item);
        }
    }

    /**
     * The speech engine. State 0 is starting, 1 ready, 2 speaking and 3 unavailable.
     */
    public class Player extends UtteranceProgressListener implements TextToSpeech.OnInitListener {
        public static final int STARTING = 0;
        public static final int READY = 1;
        public static final int SPEAKING = 2;
        public static final int UNAVAILABLE = 3;

        private final TextToSpeech tts;
        int state = STARTING;
        private float speed = 1f;

        Player(Context context) {
            tts = new TextToSpeech(context, this);
            tts.setOnUtteranceProgressListener(this);
        }

        public int getState() {
            // SPEAKING is never stored; it is reported while the engine is ready and actually
            // speaking.
            return state == READY && tts.isSpeaking() ? SPEAKING : state;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
            tts.setSpeechRate(speed);
        }

        public float getSpeed() {
            return speed;
        }

        void speak(CharSequence text, String utteranceId) {
            // QUEUE_FLUSH drops anything already queued, so the engine holds one sentence at a
            // time.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }

        void stop() {
            tts.stop();
        }

        @Override
        public void onInit(int status) {
            handler.post(() -> {
                // Posting keeps the state change on the main looper, and speakCurrent then starts
                // any play that was asked for before the engine was ready.
                state = status == TextToSpeech.SUCCESS ? READY : UNAVAILABLE;
                speakCurrent();
            });
        }

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            handler.post(() -> onUtteranceDone(utteranceId));
        }

        @Override
        public void onError(String utteranceId) {
            // An error is handled like completion, so a failed sentence is skipped and the item
            // does not stall.
            handler.post(() -> onUtteranceDone(utteranceId));
        }
    }
}
