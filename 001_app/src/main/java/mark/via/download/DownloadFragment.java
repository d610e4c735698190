/*
 * Builds and runs a download list screen with a search box, a row of type filters, a list of
 * download tasks and a bottom action bar. loadItems reads every task from the DownloadManager off
 * the main thread and filters it by file-name text and by a category taken from extension and MIME
 * type. It then hands the result to a DataHolder, whose listener updates sections, the adapter and
 * the empty view. A SelectionManager and a SwipeHelper add a multi-select mode for bulk delete,
 * and per-row menus open, rename, redownload, share, copy or delete one task. Manager callbacks
 * are registered in R1 and removed in M1, and a task blocked on storage access waits in
 * pendingTask until a folder grant or permission result resumes it.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapter.ListAdapter;

import args.ArgumentsBuilder;

import base.BaseFragment;

import builder.ViewBuilder;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DeviceUtils;
import com.valmeno.support.utils.DrawableUtils;
import com.valmeno.support.utils.FragmentUtils;
import com.valmeno.support.utils.SortKeys;
import com.valmeno.support.utils.ToastUtils;
import com.valmeno.support.widget.ActionBarView;
import com.valmeno.support.widget.ActionHost;
import com.valmeno.support.widget.FilterGroup;
import com.valmeno.support.widget.SwipeBackLayout;

import contract.OpenDocumentTree;

import data.DataHolder;
import data.DataListener;

import decoration.DividerDecoration;

import dialog.DialogBuilder;

import drawable.DrawableLoader;

import executor.TaskExecutor;

import image.BitmapUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import listener.ActionListener;
import listener.BackPressHandler;

import log.Logger;

import manager.DownloadManager;
import manager.DownloadManagers;

import mark.via.common.widget.ScrollRecyclerView;

import mime.FileNames;
import mime.MimeTypes;

import model.DownloadStatus;
import model.Setting;

import pdf.PdfViewerFragment;

import repository.AppRepository;

import app.resources.DrawableIds;
import resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import rx.AutoDisposeConverters;
import rx.RxTextViews;

import scheduler.SchedulerHelper;

import section.SectionDecoration;
import section.SectionHelper;

import selection.SelectionManager;
import selection.SelectionState;

import swipe.SwipeHelper;
import swipe.SwipeHelperCallback;

import tasks.AsyncTasks;
import tasks.RxTasks;

import theme.ThemeColors;
import theme.ViewSkinner;

import app.url.UrlHelper;

import app.util.CertificateFormatter;
import app.util.DeviceHelper;
import util.FileUtils;
import util.IntentUtils;
import util.PermissionHelper;
import app.util.TitleHelper;
import util.ViewUtils;

/**
 * The fragment is itself the manager's status and progress listener (onStatusChanged,
 * onProgressChanged), so the same instance must be passed to the add and remove calls in R1 and
 * M1.
 */
public class DownloadFragment extends BaseFragment implements BackPressHandler, ActionListener {

    /**
     * Argument key read by isDraggable; when the key or the whole arguments bundle is absent, the
     * screen counts as draggable.
     */
    private static final String ARG_DRAGGABLE = "draggable";

    /**
     * Category codes compared against the result of getFileCategory in matchesFilter; FILTER_ALL
     * skips the category test entirely.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_AUDIO = 1;
    public static final int FILTER_VIDEO = 2;
    public static final int FILTER_APK = 3;
    public static final int FILTER_COMPRESS = 5;
    public static final int FILTER_TEXT = 6;
    public static final int FILTER_IMAGE = 7;
    public static final int FILTER_OTHERS = 8;

    /**
     * Ids of the per-row menu entries, dispatched by the switch in showItemMenu; the order in
     * which items are added to the list, not these values, decides the display order.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_REDOWNLOAD = 2;
    private static final int MENU_DELETE = 3;
    private static final int MENU_COPY_LINK = 4;
    private static final int MENU_SHARE = 5;
    private static final int MENU_OPEN = 6;
    private static final int MENU_FILE_DETAIL = 7;

    /**
     * Lets R1 skip its reload on the first call, because onViewCreated has just loaded;
     * onViewCreated sets it back to true each time the view is rebuilt.
     */
    public boolean firstResume = true;
    public int filterType = FILTER_ALL;
    /**
     * Generation counter for list loads: loadItems and every search keystroke increment it, and a
     * finished load is applied only if the counter still equals the value that load took.
     */
    public long revision;
    /**
     * Total number of tasks in the manager, not the filtered count; loadItems sets it and the
     * insert/remove callbacks adjust it by one, and updateVisibility uses it to decide whether
     * search and filters show.
     */
    public int taskCount;
    /**
     * Incremented by each loadThumbnail call so that only the newest finished load may reopen the
     * row menu.
     */
    public int requestSeq = 0;
    /**
     * Held weakly so a dismissed menu is not kept alive by the fragment; showItemMenu and
     * loadThumbnail use it to find a menu that is still on screen.
     */
    public WeakReference<DialogBuilder> popupMenuRef = null;
    public String downloadDir;
    /**
     * Task waiting for a folder grant or storage permission; set only by requestStoragePermission
     * and consumed by resumePendingDownload.
     */
    public Setting pendingTask = null;
    public DownloadManager downloadManager;
    public ListAdapter adapter;
    public DownloadTaskViewDelegate taskViewDelegate;
    public DataHolder dataHolder;
    public SelectionManager selectionManager;
    public SwipeHelper swipeHelper;
    public final SectionHelper sectionHelper = new SectionHelper();
    /**
     * Keyed by task id. A missing entry means no load has finished yet, an empty string means the
     * load ran but produced nothing, and a non-empty string enables the File detail menu entry and
     * becomes that dialog's message.
     */
    public final HashMap<Long, String> thumbnailCache = new HashMap<>();
    public SwipeBackLayout swipeLayout;
    public EditText searchEditText;
    public RadioGroup filterGroup;
    public RecyclerView recyclerView;
    public FrameLayout listContainer;
    public View emptyView;
    public ActionBarView toolbar;
    /**
     * sortAction actually holds the add-download item (MenuIds.actionAdd); updateSelectMenu hides
     * it while select mode is on.
     */
    public ActionBarView.ActionItem sortAction;
    public ActionBarView.ActionItem selectAllAction;
    public ActionBarView.ActionItem deleteAction;
    public ActionBarView.ActionItem moreAction;
    /**
     * The callback runs resumePendingDownload whatever the user answers; if access is still
     * missing, resolveSaveUri returns 3 again and the task simply stays pending.
     */
    public final ActivityResultLauncher storagePermissionLauncher = PermissionHelper.registerLauncher(this, this::resumePendingDownload);
    /**
     * Folder-picker result: the chosen tree gets a persistable read and write grant so the app
     * keeps access across restarts, becomes the stored download directory, and the waiting task is
     * retried.
     */
    public final ActivityResultLauncher documentLauncher = registerForActivityResult(new OpenDocumentTree(), uri -> {
        // A cancelled picker yields null; pendingTask is left as it was.
        if (uri == null) {
            return;
        }
        G().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String uriPath = uri.toString();
        AppRepository.getInstance().setDownloadDir(uriPath);
        // The value is read back from the repository rather than taken from uriPath, so
        // downloadDir always matches what the repository reports.
        downloadDir = AppRepository.getInstance().getDownloadDir();
        resumePendingDownload();
    });

