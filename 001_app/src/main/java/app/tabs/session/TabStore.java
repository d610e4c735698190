/*
 * Storage contract with the same three operations; FileTabStore implements it.
 */
package app.tabs.session;

public interface TabStore {

    TabState load();

    boolean exists();

    boolean save(TabState state);

}
