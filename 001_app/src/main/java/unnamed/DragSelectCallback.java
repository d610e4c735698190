package unnamed;

/** The rows a DragSelectHelper selects. */
public interface DragSelectCallback {
    boolean isSelected(int position);

    void setSelected(int position, boolean selected);

    boolean isSelectionEnabled(int position);
}
