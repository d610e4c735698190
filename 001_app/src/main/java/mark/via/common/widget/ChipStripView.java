/*
 * Shows search engines as a horizontal row of single-line text chips followed by one add action
 * icon, and tracks which chip matches the current URL. setItems copies the engine list, finds the
 * matching index, and diffs the engines plus the add action into a ListAdapter that dispatches
 * rows by class to two binders. selectedIndex is shared by the binders, the click handler and
 * selectUrl; it indexes items and also equals the adapter position, because buildDisplayItems puts
 * the engines first. setColors refreshes rows with a payload so only their colors are reapplied.
 */
package mark.via.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.widget.TitleBar;
import com.valmeno.support.widget.SpacingItemDecoration;

import adapter.BaseBinder;
import adapter.ListAdapter;

import builder.ViewBuilder;

import holder.BaseViewHolder;

import icons.IconLoader;

import app.settings2.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import androidx.core.util.Pair;

import app.userscript.UserScriptMatcher;

import theme.ThemeColors;
import theme.ViewSkinner;

import app.url.UrlParser;

import app.util.SearchEngines;
import util.ViewStyles;

public class ChipStripView extends FrameLayout {
    public RecyclerView recyclerView;
    public ListAdapter adapter;
    /**
     * Tint for the add icon and base color for chip text; both are applied on bind and refreshed
     * by setColors.
     */
    public int iconTint;
    public int textColor;
    /**
     * Position of the chip whose engine matches the current URL, or -1 when none matches.
     */
    public int selectedIndex = -1;
    /**
     * Engine entries only, without the add action; the adapter holds these plus the trailing
     * action.
     */
    public final List<MenuItem> items = new ArrayList<>();
    /**
     * Must accept a tapped chip before it is selected; while null, chip taps never change the
     * selection.
     */
    public SelectionListener callback;

    /**
     * Receives chip taps and add-action taps from the strip.
     */
    public interface SelectionListener {
        // Returns true to let the strip select the item.
        boolean onItemSelected(MenuItem item);

        void onAddClicked();
    }

    public ChipStripView(Context context) {
        this(context, null);
    }

