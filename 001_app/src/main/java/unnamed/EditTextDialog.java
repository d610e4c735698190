/*
 * The dialog is built from the arguments newInstance stores, with a single EditText as its view.
 * Only OK sends a result, read from the field at the moment of the click; cancelling or dismissing
 * sends nothing. The result goes to the fragment manager that holds this dialog, so the listener
 * for edit_text_result must be registered there.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Edits one text; OK sends it as fragment result "edit_text_result" {text}.
 */
public class EditTextDialog extends DialogFragment {
    public static EditTextDialog newInstance(String title, String text, String hint, boolean multiLine) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putString("hint", hint);
        args.putBoolean("multi_line", multiLine);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        EditText input = new EditText(requireContext());
        input.setText(args.getString("text"));
        input.setHint(args.getString("hint"));
        // Multi-line input opens four lines tall; otherwise the text is kept to one line.
        if (args.getBoolean("multi_line")) {
            input.setMinLines(4);
        } else {
            input.setSingleLine();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    Bundle result = new Bundle();
                    result.putString("text", input.getText().toString());
                    getParentFragmentManager().setFragmentResult("edit_text_result", result);
                })
                .create();
    }
}
