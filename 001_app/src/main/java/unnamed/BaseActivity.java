package unnamed;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's activities that host fragments.
 */
public class BaseActivity extends FragmentActivity {
}
