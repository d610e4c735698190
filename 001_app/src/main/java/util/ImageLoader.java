package util;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows an image file in a view, or the placeholder when the file is missing or unreadable.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public static void load(ImageView view, File file, Drawable placeholder) {
        var bitmap = file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageDrawable(placeholder);
        }
    }
}
