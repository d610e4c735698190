/*
 * Shows SPEEDS as single-choice labels with the saved speed checked. A pick saves the speed to
 * BrowserSettings, sets it on the shared ReadAloudManager player and closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import config.BrowserSettings;

import mark.via.R;
import mark.via.browser.ServiceHolder;

/**
 * Picks the reading speed; the choice is saved and applied to the speech player at once.
 */
public class ReadAloudSettingsDialog extends DialogFragment {
    static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    public static ReadAloudSettingsDialog newInstance() {
        return new ReadAloudSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BrowserSettings settings = ServiceHolder.getService();
        String[] labels = new String[SPEEDS.length];
        // Index 2 is the 1x entry, which is checked when the saved speed matches no entry in the
        // list.
        int checked = 2;
        for (int i = 0; i < SPEEDS.length; i++) {
            // Appending a float to a string gives labels such as "0.5x" and "1.0x".
            labels[i] = SPEEDS[i] + "x";
            // Exact float comparison works for speeds this dialog saved, since those are taken
            // from this same array.
            if (SPEEDS[i] == settings.getReadAloudSpeed()) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.read_aloud_speed)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    settings.setReadAloudSpeed(SPEEDS[which]);
                    ReadAloudInjector.provideManager(requireContext()).getPlayer().setSpeed(SPEEDS[which]);
                    dismiss();
                })
                .create();
    }
}
