package unnamed;

/**
 * The outcome of a script evaluated in a page frame.
 */
public interface ScriptCallback {
    void onResult(Object result);

    void onError(Throwable error);
}
