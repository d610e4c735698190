/*
 * Creates a plain bold TextView as the whole row and puts the header's title into it. It does not
 * call bindListeners, as the other binders here do.
 */
package items;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import adapter.BaseBinder;
import holder.BaseViewHolder;

/** Binds a {@link HeaderItem} to a small bold heading. */
public class HeaderBinder extends BaseBinder<HeaderItem, BaseViewHolder> {

    @Override
    public BaseViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts padding from dp to pixels. At density 2.0, 16 becomes 32 px on the left, top
        // and right, and 4 becomes 8 px at the bottom.
        view.setPadding(Math.round(16 * density), Math.round(16 * density), Math.round(16 * density), Math.round(4 * density));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setAlpha(0.7f);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, HeaderItem item) {
        ((TextView) holder.itemView).setText(item.getTitle());
    }
}
