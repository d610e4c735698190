/*
 * Shows the stored download tasks as a searchable, filterable list grouped under date headers. The
 * user can add, open, share, rename, redownload and delete tasks, either one at a time or in a
 * multi-select mode. Every reload goes through loadTasks, which reads all tasks from the download
 * store, filters them by the checked category and the search text, and hands the result to the
 * TaskList. The callback set in registerAdapterCallback then keeps the time sections, the adapter
 * and the empty view in step with each add, change, remove or reset. Progress and state events
 * from the store arrive through onProgress and onStateChanged and are applied by task id. Work
 * that needs storage access is parked in pendingPermissionAction and runs once one of the two
 * launchers built in the constructor reports a grant.
 */
package mark.via.download;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapter.ListAdapter;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;
import app.url.UrlHelper;
import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import app.util.TitleHelper;
import app.util.UriUtils;

import theme.ThemeColors;

import base.BaseFragment;

import builder.ViewBuilder;

import com.jakewharton.rxbinding4.widget.RxTextView;
import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DeviceUtils;
import com.valmeno.support.utils.DrawableUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.ResourceUtils;
import com.valmeno.support.utils.Toasts;
import com.valmeno.support.widget.ActionBarView;
import com.valmeno.support.widget.FilterGroup;
import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBar;

import dialog.DialogBuilder;

import helper.BundleBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import logging.Logger;

import mark.via.common.util.LocalNetworkPermission;
import mark.via.common.widget.ListRecyclerView;

import mime.MimeTypes;

import pdf.PdfViewerFragment;

import repository.AppRepository;

import rx.LifecycleScopes;

import unnamed.BaseActivity;
import unnamed.DateFormatter;
import unnamed.DownloadController;
import unnamed.DownloadProgressListener;
import unnamed.DownloadStateListener;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.DragSelectCallback;
import unnamed.DragSelectHelper;
import unnamed.LinkHistory;
import unnamed.ListCallback;
import unnamed.Permissions;
import unnamed.QrDecoder;
import unnamed.QrSources;
import unnamed.SectionHeaderDecoration;
import unnamed.SelectionState;
import unnamed.TaskList;
import unnamed.TimeSection;
import unnamed.TimeSections;

import util.IntentUtils;
import util.ViewStyles;

public class DownloadListFragment extends BaseFragment implements DownloadProgressListener, DownloadStateListener {
    /**
     * Argument key written by createArguments and read by isDraggable.
     */
    private static final String KEY_DRAGGABLE = "draggable";

    /**
     * Category code of the checked filter chip. 0 means all; other values are those returned by
     * getCategoryType, and loadTasks compares each task's category with it.
     */
    public int filterType = 0;
    public EditText searchInput;
    public RadioGroup filterGroup;
    public FrameLayout listContainer;
    public View emptyView;

    public RecyclerView recyclerView;

    public SelectionState selectionState;
    public SwipeBackLayout swipeBackLayout;
    public DragSelectHelper swipeSelectHelper;

    public String downloadDirectory;
    public ListAdapter recyclerAdapter;
    public TaskList taskListAdapter;
    public DownloadTaskViewDelegate taskViewDelegate;
    public DownloadController downloadManager;
    public ActionBarView toolbar;
    public ActionBarView.ActionItem menuAdd, menuSelectAll, menuDelete, menuSelectMode;
    /**
     * Action waiting for a storage permission or folder grant. startOrResumeTask does not park
     * another while one is set.
     */
    public Runnable pendingPermissionAction;
    /**
     * URL and file name from the last add dialog. They are kept until the local-network check lets
     * the download start, so reopening the dialog in the meantime refills both fields.
     */
    public String[] pendingUrlAndName;
    /**
     * Skips the reload on the first R1 after the list is built, because onViewCreated has already
     * started one.
     */
    public boolean ignoreNextResume = true;
    /**
     * Increased by every loadTasks call and every search keystroke. Each load keeps its own copy,
     * and its result is checked against the current value.
     */
    public long searchSequence;
    /**
     * Number of all stored tasks before filtering. updateEmptyState uses it to decide whether
     * search and filters are shown.
     */
    public int itemCount;
    /**
     * Date sections that run parallel to the list positions. The header decoration reads them
     * through sectionAt.
     */
    public final TimeSections timeIndex = new TimeSections();
    /**
     * Maps a task id to the text decoded from a QR code in its downloaded image. No entry means no
     * decode has been tried yet; an empty string means none was found.
     */
    public final HashMap thumbnailCache = new HashMap<>();
    public final LocalNetworkPermission localNetworkGuard = new LocalNetworkPermission(this);
    /**
     * Counts thumbnail decodes so that only the newest one may reopen the task menu.
     */
    public int thumbnailRequestId = 0;
    /**
     * Weak handle to the open task menu, so a finished decode can update it without the fragment
     * holding the dialog strongly.
     */
    public WeakReference contextMenuDialog = null;

    public final ActivityResultLauncher storagePermissionLauncher;
    public final ActivityResultLauncher openDocumentLauncher;

