/*
 * Contract to load, check for and save persisted tab state.
 */
package app.tabs.session;

public interface TabStateSource {

    TabState load();

    boolean exists();

    boolean save(TabState state);

}
