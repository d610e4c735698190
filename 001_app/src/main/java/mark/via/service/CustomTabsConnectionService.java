/*
 * Answers each TabsServiceBase callback with a fixed result and keeps no state: session creation,
 * warmup, URL hints and relationship checks always report success, while message posting returns
 * -1 and channel, visual and file requests report false.
 */
package mark.via.service;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import unnamed.SessionToken;
import unnamed.TabsServiceBase;

public class CustomTabsConnectionService extends TabsServiceBase {

    @Override
    public boolean newSession(SessionToken session) {
        return true;
    }

    @Override
    public int postMessage(SessionToken session, String url, Bundle extras) {
        return -1;
    }

    @Override
    public boolean requestPostMessageChannel(SessionToken session, Uri url) {
        return false;
    }

    @Override
    public boolean updateVisuals(SessionToken session, Bundle extras) {
        return false;
    }

    @Override
    public boolean warmup(long uid) {
        return true;
    }

    @Override
    public boolean mayLaunchUrl(SessionToken session, Uri url, Bundle extras, List otherLikelyBundles) {
        return true;
    }

    @Override
    public boolean receiveFile(SessionToken session, Uri action, int direction, Bundle extras) {
        return false;
    }

    @Override
    public boolean validateRelationship(SessionToken session, int relation, Uri originAsUri, Bundle extras) {
        return true;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args) {
        // No extra command is recognised, so every one yields a null result bundle.
        return null;
    }

}
