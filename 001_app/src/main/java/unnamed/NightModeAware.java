package unnamed;

/**
 * A fragment told when the app switches between day and night.
 */
public interface NightModeAware {
    void onNightModeChanged(boolean night);
}
