/*
 * Lays out a search screen vertically: a search text field on top, a weighted container holding
 * the list with an empty-state text view over it, and an action bar at the bottom. setEmpty
 * switches between the list and the empty view, and setSearchVisible hides the field, dismissing
 * the keyboard first if the field has focus.
 */
package mark.via.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.ColorUtils;
import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.DrawableUtils;
import com.valmeno.support.widget.ActionBarView;

import builder.ViewBuilder;

import icons.IconLoader;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ThemeAttrIds;

import theme.ThemeColors;
import theme.ViewSkinner;

import app.util.DeviceHelper;
import util.ViewStyles;

public class SearchListView extends LinearLayout {
    public RecyclerView recyclerView;
    public ViewGroup recyclerContainer;
    public EditText searchField;
    public TextView emptyView;
    /**
     * Mirrors whether the empty view is showing; it starts false to match the empty view starting
     * hidden, so a first setEmpty(false) changes nothing.
     */
    public boolean empty;
    public ActionBarView bottomBar;

    public SearchListView(Context context) {
        this(context, null);
    }

    public SearchListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        setOrientation(VERTICAL);
        Context context = getContext();

        // The list fills its container, scrolls vertically, and gets the shared list styling.
        recyclerView = new ViewBuilder<>(new ListRecyclerView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .apply(listView -> {
                    listView.setLayoutManager(new LinearLayoutManager(listView.getContext()));
                    listView.setItemAnimator(new DefaultItemAnimator());
                    ViewStyles.styleRecyclerView(listView);
                    ViewStyles.styleList(listView);
                })
                .build();

        // Zero height with weight 1 makes the container take all the height left between the
        // search field and the bottom bar.
        recyclerContainer = new ViewBuilder<>(new FrameLayout(context), new LayoutParams(LayoutParams.MATCH_PARENT, 0))
                .weight(1.0F)
                .build();
        recyclerContainer.addView(recyclerView);

        // Full-width field with 14dp side margins, 10dp above and below, 16dp inner padding, a
        // tinted search icon at its start, plain text input and a Done keyboard action.
        searchField = new ViewBuilder<>(new EditText(context), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .marginHorizontal(ColorUtils2.dpToPx(context, 14.0F))
                .marginTop(ColorUtils2.dpToPx(context, 10.0F))
                .padding(ColorUtils2.dpToPx(context, 16.0F))
                .marginBottom(ColorUtils2.dpToPx(context, 10.0F))
                .background(ColorUtils.resolveResourceId(context, ThemeAttrIds.inputBackground))
                .apply(editText -> {
                    ViewSkinner.applyInputStyle(editText);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeColors.inputTextSize(context));
                    editText.setTextColor(ColorUtils.resolveColor(context, ThemeAttrIds.textColorPrimary));
                    editText.setHintTextColor(ColorUtils.resolveColor(context, ThemeAttrIds.textColorHint));
                    editText.setCompoundDrawablePadding(ColorUtils2.dpToPx(context, 12.0F));
                    editText.setHint(ResourceIds.search_hint);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    Drawable leftDrawable = IconLoader.load(context, DrawableIds.ic_search, ResourceIds.icon_search);
                    DrawableUtils.tint(leftDrawable, ColorUtils.resolveColor(context, ThemeAttrIds.iconTint));
                    ColorUtils2.setStartDrawable(editText, leftDrawable);
                    ViewStyles.styleText(editText);
                    ViewSkinner.applySkin(editText);
                })
                .build();

        emptyView = ViewStyles.createEmptyView(context);
        FrameLayout.LayoutParams emptyViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(emptyViewParams);
        emptyView.setVisibility(GONE);
        // Added after the list, so it draws above it in the frame.
        recyclerContainer.addView(emptyView);

        bottomBar = new ViewBuilder<>(new ActionBarView(context), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                .layoutGravity(Gravity.BOTTOM)
                .build();
        // Child order sets the vertical order: field, list container, bottom bar.
        addView(searchField);
        addView(recyclerContainer);
        addView(bottomBar);
    }

    public void setEmpty(boolean empty) {
        if (empty == this.empty) return;
        this.empty = empty;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // The list becomes INVISIBLE rather than GONE, so it keeps its size in the container while
        // the empty view shows.
        recyclerView.setVisibility(empty ? INVISIBLE : VISIBLE);
    }

    public void setSearchVisible(boolean visible) {
        // Only when a focused field is hidden: the keyboard is dismissed and focus cleared, so a
        // hidden view does not keep input focus.
        if (!visible && searchField.hasFocus()) {
            DeviceHelper.hideKeyboard(searchField);
            searchField.clearFocus();
        }
        searchField.setVisibility(visible ? VISIBLE : GONE);
    }
}
