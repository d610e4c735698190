/*
 * A screen-less activity that routes each incoming intent to CustomTab or Shell. It copies the
 * intent, starts the chosen activity and then finishes itself, both on creation and on a new
 * intent.
 */
package mark.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import repository.AppRepository;

public class Trampoline extends Activity {

    /**
     * Both conditions are needed: a Custom Tabs session extra without the feature enabled still
     * goes to Shell.
     */
    public final void routeIntent(Intent intent) {
        // If from a Custom Tabs session and custom tabs are enabled, use CustomTab
        if (intent != null && intent.hasExtra("android.support.customtabs.extra.SESSION")
                && AppRepository.prefs().features().isCustomTabEnabled()) {
            launchCustomTab(intent);
            return;
        }

        // Otherwise use Shell
        launchShell(intent);
    }

    public final void launchShell(Intent originalIntent) {
        Intent shellIntent = new Intent(originalIntent);
        // FLAG_ACTIVITY_CLEAR_TASK is removed so that starting Shell does not clear the task it
        // lands in; all other flags and extras are kept.
        shellIntent.setFlags(shellIntent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shellIntent.setClass(this, Shell.class);
        startActivity(shellIntent);
        finish();
    }

    public final void launchCustomTab(Intent originalIntent) {
        // Unlike launchShell, the copied flags are passed on unchanged.
        Intent tabIntent = new Intent(originalIntent);
        tabIntent.setClass(this, CustomTab.class);
        startActivity(tabIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeIntent(getIntent());
    }

    /**
     * A reused instance routes the new intent the same way and finishes again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        routeIntent(intent);
    }
}
