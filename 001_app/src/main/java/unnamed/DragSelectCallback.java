package unnamed;

/**
 * The selection a DragSelectHelper changes.
 */
public interface DragSelectCallback {
    boolean isSelected(int position);

    void setSelected(int position, boolean selected);

    boolean isSelectionEnabled(int position);
}
