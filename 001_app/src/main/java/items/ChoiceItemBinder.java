package items;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/** Binds a {@link ChoiceItem} to a row with a radio button. The row's listener changes the item; the RadioButton only shows its state. */
public class ChoiceItemBinder extends CheckItemBinder {

    @Override
    protected CompoundButton createWidget(Context context) {
        return new RadioButton(context);
    }
}
