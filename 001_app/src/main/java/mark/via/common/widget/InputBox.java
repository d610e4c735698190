/*
 * Wraps one single-line EditText that fills the width and wraps its height, with its own
 * background removed so the frame's look shows; callers reach the field through getEditText.
 */
package mark.via.common.widget;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

/** A box holding one single-line text field. */
public class InputBox extends FrameLayout {
    private final EditText editText;

    public InputBox(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setBackground(null);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }
}
