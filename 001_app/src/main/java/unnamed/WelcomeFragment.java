/*
 * Builds its view in code: a centred vertical column with a title and a start button. A click
 * reads the stored launch count, writes it back one higher, then asks the host activity to show
 * the main page. The cast means the fragment must be hosted by a Shell activity. Each click adds
 * one to the count.
 */
package unnamed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mark.via.R;
import mark.via.Shell;

import repository.AppRepository;

/**
 * The first-launch screen: its button counts the launch and goes on to the main page.
 */
public class WelcomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var context = inflater.getContext();
        var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        var title = new TextView(context);
        title.setText(R.string.welcome_title);
        // TextView reads 24 as scaled pixels, its default unit.
        title.setTextSize(24);
        layout.addView(title);
        var start = new Button(context);
        start.setId(R.id.welcome_start);
        start.setText(R.string.welcome_start);
        start.setOnClickListener(v -> {
            var prefs = AppRepository.prefs();
            prefs.setLaunchCount(prefs.getLaunchCount() + 1);
            ((Shell) requireActivity()).showMainPage();
        });
        layout.addView(start);
        return layout;
    }
}
