package browser.tab;

/**
 * One browser tab, as the session stores it.
 */
public interface Tab {
    String getUrl();
}
