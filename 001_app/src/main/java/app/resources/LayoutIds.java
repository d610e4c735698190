/*
 * Copies layout ids from the generated R class into constants; pass one to LayoutInflater.inflate
 * to build its view tree.
 */
package app.resources;

/** Layout resource ids. */
public final class LayoutIds {

    private LayoutIds() {
    }

    public static final int dialog_password_picker = mark.via.R.layout.dialog_password_picker;
    public static final int item_download_task = mark.via.R.layout.item_download_task;
    /**
     * This upper-case constant is the open_app_item layout.
     */
    public static final int OPEN_APP_ITEM = mark.via.R.layout.open_app_item;
    public static final int openWithDialog = mark.via.R.layout.open_with_dialog;
}
