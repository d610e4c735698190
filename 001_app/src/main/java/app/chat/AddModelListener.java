/*
 * Passes a click on the add button to ChatConfigFragment.addModel, which appends the typed model
 * name to the list.
 */
package app.chat;

import android.view.View;

import listener.ViewClickListener;

class AddModelListener extends ViewClickListener {

    private final ChatConfigFragment fragment;

    AddModelListener(ChatConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onViewClick(View v) {
        fragment.addModel();
    }

}
