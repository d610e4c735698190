package dialogs;

/** Asks the user to confirm (with the device credential where one is set) before running a callback. */
public interface ConfirmDialog {
    void show(String title, String message, ConfirmCallback callback);

    default void confirm(String title, String message, ConfirmCallback callback) {
        show(title, message, callback);
    }

    default void authenticate(String title, String message, ConfirmCallback callback) {
        show(title, message, callback);
    }
}
