/*
 * Builds and binds a centered card for an InfoItem, with an icon, a bold single-line title and a
 * small condensed subtitle. onCreateViewHolder assembles the views in code and tags them with ids
 * generated once per class, and bindItem finds them again by those ids. Icon taps and long presses
 * go to listeners set from outside, which may be null. Tapping the subtitle shows a dialog with
 * the item's detail.
 */
package downloadview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.utils.Toasts;

import adapter.BaseBinder;

import builder.ViewBuilder;

import holder.BaseViewHolder;

import listener.ViewClickListener;

import theme.ThemeColors;
import theme.ViewSkinner;

public class DownloadItemBinder extends BaseBinder {

    /**
     * Generated once when the class loads and shared by every holder, so creation and binding must
     * use these same constants.
     */
    public static final int TITLE_ID = ColorUtils2.generateId();
    public static final int SUBTITLE_ID = ColorUtils2.generateId();
    public static final int ICON_ID = ColorUtils2.generateId();

    /**
     * May stay null; the icon handlers read it at each event, so a listener set after binding
     * still takes effect.
     */
    public ClickListener clickListener;
    public LongClickListener longClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Object value) {
        bindItem((BaseViewHolder) viewHolder, (InfoItem) value);
    }

    public void bindItem(BaseViewHolder viewHolder, InfoItem data) {
        viewHolder.setText(TITLE_ID, data.getTitle());
        viewHolder.setText(SUBTITLE_ID, data.getSubtitle());
        // Listeners are reattached on each bind, so a recycled holder acts on its current item and
        // not the one it showed before.
        viewHolder.getView(SUBTITLE_ID).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Items without a detail ignore subtitle taps.
                if (data.getDetail() != null) {
                    Toasts.showDialog(v.getContext(), data.getSubtitle(), data.getDetail());
                }
            }
        });
        viewHolder.setImageResource(ICON_ID, data.getIcon());
        viewHolder.setImageTint(ICON_ID, data.getIconTint());
        viewHolder.getView(ICON_ID).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        viewHolder.getView(ICON_ID).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    // Returns the listener's result so it can consume the long press; with no
                    // listener, false leaves the press unhandled.
                    return longClickListener.onLongClick2(v);
                }
                return false;
            }
        });
    }

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        // 24 dp padding on every side, converted to pixels for the context's density.
        LinearLayout baseLayout = new ViewBuilder<>(
                new LinearLayout(context),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        )
                .padding(ColorUtils2.dpToPx(context, 24))
                .apply(view -> {
                    LinearLayout t = (LinearLayout) view;
                    t.setOrientation(LinearLayout.VERTICAL);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                })
                .build();

        // Fixed 60 dp square icon.
        ImageView icon = new ViewBuilder<>(
                new ImageView(context),
                new LinearLayout.LayoutParams(
                        ColorUtils2.dpToPx(context, 60),
                        ColorUtils2.dpToPx(context, 60)
                )).id(ICON_ID)
                .build();

        TextView title = new ViewBuilder<>(
                new TextView(context),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        )
                .id(TITLE_ID)
                .marginTop(ColorUtils2.dpToPx(context, 12))
                .apply(view -> {
                    TextView t = (TextView) view;
                    ViewSkinner.setSingleLine(t);
                    ViewSkinner.setTextSize(t, ThemeColors.getLargeTextSize(context));
                    t.setTypeface(Typeface.DEFAULT_BOLD);
                    ViewSkinner.applyEllipsize(t);
                })
                .build();

        TextView subtitle = new ViewBuilder<>(
                new TextView(context),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        )
                .id(SUBTITLE_ID)
                .marginTop(ColorUtils2.dpToPx(context, 2))
                .apply(view -> {
                    TextView t = (TextView) view;
                    ViewSkinner.setTextSize(t, ThemeColors.getSmallTextSize(context));
                    t.setTextColor(ThemeColors.getSecondaryTextColor(context));
                    t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                })
                .build();

        // Added in this order so the icon sits above the title and the subtitle in the vertical
        // layout.
        baseLayout.addView(icon);
        baseLayout.addView(title);
        baseLayout.addView(subtitle);

        return new BaseViewHolder(baseLayout);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface ClickListener {
        void onClick(View view);
    }

    public interface LongClickListener {
        boolean onLongClick2(View view);
    }
}
