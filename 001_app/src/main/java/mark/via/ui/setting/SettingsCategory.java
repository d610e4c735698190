/*
 * Shows a scrollable menu of settings categories and opens a separate settings activity for each
 * entry that is tapped. onCreate applies theming through g and inflates the layout, while the
 * click handlers route by view id and the options menu and title-bar button close the screen.
 */
package mark.via.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import mark.via.R;
import mark.via.f.g;

public class SettingsCategory extends Activity {
    /**
     * Set to this activity in onCreate and used as the Intent source for each launch.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g.applyTheme(this);
        setContentView(R.layout.l);

        context = this;
        ScrollView scvMain = (ScrollView) findViewById(R.id.af);
        g.applyScrollTheme(scvMain, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }

    /**
     * Each known id starts one settings activity on top of this one, which stays on the back
     * stack; unlisted ids do nothing.
     */
    public void onSettingsItemClick(View v) {
        switch (v.getId()) {
            case R.id.bh:
                startActivity(new Intent(context, CloudSettings.class));
                break;
            case R.id.bi:
                startActivity(new Intent(context, GeneralSettings.class));
                break;
            case R.id.bj:
                startActivity(new Intent(context, BlockSettings.class));
                break;
            case R.id.bm:
                startActivity(new Intent(context, DisplaySettings.class));
                break;
            case R.id.bk:
                startActivity(new Intent(context, OperationSettings.class));
                break;
            case R.id.bl:
                startActivity(new Intent(context, BookmarkSettings.class));
                break;
            case R.id.bn:
                startActivity(new Intent(context, PrivacySettings.class));
                break;
            case R.id.bo:
                startActivity(new Intent(context, AdvancedSettings.class));
                break;
            case R.id.bp:
                startActivity(new Intent(context, AboutSettings.class));
                break;
        }
    }

    /**
     * Only id a9 acts, running the default back behavior; any other id is ignored.
     */
    public void onTitleBarBtnClick(View v) {
        switch (v.getId()) {
            case R.id.a9:
                super.onBackPressed();
                break;
        }
    }
}
