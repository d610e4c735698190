package prefs;

/**
 * Whether the home page's HTML and CSS files must be written again. Both start dirty, so each run
 * writes them once.
 */
public class RenderState {
    private static final RenderState INSTANCE = new RenderState();

    private volatile boolean htmlDirty = true;
    private volatile boolean cssDirty = true;

    public static RenderState getInstance() {
        return INSTANCE;
    }

    public boolean isHtmlDirty() {
        return htmlDirty;
    }

    public void setHtmlDirty(boolean dirty) {
        htmlDirty = dirty;
    }

    public boolean isCssDirty() {
        return cssDirty;
    }

    public void setCssDirty(boolean dirty) {
        cssDirty = dirty;
    }
}
