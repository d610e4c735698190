package app.chat;

import android.view.View;

import listener.Setting;

/**
 * Click handler for the add button; it only forwards to addModel.
 */
class AddModelListener extends Setting {

    private final ChatConfigFragment fragment;

    AddModelListener(ChatConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClicked(View v) {
        fragment.addModel();
    }

}
