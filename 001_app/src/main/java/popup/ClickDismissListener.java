/*
 * Handles a click on a popup row: runs the item's listener when it has one, then dismisses the
 * owning popup, also when there is no listener.
 */
package popup;

import android.view.View;

import listener.ViewClickListener;

public class ClickDismissListener extends ViewClickListener {
    public final ItemBinder binder;

    public ClickDismissListener(ItemBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onViewClick(View view) {
        View.OnClickListener listener = binder.item.listener;
        if (listener != null) {
            listener.onClick(view);
        }
        binder.popup.dismiss();
    }
}
