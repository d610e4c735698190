/*
 * Builds a list row entirely in code: a horizontal row with a 40dp image, then a column taking the
 * remaining width. That column holds a 16sp title over a faded, single-line, ellipsized 14sp
 * summary. The image and summary are anonymous subclasses whose setters also set visibility, so a
 * null drawable or empty text hides the view and anything else shows it. Callers reach the
 * children through the three generated ids.
 */
package recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row: an image, then a title over a one-line summary. The children carry the ids
 * IMAGE, TITLE and SUMMARY; the image and summary are hidden while empty.
 */
public class ListItemView extends LinearLayout {

    /**
     * Generated once when the class loads, so every row shares the same three ids for the life of
     * the process.
     */
    public static final int IMAGE = View.generateViewId();
    public static final int TITLE = View.generateViewId();
    public static final int SUMMARY = View.generateViewId();

    public ListItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(16);
        setPadding(padding, dp(12), padding, dp(12));
        setMinimumHeight(dp(56));
        // The theme's selectable item background gives touch feedback; the TypedArray is recycled
        // once the drawable is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setBackground(a.getDrawable(0));
        a.recycle();

        ImageView image = new ImageView(context) {
            @Override
            public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
                super.setImageDrawable(drawable);
                setVisibility(drawable == null ? GONE : VISIBLE);
            }
        };
        image.setId(IMAGE);
        // Hidden from the start, since no drawable is set yet; GONE also frees its width and
        // margin.
        image.setVisibility(GONE);
        LayoutParams imageParams = new LayoutParams(dp(40), dp(40));
        imageParams.setMarginEnd(padding);
        addView(image, imageParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the text column take whatever width the image leaves.
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(context);
        title.setId(TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(title);

        TextView summary = new TextView(context) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                super.setText(text, type);
                setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
            }
        };
        summary.setId(SUMMARY);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        summary.setAlpha(0.6f);
        summary.setSingleLine();
        summary.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(summary);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // Rounds dp times the screen density to pixels: 16dp at density 2.75 gives 44px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
