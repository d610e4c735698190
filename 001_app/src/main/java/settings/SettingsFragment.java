/*
 * Stand-in: the settings screens belong to the settings issue and are not in the build yet. This
 * placeholder only shows the settings title, so the closed-tabs screen's settings action opens a
 * screen; the lead points that action at the settings index when it lands.
 */
package settings;

import app.resources.ResourceIds;

import base.BaseFragment;

import com.valmeno.support.widget.TitleBar;

public class SettingsFragment extends BaseFragment {
    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        titleBar.setTitle(getString(ResourceIds.SETTINGS));
    }
}
