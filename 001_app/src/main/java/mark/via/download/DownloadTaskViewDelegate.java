/*
 * Renders download tasks as rows of a RecyclerView list through an ItemDelegate. It inflates and
 * holds the row views, and fills them from a DownloadTask with a file-type icon, a title, a status
 * line, a progress bar, a start/pause button and a selection checkbox. Clicks are passed on to
 * listeners set by the owner, and full binds and payload-driven partial binds share the same
 * helpers. For completed image, video and APK downloads, a thumbnail loaded on a two-thread
 * executor replaces the icon; results go into an LRU map keyed by TaskKey, and the StateListener
 * is sent payload 2 so bindTaskPartial redraws just the icon. Call release() when done; it stops
 * loads and empties the caches.
 */
package mark.via.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import adapter.BaseBinder;

import android.text.TextUtils;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.PluralIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;
import app.util.CertificateFormatter;
import app.util.ThumbnailLoader;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.ResourceUtils;

import holder.BaseViewHolder;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

import listener.ViewClickListener;

import mainthread.UiSchedulers;

import theme.ThemeColors;

import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import util.ViewStyles;

public class DownloadTaskViewDelegate extends BaseBinder {

    /**
     * Each file-type code is the drawable resource of its generic icon, so resolveType's result
     * can be handed straight to getTintedIcon without a lookup table.
     */
    public static final int typeGeneric = DrawableIds.ic_file;
    public static final int typeDocument = DrawableIds.ic_file_document;
    public static final int typeAudio = DrawableIds.ic_file_audio;
    public static final int typeVideo = DrawableIds.ic_file_video;
    public static final int typeArchive = DrawableIds.ic_file_archive;
    public static final int typeApk = DrawableIds.ic_file_apk;
    public static final int typeImage = DrawableIds.ic_file_image;

