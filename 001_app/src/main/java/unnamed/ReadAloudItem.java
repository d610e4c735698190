/*
 * Holds one page's sentences for read aloud, together with a mutable position and a playing flag
 * that ReadAloudManager advances and toggles as sentences finish.
 */
package unnamed;

import java.util.List;

/**
 * One page being read aloud: its sentences and the index of the one to speak next.
 */
public class ReadAloudItem {
    private final String id;
    private final String url;
    private final String title;
    private final List<CharSequence> texts;
    private int index;
    /**
     * This field is package-private so ReadAloudManager can set it directly; other code reads it
     * through isPlaying.
     */
    boolean playing;

    public ReadAloudItem(String id, String url, String title, List<CharSequence> texts, int index) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.texts = texts;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public List<CharSequence> getTexts() {
        return texts;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isFinished() {
        // Any index outside the list counts as finished, so both -1 and texts.size() end the item.
        return index < 0 || index >= texts.size();
    }
}
