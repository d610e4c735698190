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
 * The lock screen shown while the app lock is on. The device's own credential prompt is the
 * host's; in this build the unlock button stands in for it. Mode 1 goes on to the main page.
 */
public class AuthFragment extends Fragment {
    public static Bundle newArguments(int mode) {
        var args = new Bundle();
        args.putInt("mode", mode);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var context = inflater.getContext();
        var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        var title = new TextView(context);
        title.setText(R.string.auth_locked);
        layout.addView(title);
        var unlock = new Button(context);
        unlock.setId(R.id.auth_unlock);
        unlock.setText(R.string.auth_unlock);
        unlock.setOnClickListener(v -> onUnlocked());
        layout.addView(unlock);
        return layout;
    }

    private void onUnlocked() {
        AppRepository.authGate().unlock();
        var activity = requireActivity();
        if (activity instanceof Shell) {
            ((Shell) activity).showMainPage();
        } else {
            activity.recreate();
        }
    }
}