    public DownloadListFragment() {
        // On grant the parked action runs; on denial it is dropped and a denial message is shown.
        storagePermissionLauncher = Permissions.register(this,
                this::runPendingPermissionAction,
                () -> {
                    pendingPermissionAction = null;
                    Permissions.showDenied(requireContext(), ResourceIds.storage_permission_denied);
                }
        );

        openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
            // A null URI means no folder was picked, so the parked action is dropped.
            if (uri == null) {
                pendingPermissionAction = null;
                return;
            }
            // Takes persistable read and write access to the chosen tree, so later downloads into
            // it need no new grant.
            requireContext().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String path = uri.toString();
            AppRepository.prefs().setDownloadDirectory(path);
            // Reads the directory back from Settings rather than keeping the URI string, so this
            // field matches whatever Settings stores.
            downloadDirectory = AppRepository.prefs().getDownloadDirectory();
            runPendingPermissionAction();
        });
    }

    /**
     * Builds arguments for isDraggable; passing false keeps the swipe-back gesture off.
     */
    public static Bundle createArguments(boolean draggable) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_DRAGGABLE, draggable);
        return args;
    }

    /**
     * Returns a MIME type looked up from the text after the last dot, not the extension itself,
     * with null as the lookup fallback. A dot at index 0 or no dot gives null, so ".bashrc" and
     * "README" both yield null, while "a.pdf" looks up "pdf".
     */
    public static String extractExtension(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex > 0) {
            return MimeTypes.fromExtension(filename.substring(dotIndex + 1), null);
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Drops any parked permission action and releases the row delegate before the superclass
        // runs.
        pendingPermissionAction = null;
        if (taskViewDelegate != null) {
            taskViewDelegate.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops store callbacks; R1 adds the same two listeners back.
        downloadManager.removeProgressListener(this);
        downloadManager.removeStateListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in M1, so events only reach the list between the
        // two calls.
        downloadManager.addProgressListener(this);
        downloadManager.addStateListener(this);
        // The first call after onViewCreated only clears the flag. Later calls reload with
        // stopEditing false, so any current selection is not cleared.
        if (ignoreNextResume) {
            ignoreNextResume = false;
        } else {
            loadTasks(false);
        }
    }

    @Override
    public void onSetupTitleBar(TitleBar titleBar) {
        super.onSetupTitleBar(titleBar);
        TitleHelper.applyTitle(titleBar, getString(ResourceIds.downloads));
    }

    @Override
    public boolean isDraggable() {
        // Draggable when there are no arguments, or when the arguments do not hold false under the
        // draggable key.
        return getArguments() == null || getArguments().getBoolean(KEY_DRAGGABLE, true);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // Search field, hidden until updateEmptyState finds tasks or search text. Its text feeds
        // loadTasks.
        searchInput = (EditText) new ViewBuilder<>(new EditText(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .marginHorizontal(getResources().getDimensionPixelSize(DimenIds.search_margin))
                .marginTop(ColorUtils2.dpToPx(requireContext(), 10f))
                .marginBottom(ColorUtils2.dpToPx(requireContext(), 4f))
                .paddingHorizontal(getResources().getDimensionPixelSize(DimenIds.search_padding))
                .paddingVertical(ColorUtils2.dpToPx(requireContext(), 10f))
                .background(ColorUtils.getDrawable(requireContext(), ThemeAttrIds.inputBackground))
                .apply(view -> {
                    EditText text = (EditText) view;
                    ViewStyles.styleEditText(text);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getTextSize(requireContext()));
                    text.setTextColor(ColorUtils.getColor(requireContext(), ThemeAttrIds.textColorPrimary));
                    text.setHintTextColor(ColorUtils.getColor(requireContext(), ThemeAttrIds.textColorHint));
                    text.setCompoundDrawablePadding(ColorUtils2.dpToPx(requireContext(), 12f));
                    text.setHint(ResourceIds.search_hint);
                    text.setVisibility(View.GONE);
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    text.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    Drawable searchIcon = ResourceUtils.getDrawable(requireContext(), DrawableIds.ic_search);
                    DrawableUtils.tint(searchIcon, ColorUtils.getColor(requireContext(), ThemeAttrIds.iconColor));
                    ColorUtils2.setStartDrawable(text, searchIcon);
                    ViewStyles.styleInput(text);
                    theme.ViewSkinner.applyCursorStyle(text);
                }).build();

        // Horizontal strip holding the filter chips. It starts hidden like the search field, and
        // updateEmptyState shows both together through the group's parent.
        HorizontalScrollView filterScrollView = (HorizontalScrollView) new ViewBuilder<>(new HorizontalScrollView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ColorUtils2.dpToPx(requireContext(), 36f)))
                .apply(view -> {
                    HorizontalScrollView scroll = (HorizontalScrollView) view;
                    scroll.setHorizontalScrollBarEnabled(false);
                    scroll.setVerticalScrollBarEnabled(false);
                }).build();
        filterScrollView.setVisibility(View.GONE);

        // The chip ids set here are the ones the checked-change listener maps to category codes.
        // "All" starts checked, which matches filterType 0.
        filterGroup = (RadioGroup) new ViewBuilder<>(new FilterGroup(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .paddingHorizontal(ColorUtils2.dpToPx(requireContext(), 12f))
                .flags(1, 2)
                .apply(view -> {
                    FilterGroup group = (FilterGroup) view;
                    List chips = new ArrayList<FilterGroup.FilterItem>();
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_all, getString(ResourceIds.filter_all)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_documents, getString(ResourceIds.filter_documents)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_archives, getString(ResourceIds.filter_archives)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_apps, getString(ResourceIds.filter_apps)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_images, getString(ResourceIds.filter_images)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_videos, getString(ResourceIds.filter_videos)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_audio, getString(ResourceIds.filter_audio)));
                    chips.add(new FilterGroup.FilterItem(MenuIds.filter_other, getString(ResourceIds.filter_other)));
                    group.setFilters(chips);
                    group.check(MenuIds.filter_all);
                }).build();
        filterScrollView.addView(filterGroup);

        // Weighted container that lets the list fill the space between the filters and the
        // toolbar. updateEmptyState swaps it with emptyView.
        listContainer = (FrameLayout) new ViewBuilder<>(new FrameLayout(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
                .weight(1f)
                .build();

        recyclerView = (RecyclerView) new ViewBuilder<>(new ListRecyclerView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .id(android.R.id.list)
                .apply(view -> {
                    ListRecyclerView list = (ListRecyclerView) view;
                    ViewStyles.styleScrollbars(list);
                    ViewStyles.styleOverScroll(list);
                }).build();
        listContainer.addView(recyclerView);

        // Takes the same weighted slot as listContainer; only one of the two is visible at a time.
        emptyView = new ViewBuilder<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
                .weight(1f)
                .apply(given -> {
                    TextView view = (TextView) given;
                    ViewStyles.styleText(view);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.getSmallTextSize(requireContext()));
                    view.setTextColor(ColorUtils.getColor(requireContext(), ThemeAttrIds.textColorSecondary));
                    view.setGravity(Gravity.CENTER);
                    view.setVisibility(View.GONE);
                }).build();

        // Bottom action bar. Select-all and delete start hidden and delete starts disabled;
        // updateActionMenu flips them when select mode changes.
        toolbar = (ActionBarView) new ViewBuilder<>(new ActionBarView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .gravity(Gravity.BOTTOM)
                .apply(view -> {
                    ActionBarView bar = (ActionBarView) view;
                    menuAdd = new ActionBarView.ActionItem(MenuIds.action_add, getString(ResourceIds.add_download));
                    menuSelectAll = new ActionBarView.ActionItem(MenuIds.action_select_all, getString(ResourceIds.select_all));
                    menuSelectAll.setHidden(true);
                    menuDelete = new ActionBarView.ActionItem(MenuIds.action_delete, getString(ResourceIds.delete));
                    menuDelete.setHighlighted(true);
                    menuDelete.setDisabled(true);
                    menuDelete.setHidden(true);
                    menuSelectMode = new ActionBarView.ActionItem(MenuIds.action_select, getString(ResourceIds.select));
                    bar.addLeftItem(menuAdd);
                    bar.addLeftItem(menuSelectAll);
                    bar.addLeftItem(menuDelete);
                    bar.addRightItem(menuSelectMode);
                }).build();

        LinearLayout rootLayout = (LinearLayout) new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(root -> ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL)).build();

        rootLayout.addView(searchInput);
        rootLayout.addView(filterScrollView);
        rootLayout.addView(listContainer);
        rootLayout.addView(emptyView);
        rootLayout.addView(toolbar);

        return rootLayout;
    }

    @Override
    public View wrapContentView(View view) {
        // On SDK 31 and later inside HostActivity the view is returned unwrapped; otherwise the
        // superclass wraps it.
        if (getActivity() instanceof BaseActivity && Build.VERSION.SDK_INT >= 31) return view;
        return super.wrapContentView(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when no swipe-back layout wraps the view, which setSwipeBackEnabled checks
        // for.
        swipeBackLayout = view.findViewById(mark.via.R.id.swipe_back_layout);

        RxTextView.textChanges(searchInput)
                .skip(1L)
                .doOnNext(inputText -> {
                    // Bumping the counter on each keystroke makes any load already in progress
                    // fail its sequence comparison in loadTasks.
                    searchSequence++;
                })
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(inputText -> loadTasks(true), t -> Logger.warn(t));

        // Maps each filter button to the category returned by getCategoryType.
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id keeps the current type, so nothing reloads.
                int type = filterType;
                if (checkedId == MenuIds.filter_all) {
                    type = 0;
                } else if (checkedId == MenuIds.filter_apps) {
                    type = 3;
                } else if (checkedId == MenuIds.filter_archives) {
                    type = 5;
                } else if (checkedId == MenuIds.filter_documents) {
                    type = 6;
                } else if (checkedId == MenuIds.filter_images) {
                    type = 7;
                } else if (checkedId == MenuIds.filter_videos) {
                    type = 2;
                } else if (checkedId == MenuIds.filter_other) {
                    type = 8;
                } else if (checkedId == MenuIds.filter_audio) {
                    type = 1;
                }
                // Reloads only when the category actually changed, so rechecking the same chip
                // does nothing.
                if (type != filterType) {
                    filterType = type;
                    loadTasks(true);
                }
            }
        });

        downloadManager = AppRepository.from(requireContext()).downloadController();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off, so frequent progress updates do not animate the rows.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        timeIndex.setFormatter(new DateFormatter(requireContext()));
        SectionHeaderDecoration decoration = new SectionHeaderDecoration(requireContext(), timeIndex::sectionAt);
        decoration.setBackgroundColor(ColorUtils.getColor(requireContext(), ThemeAttrIds.headerBackground));
        recyclerView.addItemDecoration(decoration);
        recyclerView.addOnItemTouchListener(decoration);

        taskListAdapter = new TaskList();

        selectionState = new SelectionState();
        selectionState.setListener(new SelectionState.Listener() {
            @Override
            public void onCountChanged(int selected) {
                // "All" is true only for a non-empty list in which every row is selected. With 5
                // rows and 5 selected, the button reads deselect all.
                boolean all = recyclerAdapter.getItemCount() > 0 && recyclerAdapter.getItemCount() == selected;
                menuSelectAll.setTitle(getString(all ? ResourceIds.deselect_all : ResourceIds.select_all));
                menuDelete.setDisabled(selected <= 0);
                menuDelete.setHighlighted(selected > 0);
                // With no selection the title is plain delete; otherwise the count is formatted
                // in, for example 3 for three selected rows.
                menuDelete.setTitle(selected == 0 ? getString(ResourceIds.delete) : getString(ResourceIds.delete_count, selected));
                toolbar.refreshItems(menuSelectAll, menuDelete);
            }

            @Override
            public void onModeChanged(boolean selectMode) {
                // The delegate learns the new mode before the adapter and toolbar are updated.
                // Entering the mode also refreshes the count-based titles by calling
                // onCountChanged directly.
                taskViewDelegate.setSelectionMode(selectMode);
                recyclerAdapter.notifyDataSetChanged();
                updateActionMenu(selectMode);
                if (selectMode) {
                    onCountChanged(selectionState.count());
                }
            }
        });

        // The adapter is given the TaskList's item list, so TaskList changes and the adapter calls
        // made from the callback must stay in step.
        recyclerAdapter = new ListAdapter(taskListAdapter.getItems());

        taskViewDelegate = new DownloadTaskViewDelegate();
        taskViewDelegate.setItemClickListener((v, position, item) -> {
            // In select mode a tap toggles that row's selection and passes the position to the
            // adapter; otherwise it opens the completed file.
            if (selectionState.isSelectMode()) {
                selectionState.toggle(position);
                recyclerAdapter.notifyItemChanged(position);
            } else {
                openTask((DownloadTask) taskListAdapter.get(position), false);
            }
        });
        taskViewDelegate.setItemLongClickListener((v, position, item) -> {
            // In select mode a long press starts drag selection from that row; otherwise it shows
            // the task menu.
            if (selectionState.isSelectMode()) {
                swipeSelectHelper.startDragSelection(true, position);
            } else {
                showTaskMenu(v, position);
            }
            return true;
        });
        taskViewDelegate.setActionListener((v, position) -> {
            DownloadTask task = (DownloadTask) taskListAdapter.get(position);
            // The row action pauses a running task. For any other task it starts it after the
            // local-network check.
            if (DownloadStatus.isRunning(task.getStatus())) {
                DownloadActions.pauseDownload(requireContext(), task.getId());
            } else {
                localNetworkGuard.runWithPermission(Uri.parse(task.getUrl()).getHost(), () -> startOrResumeTask(task, false));
            }
        });
        taskViewDelegate.setSelectionFilter((position, item) -> selectionState.isSelected(position));
        // Forwards the status to the adapter at the task's position; nothing happens when the task
        // is not in the filtered list.
        taskViewDelegate.setStateListener((taskId, status) -> {
            int pos = indexOfTask(taskId);
            if (pos >= 0) {
                recyclerAdapter.notifyItemChanged(pos, status);
            }
        });

        recyclerAdapter.register(DownloadTask.class, taskViewDelegate);
        recyclerView.setAdapter(recyclerAdapter);

        // The work is posted, so it runs after the adapter is set.
        refreshVisibleItems();

        DragSelectCallback swipeCallback = new DragSelectCallback() {
            @Override
            public boolean isSelected(int position) {
                return selectionState.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                // The adapter is told only when the selection actually changed.
                if (selectionState.setSelected(position, selected)) {
                    recyclerAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public boolean isSelectionEnabled(int position) {
                return selectionState.isSelectMode();
            }
        };

        swipeSelectHelper = new DragSelectHelper(requireContext(), swipeCallback);
        // The drag edge offset is 48dp, negative for left-to-right layouts and positive for
        // right-to-left.
        swipeSelectHelper.setEdgeOffset(ColorUtils2.dpToPx(requireContext(), DeviceUtils.isRtl(requireContext()) ? 48f : -48f));
        swipeSelectHelper.setListener(new DragSelectHelper.Listener() {
            @Override
            public void onDragStart(boolean fromLongClick) {
                // Turns the swipe-back gesture off while dragging and back on when the drag ends,
                // so dragging across rows does not also swipe the screen away.
                setSwipeBackEnabled(false);
            }

            @Override
            public void onDragEnd(boolean hasSelection) {
                setSwipeBackEnabled(true);
            }
        });
        recyclerView.addOnItemTouchListener(swipeSelectHelper);

        // Must run before the first loadTasks, because load results are applied through this
        // TaskList callback.
        registerAdapterCallback();

        downloadDirectory = AppRepository.prefs().getDownloadDirectory();
        // Set again here so the next R1 does not repeat the load started on the following line.
        ignoreNextResume = true;
        loadTasks(true);

        toolbar.setOnActionClickListener((v, menuItem) -> {
            int id = menuItem.getId();
            if (id == MenuIds.action_add) {
                showAddDownloadDialog();
            } else if (id == MenuIds.action_select) {
                // The overflow action toggles select mode; SelectionState's listener then updates
                // the rows and the toolbar.
                selectionState.setSelectMode(!selectionState.isSelectMode());
            } else if (id == MenuIds.action_select_all) {
                int total = recyclerAdapter.getItemCount();
                if (total != 0) {
                    int selected = selectionState.count();
                    // Deselects everything when every row is selected, otherwise selects all, so 3
                    // of 10 selected becomes 10 of 10. The adapter is then told about the whole
                    // range.
                    if (total == selected) {
                        selectionState.deselect(IntStream.range(0, total).toArray());
                    } else {
                        selectionState.select(IntStream.range(0, total).toArray());
                    }
                    recyclerAdapter.notifyItemRangeChanged(0, total);
                }
            } else if (id == MenuIds.action_delete) {
                deleteSelectedTasks();
            }
        });
    }

    @Override
    public boolean isDismissible() {
        // The screen can't be dismissed while rows are being selected.
        return !selectionState.isSelectMode();
    }

    @Override
    public void setupSwipeBack() {
        // Instances that are not draggable never enable drag-to-dismiss.
        if (isDraggable()) {
            super.setupSwipeBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves select mode first and only closes the screen when no selection is active.
        if (selectionState.isSelectMode()) {
            selectionState.setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProgress(DownloadTask task, long totalBytes, long downloadedBytes) {
        // Marks the change as progress, which notifyTaskChanged turns into payload 1.
        notifyTaskChanged(task, true);
    }

    @Override
    public void onStateChanged(DownloadTask task, int oldStatus, int newStatus) {
        // A finished image is handed to the media scan helper before its row updates.
        if (DownloadStatus.isCompleted(newStatus)) {
            if (task.getMimeType() != null && task.getMimeType().startsWith("image/")) {
                DownloadFiles.scanMediaFile(requireContext(), task.getUri());
            }
        }
        notifyTaskChanged(task, false);
    }

    private void updateActionMenu(boolean inSelectMode) {
        // Select mode swaps the add action for select-all and delete, and renames the mode action
        // to done.
        menuSelectMode.setTitle(getString(inSelectMode ? ResourceIds.done : ResourceIds.select));
        menuSelectAll.setHidden(!inSelectMode);
        menuDelete.setHidden(!inSelectMode);
        menuAdd.setHidden(inSelectMode);
        toolbar.refreshItems(menuSelectMode, menuSelectAll, menuDelete, menuAdd);
    }

    public final void registerAdapterCallback() {
        // All list updates flow through this callback, which keeps timeIndex, itemCount, the
        // adapter and the empty state matched to the TaskList.
        taskListAdapter.setCallback(new ListCallback() {
            @Override
            public void onItemAdded(int position, Object item) {
                onInserted(position, (DownloadTask) item);
            }

            @Override
            public void onItemChanged(int position, Object item, Object payload) {
                onChangedPayload(position, (DownloadTask) item, payload);
            }

            @Override
            public void onReset(List items) {
                // Rebuilds every section from each task's created time scaled by 1000, so
                // 1,700,000,000 becomes 1,700,000,000,000, the same scaling onInserted uses.
                timeIndex.setItems(items, item -> ((DownloadTask) item).getCreatedTime() * 1000L);
                recyclerAdapter.notifyDataSetChanged();
                updateEmptyState(items.isEmpty());
            }

            @Override
            public void onItemRemoved(int position, Object item) {
                onRemoved(position, (DownloadTask) item);
            }

            public void onInserted(int position, DownloadTask item) {
                // itemCount counts all stored tasks, so an insert raises it too.
                itemCount++;
                timeIndex.add(item.getCreatedTime() * 1000L);
                recyclerAdapter.notifyItemInserted(position);
                updateEmptyState(false);
            }

            public void onRemoved(int position, DownloadTask item) {
                itemCount--;
                // The section is read before removal. If the removed row headed its section, the
                // adapter is also called for the row above with FALSE.
                TimeSection marker = timeIndex.sectionAt(position);
                timeIndex.remove(position);
                recyclerAdapter.notifyItemRemoved(position);
                if (marker.isFirst()) recyclerAdapter.notifyItemChanged(position - 1, Boolean.FALSE);
                updateEmptyState(taskListAdapter.isEmpty());
            }

            public void onChangedPayload(int position, DownloadTask item, Object payload) {
                recyclerAdapter.notifyItemChanged(position, payload);
            }
        });
    }

    private void updateEmptyState(boolean empty) {
        // Search and filters stay visible while any text is typed or any task exists, even when
        // the filtered list is empty. With no tasks and no text, both are hidden.
        int filterRadioGroupVisibility = (searchInput.length() > 0 || itemCount > 0) ? View.VISIBLE : View.GONE;
        // Hiding a focused field would leave the keyboard open, so the keyboard is closed and
        // focus cleared first.
        if (filterRadioGroupVisibility == View.GONE && searchInput.hasFocus()) {
            DeviceHelper.hideKeyboard(searchInput);
            searchInput.clearFocus();
        }
        searchInput.setVisibility(filterRadioGroupVisibility);
        ((View) filterGroup.getParent()).setVisibility(filterRadioGroupVisibility);

        // Returns early when the list container already matches the requested state, for example
        // when empty is true and the container is already gone.
        if (empty == (listContainer.getVisibility() == View.GONE)) return;
        // Select mode can't be entered on an empty list.
        menuSelectMode.setDisabled(empty);
        toolbar.refreshItem(menuSelectMode);
        if (empty) {
            listContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public final void showAddDownloadDialog() {
        // Takes the saved inputs once. They come back only if a later attempt saves them again.
        String[] urlAndName = pendingUrlAndName;
        pendingUrlAndName = null;

        DialogBuilder dialog = DialogBuilder.with(requireContext())
                .setTitleRes(ResourceIds.add_download)
                .addInput(0, urlAndName == null ? "https://" : urlAndName[0], ResourceIds.url, 1);

        dialog.addInput(1, urlAndName == null ? "" : urlAndName[1], ResourceIds.file_name, 1)
                .setPositiveButton(ResourceIds.download, (v, result) -> {
                    // Both inputs must be present in the result array.
                    if (result.inputs == null || result.inputs.length < 2) return;
                    String url = result.inputs[0];
                    if (!UrlHelper.INSTANCE.isValidUrl(url) || !UrlHelper.INSTANCE.isHttpOrHttps(url)) {
                        Toasts.show(requireContext(), ResourceIds.invalid_url, DrawableIds.ic_warning);
                        return;
                    }
                    // The fallback file name is guessed from the URL's encoded path.
                    String filename = Uri.parse(url).getEncodedPath();
                    String urlFilename = android.webkit.URLUtil.guessFileName(filename, null, null);
                    String name = result.inputs[1];
                    // An empty name field falls back to the name guessed from the URL.
                    if (name == null || name.isEmpty()) name = urlFilename;
                    String extension = extractExtension(name);
                    // When the typed name gives no MIME type, the name guessed from the URL is
                    // tried. A name like "notes" can still get a type from the URL's own file
                    // name.
                    if (extension == null && !name.equals(urlFilename)) {
                        extension = extractExtension(urlFilename);
                    }
                    DownloadTask task = new DownloadTask();
                    task.setName(name);
                    task.setDirectory(downloadDirectory);
                    task.setUrl(url);
                    task.setConfirmed(true);
                    task.setThreadCount(8);
                    // With no MIME type found, the task is marked as guessed and stored as
                    // application/octet-stream.
                    task.setMimeGuessed(extension == null);
                    task.setMimeType(extension == null ? "application/octet-stream" : extension);
                    task.setPriority(90);
                    // The inputs are saved before the check. If the check lets the download go
                    // ahead they are dropped; otherwise the next dialog refills them.
                    pendingUrlAndName = result.inputs;
                    localNetworkGuard.runWithPermission(Uri.parse(url).getHost(), () -> {
                        pendingUrlAndName = null;
                        startOrResumeTask(task, false);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void shareTaskLink(int position) {
        DownloadTask task = (DownloadTask) taskListAdapter.get(position);
        // The link text is shared when the task isn't complete, or when it is complete, the
        // storage check passes and sharing the file returns false; in both cases the URL must be
        // non-empty. A completed task whose storage check fails shares nothing.
        if ((!DownloadStatus.isCompleted(task.getStatus())
                || (Permissions.checkStoragePermission(this, 2)
                && !IntentUtils.shareFile(requireContext(), task.getUri(), task.getMimeType())))
                && task.getUrl() != null && !task.getUrl().isEmpty()) {
            IntentUtils.share(requireContext(), task.getUrl());
        }
    }

    public final void showTaskUrlDialog(long taskId, String title) {
        // The cached value is the decoded QR text for this task; nothing is shown without one.
        String url = (String) thumbnailCache.get(taskId);
        if (url == null || url.isEmpty()) return;

        DialogBuilder dialog = DialogBuilder.with(requireContext())
                .setTitle(title)
                .setMessage(url)
                .setPositiveButton(android.R.string.ok, null);

        // Text that is a URL gets an open button; any other text gets a copy button.
        if (UrlHelper.INSTANCE.isValidUrl(url)) {
            dialog.setNeutralButton(ResourceIds.open, v -> CertificateFormatter.openUrl(requireContext(), url));
        } else {
            dialog.setNeutralButton(ResourceIds.copy, v -> Toasts.copyText(requireContext(), url, ResourceIds.copied));
        }

        dialog.show();
    }

    public final void showTaskMenu(View anchor, int position) {
        // Item ids 1 to 7 choose the handler in the switch below.
        List items = new ArrayList<DialogBuilder.Item>();

        DownloadTask selectedItem = (DownloadTask) taskListAdapter.get(position);
        int status = selectedItem.getStatus();
        // Open with and rename are offered only for completed tasks, since both need the file.
        if (DownloadStatus.isCompleted(status)) {
            items.add(new DialogBuilder.Item(6, getString(ResourceIds.open_with), DrawableIds.ic_open_with));
            items.add(new DialogBuilder.Item(1, getString(ResourceIds.rename), DrawableIds.ic_rename));
        }
        // Redownload needs a URL and a task that isn't running.
        if (!DownloadStatus.isRunning(status) && selectedItem.getUrl() != null && !selectedItem.getUrl().isEmpty()) {
            items.add(new DialogBuilder.Item(2, getString(ResourceIds.redownload), DrawableIds.ic_redownload));
        }
        if (selectedItem.getUrl() != null && !selectedItem.getUrl().isEmpty()) {
            items.add(new DialogBuilder.Item(4, getString(ResourceIds.copy_link), DrawableIds.ic_copy));
        }

        // Three cases: non-empty cached text adds the QR item, an empty entry adds nothing, and no
        // entry starts a decode that may add the item later.
        String thumbnail = (String) thumbnailCache.get(selectedItem.getId());
        if (thumbnail != null) {
            if (!thumbnail.isEmpty())
                items.add(new DialogBuilder.Item(7, getString(ResourceIds.qr_code), DrawableIds.ic_qr_code));
        } else {
            loadThumbnail(position);
        }
        items.add(new DialogBuilder.Item(5, getString(ResourceIds.share), DrawableIds.ic_share));
        items.add(new DialogBuilder.Item(3, getString(ResourceIds.delete), DrawableIds.ic_delete, true));

        // If the menu is still showing, its items are replaced in place, which is how a finished
        // decode adds the QR item to it.
        DialogBuilder menuDialog = contextMenuDialog == null ? null :
                (DialogBuilder) contextMenuDialog.get();
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.updateItems(items);
        } else {
            menuDialog = DialogBuilder.with(requireContext())
                    .setItems(items, (v, which, id) -> {
                        switch ((int) id) {
                            case 1:
                                showRenameDialog(position);
                                break;
                            case 2:
                                // Redownload asks for confirmation at the anchor first.
                                confirmAndOpenTask(anchor, selectedItem);
                                break;
                            case 3:
                                confirmDeleteTask(position);
                                break;
                            case 4:
                                copyTaskLink(position);
                                break;
                            case 5:
                                shareTaskLink(position);
                                break;
                            case 6:
                                openTask((DownloadTask) taskListAdapter.get(position), true);
                                break;
                            case 7:
                                showTaskUrlDialog(selectedItem.getId(), selectedItem.getName());
                                break;
                            default:
                                break;
                        }
                    });
            // Only a weak reference is kept, so a dismissed dialog is not held by the fragment.
            contextMenuDialog = new WeakReference<>(menuDialog);
            menuDialog.showAsPopup(anchor);
        }
    }

    // Decodes a QR code from a small downloaded image and caches the text per task.
    public final void loadThumbnail(int position) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= taskListAdapter.size()) return;
        DownloadTask task = (DownloadTask) taskListAdapter.get(position);
        // Decodes only completed image tasks with no cache entry yet and a size of at most 200 KiB
        // (204,800 bytes).
        if (thumbnailCache.get(task.getId()) != null
                || !DownloadStatus.isCompleted(task.getStatus()) || task.getMimeType() == null
                || task.getSize() > 200 * 1024L || !task.getMimeType().startsWith("image/")) {
            return;
        }
        long taskId = task.getId();
        // Numbering this request lets the result below tell whether a newer decode started
        // meanwhile.
        int src = ++thumbnailRequestId;
        Single.fromCallable(() -> {
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(task.getUri())) {
                Bitmap original = BitmapFactory.decodeStream(inputStream);
                // An image that can't be decoded caches an empty string, so the decode is not
                // tried again.
                if (original == null) return "";
                try {
                    return QrDecoder.decode(QrSources.fromBitmap(original));
                } finally {
                    // The bitmap is recycled whether or not decoding finds a code.
                    if (!original.isRecycled()) original.recycle();
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(thumbnail -> {
                    // The result is cached even when empty, so later menus skip the decode.
                    thumbnailCache.put(taskId, thumbnail);
                    DialogBuilder menuDialog = contextMenuDialog == null ? null :
                            (DialogBuilder) contextMenuDialog.get();
                    // The menu is reopened on the row only when text was found, this was the
                    // latest decode and the menu is still showing. Since the cache now holds the
                    // text, showTaskMenu adds the QR item without decoding again.
                    if (!thumbnail.isEmpty() && thumbnailRequestId == src
                            && menuDialog != null && menuDialog.isShowing()) {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // With no view for the row, the menu is left as it is.
                        View itemView = layoutManager == null ? null : layoutManager.findViewByPosition(position);
                        if (itemView != null) showTaskMenu(itemView, position);
                    }
                }, t -> Logger.warn(t));
    }

    public final void confirmAndOpenTask(View anchor, DownloadTask task) {
        String message = getString(ResourceIds.redownload_message, task.getName());
        // After confirmation and the local-network check, the old file is removed and the task
        // restarts from the beginning.
        DialogBuilder.with(anchor.getContext()).setMessage(message).setPositiveButton(ResourceIds.redownload, (v, r) ->
                localNetworkGuard.runWithPermission(Uri.parse(task.getUrl()).getHost(), () -> {
                    // If an existing old file can't be deleted, the task restarts in the current
                    // download folder instead. When that folder is already its own, nothing
                    // happens.
                    if (UriUtils.exists(requireContext(), task.getUri()) && !UriUtils.delete(requireContext(), task.getUri())) {
                        if (downloadDirectory.equals(task.getDirectory())) {
                            return;
                        }
                        task.setDirectory(downloadDirectory);
                    }
                    startOrResumeTask(task, true);
                })).setNegativeButton(android.R.string.cancel, (View.OnClickListener) null).showAsPopup(anchor);
    }

    public final void copyTaskLink(int position) {
        DownloadTask task = (DownloadTask) taskListAdapter.get(position);
        // Copies only a non-empty URL.
        if (task.getUrl() != null && !task.getUrl().isEmpty()) {
            Toasts.copyLink(requireContext(), task.getUrl());
        }
    }

    public final boolean deleteTask(DownloadTask task, boolean deleteData) {
        // The record is removed from the store first. Link history, the file and the cleaner entry
        // are touched only when that removal succeeded.
        boolean removed = downloadManager.delete(task.getId());
        if (removed) {
            LinkHistory.get(requireContext()).remove(task.getUrl());
            if (deleteData) UriUtils.delete(requireContext(), task.getUri());
            DownloadNotifier downloadDao = DownloadNotifier.getInstance(requireContext());
            // The cleaner removal is posted to the list view's queue rather than run in place.
            recyclerView.post(() -> {
                downloadDao.cancelNotification(task.getId());
            });
        }
        return removed;
    }

    public final void showRenameDialog(int position) {
        DownloadTask task = (DownloadTask) taskListAdapter.get(position);
        // Only completed tasks have a file to rename.
        if (!DownloadStatus.isCompleted(task.getStatus())) return;

        DialogBuilder.with(requireContext())
                .setTitle(getString(ResourceIds.rename))
                .addInputWithHint(1, task.getName(), task.getName(), 1)
                .configureInput(1, v -> {
                    EditText editText = (EditText) v;
                    editText.setSelectAllOnFocus(true);
                    editText.setOnFocusChangeListener((view, hasFocus) -> {
                        if (hasFocus) {
                            String currentName = editText.getText().toString();
                            int lastDotIndex = currentName.lastIndexOf(".");
                            // Selects only the base name when the part from the last dot onward is
                            // shorter than 7 characters. For "photo.jpeg", 10 − 5 = 5, so "photo"
                            // is selected; for "archive.backup01", 16 − 7 = 9, so the whole name
                            // is selected.
                            if (lastDotIndex != -1 && currentName.length() - lastDotIndex < 7) {
                                editText.setSelection(0, lastDotIndex);
                            } else {
                                editText.selectAll();
                            }
                        }
                    });
                })
                .setPositiveButton(android.R.string.ok, (v, r) -> {
                    // A blank name is ignored.
                    if (ColorUtils.hasBlank(r.inputs, 1)) return;
                    String newName = r.inputs[0];
                    // A name that differs only in letter case counts as unchanged.
                    if (task.getName().equalsIgnoreCase(newName)) return;
                    int dotIndex = newName.lastIndexOf('.');
                    // The type comes from the new name's extension, falling back to
                    // application/octet-stream when there is no dot or the lookup finds nothing.
                    String mime = "application/octet-stream";
                    if (dotIndex > 0) {
                        mime = MimeTypes.fromExtension(newName.substring(dotIndex + 1), "application/octet-stream");
                    }
                    String finalMime = mime;
                    Maybe.fromCallable(() -> {
                        // Tries an in-place rename first. If that fails, a new file is created in
                        // the task's directory and the content is moved there; null means both
                        // attempts failed.
                        Uri renamed = UriUtils.rename(requireContext(), task.getUri(), newName);
                        if (renamed != null) return renamed;
                        Uri newUri = UriUtils.create(requireContext(), task.getDirectory(), newName, finalMime);
                        if (UriUtils.move(requireContext(), task.getUri(), newUri)) return newUri;
                        return null;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(LifecycleScopes.from(getViewLifecycleOwner())).subscribe(uri -> {
                        // The stored name is read back from the resulting URI, so it may differ
                        // from what was typed.
                        task.setName(UriUtils.getDisplayName(requireContext(), uri));
                        if (finalMime != null) {
                            task.setMimeType(finalMime);
                        }
                        task.setUri(uri);
                        // The store is updated before the row, so a later reload sees the new name
                        // and URI.
                        downloadManager.update(task);
                        notifyTaskChanged(task, false);
                    }, t -> Logger.error(t));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void startOrResumeTask(DownloadTask task, boolean startNew) {
        // Result 2 ends with the location-unavailable toast. Result 3 asks for write access and
        // retries this call. Result 1 makes an existing task be saved again below.
        int result = DownloadFiles.resolveSaveUri(requireContext(), task, downloadDirectory);
        if (result == 2) {
            Toasts.show(requireContext(), ResourceIds.location_unavailable, DrawableIds.ic_warning);
            return;
        }
        if (result == 3) {
            // No new request is made while one is pending, so a second tap does not start another
            // grant flow.
            if (pendingPermissionAction == null) {
                requestWritePermission(() -> startOrResumeTask(task, startNew));
            }
            return;
        }
        // Id 0 marks a task that is not yet in the store, and an insert id above 0 counts as
        // success.
        if (task.getId() == 0) {
            long taskId = downloadManager.insert(task);
            if (taskId > 0) {
                task.setId(taskId);
                DownloadActions.resumeDownload(requireContext(), taskId);
                int taskPosition;
                // With "all" checked, the task is added at the top of the list. With another
                // filter checked, checking "all" triggers the chip listener, which reloads the
                // list.
                if (filterGroup.getCheckedRadioButtonId() == MenuIds.filter_all) {
                    taskPosition = 0;
                    taskListAdapter.add(taskPosition, task);
                } else {
                    filterGroup.check(MenuIds.filter_all);
                }
                recyclerView.scrollToPosition(0);
            }
        } else {
            // An existing task is saved again when restarted or when prepare returned 1. Restart
            // starts over, while start resumes.
            if (startNew || result == 1) {
                downloadManager.update(task);
            }
            if (startNew) {
                DownloadActions.redownload(requireContext(), task.getId());
            } else {
                DownloadActions.resumeDownload(requireContext(), task.getId());
            }
        }
    }

    private void setSwipeBackEnabled(boolean enabled) {
        // Does nothing when the screen isn't draggable or has no swipe-back layout.
        if (isDraggable() && swipeBackLayout != null) swipeBackLayout.setGestureEnabled(enabled);
    }

    public final void confirmDeleteTask(int position) {
        DownloadTask task = (DownloadTask) taskListAdapter.get(position);
        // Only completed tasks have a finished file, so only they get the delete-files checkbox.
        boolean hasFile = DownloadStatus.isCompleted(task.getStatus());
        DialogBuilder dialog = DialogBuilder.with(requireContext()).setTitleRes(ResourceIds.delete)
                .setMessageRes(hasFile ? ResourceIds.delete_task_message : ResourceIds.delete_record_message);
        String checkbox = hasFile ? getString(ResourceIds.delete_files) : null;
        dialog.setCheckBox(checkbox, false)
                .setPositiveButton(android.R.string.ok, (v, r) -> {
                    // Unfinished tasks always have their data deleted; completed ones only when
                    // the box is checked.
                    boolean alsoDeleteFile = !hasFile || r.checked;
                    Single.fromCallable(() -> deleteTask(task, alsoDeleteFile))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .to(LifecycleScopes.from(getViewLifecycleOwner()))
                            .subscribe(deleted -> {
                                // The row is removed only when the store removal succeeded,
                                // found by id since the list may have changed meanwhile.
                                int index = indexOfTask(task.getId());
                                if (deleted && index >= 0) taskListAdapter.remove(index);
                            }, t -> Logger.error(t));
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void deleteSelectedTasks() {
        // Requires select mode with at least one selected row.
        if (!selectionState.isSelectMode() || selectionState.count() <= 0) return;

        DialogBuilder.with(requireContext())
                .setTitleRes(ResourceIds.delete)
                .setMessage(getString(ResourceIds.delete_selected_message, selectionState.count()))
                .setCheckBox(getString(ResourceIds.delete_files), false)
                .setPositiveButton(android.R.string.ok, (v, r) -> {
                    Single.fromCallable(() -> {
                        int[] selectedPositions = selectionState.takeSelected(true);
                        int[] deletedPositions = new int[selectedPositions.length];
                        int count = 0;
                        for (int position : selectedPositions) {
                            DownloadTask task = (DownloadTask) taskListAdapter.get(position);
                            // Each selected task follows the same rule as confirmDeleteTask:
                            // unfinished data always goes, and finished files go only when the box
                            // is checked.
                            if (deleteTask(task, !DownloadStatus.isCompleted(task.getStatus()) || r.checked)) {
                                deletedPositions[count++] = position;
                            }
                        }
                        return java.util.Arrays.copyOf(deletedPositions, count);
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .to(LifecycleScopes.from(getViewLifecycleOwner()))
                            .subscribe(deletedPositions -> {
                                for (int position : deletedPositions) {
                                    taskListAdapter.remove(position);
                                }
                                // Leaves select mode once the rows are removed.
                                selectionState.setSelectMode(false);
                            }, t -> Logger.error(t));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void notifyTaskChanged(DownloadTask task, boolean isProgress) {
        // Events that arrive before the list is built are dropped, as are events for tasks outside
        // the filtered list.
        if (task == null || recyclerView == null || recyclerAdapter == null) return;
        int position = indexOfTask(task.getId());
        if (position == -1) return;
        // Passes 1 as the change payload for progress updates and null for other changes.
        taskListAdapter.set(position, task, isProgress ? Integer.valueOf(1) : null);
    }

    public final void refreshVisibleItems() {
        // The current list and delegate are captured so the posted work can tell whether they were
        // replaced.
        RecyclerView currentRecyclerView = recyclerView;
        DownloadTaskViewDelegate currentDelegate = taskViewDelegate;
        currentRecyclerView.post(() -> {
            // Skips the work when the view or delegate changed or the list is no longer attached.
            if (recyclerView != currentRecyclerView
                    || taskViewDelegate != currentDelegate
                    || !currentRecyclerView.isAttachedToWindow()) return;
            currentDelegate.setVisible(true);
            RecyclerView.LayoutManager layoutManager = currentRecyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int first = linearLayoutManager.findFirstVisibleItemPosition();
                int last = linearLayoutManager.findLastVisibleItemPosition();
                // When no rows are visible, there is nothing to pass on.
                if (first == -1 || last < first) return;
                // Passes the visible span with 2 as the third argument; first 3 and last 9 give
                // start 3 and count 7.
                recyclerAdapter.notifyItemRangeChanged(first, last - first + 1, 2);
            }
        });
    }

    public final int indexOfTask(long taskId) {
        // Linear scan of the filtered list, returning −1 when the task is filtered out or gone.
        List<DownloadTask> tasks = taskListAdapter.getItems();
        for (int i = 0, size = tasks.size(); i < size; i++) {
            if (tasks.get(i).getId() == taskId) return i;
        }
        return -1;
    }

    public final void loadTasks(final boolean stopEditing) {
        // Filter type and search text are captured now, so a load uses the values current at its
        // start.
        final int currentFilterType = filterType;
        final String filterText = searchInput.getText().toString().trim();
        final long currentSequence = ++searchSequence;
        Single.fromCallable(() -> {
            List<DownloadTask> tasks = downloadManager.getAll();
            int totalCount = tasks.size();
            // With no category and no search text, the whole list is returned as is. The second
            // value is always the unfiltered size.
            if (currentFilterType == 0 && filterText.isEmpty()) {
                return Pair.create(tasks, totalCount);
            }
            List filteredTasks = new ArrayList<DownloadTask>();
            for (DownloadTask task : tasks) {
                if (matchesFilter(task, filterText, currentFilterType)) filteredTasks.add(task);
            }
            return Pair.create(filteredTasks, totalCount);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(result -> currentSequence == searchSequence)
                .to(LifecycleScopes.from(getViewLifecycleOwner()))
                .subscribe(result -> {
                    // The predicate passed to h above compares the captured sequence with the
                    // current one. Any later load or search keystroke makes them differ.
                    List<DownloadTask> filteredTasks = (List<DownloadTask>) result.first;
                    // Stores the unfiltered total for updateEmptyState.
                    itemCount = (Integer) result.second;
                    // Select mode ends when the new list is empty. With stopEditing set,
                    // selections are also cleared, since positions may now point at other tasks.
                    selectionState.setSelectMode(selectionState.isSelectMode() && !filteredTasks.isEmpty());
                    if (stopEditing && selectionState.isSelectMode()) selectionState.deselect(selectionState.takeSelected(false));
                    // Setting the items reaches onReset in the callback, which rebuilds sections
                    // and the empty state.
                    taskListAdapter.setItems(filteredTasks);
                }, t -> Logger.error(t));
    }

    public final boolean matchesFilter(DownloadTask task, String searchText, int whichType) {
        // Category 0 skips the type check. Any other value is compared with the category derived
        // from the name's extension.
        if (whichType != 0) {
            int dotIndex = task.getName().lastIndexOf('.');
            String extension = "", mimeType = "";
            if (dotIndex > 0) {
                // The extension is lower-cased with Locale.ROOT, so "REPORT.ZIP" gives zip under
                // any locale.
                extension = task.getName().substring(dotIndex + 1).toLowerCase(Locale.ROOT);
                mimeType = MimeTypes.fromExtension(extension, "");
            }
            int categoryType = getCategoryType(extension, mimeType);
            if (whichType != categoryType) return false;
        }
        // Search is a case-sensitive substring match, and a task with no name always passes it.
        return searchText == null || searchText.isEmpty() || task.getName() == null || task.getName().contains(searchText);
    }

    public final int getCategoryType(String extension, String mimeType) {
        // No extension and no type fall into category 8, the same as anything unmatched.
        if (TextUtils.isEmpty(extension) && TextUtils.isEmpty(mimeType)) return 8;
        // MIME prefixes are checked before the extension lists, so audio, video and image types
        // are decided first.
        if (mimeType.startsWith("audio/")) return 1;
        if (mimeType.startsWith("video/")) return 2;
        if (mimeType.startsWith("image/")) return 7;
        if (extension.equals("apk") || extension.equals("xapk")) return 3;
        // The extension is wrapped in commas so only whole entries match. "ls" becomes ",ls,",
        // which is not in the list even though "xls" is.
        if (mimeType.startsWith("text/") || (!extension.isEmpty() && ",mht,docx,doc,xml,xul,xls,xlsx,json,jsonld,epub,js,pdf,ppt,pptx,ts,azw,rtf,odp,ods,odt,sh,php,py,".contains("," + extension + ","))) {
            return 6;
        }
        // For example, "backup.7z" whose type isn't audio, video, image or text reaches this list
        // and gets 5.
        if (!extension.isEmpty() && ",zip,rar,gz,7z,tar,gtar,bz,bz2,xz,lzma,z,arj,cab,lzh,iso,jar,ace,tgz,".contains("," + extension + ",")) {
            return 5;
        }
        return 8;
    }

    public final void requestWritePermission(Runnable action) {
        // Clears any previous action. The new one is parked only once a grant flow is about to
        // start.
        this.pendingPermissionAction = null;
        if (downloadDirectory.startsWith("content://")) {
            final Uri treeUri = Uri.parse(downloadDirectory);
            DialogBuilder.with(requireContext()).setTitle(getString(ResourceIds.folder_access))
                    .setMessage(getString(ResourceIds.folder_access_message))
                    .setPositiveButton(android.R.string.ok, (view, result) -> {
                        pendingPermissionAction = action;
                        try {
                            openDocumentLauncher.launch(treeUri);
                        } catch (Exception e) {
                            // If the launcher throws, the action is dropped so later calls can
                            // request again.
                            pendingPermissionAction = null;
                            Logger.warn(e);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            // Only SDK 23 to 28 request WRITE_EXTERNAL_STORAGE. Outside that range nothing is
            // requested and the action is not run.
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
                pendingPermissionAction = action;
                try {
                    storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    pendingPermissionAction = null;
                    Logger.warn(e);
                }
            }
        }
    }

    public final void runPendingPermissionAction() {
        // Runs the parked action at most once and then clears it.
        if (pendingPermissionAction != null) {
            pendingPermissionAction.run();
            pendingPermissionAction = null;
        }
    }

    public final void openTask(DownloadTask task, boolean openWith) {
        // Below SDK 24 the storage check must pass before anything opens.
        if (Build.VERSION.SDK_INT < 24 && !Permissions.checkStoragePermission(this, 0)) return;
        if (task == null || !DownloadStatus.isCompleted(task.getStatus())) return;
        // A record whose file no longer exists shows the file-not-found toast.
        if (!UriUtils.exists(requireContext(), task.getUri())) {
            Toasts.show(requireContext(), ResourceIds.file_not_found, DrawableIds.ic_warning);
            return;
        }
        if (openWith) {
            FileOpenDialog.newInstance(task.getPath(), task.getMimeType()).show(getChildFragmentManager(), null);
        } else {
            Intent intent = IntentUtils.createViewIntent(task);
            // Tries the view intent, then a chooser, then the built-in viewer for PDFs, and
            // otherwise shows no-app-found.
            boolean opened = IntentUtils.startActivity(requireContext(), intent);
            if (!opened) {
                intent = Intent.createChooser(IntentUtils.createViewIntent(task), task.getName());
                opened = IntentUtils.startActivity(requireContext(), intent);
            }
            if (!opened) {
                if ("application/pdf".equals(task.getMimeType())) {
                    FragmentUtils.open(this, PdfViewerFragment.class, BundleBuilder.create()
                            .put("pdfPath", task.getUri().toString())
                            .put("pdfName", task.getName()).build());
                } else {
                    Toasts.show(requireContext(), ResourceIds.no_app_found, DrawableIds.ic_warning);
                }
            }
        }
    }
}
