/*
 * Holds one list row's view and caches its child views by id in a SparseArray, so later binds of a
 * recycled row skip findViewById. The typed setters all go through getView and cast the view it
 * finds to TextView or ImageView.
 */
package holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A row holder that looks its child views up by id once and sets their text and images. */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Maps view id to child view. getView fills it lazily, and it lasts as long as the holder.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public <V extends View> V findView(int id) {
        return getView(id);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
    }

    public void setImageDrawable(int id, Drawable drawable) {
        ((ImageView) getView(id)).setImageDrawable(drawable);
    }

    public void setImageResource(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
    }

    /**
     * ColorStateList.valueOf gives one ARGB color for every view state.
     */
    public void setImageTint(int id, int color) {
        ((ImageView) getView(id)).setImageTintList(ColorStateList.valueOf(color));
    }

    /** Takes a Drawable, a Bitmap or a drawable resource id; anything else clears the image. */
    public void setImage(int id, Object image) {
        ImageView view = getView(id);
        if (image instanceof Drawable) {
            view.setImageDrawable((Drawable) image);
        } else if (image instanceof Bitmap) {
            view.setImageBitmap((Bitmap) image);
        } else if (image instanceof Integer) {
            view.setImageResource((Integer) image);
        } else {
            view.setImageDrawable(null);
        }
    }
}
