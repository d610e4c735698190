/*
 * A dialog fragment that lists the apps able to open one file and hands the chosen one off for
 * opening. The file path and MIME type travel from newInstance through the argument bundle into
 * onCreate. onViewCreated builds the grid list, then loadApps sizes the grid, fetches open options
 * on an IO thread and passes them to showItems on the main thread. A tap stores a pendingAction
 * and dismisses, and onDismiss runs that action once the dialog's own dismissal is done.
 */
package mark.via.download;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import util.ViewStyles;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.SpacingItemDecoration;

import java.util.Collections;
import java.util.List;

import dialog.BaseDialogFragment;

import mark.via.common.widget.SizedGridLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import rx.LifecycleScopes;

import theme.ViewSkinner;

import adapter.ListAdapter;

import logging.Logger;

public class FileOpenDialog extends BaseDialogFragment {
    public String filePath;
    public String mimeType;

    public RecyclerView recyclerView;
    public TextView emptyView;
    public ListAdapter adapter;
    public SizedGridLayoutManager layoutManager;

    // Runs once the dialog has been dismissed.
    public Runnable pendingAction;

    /**
     * The values go into the argument Bundle, not fields, so the framework can hand them back when
     * it recreates the fragment.
     */
    public static FileOpenDialog newInstance(String filePath, String mimeType) {
        Bundle args = new Bundle();
        args.putString("file_path", filePath);
        args.putString("mime_type", mimeType);
        FileOpenDialog dialog = new FileOpenDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, both fields stay null and are passed on unchanged to getOpenOptions
        // and openFile.
        filePath = args == null ? null : args.getString("file_path");
        mimeType = args == null ? null : args.getString("mime_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.openWithDialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewSkinner.apply(view);

        // Closing without a selection leaves pendingAction null, so onDismiss runs nothing.
        view.findViewById(MenuIds.closeButton).setOnClickListener(v -> dismiss());

        recyclerView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(MenuIds.emptyText);
        ViewStyles.styleText(emptyView);

        // The span count of 1 is only a start, because updateGridSpan replaces it before any items
        // load.
        layoutManager = new SizedGridLayoutManager(requireContext(), 1);
        recyclerView.setLayoutManager(layoutManager);

        int spacing = ColorUtils2.dpToPx(requireContext(), 4f);
        recyclerView.setClipToPadding(false);
        // The side padding is twice the item spacing, so 4dp gives 8dp. With clipToPadding off,
        // items can scroll through that padded edge.
        recyclerView.setPadding(spacing * 2, 0, spacing * 2, 0);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacing, spacing));
        ViewStyles.styleList(recyclerView);

        // The adapter starts empty, and showItems fills it once the options arrive.
        adapter = new ListAdapter(Collections.emptyList());
        adapter.register(OpenAppItem.class, new OpenWithAdapter((view1, position, data) -> {
            onAppSelected((OpenAppItem) data);
        }));
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        loadApps();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The action is read and cleared before super.onDismiss, so a second dismiss callback
        // cannot run it again.
        Runnable action = pendingAction;
        pendingAction = null;
        super.onDismiss(dialog);
        if (action != null) {
            action.run();
        }
    }

    /**
     * Called from the item click handler registered in onViewCreated.
     */
    public final void onAppSelected(OpenAppItem item) {
        // Opening is deferred to pendingAction and goes through the fragment from getParentFragment(), not this
        // dialog. It is skipped when that fragment is null or fails the isAdded()/isRemoving() checks.
        pendingAction = () -> {
            Fragment fragment = getParentFragment();
            if (fragment == null || !fragment.isAdded() || fragment.isRemoving()) {
                return;
            }
            // A false result shows the openFailed toast through the parent fragment's context,
            // because this dialog is already dismissed by then.
            if (!FileOpenUtils.openFile(fragment, item, filePath)) {
                Toasts.showToast(fragment.requireContext(), ResourceIds.openFailed);
            }
        };
        dismiss();
    }

    public final void loadApps() {
        updateGridSpan();
        Context context = requireContext();
        // The app query runs on the io scheduler and its result comes back on the main thread,
        // scoped to the view lifecycle owner. Errors only reach Logger.error, so the adapter stays
        // empty.
        Single.fromCallable(() -> FileOpenUtils.getOpenOptions(context, filePath, mimeType))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(this::showItems, Logger::error);
    }

    public final void showItems(List<OpenAppItem> items) {
        // For an empty result only the visibility changes, and the adapter keeps whatever it held
        // before.
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    public final void updateGridSpan() {
        Context context = requireContext();
        int width = ColorUtils2.screenWidth(context);
        int height = ColorUtils2.screenHeight(context);
        int desiredItemWidth = ColorUtils2.dpToPx(context, 95f);
        // The inner max avoids division by zero and the outer one keeps at least one column. For
        // example, if 95dp comes to 250px on a 1080px-wide screen, 1080 / 250 gives 4 columns.
        layoutManager.setSpanCount(Math.max(1, width / Math.max(1, desiredItemWidth)));
        // The multiplication comes before the integer division, so a 1920px screen caps the list
        // at 1280px.
        layoutManager.setMaxHeight(height * 2 / 3);
    }
}
