/*
 * Receives each state or position change of a read-aloud item from ReadAloudManager.
 */
package unnamed;

public interface ReadAloudListener {
    void onItemChanged(ReadAloudItem item);
}