    public ChipStripView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        // Clipping is turned off so chips scroll through the horizontal padding instead of being
        // cut at it.
        recyclerView = new ViewBuilder<>(new RecyclerView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .paddingHorizontal(1, 12)
                .apply(view -> {
                    view.setClipToPadding(false);
                    view.setItemAnimator(new DefaultItemAnimator());
                    view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    view.addItemDecoration(new SpacingItemDecoration(ColorUtils2.dpToPx(getContext(), 6.0F), ColorUtils2.dpToPx(getContext(), 4.0F)));
                    ViewStyles.styleRecyclerView(view);
                })
                .build();
        addView(recyclerView);

        // Starts empty; setItems fills it through updateItems.
        adapter = new ListAdapter(Collections.EMPTY_LIST);
        BaseBinder itemBinder = new BaseBinder() {
            @Override
            public long getItemId(Object item) {
                return idOf((MenuItem) item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
                bindItem((BaseViewHolder) holder, (MenuItem) item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item, List payloads) {
                bindItemWithPayloads((BaseViewHolder) holder, (MenuItem) item, payloads);
            }

            public long idOf(MenuItem item) {
                return item.getId();
            }

            public void bindItem(BaseViewHolder holder, MenuItem item) {
                super.bindListeners(holder, item);
                int pos = holder.getBindingAdapterPosition();
                // Selection is read from the bound position, so a chip shows as selected only
                // after the row at selectedIndex is rebound.
                boolean selected = pos == selectedIndex;
                TextView textView = (TextView) holder.itemView;
                textView.setText(item.getTitle());
                textView.setSelected(selected);
                applyTextColor(holder);
                ViewSkinner.applySkin(textView);
            }

            public void bindItemWithPayloads(BaseViewHolder holder, MenuItem item, List payloads) {
                super.onBindPayloads(holder, item, payloads);
                // Empty payloads mean a full bind; any payload, such as the one from setColors,
                // only updates the text color.
                if (payloads.isEmpty()) {
                    bindItem(holder, item);
                    return;
                }
                applyTextColor(holder);
            }

            @Override
            public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
                TextView textView = new ViewBuilder<>(new TextView(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        .backgroundDrawable(ThemeColors.chipBackground(context))
                        .paddingHorizontal(1, 12)
                        .apply(view -> {
                            ViewSkinner.setTextStyle(view, ThemeColors.chipTextStyle(view.getContext()));
                            view.setGravity(Gravity.CENTER);
                            view.setSingleLine();
                            view.setLines(1);
                            view.setMaxLines(1);
                            view.setEllipsize(TextUtils.TruncateAt.END);
                            view.setMaxWidth(ColorUtils2.dpToPx(view.getContext(), 96.0F));
                            view.setTypeface(Typeface.DEFAULT);
                        })
                        .build();
                return new BaseViewHolder(textView);
            }

            /**
             * Apply the latest text color without rebinding the whole item.
             */
            public final void applyTextColor(BaseViewHolder holder) {
                TextView textView = (TextView) holder.itemView;
                // Skips the update when the chip's current default color already equals textColor;
                // otherwise builds a color state list from it.
                if (textView.getTextColors().getDefaultColor() == textColor) {
                    return;
                }
                textView.setTextColor(ThemeColors.chipTextColors(ChipStripView.this.getContext(), textColor));
            }
        };
        itemBinder.setOnItemClickListener((view, position, item) -> {
            // Tapping the selected chip does nothing; otherwise the callback must accept the item,
            // then the old and new positions are rebound to move the selected state.
            if (position == selectedIndex) return;
            if (callback == null || !callback.onItemSelected((MenuItem) item)) return;
            int oldIndex = selectedIndex;
            selectedIndex = position;
            adapter.notifyItemChanged(oldIndex);
            adapter.notifyItemChanged(selectedIndex);
        });
        // Rows are dispatched by class: MenuItem entries use the chip binder and TitleBar.Action
        // entries use the action binder.
        adapter.register(MenuItem.class, itemBinder);

        BaseBinder actionBinder = new BaseBinder() {
            @Override
            public long getItemId(Object item) {
                return idOf((TitleBar.Action) item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
                bindAction((BaseViewHolder) holder, (TitleBar.Action) item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item, List payloads) {
                bindActionWithPayloads((BaseViewHolder) holder, (TitleBar.Action) item, payloads);
            }

            public long idOf(TitleBar.Action action) {
                // The add action is built with id 1 in buildDisplayItems, and the diff matches it
                // by that id.
                return action.id;
            }

            public void bindAction(BaseViewHolder holder, TitleBar.Action action) {
                super.bindListeners(holder, action);
                ImageView imageView = (ImageView) holder.itemView;
                imageView.setContentDescription(action.title);
                imageView.setImageDrawable(action.icon);
                // The tint is applied on every full bind and on every color payload.
                applyIcon(holder);
            }

            public void bindActionWithPayloads(BaseViewHolder holder, TitleBar.Action action, List payloads) {
                super.onBindPayloads(holder, action, payloads);
                if (payloads.isEmpty()) {
                    bindAction(holder, action);
                    return;
                }
                applyIcon(holder);
            }

            @Override
            public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
                ImageView imageView = new ViewBuilder<>(new ImageView(ChipStripView.this.getContext()), new LinearLayout.LayoutParams(ColorUtils2.dpToPx(ChipStripView.this.getContext(), 48.0F), LinearLayout.LayoutParams.MATCH_PARENT))
                        .paddingVertical(1, 4)
                        .background(DrawableIds.bg_action_item)
                        .build();
                return new BaseViewHolder(imageView);
            }

            /**
             * Apply only the icon tint for the footer action.
             */
            private void applyIcon(BaseViewHolder holder) {
                ImageView imageView = (ImageView) holder.itemView;
                ColorUtils2.tintImages(iconTint, imageView);
            }
        };
        // Any tap on the add action goes to onAddClicked; it never changes the selection.
        actionBinder.setOnItemClickListener((view, position, action) -> {
            if (callback != null) {
                callback.onAddClicked();
            }
        });
        adapter.register(TitleBar.Action.class, actionBinder);

        recyclerView.setAdapter(adapter);
    }

    public void setColors(int iconTint, int textColor) {
        if (adapter == null) return;
        // Returns early when both colors already match the stored ones.
        if (this.iconTint == iconTint && this.textColor == textColor) return;
        this.iconTint = iconTint;
        this.textColor = textColor;
        // Refresh all items with a payload so only their colors are reapplied.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new Object());
    }

    /**
     * The selection is computed from the incoming list before items is refilled; a null list
     * leaves only the add action on screen.
     */
    public void setItems(List searchEngines, String url) {
        int oldIndex = selectedIndex;
        selectedIndex = (Integer) findMatchIndex(searchEngines, url).first;
        items.clear();
        if (searchEngines != null) {
            items.addAll(searchEngines);
        }
        updateItems(buildDisplayItems());
        // The diff only rebinds rows whose content changed, so when the selection moved every
        // engine chip is rebound to refresh its selected state; the range stops before the add
        // action.
        if (oldIndex != selectedIndex && !items.isEmpty()) {
            adapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Moves the selection to the chip whose engine matches url and scrolls to it, returning
     * whether any chip is selected afterwards. When UserScriptMatcher matches url, the selection
     * is left as is and false is returned.
     */
    public boolean selectUrl(String url) {
        if (UserScriptMatcher.matches(getContext(), url)) {
            return false;
        }
        Pair result = findMatchIndex(items, url);
        int newIndex = (Integer) result.first;
        if (newIndex != selectedIndex) {
            int oldIndex = selectedIndex;
            selectedIndex = newIndex;
            adapter.notifyItemChanged(oldIndex);
            adapter.notifyItemChanged(selectedIndex);
            if (selectedIndex >= 0) {
                recyclerView.smoothScrollToPosition(selectedIndex);
            }
        }
        return selectedIndex >= 0;
    }

    /**
     * Returns the matching engine together with the string its URL template matched, or null when
     * no engine matches.
     */
    public Pair findItemForUrl(String url) {
        Pair result = findMatchIndex(items, url);
        if ((Integer) result.first < 0) {
            return null;
        }
        return Pair.create(items.get((Integer) result.first), (String) result.second);
    }

    /**
     * Returns (index, matched string) for the first engine in list order whose URL template
     * matches url, or (-1, null) when the list or url is null or empty or nothing matches.
     * Example: with engines A and B where only B's template matches, the result is (1, B's match).
     */
    public final Pair findMatchIndex(List searchEngines, String url) {
        if (searchEngines == null || searchEngines.isEmpty()) {
            return Pair.create(-1, null);
        }
        if (url == null || url.isEmpty()) {
            return Pair.create(-1, null);
        }
        for (int i = 0, size = searchEngines.size(); i < size; i++) {
            MenuItem searchEngine = (MenuItem) searchEngines.get(i);
            // The engine's template URL is rebuilt by SearchEngines from the item's id and stored
            // URL.
            String engineUrl = SearchEngines.createEngine(searchEngine.getId(), searchEngine.getUrl()).getUrl();
            String actual = UrlParser.INSTANCE.matchUrlTemplate(url, engineUrl);
            // A null or empty match result counts as no match, and the loop moves on to the next
            // engine.
            if (actual != null && !actual.isEmpty()) {
                return Pair.create(i, actual);
            }
        }
        return Pair.create(-1, null);
    }

    public final List buildDisplayItems() {
        // A copy keeps the add action out of items; appending it last keeps each engine's adapter
        // position equal to its index in items.
        List displayItems = new ArrayList<>(items);
        displayItems.add(new TitleBar.Action(1, 0, IconLoader.load(getContext(),
                DrawableIds.ic_add,
                ResourceIds.icon_add
        ), getContext().getString(ResourceIds.add)));
        return displayItems;
    }

    /**
     * The diff reads the adapter's current list as the old list, so it is calculated before
     * setItems swaps in newItems and dispatched after, once the adapter reports the new contents.
     */
    public final void updateItems(List newItems) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public int getOldListSize() {
                return adapter.getItemCount();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Object newItem = newItems.get(newItemPosition);
                Object oldItem = adapter.getItems().get(oldItemPosition);
                return newItem.equals(oldItem);
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = adapter.getItems().get(oldItemPosition);
                Object newItem = newItems.get(newItemPosition);
                // Rows match only with the same class and id; equals then decides whether a
                // matched row needs rebinding.
                if (oldItem.getClass() != newItem.getClass()) return false;
                if (oldItem instanceof MenuItem) {
                    return ((MenuItem) oldItem).getId() == ((MenuItem) newItem).getId();
                }
                return oldItem instanceof TitleBar.Action && ((TitleBar.Action) oldItem).id == ((TitleBar.Action) newItem).id;
            }
        });
        adapter.setItems(newItems);
        diffResult.dispatchUpdatesTo(adapter);
    }

    public void setCallback(SelectionListener callback) {
        this.callback = callback;
    }
}
