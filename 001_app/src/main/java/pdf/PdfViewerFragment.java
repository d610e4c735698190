/*
 * Renders every page of a PDF into bitmaps while the view is created and stacks them in a vertical
 * layout inside a gray scroll view. A file: URI is opened directly and any other through the
 * content resolver. Any I/O or runtime failure is logged and leaves only the pages rendered so
 * far, possibly none.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * The built-in PDF viewer: the pages of the file at "pdfPath" (a URI) one under another, drawn
 * at the screen's width.
 */
public class PdfViewerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var context = inflater.getContext();
        var pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        var scroll = new ScrollView(context);
        scroll.setBackgroundColor(Color.GRAY);
        scroll.addView(pages);
        // requireArguments throws when the fragment was given no arguments.
        var uri = Uri.parse(requireArguments().getString("pdfPath"));
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The descriptor and the renderer are both closed on leaving the block; the bitmaps are
        // already drawn by then.
        try (ParcelFileDescriptor fd = "file".equals(uri.getScheme())
                ? ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY)
                : context.getContentResolver().openFileDescriptor(uri, "r");
             var renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next is opened.
                try (var page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width, in integer math: a
                    // 612x792 page at 1080 px gives 1080*792/612 = 1397. The minimum of 1 keeps
                    // createBitmap from getting a zero height.
                    var bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // render draws only the page content, so white is laid down first as the
                    // paper.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    var image = new ImageView(context);
                    // Lets the image view take the bitmap's proportions within the width.
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
        }
        return scroll;
    }
}
