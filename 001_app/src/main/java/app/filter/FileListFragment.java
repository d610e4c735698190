/*
 * Lists the files that FileStore reports for a path and shows them as single-title rows. Tapping a
 * row shows a message containing that entry. The path and an optional title come from the
 * arguments built by newArguments; the listing runs on the IO executor and is delivered to the
 * main thread. The view shows an empty state when the listing comes back empty.
 */
package app.filter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.ResourceIds;

import app.util.FileStore;
import app.util.TitleHelper;

import base.BaseListFragment;

import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import holder.BaseViewHolder;
import recycler.ListItemView;

import logging.Logger;

import mainthread.UiSchedulers;

import adapter.BaseBinder;
import adapter.ListAdapter;

import io.reactivex.rxjava3.core.Single;

import executor.TaskExecutor;

import rx.LifecycleScopes;

public class FileListFragment extends BaseListFragment {

    /**
     * Set from the "path" argument in onSetupTitleBar; onViewCreated passes it to
     * FileStore.listFiles.
     */
    public String path;
    public ListAdapter adapter;
    /**
     * The adapter is built over this list, so the listing result is copied into it in place rather
     * than replacing it.
     */
    public List items;

    /**
     * The title is stored only when it is non-empty; without it, onSetupTitleBar falls back to the
     * "files" string.
     */
    public static Bundle newArguments(String path, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        return bundle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        items = new ArrayList();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ListAdapter(items);
        // Each entry is shown as a String in a ListItemView, with the text in its TITLE slot.
        BaseBinder binder = new BaseBinder<String, BaseViewHolder>() {
            @Override
            public void onBindItem(BaseViewHolder holder, String item, int position) {
                bindText(holder, item, position);
            }

            @Override
            public View onCreateItemView(ViewGroup parent) {
                return new ListItemView(parent.getContext());
            }

            public void bindText(BaseViewHolder holder, String item, int position) {
                holder.setText(ListItemView.TITLE, item);
            }
        };
        // The clicked entry is passed to Toasts.showMessage along with the "files" resource.
        binder.setOnItemClickListener((view1, position, path) ->
                Toasts.showMessage(getContext(), ResourceIds.files, (String) path));
        adapter.register(String.class, binder);
        recyclerView.setAdapter(adapter);

        // The listing reads the path field, so that field has to be set from the arguments before
        // this point.
        Single.fromCallable(() -> FileStore.listFiles(path))
                .subscribeOn(TaskExecutor.io())
                .observeOn(UiSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(items -> {
                    // The lambda parameter shadows the field, so this.items refers to the
                    // adapter's list. That list is cleared and refilled, then the adapter is
                    // refreshed.
                    this.items.clear();
                    this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    Logger.debug("count: %d", items.size());
                    // An empty result turns on the base list fragment's empty state.
                    setEmpty(items.isEmpty());
                }, Logger::error);
    }

    @Override
    public void onSetupTitleBar(TitleBar toolbar) {
        super.onSetupTitleBar(toolbar);
        // The "files" string is the default title; a "title" argument replaces it.
        String title = getString(ResourceIds.files);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("path")) {
                path = bundle.getString("path");
            }
            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }
        }
        TitleHelper.applyTitle(toolbar, title);
    }

}
