/*
 * Styles a popup row's TextView: it applies the item text appearance, sets the label, centres it
 * (gravity 17 is Gravity.CENTER) and sets the item background. It then installs a
 * ClickDismissListener that reaches back to this binder's popup and item. ActionPopup's
 * createContentView creates one binder per item.
 */
package popup;

import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;

import app.resources.DrawableIds;
import app.resources.StyleIds;
import builder.ViewBuilder;

public class ItemBinder implements ViewBuilder.ViewBinder<TextView> {
    public final ActionPopup popup;
    public final ActionPopup.Item item;

    public ItemBinder(ActionPopup popup, ActionPopup.Item item) {
        this.popup = popup;
        this.item = item;
    }

    @Override
    public void bind(TextView view) {
        TextViewCompat.setTextAppearance(view, StyleIds.popupItemText);
        view.setText(item.label);
        view.setGravity(17);
        ColorUtils2.setBackground(view, ResourceUtils.getDrawable(view.getContext(), DrawableIds.popupItemBackground));
        view.setOnClickListener(new ClickDismissListener(this));
    }
}
