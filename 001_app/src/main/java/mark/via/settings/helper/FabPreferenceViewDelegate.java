/*
 * Builds the single settings row that hosts a DraggableFabView: createViewHolder lays out the
 * preference text beside a cell holding the fab, and bindItemView returns the fab to its centered
 * resting state whenever the row is bound. The listener passed to the constructor goes to each fab
 * it creates.
 */
package mark.via.settings.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.ItemDelegate;
import unnamed.ItemViewHolder;
import unnamed.PreferenceItemView;
import unnamed.Strings;
import unnamed.ViewUtils;

/**
 * Preference row with a fab that can be dragged in four directions;
 * releasing it away from the center reports the chosen direction.
 */
public final class FabPreferenceViewDelegate extends ItemDelegate {

    /**
     * Generated once per process, so bindItemView can look the fab up again in any holder this
     * delegate created.
     */
    public static final int FAB_ID = ViewUtils.generateViewId();

    public final OnFabPositionListener listener;

    // --- Preferences
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // The cast means this delegate must only be bound to Item.INSTANCE.
        bindItemView((ItemViewHolder) holder, (Item) item);
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        PreferenceItemView preference = new PreferenceItemView(context);
        preference.setBackground(null);
        // The preference's horizontal padding moves onto the container, so the text and the fab
        // cell share one inset while the preference keeps only its vertical padding.
        container.setPadding(preference.getPaddingLeft(), 0,  preference.getPaddingRight(), 0);
        preference.setPadding(0, preference.getPaddingTop(), 0, preference.getPaddingBottom());

        TextView title = preference.findViewById(PreferenceItemView.TITLE_ID);
        title.setText(Strings.fab_preference_title);
        title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        TextView summary = preference.findViewById(PreferenceItemView.SUMMARY_ID);
        summary.setText(Strings.fab_preference_summary);
        summary.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        summary.setMaxLines(Integer.MAX_VALUE);
        summary.setEllipsize(null);

        // Weights 4 and 1 split the row width, giving the text four fifths and the fab cell one
        // fifth.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
        container.addView(preference, pp);

        int buttonSize = ViewUtils.dpToPx(context, 36);
        int padding = ViewUtils.dpToPx(context, 16);

        FrameLayout fabContainer = new FrameLayout(context);
        // 36dp button plus 16dp above and below gives a 68dp minimum, the room a vertical drag can
        // use before the fab is clamped.
        fabContainer.setMinimumHeight(buttonSize + padding * 2);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        container.addView(fabContainer, cp);

        DraggableFabView fab = new DraggableFabView(context, listener);
        fab.setId(FAB_ID);

        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(
                buttonSize,
                buttonSize,
                Gravity.CENTER
        );
        fabContainer.addView(fab, fabParams);

        return new ItemViewHolder(container);
    }

    public void bindItemView(ItemViewHolder holder, Item item) {
        DraggableFabView fab = (DraggableFabView) holder.findView(FAB_ID);
        // Recycled rows may hold a fab left off center or mid-animation, so binding always resets
        // it.
        fab.reset();
    }

    // --- Item
    public enum Item {
        INSTANCE
    }

    // --- Listener
    public interface OnFabPositionListener {

        void onPositionChanged(int position);

    }

    public FabPreferenceViewDelegate(OnFabPositionListener listener) {
        this.listener = listener;
    }

}
