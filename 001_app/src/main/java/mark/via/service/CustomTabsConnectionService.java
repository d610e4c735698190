/*
 * Answers each CustomTabsService callback with a fixed result and keeps no state: session creation,
 * warmup, URL hints and relationship checks always report success, while message posting returns
 * -1 and channel, visual and file requests report false.
 */
package mark.via.service;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

public class CustomTabsConnectionService extends CustomTabsService {

    @Override
    public boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    @Override
    public int postMessage(CustomTabsSessionToken session, String url, Bundle extras) {
        return -1;
    }

    @Override
    public boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri url) {
        return false;
    }

    @Override
    public boolean updateVisuals(CustomTabsSessionToken session, Bundle extras) {
        return false;
    }

    @Override
    public boolean warmup(long uid) {
        return true;
    }

    @Override
    public boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List otherLikelyBundles) {
        return true;
    }

    @Override
    public boolean receiveFile(CustomTabsSessionToken session, Uri action, int direction, Bundle extras) {
        return false;
    }

    @Override
    public boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri originAsUri, Bundle extras) {
        return true;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args) {
        // No extra command is recognised, so every one yields a null result bundle.
        return null;
    }

}