    //region Fields
    public final Map<TaskKey, ItemIcon> thumbnailCache = new LinkedHashMap<TaskKey, ItemIcon>(64, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<TaskKey, ItemIcon> eldest) {
            // The map is built in access order, so get() in resolveIcon refreshes an entry. Once a
            // put makes the size 65, the least recently used thumbnail is dropped, capping the
            // cache at 64.
            return size() > 64;
        }
    };
    /**
     * Keys whose thumbnail load is in flight. loadThumbnailAsync adds them and the result
     * callbacks remove them, so a row rebound many times starts one load. The set is synchronized
     * because add and remove can come from different threads.
     */
    public final Set<TaskKey> loadingKeys = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds the Disposable of every pending thumbnail load so release() can cancel them all at
     * once.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Two worker threads, so at most two thumbnails are loaded at a time; thumbnailScheduler wraps them as the
     * scheduler that thumbnail work is subscribed on.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Scheduler thumbnailScheduler = Schedulers.from(executor);

    /**
     * Asked only while selectionMode is true; when it is null, no row shows as checked.
     */
    public SelectionFilter selectionFilter;
    public boolean selectionMode;
    public ItemClickListener itemClickListener;
    public ItemLongClickListener itemLongClickListener;
    public StateListener stateListener;
    public ActionClickListener actionListener;
    /**
     * Thumbnail loads start only while visible is true, and setVisible keeps it false once
     * destroyed is set.
     */
    public boolean visible;
    public boolean destroyed;
    //endregion

    /**
     * Called when an item view is clicked.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position, DownloadTask task);
    }

    /**
     * Called when an item view is long-clicked.
     */
    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position, DownloadTask task);
    }

    /**
     * Called when an item's action button is clicked.
     */
    public interface ActionClickListener {
        void onActionClick(View view, int position);
    }

    /**
     * Called when an item needs to be refreshed with the given payload.
     */
    public interface StateListener {
        void onStateChanged(long taskId, Object payload);
    }

    /**
     * Determines if a task should be shown as selected.
     */
    public interface SelectionFilter {
        boolean matchesSelection(int position, DownloadTask task);
    }

    /**
     * Inflates without attaching to the parent, since the RecyclerView attaches rows itself.
     */
    @Override
    public TaskViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup) {
        final View itemView = LayoutInflater.from(context).inflate(LayoutIds.item_download_task, viewGroup, false);
        return new TaskViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object task) {
        bindTask((TaskViewHolder) holder, (DownloadTask) task);
    }

    /**
     * Payload variant: the raw list goes to bindTaskPartial, which falls back to a full bind when
     * the list is empty.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object task, List payloads) {
        bindTaskPartial((TaskViewHolder) holder, (DownloadTask) task, payloads);
    }

    //region Public API
    public void setSelectionFilter(SelectionFilter filter) {
        this.selectionFilter = filter;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setActionListener(ActionClickListener listener) {
        this.actionListener = listener;
    }

    public void setVisible(boolean visible) {
        // After release() this always stores false, so a late call cannot restart thumbnail
        // loading.
        this.visible = visible && !destroyed;
    }

    public void release() {
        // destroyed is set first so that result callbacks still delivered afterwards skip writing
        // to the cache. The executor is shut down after pending subscriptions are disposed, and
        // the listener is dropped so no rebind request leaves this delegate.
        destroyed = true;
        visible = false;
        disposables.dispose();
        loadingKeys.clear();
        thumbnailCache.clear();
        executor.shutdownNow();
        stateListener = null;
    }
    //endregion

    //region Binding
    public void bindTask(final TaskViewHolder holder, final DownloadTask task) {
        // Rewrites every part of the row, since a recycled holder still carries the previous
        // task's icon, text, listeners and visibility.
        final Context context = holder.itemView.getContext();

        // Icon
        holder.iconView.setImageDrawable(resolveIcon(holder.iconView.getContext(), task));

        // Title
        holder.titleView.setText(buildTitle(context, task));

        // Status / detail text
        holder.detailView.setText(buildStatusText(context, task));

        // Action button
        final int state = task.getStatus();
        // Finished tasks get no action button; running tasks show pause and all others show start.
        final boolean active = DownloadStatus.isRunning(state);
        final boolean finished = DownloadStatus.isCompleted(state);

        if (!finished) {
            holder.actionButton.setImageResource(active ? DrawableIds.ic_pause : DrawableIds.ic_start);
            // In selection mode the button is both disabled and hidden, so it can't be tapped
            // while rows are being picked.
            holder.actionButton.setEnabled(!selectionMode);
            holder.actionButton.setContentDescription(context.getString(
                    active ? ResourceIds.desc_pause : ResourceIds.desc_start));
            holder.actionButton.setOnClickListener(new ViewClickListener(500L) {
                @Override
                public void onViewClick(View view) {
                    if (actionListener != null) {
                        // holder.getBindingAdapterPosition() is read when the click happens rather than at bind time; a
                        // NO_POSITION value drops the click.
                        int pos = holder.getBindingAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            actionListener.onActionClick(view, pos);
                        }
                    }
                }
            });
            holder.actionButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }

        // Progress bar
        final int progress = getProgress(context, task);
        // getProgress returns -1 for any task that is not running, which hides the bar, so paused
        // and finished rows show none.
        if (progress >= 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // Selection mode
        if (selectionMode) {
            // SelectionFilter receives the value of holder.getBindingAdapterPosition() at bind time together with the
            // task.
            int pos = holder.getBindingAdapterPosition();
            boolean selected = selectionFilter != null && selectionFilter.matchesSelection(pos,
                    task);
            holder.checkBox.setChecked(selected);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.itemView.setSelected(selected);
            // The state description lets accessibility services announce selected or not selected;
            // outside selection mode it is cleared so stale text isn't read.
            ViewCompat.setStateDescription(holder.itemView,
                    context.getString(selected ? ResourceIds.state_selected : ResourceIds.state_not_selected));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.itemView.setSelected(false);
            ViewCompat.setStateDescription(holder.itemView, null);
        }

        // Click listeners
        holder.itemView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // Listener fields are read on each click, so a listener set after binding takes
                // effect without a rebind.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(view, pos, task);
                }
            }
        });

        // Returns false, leaving the event unconsumed, when there is no position or no listener.
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            return pos != RecyclerView.NO_POSITION
                    && itemLongClickListener != null
                    && itemLongClickListener.onItemLongClick(v, pos, task);
        });
    }

    public void bindTaskPartial(TaskViewHolder holder, DownloadTask task, List<Object> payloads) {
        // An empty payload list means a full rebind was requested.
        if (payloads.isEmpty()) {
            bindTask(holder, task);
            return;
        }

        // Payloads queued for one row are merged by OR: 1 and 2 give 3 and refresh both the text
        // and the icon. Non-Integer payloads are ignored, and if none sets a bit, nothing changes.
        int flags = 0;
        for (Object payload : payloads) {
            if (payload instanceof Integer) {
                flags |= (int) payload;
            }
        }
        if (flags == 0) {
            return;
        }

        final Context context = holder.itemView.getContext();

        // Payload bit 1 refreshes the status text and progress, bit 2 refreshes the icon
        if ((flags & 1) == 1) {
            // Only running rows are touched; a task that has just paused or finished keeps its old
            // text and bar until a full bind.
            if (DownloadStatus.isRunning(task.getStatus())) {
                holder.detailView.setText(buildStatusText(context, task));
                holder.progressBar.setProgress(getProgress(context, task));
            }
        }

        // Payload 2 is what loadThumbnailAsync sends through the StateListener; by then
        // resolveIcon finds the thumbnail in thumbnailCache.
        if ((flags & 2) == 2) {
            holder.iconView.setImageDrawable(resolveIcon(holder.iconView.getContext(), task));
        }
    }
    //endregion

    //region Helpers
    public final String buildTitle(Context context, DownloadTask task) {
        // Falls back to the download URL when the task has no title.
        if (TextUtils.isEmpty(task.getTitle())) {
            return task.getUrl();
        }
        return task.getTitle();
    }

    public final String buildStatusText(Context context, DownloadTask task) {
        final int state = task.getStatus();

        // Running and paused tasks share the size text: downloaded bytes alone when the total is
        // unknown (zero or less), otherwise downloaded of total.
        if (DownloadStatus.isRunning(state) || DownloadStatus.isPaused(state)) {
            final String sizeText;
            if (task.getTotalBytes() <= 0) {
                sizeText = context.getString(ResourceIds.size_single, formatSize(context, task.getDownloadedBytes()));
            } else {
                sizeText = context.getString(ResourceIds.size_of_total,
                        formatSize(context, task.getDownloadedBytes()), formatSize(context, task.getTotalBytes()));
            }

            // Paused wins over waiting. isWaiting is consulted only inside this branch, so a
            // waiting state shows its label only if isRunning or isPaused also accepts it. Both
            // labels skip the speed and time parts.
            if (DownloadStatus.isPaused(state)) {
                return context.getString(ResourceIds.size_with_state, sizeText, context.getString(ResourceIds.state_paused));
            }
            if (DownloadStatus.isWaiting(state)) {
                return context.getString(ResourceIds.size_with_state, sizeText, context.getString(ResourceIds.state_waiting));
            }

            // A negative speed means unknown and gets the placeholder string; otherwise the text
            // is the formatted byte count followed by /s.
            final String speedText = task.getSpeed() < 0
                    ? context.getString(ResourceIds.speed_unknown)
                    : formatSize(context, task.getSpeed()) + "/s";

            // Remaining time is shown only when the total is known, since it is computed from
            // total minus downloaded.
            if (task.getTotalBytes() > 0) {
                final String leftText = getRemainingTime(context, task);
                return context.getString(ResourceIds.size_speed_remaining, sizeText, speedText, leftText);
            }
            return context.getString(ResourceIds.size_speed, sizeText, speedText);
        }

        if (DownloadStatus.isCompleted(state)) {
            // Uses the larger of the two counts, so a task whose total was never reported still
            // shows its downloaded size.
            return CertificateFormatter.formatBytes(context, Math.max(task.getDownloadedBytes(), task.getTotalBytes()));
        }

        // Failed tasks show the task's detail string through describeSource, which gives a fixed
        // text when it is null or empty.
        if (DownloadStatus.isFailed(state)) {
            return describeSource(context, task.getDetail());
        }

        // Any other state yields null, which leaves the detail TextView empty.
        return null;
    }

    public final String getRemainingTime(Context context, DownloadTask task) {
        // An unknown total or a zero or negative speed can't give an estimate.
        if (task.getTotalBytes() <= 0 || task.getSpeed() <= 0) {
            return context.getString(ResourceIds.remaining_unknown);
        }
        // Remaining bytes divided by bytes per second, truncated to whole seconds: 6,000,000 bytes
        // left at 100,000 B/s gives 60.
        final int seconds = (int) ((task.getTotalBytes() - task.getDownloadedBytes()) / task.getSpeed());
        // Up to 60 s is shown in seconds, up to 120 minutes in minutes and up to 12 hours in
        // hours. For example, 600 s becomes 10 minutes, and 9000 s is 150 minutes and so becomes 2
        // hours; anything longer is reported as unknown.
        if (seconds <= 60) {
            return context.getResources().getQuantityString(PluralIds.seconds_remaining, seconds, seconds);
        }
        final int minutes = seconds / 60;
        if (minutes <= 120) {
            return context.getResources().getQuantityString(PluralIds.minutes_remaining, minutes, minutes);
        }
        final int hours = minutes / 60;
        if (hours <= 12) {
            return context.getResources().getQuantityString(PluralIds.hours_remaining, hours, hours);
        }
        return context.getString(ResourceIds.remaining_unknown);
    }

    public final int getProgress(Context context, DownloadTask task) {
        final int state = task.getStatus();
        // -1 tells bindTask to hide the bar.
        if (!DownloadStatus.isRunning(state)) {
            return -1;
        }
        // Progress is in thousandths: 250 of 1000 bytes gives 250. The long multiply runs before
        // the divide so small fractions are not lost, and with an unknown total the bar is shown
        // full at 1000.
        return task.getTotalBytes() > 0 ? (int) (task.getDownloadedBytes() * 10_00L / task.getTotalBytes()) : 10_00;
    }

    public final String formatSize(Context context, long size) {
        // Reuse existing utility
        return CertificateFormatter.formatBytes(context, size);
    }

    public String describeSource(Context context, String url) {
        // Null and empty details both get the fixed empty text instead of a format result.
        if (url == null || url.isEmpty()) {
            return context.getString(ResourceIds.detail_empty);
        }
        return context.getString(ResourceIds.detail_format, url);
    }
    //endregion

    //region Icons / Thumbnails

    /**
     * Resolve icon synchronously -- always returns immediately.
     * For thumbnail-capable types, returns a generic MIME icon and kicks off async loading.
     * Call again after the thumbnail loads to get the actual thumbnail.
     */
    public final Drawable resolveIcon(Context context, DownloadTask task) {
        // The type comes from the MIME type alone; it decides both the fallback icon and which
        // loader is used.
        final int type = resolveType(task.getMimeType());
        final boolean isCompleted = DownloadStatus.isCompleted(task.getStatus());

        // Only completed image, video and APK downloads ever get a thumbnail; every other row gets
        // the tinted type icon without a cache lookup.
        if (!isCompleted || (type != typeApk && type != typeImage && type != typeVideo)) {
            return getTintedIcon(context, type);
        }

        // The key includes file name and size, so if either changes for the same task a fresh
        // thumbnail is loaded instead of the old one being reused.
        final TaskKey key = TaskKey.of(task);
        final ItemIcon cached = thumbnailCache.get(key);

        // A cached entry without a drawable, such as the one the onError path stores, shows its
        // icon resource, and no load is retried while it stays cached.
        if (cached != null) {
            return cached.hasIconDrawable()
                    ? cached.getIconDrawable()
                    : getTintedIcon(context, cached.getIconId());
        }

        // Not cached yet -- kick off async load, return generic icon immediately
        if (visible && !destroyed) {
            // While the list is hidden or released nothing is loaded; a later bind while visible
            // tries again.
            loadThumbnailAsync(context, task, key, type);
        }
        // The generic icon is returned right away; the thumbnail arrives through a later partial
        // bind.
        return getTintedIcon(context, type);
    }

    public final void loadThumbnailAsync(Context context, DownloadTask task, TaskKey key, int type) {
        // Set.add returns false when the key is already present, so a second bind while a load
        // runs starts nothing.
        if (!loadingKeys.add(key)) {
            return; // dedup: already loading
        }

        // The background work holds the application context rather than the row's, so a pending
        // load doesn't keep the row's context alive.
        final Context appContext = context.getApplicationContext();
        // Runs on thumbnailScheduler's threads. Images are cropped to fill the square while video frames are
        // not, APKs go through loadIcon, and other types leave the thumbnail null.
        Single.fromCallable(() -> {
            Drawable thumbnail = null;
            if (type == typeImage || type == typeVideo) {
                thumbnail = createRoundedThumbnail(appContext, task.getFileUri(), type == typeImage);
            } else if (type == typeApk) {
                thumbnail = loadIcon(appContext, task.getFileUri());
            }
            return new Pair<>(key, new ItemIcon(type, thumbnail));
        })
                .subscribeOn(thumbnailScheduler)
                .observeOn(UiSchedulers.mainThread())
                .subscribe(new SingleObserver<Pair<TaskKey, ItemIcon>>() {
                    public Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The handle is kept both here and in the shared bag: the bag serves
                        // release(), and this field lets the finished call remove just itself.
                        disposable = d;
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Pair<TaskKey, ItemIcon> result) {
                        disposables.delete(disposable);
                        // The key is freed even when destroyed, so loadingKeys never keeps
                        // finished work.
                        loadingKeys.remove(result.first);

                        // The cache is written and a rebind requested only while the delegate is
                        // alive.
                        if (!destroyed) {
                            thumbnailCache.put(result.first, result.second);
                            if (stateListener != null) {
                                // Payload 2 selects the icon bit in bindTaskPartial, so the owner
                                // can redraw only the icon of the row with this task id.
                                stateListener.onStateChanged(result.first.taskId, 2);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        disposables.delete(disposable);
                        loadingKeys.remove(key);
                        if (!destroyed) {
                            // A failure is cached as an entry holding only the type, so
                            // resolveIcon shows a plain icon and doesn't retry for this key.
                            thumbnailCache.put(key, new ItemIcon(type));
                        }
                    }
                });
    }

    public final Drawable loadIcon(Context context, Uri path) {
        Drawable icon = ThumbnailLoader.loadApkIcon(context, path);
        if (icon != null) {
            // Sets 24 dp bounds so the icon matches the size that createRoundedThumbnail decodes
            // at.
            int size = ColorUtils2.dpToPx(context, 24.0f);
            icon.setBounds(0, 0, size, size);
        }
        return icon;
    }

    public final int resolveType(String mime) {
        // A missing MIME type gives the generic icon.
        if (mime == null || mime.isEmpty()) {
            return typeGeneric;
        }
        // Order matters: the audio, video and image prefixes are checked before the substring
        // tests. For example, any text/ type or one containing "document" becomes a document
        // before the archive test, and "application/x-zip-compressed" falls through to archive.
        if (mime.startsWith("audio/")) {
            return typeAudio;
        }
        if (mime.startsWith("video/")) {
            return typeVideo;
        }
        if (mime.startsWith("image/")) {
            return typeImage;
        }
        if ("application/vnd.android.package-archive".equals(mime)) {
            return typeApk;
        }
        if (mime.startsWith("text/") || mime.contains("document") || "application/pdf".equals(mime)) {
            return typeDocument;
        }
        if (mime.contains("zip") || mime.contains("compress")) {
            return typeArchive;
        }
        return typeGeneric;
    }

    public final Drawable getTintedIcon(Context context, int iconRes) {
        final Drawable icon = ResourceUtils.getDrawable(context, iconRes);
        // SRC_IN keeps the icon's shape from its alpha and paints it entirely in the theme's
        // icon_tint colour; a missing drawable is returned as null.
        final int tint = ColorUtils.getColor(context, ThemeAttrIds.icon_tint);
        if (icon != null) {
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }

    public final Drawable createRoundedThumbnail(Context context, Uri uri, boolean cropToFill) {
        // Decodes a 24 dp square; cropToFill is true for images and false for video. Returns null
        // when no bitmap can be read, and otherwise wraps the bitmap with a 2 dp value.
        final int size = ColorUtils2.dpToPx(context, 24.0f);
        final Bitmap thumbnail = ThumbnailLoader.loadThumbnail(context, uri, size, size, cropToFill);
        if (thumbnail != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), thumbnail);
            drawable.setCornerRadius(ColorUtils2.dpToPx(context, 2.0f));
            return drawable;
        }
        return null;
    }
    //endregion

    //region ViewHolder
    public static class TaskViewHolder extends BaseViewHolder {
        /**
         * Views are looked up once in the constructor; the layout must supply every id, since
         * bindTask uses each view without null checks.
         */
        public ImageView iconView;
        public TextView titleView;
        public ProgressBar progressBar;
        public TextView detailView;
        public ImageView actionButton;
        public CheckBox checkBox;

        public TaskViewHolder(View view) {
            super(view);
            iconView = view.findViewById(MenuIds.icon);
            titleView = view.findViewById(MenuIds.title);
            progressBar = view.findViewById(MenuIds.progress);
            detailView = view.findViewById(MenuIds.detail);
            actionButton = view.findViewById(MenuIds.action);
            checkBox = view.findViewById(MenuIds.check);

            // Styling is applied once per holder, so it isn't repeated on every bind.
            ViewStyles.styleText(titleView);
            ViewStyles.styleText(detailView);

            // Build progress drawable
            progressBar.setProgressDrawable(createProgressDrawable(view.getContext()));
        }

        /**
         * Builds a fresh drawable for each holder, since a drawable's level holds the progress and
         * a shared one would move every bar together.
         */
        public static Drawable createProgressDrawable(Context context) {
            final int bgColor = ResourceUtils.getColor(context, ColorIds.progress_track);
            final int startColor = ThemeColors.getStartColor(context);
            final int endColor = ThemeColors.getEndColor(context);
            final int radius = ColorUtils2.dpToPx(context, 2.0f);

            // Background
            GradientDrawable background = new GradientDrawable();
            background.setColor(bgColor);
            background.setCornerRadius(radius);

            // Progress fill with gradient
            GradientDrawable progress = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{startColor, endColor});
            progress.setCornerRadius(radius);

            // The clip shows a left-aligned share of the gradient according to the drawable level,
            // so the colours stay fixed while the filled width grows.
            ClipDrawable clipProgress = new ClipDrawable(progress, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);

            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background, clipProgress});
            // ProgressBar finds its layers by these ids; the layer with the progress id is the one
            // whose level follows the progress value.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.progress);
            return layerDrawable;
        }
    }
    //endregion

    //region TaskKey
    /**
     * Cache key that uses task ID + filename + size.
     */
    public static final class TaskKey {
        public final long taskId;
        public final String fileName;
        public final long fileSize;

        public TaskKey(long taskId, String fileName, long fileSize) {
            this.taskId = taskId;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        /**
         * Built from the task's id, file name and file size at the moment of the call.
         */
        public static TaskKey of(DownloadTask task) {
            return new TaskKey(task.getId(), task.getFileName(), task.getFileSize());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TaskKey)) return false;
            TaskKey taskKey = (TaskKey) o;
            // The file name is compared through ObjectsUtil.equal and the two longs directly;
            // hashCode uses the same three fields, so equal keys hash alike in the cache and in
            // the loading set.
            return taskId == taskKey.taskId
                    && fileSize == taskKey.fileSize
                    && Objects.equals(fileName, taskKey.fileName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taskId, fileName, fileSize);
        }
    }
    //endregion
}
