package unnamed;

/**
 * Gets the reader-mode state a page reports: 3 on, 1 readable, 0 not readable.
 */
public interface ModeCallback {
    void onResult(int mode);
}
