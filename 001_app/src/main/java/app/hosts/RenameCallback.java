/*
 * Confirm callback that, once accepted, passes the stored entry id to
 * SearchFragment.showRenameFragment, which registers a result listener and opens RenameFragment
 * for that entry.
 */
package app.hosts;

import android.content.Context;

import dialogs.ConfirmCallback;

public class RenameCallback extends ConfirmCallback {
    private final SearchFragment fragment;
    private final String entryId;

    public RenameCallback(SearchFragment fragment, Context context, String entryId) {
        super(context);
        this.fragment = fragment;
        this.entryId = entryId;
    }

    @Override
    public void onSuccess() {
        fragment.showRenameFragment(entryId);
    }
}