    /**
     * Called from the swipe listener to switch off the swipe-back gesture while a drag-selection
     * is active; it does nothing for non-draggable screens or when no swipe layout was found.
     */
    private void setSwipeEnabled(boolean enabled) {
        if (isDraggable() && swipeLayout != null) {
            swipeLayout.setGestureEnabled(enabled);
        }
    }

    /**
     * Builds the arguments bundle read back by isDraggable.
     */
    public static Bundle newArguments(boolean isDraggable) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_DRAGGABLE, isDraggable);
        return bundle;
    }

    /**
     * The search box and filter row follow taskCount and the search text, while the list and the
     * empty view swap on isEmpty. For example, with 3 tasks and a filter that matches none, the
     * controls stay visible and only the empty view appears.
     */
    private void updateVisibility(boolean isEmpty) {
        boolean showToolbar = searchEditText.length() > 0 || taskCount > 0;

        // A focused field is unfocused and its keyboard hidden before the field goes GONE, so the
        // keyboard does not stay up over a hidden view.
        if (!showToolbar && searchEditText.hasFocus()) {
            DeviceHelper.hideKeyboard(searchEditText);
            searchEditText.clearFocus();
        }

        searchEditText.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        ((View) filterGroup.getParent()).setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        // Returns early when the list container already reflects isEmpty: isEmpty true with the
        // container GONE, or false with it shown, so repeated calls do not re-toggle views or
        // refresh the toolbar.
        if (isEmpty == (listContainer.getVisibility() == View.GONE)) {
            return;
        }

        // The select toggle is disabled while the list is empty, since there would be nothing to
        // select.
        moreAction.setDisabled(isEmpty);
        toolbar.refreshItem(moreAction);

        if (isEmpty) {
            listContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the right-hand item's title between Done and Select, shows Select all and Delete only
     * in select mode, and hides the add item there; all four are then redrawn together.
     */
    private void updateSelectMenu(boolean isSelectMode) {
        moreAction.setTitle(getString(isSelectMode ? ResourceIds.done : ResourceIds.select));
        selectAllAction.setHidden(!isSelectMode);
        deleteAction.setHidden(!isSelectMode);
        sortAction.setHidden(isSelectMode);

        toolbar.refreshItems(moreAction, selectAllAction, deleteAction, sortAction);
    }

    /**
     * Builds the menu from the task's state: open and rename only for completed tasks, redownload
     * for non-running tasks with a URL, copy link for any URL. If a menu is already showing, its
     * items are replaced in place instead of a second menu opening; loadThumbnail depends on this
     * to add the File detail entry later.
     */
    public final void showItemMenu(View view, int position) {
        List<DialogBuilder.Item> menuItems = new ArrayList<>();

        Setting setting = (Setting) dataHolder.get(position);

        int downloadStatus = setting.getStatus();

        if (DownloadStatus.isCompleted(downloadStatus)) {
            menuItems.add(new DialogBuilder.Item(MENU_OPEN, getString(ResourceIds.openWith)));
            menuItems.add(new DialogBuilder.Item(MENU_RENAME, getString(ResourceIds.rename)));
        }
        if (!DownloadStatus.isRunning(downloadStatus) && setting.getUrl() != null && !setting.getUrl().isEmpty()) {
            menuItems.add(new DialogBuilder.Item(MENU_REDOWNLOAD, getString(ResourceIds.redownload)));
        }
        if (setting.getUrl() != null && !setting.getUrl().isEmpty()) {
            menuItems.add(new DialogBuilder.Item(MENU_COPY_LINK, getString(ResourceIds.copyLink)));
        }

        // No cache entry yet triggers a background load, and the entry is added on a later
        // rebuild; an empty cached string means there is nothing to show, so the entry stays out.
        String thumbnail = thumbnailCache.get(setting.getId());

        if (thumbnail != null) {
            if (!thumbnail.isEmpty()) {
                menuItems.add(new DialogBuilder.Item(MENU_FILE_DETAIL, getString(ResourceIds.fileDetail)));
            }
        } else {
            loadThumbnail(position);
        }

        menuItems.add(new DialogBuilder.Item(MENU_SHARE, getString(ResourceIds.share)));
        menuItems.add(new DialogBuilder.Item(MENU_DELETE, getString(ResourceIds.delete)));

        DialogBuilder popupMenu = popupMenuRef == null ? null : popupMenuRef.get();

        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.updateItems(menuItems);
        } else {
            // The listener captures position and setting from this first build; a later
            // updateItems call on the same menu keeps this listener.
            popupMenu = DialogBuilder.with(G()).setItems(menuItems, (dialog, id, menuPos, menuId) -> {
                switch ((int) menuId) {
                    case MENU_OPEN:
                        openDownload((Setting) dataHolder.get(position), true);
                        break;
                    case MENU_RENAME:
                        renameItem(position);
                        break;
                    case MENU_REDOWNLOAD:
                        redownloadItem(position);
                        break;
                    case MENU_DELETE:
                        deleteItem(position);
                        break;
                    case MENU_SHARE:
                        shareItem(position);
                        break;
                    case MENU_FILE_DETAIL:
                        showFileDetail(setting.getId(), setting.getFileName());
                        break;
                    case MENU_COPY_LINK:
                        // The copy-link entry goes to showDescription, which copies the task URL
                        // to the clipboard.
                        showDescription(position);
                        break;
                }
            });
            popupMenuRef = new WeakReference<>(popupMenu);
            popupMenu.showAsDropDown(view);
        }
    }

    /**
     * Finds the row by task id rather than by list position, so updates for tasks filtered out of
     * the current list (index -1) are dropped.
     */
    public final void refreshItem(Setting info, boolean progress) {
        if (info == null || recyclerView == null || adapter == null) {
            return;
        }

        int pos = indexOfTask(info.getId());

        if (pos != -1) {
            // Progress updates pass payload 1 so the row can rebind only its progress part; status
            // updates pass null for a full rebind.
            this.dataHolder.update(pos, info, progress ? 1 : null);
        }
    }

    /**
     * Releases the row delegate before the superclass runs.
     */
    @Override
    public void D1() {
        if (taskViewDelegate != null) {
            taskViewDelegate.release();
        }
        super.D1();
    }

    @Override
    public void onStatusChanged(Setting task, int previousStatus, int newStatus) {
        // A newly completed image file is handed to the media scanner so it shows up for other
        // apps; other types are only refreshed.
        if (DownloadStatus.isCompleted(newStatus) && task.getMimeType() != null && task.getMimeType().startsWith("image/")) {
            DownloadFiles.scanMediaFile(G(), task.getUri());
        }
        refreshItem(task, false);
    }

    @Override
    public void M1() {
        // Unregisters both listeners added in R1; the two methods must stay paired so callbacks
        // never reach a detached list.
        downloadManager.removeStatusListener(this);
        downloadManager.removeProgressListener(this);
        super.M1();
    }

    @Override
    public void R1() {
        super.R1();
        // Listeners are added on every call, matched by the removals in M1.
        downloadManager.addStatusListener(this);
        downloadManager.addProgressListener(this);
        if (firstResume) {
            firstResume = false;
        } else {
            // 首次返回时不需要重新加载，onViewCreated里已处理
            loadItems(false);
        }
    }

    @Override
    public void setupSwipeBack() {
        // Swipe-back is installed only when the arguments allow dragging.
        if (isDraggable()) {
            super.setupSwipeBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode; only outside it does the normal back handling run.
        if (selectionManager.isSelectMode()) {
            selectionManager.setSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isDraggable() {
        // Draggable when there are no arguments, or when the flag is missing or true.
        return w0() == null || w0().getBoolean(ARG_DRAGGABLE, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // May be null when the layout has no swipe-back view; setSwipeEnabled checks for that.
        swipeLayout = view.findViewById(ColorUtils2.swipeBackLayoutId);

        // Search pipeline: skip(1) ignores the initial emission, and doOnNext bumps revision at
        // once so any load still in flight is discarded while the user types. After 100 ms of
        // quiet, loadItems(true) runs on the main thread; the subscription is tied to b1() through
        // autoDispose.
        RxTextViews.textChanges(searchEditText)
                .skip(1L)
                .doOnNext(n -> revision++)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(SchedulerHelper.mainThread())
                .to(AutoDisposeConverters.autoDispose(b1()))
                .subscribe(n -> loadItems(true), Logger::warn);
        // Registered here, after onCreateContentView already checked the All chip, so that initial
        // check does not start a load.
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown checked id leaves the current filter, so no reload happens.
                int filter = filterType;
                if (checkedId == MenuIds.filterAll) {
                    filter = FILTER_ALL;
                } else if (checkedId == MenuIds.filterApk) {
                    filter = FILTER_APK;
                } else if (checkedId == MenuIds.filterCompress) {
                    filter = FILTER_COMPRESS;
                } else if (checkedId == MenuIds.filterText) {
                    filter = FILTER_TEXT;
                } else if (checkedId == MenuIds.filterImage) {
                    filter = FILTER_IMAGE;
                } else if (checkedId == MenuIds.filterVideo) {
                    filter = FILTER_VIDEO;
                } else if (checkedId == MenuIds.filterOthers) {
                    filter = FILTER_OTHERS;
                } else if (checkedId == MenuIds.filterAudio) {
                    filter = FILTER_AUDIO;
                }

                // Reloads only on a real change, so re-checking the same chip costs nothing.
                if (filter != filterType) {
                    filterType = filter;
                    loadItems(true);
                }
            }
        });
        downloadManager = DownloadManagers.get(G());
        recyclerView.setLayoutManager(new LinearLayoutManager(G()));

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off so the frequent per-row progress notifications rebind in place
        // instead of cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        sectionHelper.setDecoration(new SectionDecoration(G()));

        // The divider asks sectionHelper for each position's section state, so sections must be
        // kept in step with the list by the data listener.
        DividerDecoration dividerDecoration = new DividerDecoration(G(), sectionHelper::getSection);
        dividerDecoration.setColor(ColorUtils.resolveColor(G(), ThemeAttrIds.dividerColor));
        dividerDecoration.setHeight(1);
        dividerDecoration.setInset(ColorUtils2.dp2px(G(), 6.0F));

        recyclerView.k(dividerDecoration);
        recyclerView.n(dividerDecoration);

        // The data holder and selection manager are created before the adapter and delegate, which
        // read them in their callbacks.
        dataHolder = new DataHolder();
        selectionManager = new SelectionManager();
        selectionManager.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onCountChanged(int count) {
                // All-selected needs a non-empty list whose size equals the count: 5 items with 5
                // selected shows Deselect all, while 0 items never counts as all selected.
                boolean isAllSelected = adapter.getItemCount() > 0 && adapter.getItemCount() == count;

                selectAllAction.setTitle(getString(isAllSelected ? ResourceIds.deselectAll : ResourceIds.selectAll));
                deleteAction.setDisabled(count <= 0);
                deleteAction.setSelected(count > 0);
                // The delete title carries the count when anything is selected, and the plain
                // Delete title otherwise.
                deleteAction.setTitle(count == 0 ? getString(ResourceIds.delete) : getString(ResourceIds.deleteCount, count));
                toolbar.refreshItems(selectAllAction, deleteAction);
            }

            @Override
            public void onSelectModeChanged(boolean isCheckable) {
                // Every row is rebound because each one gains or loses its check state when the
                // mode flips.
                taskViewDelegate.setCheckable(isCheckable);
                adapter.notifyDataSetChanged();
                updateSelectMenu(isCheckable);
                if (isCheckable) {
                    // When entering select mode, the title and delete item are refreshed right
                    // away to match the current count.
                    onCountChanged(selectionManager.getSelectedCount());
                }
            }
        });
        // The adapter is given the holder's own list, so the holder's changes and the adapter's
        // notifications refer to the same data.
        adapter = new ListAdapter(dataHolder.getList());
        taskViewDelegate = new DownloadTaskViewDelegate();
        // In select mode a tap toggles the row; otherwise it opens the finished file directly, not
        // as a dialog.
        taskViewDelegate.setOnItemClickListener((itemView, position, direction) -> {
            if (selectionManager.isSelectMode()) {
                selectionManager.toggle(position);
                adapter.m(position);
            } else {
                openDownload((Setting) dataHolder.get(position), false);
            }
        });
        // In select mode a long press starts a drag-selection from that row; otherwise it opens
        // the row menu. Returning true marks the event as consumed.
        taskViewDelegate.setOnItemLongClickListener((itemView, position, direction) -> {
            if (selectionManager.isSelectMode()) {
                swipeHelper.startSelection(true, position);
            } else {
                showItemMenu(itemView, position);
            }
            return true;
        });
        taskViewDelegate.setOnButtonClickListener((itemView, position) -> {
            Setting downloadInfo = (Setting) dataHolder.get(position);
            // The row button pauses a running task and otherwise tries to resume it.
            if (DownloadStatus.isRunning(downloadInfo.getStatus())) {
                DownloadActions.pauseDownload(G(), downloadInfo.getId());
            } else {
                // On result 1 the task is written back to the manager before resuming, on 2 a
                // storage error is shown, and on 3 access is requested and the task waits; any
                // other value resumes at once.
                int res = DownloadFiles.resolveSaveUri(G(), downloadInfo, downloadDir);
                if (res == 1) {
                    downloadManager.update(downloadInfo);
                } else if (res == 2) {
                    ToastUtils.show(G(), ResourceIds.storageError);
                    return;
                } else if (res == 3) {
                    requestStoragePermission(downloadInfo);
                    return;
                }
                DownloadActions.resumeDownload(G(), downloadInfo.getId());
            }
        });
        // The check state comes from the selection manager by position, so selections must be
        // cleared whenever positions change meaning (see loadItems).
        taskViewDelegate.setCheckedProvider((position, id) -> selectionManager.isSelected(position));
        // The delegate reports changes by task id, and they are mapped to the current row; tasks
        // not in the filtered list are ignored.
        taskViewDelegate.setOnPayloadListener((taskId, status) -> {
            int index = indexOfTask(taskId);
            if (index >= 0) {
                adapter.notifyItemChanged(index, status);
            }
        });
        adapter.register(Setting.class, taskViewDelegate);
        recyclerView.setAdapter(adapter);
        // Called after the adapter is attached, so the posted readiness pass can rebind rows that
        // already exist.
        setupRecyclerListener();

        // Swipe selection is enabled only in select mode, and it changes rows through the same
        // selection manager used by taps.
        swipeHelper = new SwipeHelper(G(), new SwipeHelperCallback() {
            @Override
            public boolean isSelected(int position) {
                return selectionManager.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean isHorizontal) {
                if (selectionManager.setSelected(position, isHorizontal)) {
                    adapter.m(position);
                }
            }

            @Override
            public boolean isEnabled(int position) {
                return selectionManager.isSelectMode();
            }
        });
        // The 48 dp offset is mirrored for right-to-left layouts.
        swipeHelper.setOffset(ColorUtils2.dp2px(G(), DeviceUtils.isRtl(G()) ? 48.0F : -48.0F));
        swipeHelper.setListener(new SwipeHelper.SwipeListener() {
            @Override
            public void onActiveChanged(boolean activate) {
                // While a drag-selection is active the swipe-back gesture is turned off so the two
                // gestures do not compete.
                setSwipeEnabled(!activate);
            }

            @Override
            public void onScrollChanged(boolean isSwiping) {
            }
        });
        recyclerView.n(swipeHelper);
        // The data listener must be installed before the first load, or the first setList would
        // not reach the adapter or the empty view.
        setupDataListener();
        downloadDir = AppRepository.getInstance().getDownloadDir();
        // Reset here so that the next R1 call skips a duplicate of the load started just below.
        firstResume = true;
        loadItems(true);

        toolbar.setOnActionClickListener((actionView, item) -> {
            int id = item.getId();
            if (id == MenuIds.actionAdd) {
                addUrlTask();
            } else if (id == MenuIds.actionSelect) {
                selectionManager.setSelectMode(!selectionManager.isSelectMode());
            } else if (id == MenuIds.actionSelectAll) {
                // Select-all toggles: with 4 rows and 4 selected every row is deselected,
                // otherwise all 4 are selected; an empty list does nothing.
                int size = adapter.getItemCount();
                if (size == 0) return;
                if (size == selectionManager.getSelectedCount()) {
                    selectionManager.deselectRange(0, size);
                } else {
                    selectionManager.selectRange(0, size);
                }
                adapter.q(0, size);
            } else if (id == MenuIds.actionDelete) {
                deleteSelected();
            }
        });
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // The search field starts GONE; updateVisibility shows it once there are tasks or search
        // text.
        searchEditText = (EditText) new ViewBuilder(new EditText(G()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                .marginStart(ColorUtils2.dp2px(G(), 14.0F))
                .marginTop(ColorUtils2.dp2px(G(), 10.0F))
                .marginBottom(ColorUtils2.dp2px(G(), 4.0F))
                .paddingStart(ColorUtils2.dp2px(G(), 16.0F))
                .marginEnd(ColorUtils2.dp2px(G(), 10.0F))
                .background(ColorUtils.resolveDrawable(G(), ThemeAttrIds.inputBackground))
                .apply(view -> {
                    EditText editText = (EditText) view;
                    ViewSkinner.applyInputStyle(editText);
                    // Unit 0 is pixels (TypedValue.COMPLEX_UNIT_PX), so the theme size is used
                    // exactly as given.
                    editText.setTextSize(0, ThemeColors.getTextSize(G()));
                    editText.setTextColor(ColorUtils.resolveColor(G(), ThemeAttrIds.textColor));
                    editText.setHintTextColor(ColorUtils.resolveColor(G(), ThemeAttrIds.hintColor));
                    editText.setCompoundDrawablePadding(ColorUtils2.dp2px(G(), 12.0F));
                    editText.setHint(ResourceIds.searchHint);
                    editText.setVisibility(View.GONE);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    Drawable searchIcon = DrawableLoader.load(G(), DrawableIds.search, ResourceIds.search);

                    DrawableUtils.tint(searchIcon, ColorUtils.resolveColor(G(), ThemeAttrIds.iconColor));
                    ColorUtils2.setStartDrawable(editText, searchIcon);

                    ViewUtils.styleEditText(editText);
                    ViewSkinner.applyCursorStyle(editText);
                })
                .build();

        HorizontalScrollView filterScrollView = (HorizontalScrollView) new ViewBuilder(new HorizontalScrollView(G()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ColorUtils2.dp2px(G(), 36.0F)))
                .apply(view -> {
                    HorizontalScrollView scrollView = (HorizontalScrollView) view;
                    scrollView.setHorizontalScrollBarEnabled(false);
                    scrollView.setVerticalScrollBarEnabled(false);
                })
                .build();

        // Hidden at first; updateVisibility toggles it through filterGroup's parent, so
        // filterGroup must remain this scroll view's direct child.
        filterScrollView.setVisibility(View.GONE);

        filterGroup = (RadioGroup) new ViewBuilder(new FilterGroup(G()), new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .paddingStart(ColorUtils2.dp2px(G(), 12.0F))
                .spacing(1, 2)
                .apply(view -> {
                    FilterGroup filterGroup = (FilterGroup) view;
                    List<FilterGroup.FilterItem> items = new ArrayList<>();
                    items.add(new FilterGroup.FilterItem(MenuIds.filterAll, getString(ResourceIds.filterAll)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterText, getString(ResourceIds.filterText)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterCompress, getString(ResourceIds.filterCompress)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterApk, getString(ResourceIds.filterApk)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterImage, getString(ResourceIds.filterImage)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterVideo, getString(ResourceIds.filterVideo)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterAudio, getString(ResourceIds.filterAudio)));
                    items.add(new FilterGroup.FilterItem(MenuIds.filterOthers, getString(ResourceIds.filterOthers)));
                    filterGroup.setFilters(items);
                    // Checked before onViewCreated attaches the change listener, so it selects All
                    // without triggering a load.
                    filterGroup.check(MenuIds.filterAll);
                })
                .build();

        // The list container and the empty view both take weight 1, and updateVisibility keeps
        // exactly one of them visible once the list state is known.
        listContainer = (FrameLayout) new ViewBuilder(new FrameLayout(G()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
                .weight(1.0F)
                .build();

        recyclerView = (RecyclerView) new ViewBuilder(new ScrollRecyclerView(G()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .id(android.R.id.list)
                .apply(view -> {
                    ScrollRecyclerView scrollRecyclerView = (ScrollRecyclerView) view;
                    ViewUtils.styleScrollbars(scrollRecyclerView);
                    ViewUtils.styleOverScroll(scrollRecyclerView);
                })
                .build();

        emptyView = new ViewBuilder(new TextView(G()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
                .weight(1.0F)
                .apply(view -> {
                    TextView textView = (TextView) view;
                    ViewUtils.styleTextView(textView);
                    textView.setTextSize(0, ThemeColors.getSmallTextSize(G()));
                    textView.setTextColor(ColorUtils.resolveColor(G(), ThemeAttrIds.secondaryTextColor));
                    textView.setGravity(Gravity.CENTER);
                    textView.setVisibility(View.GONE);
                })
                .build();

        // The action bar sits at the bottom; in normal mode only the add item and the select
        // toggle are visible, and Select all and Delete appear in select mode.
        toolbar = (ActionBarView) new ViewBuilder(new ActionBarView(G()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                .gravity(Gravity.BOTTOM)
                .apply(view -> {
                    ActionBarView actionBar = (ActionBarView) view;
                    sortAction = new ActionBarView.ActionItem(MenuIds.actionAdd, getString(ResourceIds.addDownload));
                    selectAllAction = new ActionBarView.ActionItem(MenuIds.actionSelectAll, getString(ResourceIds.selectAll));
                    selectAllAction.setHidden(true);
                    deleteAction = new ActionBarView.ActionItem(MenuIds.actionDelete, getString(ResourceIds.delete));
                    deleteAction.setHighlighted(true);
                    deleteAction.setDisabled(true);
                    deleteAction.setHidden(true);
                    moreAction = new ActionBarView.ActionItem(MenuIds.actionSelect, getString(ResourceIds.select));
                    actionBar.addLeftItem(sortAction);
                    actionBar.addLeftItem(selectAllAction);
                    actionBar.addLeftItem(deleteAction);
                    actionBar.addRightItem(moreAction);
                })
                .build();

        LinearLayout rootLayout = (LinearLayout) new ViewBuilder(new LinearLayout(G()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .apply(view -> {
                    LinearLayout linearLayout = (LinearLayout) view;
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                })
                .build();

        // Children are stacked top to bottom in this order: search, filters, list, empty text,
        // action bar.
        rootLayout.addView(searchEditText);
        filterScrollView.addView(filterGroup);
        rootLayout.addView(filterScrollView);
        listContainer.addView(recyclerView);
        rootLayout.addView(listContainer);
        rootLayout.addView(emptyView);
        rootLayout.addView(toolbar);
        return rootLayout;
    }

    @Override
    public void onSetupTitleBar(ActionHost actionHost) {
        super.onSetupTitleBar(actionHost);
        TitleHelper.setTitle(actionHost, getString(ResourceIds.downloads));
    }

    /**
     * Copies the task's URL to the clipboard with a confirmation; nothing happens when the URL is
     * null or empty.
     */
    public final void showDescription(int pos) {
        final Setting info = (Setting) dataHolder.get(pos);
        final String description = info.getUrl();
        if (description != null && !description.isEmpty()) {
            ToastUtils.copyText(G(), description, getString(ResourceIds.linkCopied));
        }
    }

    /**
     * The delete flows call this off the main thread. On a successful manager delete it removes
     * the URL from ClipboardHelper and, when asked, deletes the file. The notification cancel is
     * posted through recyclerView so it runs on the main thread. A failed delete leaves everything
     * else untouched.
     */
    public final boolean removeTask(Setting info, boolean removeFile) {
        boolean success = downloadManager.delete(info.getId());
        if (success) {
            ClipboardHelper.get(G()).remove(info.getUrl());
            if (removeFile) {
                FileUtils.delete(G(), info.getUri());
            }
            final DownloadNotifier notifier = DownloadNotifier.getInstance(G());
            recyclerView.post(() -> notifier.cancelNotification(info.getId()));
        }
        return success;
    }

    /**
     * The posted task checks that the list and delegate have not been replaced and the list is
     * attached, then marks the delegate ready and rebinds the rows between the two positions read
     * from the layout manager.
     */
    public final void setupRecyclerListener() {
        RecyclerView rv = recyclerView;
        DownloadTaskViewDelegate delegate = taskViewDelegate;
        rv.post(() -> {
            if (recyclerView == rv && taskViewDelegate == delegate && rv.isAttachedToWindow()) {
                delegate.setReady(true);
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    int start = llm.a2();
                    int end = llm.d2();
                    if (start != -1) {
                        int count = end - start + 1;
                        if (count > 0) {
                            // Payload 2 rebinds only the readiness-dependent part of each row; for
                            // example, positions 3 and 7 give a range of 5 rows, and a first
                            // position of -1 skips the pass.
                            adapter.notifyItemRangeChanged(start, count, 2);
                        }
                    }
                }
            }
        });
    }

    /**
     * The category test runs first, then a case-sensitive substring match on the file name. A name
     * such as "Song.MP3" has its extension lowercased to "mp3" for the category, but the search
     * text "song" still fails to match.
     */
    public final boolean matchesFilter(Setting info, String filter, int filterType) {
        if (filterType != FILTER_ALL) {
            String fileExt = "";
            String mimeType = "";
            int dotIndex = info.getFileName().lastIndexOf('.');
            // A dot must come after the first character, so a name like ".bashrc" has no
            // extension; both strings stay empty and the file counts as Others.
            if (dotIndex > 0) {
                fileExt = info.getFileName().substring(dotIndex + 1).toLowerCase(Locale.ROOT);
                mimeType = MimeTypes.fromExtension(fileExt, "");
            }

            if (filterType != getFileCategory(fileExt, mimeType)) {
                return false;
            }
        }

        return filter == null || filter.isEmpty() || info.getFileName() == null || info.getFileName().contains(filter);
    }

    /**
     * Checks run in a fixed order: MIME audio, video and image first, then apk/xapk, then text,
     * then archives. An extension found in both a list and a media MIME type is decided by the
     * MIME type.
     */
    public final int getFileCategory(String extension, String mimeType) {
        if (TextUtils.isEmpty(extension) && TextUtils.isEmpty(mimeType)) {
            return FILTER_OTHERS;
        } else if (mimeType.startsWith("audio/")) {
            return FILTER_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            return FILTER_VIDEO;
        } else if (mimeType.startsWith("image/")) {
            return FILTER_IMAGE;
        } else if (extension.equals("apk") || extension.equals("xapk")) {
            return FILTER_APK;
        } else if (mimeType.startsWith("text/") || (!extension.isEmpty() && ",mht,docx,doc,xml,xul,xls,xlsx,json,jsonld,epub,js,pdf,ppt,pptx,ts,azw,rtf,odp,ods,odt,sh,php,py,".contains("," + extension + ","))) {
            return FILTER_TEXT;
        } else if (!extension.isEmpty() && ",zip,rar,gz,7z,tar,gtar,bz,bz2,xz,lzma,z,arj,cab,lzh,iso,jar,ace,tgz,".contains("," + extension + ",")) {
            return FILTER_COMPRESS;
        } else {
            return FILTER_OTHERS;
        }
    }

    /**
     * Linear search by task id over the currently loaded list; -1 means the task is not shown, for
     * example because it is filtered out.
     */
    public final int indexOfTask(long taskId) {
        final List<Setting> list = dataHolder.getList();
        for (int i = 0, size = list.size(); i < size; ++i) {
            if (list.get(i).getId() == taskId) {
                return i;
            }
        }
        return -1;
    }

    public final void setupDataListener() {
        dataHolder.setListener(new DataListener() {
            @Override
            public void onItemInserted(int position, Object sender) {
                onInserted(position, (Setting) sender);
            }

            @Override
            public void onItemChanged(int position, Object sender, Object changedInfo) {
                onChanged(position, (Setting) sender, changedInfo);
            }

            @Override
            public void onListChanged(List listData) {
                // A full list swap rebuilds every section from the tasks' created times multiplied
                // by 1000; onInserted must use the same scaling so the sections stay comparable.
                sectionHelper.setItems(listData, setting -> ((Setting) setting).getCreatedTime() * 1000L);
                adapter.notifyDataSetChanged();
                updateVisibility(listData.isEmpty());
            }

            @Override
            public void onItemRemoved(int position, Object sender) {
                onRemoved(position, (Setting) sender);
            }

            public void onInserted(int pos, Setting dInfo) {
                // Keeps the total in step with single inserts between full loads.
                taskCount++;

                sectionHelper.addItem(dInfo.getCreatedTime() * 1000L);
                adapter.o(pos);
                updateVisibility(false);
            }

            public void onRemoved(int pos, Setting info) {
                taskCount--;

                // The section state is read before removal, because afterwards this position
                // belongs to the next row. If the removed row ended a section, the row above
                // becomes the new end and is rebound with payload FALSE.
                SelectionState selectionState = sectionHelper.getSection(pos);
                sectionHelper.removeItem(pos);
                adapter.u(pos);
                if (selectionState.isSectionEnd()) {
                    adapter.notifyItemChanged(pos - 1, Boolean.FALSE);
                }
                // Empty state is decided from the holder after the removal, so deleting the last
                // row shows the empty view.
                updateVisibility(dataHolder.isEmpty());
            }

            public void onChanged(int pos, Setting dInfo, Object payload) {
                adapter.notifyItemChanged(pos, payload);
            }
        });
    }

    @Override
    public boolean canDismiss() {
        // The screen cannot be dismissed while select mode is on, matching onBackPressed, which
        // leaves select mode first.
        return !selectionManager.isSelectMode();
    }

    /**
     * The keyword, filter and request id are captured on the main thread before the background
     * work, so later UI changes cannot alter a load already in flight.
     */
    public final void loadItems(final boolean reload) {
        final String keyword = searchEditText.getText().toString().trim();
        final int typeFilter = filterType;
        final long requestId = ++revision;

        RxTasks.fromCallable(() -> {
            final List<Setting> all = downloadManager.getAll();
            // With no filter and no keyword, the manager's list is used directly and nothing is
            // copied.
            if (typeFilter == FILTER_ALL && keyword.isEmpty()) {
                return Pair.create(all, all.size());
            }

            List<Setting> filteredList = new ArrayList<>();
            for (Setting item : all) {
                if (matchesFilter(item, keyword, typeFilter)) {
                    filteredList.add(item);
                }
            }

            // The second value is the unfiltered total, which becomes taskCount whatever the
            // filter is.
            return Pair.create(filteredList, all.size());
        })
                .subscribeOn(TaskExecutor.io())
                .observeOn(SchedulerHelper.mainThread())
                .filter((pair) -> requestId == revision)
                .to(AutoDisposeConverters.autoDispose(b1()))
                .subscribe(pair -> {
                    final List listData = pair.first;
                    taskCount = (int) pair.second;
                    // Select mode ends when the new list is empty; on a reload it is kept but
                    // cleared, because selected positions would point at different tasks in the
                    // new list.
                    selectionManager.setSelectMode(selectionManager.isSelectMode() && !listData.isEmpty());
                    if (reload && selectionManager.isSelectMode()) {
                        selectionManager.clearSelection();
                    }
                    dataHolder.setList(listData);
                }, th -> Logger.error(th));
    }

    /**
     * Only completed tasks whose file still exists can be opened. With asDialog the open-with
     * dialog is shown. Otherwise a direct view intent is tried, then a chooser, then the built-in
     * PDF viewer for PDFs, and finally a toast.
     */
    public final void openDownload(Setting info, boolean asDialog) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Android N the call also requires DeviceHelper.hasPermission(this, 0); if that
        // check fails the method does nothing.
        if ((sdkVersion >= Build.VERSION_CODES.N || DeviceHelper.hasPermission(this, 0))) {
            if (info != null && DownloadStatus.isCompleted(info.getStatus())) {
                if (!FileUtils.exists(G(), info.getUri())) {
                    ToastUtils.show(G(), ResourceIds.fileNotFound);
                    return;
                }

                if (asDialog) {
                    FileOpenDialog.newInstance(info.getPath(), info.getMimeType()).g3(x0(), null);
                    return;
                }

                Intent intent = IntentUtils.createViewIntent(info);
                boolean canOpen = IntentUtils.startActivity(G(), intent);

                if (!canOpen) {
                    intent = Intent.createChooser(IntentUtils.createViewIntent(info), info.getFileName());
                    canOpen = IntentUtils.startActivity(G(), intent);
                }

                if (!canOpen) {
                    // The in-app PDF viewer is offered only from Lollipop on and only when no
                    // external app accepted the intent.
                    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP
                            && "application/pdf".equals(info.getMimeType())) {
                        FragmentUtils.startFragment(this, PdfViewerFragment.class, ArgumentsBuilder.create()
                                .putString("pdfPath", info.getUri().toString())
                                .putString("pdfName", info.getFileName())
                                .build());
                        return;
                    }
                    ToastUtils.show(G(), ResourceIds.noAppToOpen);
                }
            }
        }
    }

    /**
     * Only completed tasks can be renamed. The dialog pre-fills the current name, and confirming
     * with a name that differs only in letter case does nothing.
     */
    public final void renameItem(int pos) {
        final Setting info = (Setting) dataHolder.get(pos);
        if (!DownloadStatus.isCompleted(info.getStatus())) {
            return;
        }

        DialogBuilder.with(G())
                .setTitle(getString(ResourceIds.rename))
                .addInput(1, info.getFileName(), info.getFileName(), InputType.TYPE_CLASS_TEXT)
                // 输入框获得焦点时自动选中文件名中点号之前的部分
                .configureInput(1, view -> {
                    android.widget.EditText editText = (android.widget.EditText) view;
                    editText.setSelectAllOnFocus(true);
                    editText.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            String currentName = editText.getText().toString();
                            int dotIndex = currentName.lastIndexOf(".");
                            // Worked example: in "photo.jpeg" the dot is at 5 and 10 - 5 = 5 < 7,
                            // so only "photo" is selected; a suffix of 6 or more characters after
                            // the dot selects the whole name.
                            if (dotIndex != -1 && (currentName.length() - dotIndex) < 7) {
                                editText.setSelection(0, dotIndex);
                            } else {
                                editText.selectAll();
                            }
                        }
                    });
                })
                .setPositiveButton(android.R.string.ok, (dialog, press) -> {
                    // Ends the handler when the dialog returned no input values.
                    if (ColorUtils.isShorterThan(press.inputs, 1)) {
                        return;
                    }

                    final String newFileName = press.inputs[0];
                    if (!info.getFileName().equalsIgnoreCase(newFileName)) {
                        int dotIndex = newFileName.lastIndexOf('.');
                        // The new MIME type comes from the new extension, falling back to
                        // application/octet-stream when there is no extension or the lookup fails.
                        final String newMimeType = dotIndex > 0 ? MimeTypes.fromExtension(newFileName.substring(dotIndex + 1),
                                "application/octet-stream") : "application/octet-stream";

                        // An in-place rename is tried first and keeps the same URI. Otherwise a
                        // new file is created in the task's directory and the content moved into
                        // it, and a failed move returns null.
                        AsyncTasks.fromCallable(() -> {
                            if (FileUtils.rename(G(), info.getUri(), newFileName)) {
                                return info.getUri();
                            }

                            final Uri newUri = FileUtils.createFile(G(), info.getDirectory(), newFileName, newMimeType);
                            // 如果重命名重定位文件失败，返回 null
                            if (!FileUtils.move(G(), info.getUri(), newUri)) {
                                return null;
                            }

                            return newUri;
                        }).subscribeOn(TaskExecutor.io())
                                .observeOn(SchedulerHelper.mainThread())
                                .to(AutoDisposeConverters.autoDispose(b1()))
                                .subscribe(fileUri -> {
                                    // The name is read back from the resulting URI so the row
                                    // shows the name storage actually used, which can differ from
                                    // what was typed.
                                    info.setFileName(FileUtils.getFileName(G(), fileUri));

                                    if (newMimeType != null) {
                                        info.setMimeType(newMimeType);
                                    }

                                    info.setUri(fileUri);

                                    // The change is saved to the manager before the row is
                                    // refreshed, so a later reload shows the same data.
                                    downloadManager.update(info);
                                    refreshItem(info, false);
                                }, th -> Logger.error(th));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Works only in select mode with at least one selection. The checkbox decides whether files of
     * completed tasks are deleted too, and rows leave the list only for tasks the manager
     * confirmed deleted.
     */
    public final void deleteSelected() {
        if (!selectionManager.isSelectMode() || selectionManager.getSelectedCount() <= 0) {
            return;
        }

        DialogBuilder.with(G())
                .setTitleRes(ResourceIds.delete)
                .setMessage(getString(ResourceIds.deleteSelectedMessage, selectionManager.getSelectedCount()))
                .setCheckBox(getString(ResourceIds.deleteFile), false)
                .setPositiveButton(android.R.string.ok, (dialog, press) -> {
                    RxTasks.fromCallable(() -> {
                        int[] tasks = selectionManager.getSelectedPositions(true);
                        int[] ids = new int[tasks.length];
                        int idsSize = 0;

                        for (int i : tasks) {
                            Setting info = (Setting) dataHolder.get(i);
                            // Files of unfinished tasks are always deleted, and those of completed
                            // tasks only when the box is checked; for example, a running task
                            // loses its partial file even with the box clear.
                            if (removeTask(info, !DownloadStatus.isCompleted(info.getStatus()) || press.checked)) {
                                ids[idsSize++] = i;
                            }
                        }
                        // 只返回删除成功的位置
                        return Arrays.copyOf(ids, idsSize);
                    })
                            .subscribeOn(TaskExecutor.io())
                            .observeOn(SchedulerHelper.mainThread())
                            .to(AutoDisposeConverters.autoDispose(b1()))
                            .subscribe(ids -> {
                                // Only the positions confirmed above are removed from the holder,
                                // and select mode then ends.
                                for (int id : ids) {
                                    dataHolder.remove(id);
                                }
                                selectionManager.setSelectMode(false);
                            }, th -> Logger.error(th));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Completed tasks get a message with a delete-file checkbox; other tasks get no checkbox text
     * and always have their file removed.
     */
    public final void deleteItem(int position) {
        final Setting downloadInfo = (Setting) dataHolder.get(position);
        final boolean showConfirm = DownloadStatus.isCompleted(downloadInfo.getStatus());
        final DialogBuilder dialog = DialogBuilder.with(G())
                .setTitleRes(ResourceIds.delete)
                .setMessageRes(showConfirm ? ResourceIds.deleteCompletedMessage : ResourceIds.deleteMessage);

        dialog.setCheckBox(showConfirm ? getString(ResourceIds.deleteFile) : null, false)
                .setPositiveButton(android.R.string.ok, (dlg, press) -> {
                    boolean deleteFile = showConfirm ? press.checked : true;

                    RxTasks.fromCallable(() -> removeTask(downloadInfo, deleteFile))
                            .subscribeOn(TaskExecutor.io())
                            .observeOn(SchedulerHelper.mainThread())
                            .to(AutoDisposeConverters.autoDispose(b1()))
                            .subscribe(deleted -> {
                                // The row is removed only after the manager confirms the delete,
                                // found by id since the list may have changed since the menu opened.
                                int index = indexOfTask(downloadInfo.getId());
                                if (deleted && index >= 0) {
                                    this.dataHolder.remove(index);
                                }
                            }, th -> Logger.error(th));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void requestStoragePermission(Setting task) {
        pendingTask = null;
        int sdkVersion = Build.VERSION.SDK_INT;

        String storageDir = downloadDir;
        if (storageDir.startsWith("content://")) {
            final Uri uri = Uri.parse(storageDir);
            DialogBuilder.with(G())
                    .setTitle(getString(ResourceIds.folderAccessTitle))
                    .setMessage(getString(ResourceIds.folderAccessMessage))
                    .setPositiveButton(android.R.string.ok, (button, press) -> {
                        // The task becomes pending only when the user confirms, so cancelling the
                        // dialog leaves nothing to resume.
                        this.pendingTask = task;
                        try {
                            documentLauncher.launch(uri);
                        } catch (Exception exception) {
                            Logger.warn(exception);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (sdkVersion >= Build.VERSION_CODES.M && sdkVersion < Build.VERSION_CODES.Q) {
            pendingTask = task;
            try {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception exception) {
                Logger.warn(exception);
            }
        }
    }

    public final void addUrlTask() {
        DialogBuilder.with(G())
                .setTitleRes(ResourceIds.addDownload)
                .addInputRes(0, "https://", ResourceIds.urlHint, InputType.TYPE_CLASS_TEXT)
                .addInputRes(1, "", ResourceIds.fileNameHint, InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(ResourceIds.download, (dialog, press) -> {
                    final String[] btns = press.inputs;
                    if (btns == null || btns.length < 2) {
                        return;
                    }

                    final String url = btns[0];
                    final UrlHelper urlHelper = UrlHelper.instance;
                    // Only http or https URLs that also pass isValidUrl are accepted; anything
                    // else shows a toast and the dialog's work ends.
                    if (!urlHelper.isHttpOrHttps(url) || !urlHelper.isValidUrl(url)) {
                        ToastUtils.show(G(), ResourceIds.invalidUrl);
                        return;
                    }
                    String fileName = btns[1];
                    if (fileName == null || fileName.isEmpty()) {
                        // An empty name is guessed from the URL alone.
                        fileName = FileNames.guessFileName(url, null, null);
                    }
                    int dotIndex = fileName.lastIndexOf('.');
                    // Only the last extension counts: "a.tar.gz" maps through "gz"; with no
                    // extension the type falls back to application/octet-stream.
                    final String fileMime = dotIndex > 0 ? MimeTypes.fromExtension(fileName.substring(dotIndex + 1),
                            "application/octet-stream") : "application/octet-stream";

                    final Setting info = new Setting();
                    info.setFileName(fileName);
                    info.setDirectory(downloadDir);
                    info.setUrl(url);
                    info.setUserAdded(true);
                    info.setStatus(8);
                    info.setMimeType(fileMime);
                    info.setPriority(90);

                    int res = DownloadFiles.resolveSaveUri(G(), info, downloadDir);
                    if (res == 2) {
                        ToastUtils.show(G(), ResourceIds.storageError);
                        return;
                    }

                    // The task is inserted before access is requested so that it has an id when
                    // resumePendingDownload later starts it.
                    if (res == 3) {
                        info.setId(downloadManager.insert(info));
                        requestStoragePermission(info);
                        return;
                    }

                    long taskId = downloadManager.insert(info);
                    info.setId(taskId);
                    // An id of zero or less is treated as a failed insert, and nothing is started
                    // or shown.
                    if (taskId > 0L) {
                        DownloadActions.resumeDownload(G(), taskId);
                        // Under the All filter the task is prepended directly; under any other
                        // filter, checking All fires the filter listener, whose reload brings the
                        // new task in.
                        int checkedId = filterGroup.getCheckedRadioButtonId();
                        if (checkedId == MenuIds.filterAll) {
                            dataHolder.add(0, info);
                        } else {
                            filterGroup.check(MenuIds.filterAll);
                        }

                        recyclerView.p1(0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onProgressChanged(Setting task, long downloadedBytes, long totalSize) {
        refreshItem(task, true);
    }

    /**
     * Loads the extra detail string only for completed image tasks of at most 0x32000 (204800)
     * bytes that have no cache entry yet. The string is made from the decoded bitmap's pixels by
     * SortKeys.decode, and an empty string is cached when the bitmap cannot be decoded.
     */
    public final void loadThumbnail(final int position) {
        if (position < 0 || position >= dataHolder.size()) {
            return;
        }

        final Setting downloadInfo = (Setting) dataHolder.get(position);
        if (thumbnailCache.get(downloadInfo.getId()) != null || !DownloadStatus.isCompleted(downloadInfo.getStatus())
                || downloadInfo.getMimeType() == null || downloadInfo.getTotalBytes() > 0x32000L || !downloadInfo.getMimeType().startsWith("image/")) {
            return;
        }

        final long taskId = downloadInfo.getId();
        final int requestId = ++requestSeq;
        RxTasks.fromCallable(() -> {
            // try-with-resources closes the input stream on every path, including when decoding
            // throws.
            try (InputStream inputStream = G().getContentResolver().openInputStream(downloadInfo.getUri())) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    return "";
                }

                // The bitmap is recycled in finally so its memory is released even if reading the
                // pixels throws.
                try {
                    return SortKeys.decode(BitmapUtils.toPixels(bitmap));
                } finally {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        })
                .subscribeOn(TaskExecutor.io())
                .observeOn(SchedulerHelper.mainThread())
                .to(AutoDisposeConverters.autoDispose(b1()))
                .subscribe(b64 -> {
                    // The result is cached even when it is stale, so a later menu for this task
                    // needs no new load.
                    thumbnailCache.put(taskId, b64);
                    WeakReference<DialogBuilder> weakReference = popupMenuRef;
                    DialogBuilder dialog = weakReference == null ? null : weakReference.get();
                    // The open menu is rebuilt only for the newest request, with a non-empty
                    // result, while a menu is still showing and the row view can be found;
                    // showItemMenu then updates the items in place.
                    if (!b64.isEmpty() && requestSeq == requestId && dialog != null && dialog.isShowing()) {
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        View view = lm == null ? null : lm.D(position);
                        if (view != null) {
                            showItemMenu(view, position);
                        }
                    }
                }, Logger::warn);
    }

    /**
     * Asks for confirmation, then clears an existing file and restarts the task through the same
     * storage checks used by resume.
     */
    public final void redownloadItem(final int position) {
        final Setting downloadInfo = (Setting) dataHolder.get(position);

        DialogBuilder.with(G())
                .setTitleRes(ResourceIds.redownload)
                .setMessage(getString(ResourceIds.redownloadMessage, downloadInfo.getFileName()))
                .setPositiveButton(android.R.string.ok, (dialog, press) -> {
                    boolean shouldRedownload = true;
                    // If the old file exists and cannot be deleted, the task moves to the current
                    // download directory when it lives elsewhere; in the same directory the
                    // redownload is cancelled, because the file would still be there.
                    if (FileUtils.exists(G(), downloadInfo.getUri())) {
                        // Delete the existing file before redownloading
                        boolean deleted = FileUtils.delete(G(), downloadInfo.getUri());
                        if (!deleted && !downloadDir.equals(downloadInfo.getDirectory())) {
                            downloadInfo.setDirectory(downloadDir);
                        } else {
                            shouldRedownload = deleted;
                        }
                    }

                    if (shouldRedownload) {
                        int res = DownloadFiles.resolveSaveUri(G(), downloadInfo, downloadDir);
                        if (res == 2) {
                            ToastUtils.show(G(), ResourceIds.storageError);
                            return;
                        }

                        if (res == 3) {
                            requestStoragePermission(downloadInfo);
                            return;
                        }

                        // Any directory or URI change is saved to the manager before the
                        // redownload starts.
                        downloadManager.update(downloadInfo);
                        DownloadActions.redownload(G(), downloadInfo.getId());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Retries the parked task after a folder grant or permission result. If resolveSaveUri still
     * reports 3, the task stays pending for a later attempt; on 2 a storage error is shown.
     */
    public final void resumePendingDownload() {
        if (pendingTask == null) {
            return;
        }

        int res = DownloadFiles.resolveSaveUri(G(), pendingTask, downloadDir);
        if (res == 2) {
            ToastUtils.show(G(), ResourceIds.storageError);
            return;
        } else if (res == 3) {
            return;
        } else if (res == 1) {
            downloadManager.update(pendingTask);
        }

        DownloadActions.resumeDownload(G(), pendingTask.getId());
        // Cleared only after a successful start, so one grant starts the task at most once.
        pendingTask = null;
    }

    /**
     * When DeviceHelper.hasPermission(this, 2) passes, the file is shared; if that share fails,
     * the original URL is shared as text when there is one.
     */
    public final void shareItem(int pos) {
        if (DeviceHelper.hasPermission(this, 2)) {
            final Setting downloadInfo = (Setting) dataHolder.get(pos);
            if (!IntentUtils.shareFile(G(), downloadInfo.getUri(), downloadInfo.getMimeType())) {
                String originUrl = downloadInfo.getUrl();
                if (originUrl != null && !originUrl.isEmpty()) {
                    IntentUtils.shareText(G(), originUrl);
                }
            }
        }
    }

    /**
     * Shows the cached detail string as the dialog message; a missing or empty entry shows
     * nothing.
     */
    public final void showFileDetail(long taskId, String title) {
        final String thumbnail = thumbnailCache.get(taskId);
        if (thumbnail != null && !thumbnail.isEmpty()) {
            DialogBuilder dialog = DialogBuilder.with(G())
                    .setTitle(title)
                    .setMessage(thumbnail)
                    .setPositiveButton(android.R.string.ok, null);

            // An http or https string gets an open-link button; any other string gets a copy
            // button instead.
            if (UrlHelper.instance.isHttpOrHttps(thumbnail)) {
                dialog.setNeutralButton(ResourceIds.openLink, view -> CertificateFormatter.openUrl(G(), thumbnail));
            } else {
                dialog.setNeutralButton(ResourceIds.copy, view -> ToastUtils.copyTextWithToast(G(), thumbnail, ResourceIds.textCopied));
            }

            dialog.show();
        }
    }
}
