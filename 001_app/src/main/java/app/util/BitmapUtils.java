/*
 * Decodes image files at reduced resolution and trims them to a requested size.
 * decodeSampledBitmap reads only the file's bounds first and passes them to calculateSampleSize to
 * pick a power-of-two subsample. It then decodes again with that factor and hands the bitmap to
 * cropCenter, which cuts the largest centered region with the requested aspect ratio and scales it
 * down when it is larger than requested.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapUtils {
    /**
     * Doubles the factor while half of each dimension divided by it still reaches the request, so
     * the decoded image stays at least the requested size. Example: 4000x3000 to 1000x750 gives
     * halves 2000x1500; factor 2 passes, 4 passes (1000, 750), 8 fails, so 4 is returned. Any
     * non-positive argument yields 1.
     */
    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return 1;
        }
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static Bitmap cropCenter(Bitmap bmp, int reqWidth, int reqHeight) {
        if (bmp == null || bmp.isRecycled() || reqHeight <= 0 || reqWidth <= 0) {
            return null;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (height <= 0 || width <= 0) {
            return null;
        }
        float requestedRatio = (float) reqWidth / (float) reqHeight;
        float originRatio = (float) width / (float) height;
        Bitmap ret;
        // Example: 1200x800 to 300x300 has ratios 1.5 against 1, so an 800x800 square is cut at
        // x=200 and then scaled to 300x300; a crop not larger than requested keeps its size and is
        // never upscaled.
        if (originRatio > requestedRatio) {
            // bitmap is wider than required, crop horizontally
            int w = Math.min((int) (height * requestedRatio), width);
            int x = (width - w) / 2; // start position of X could be zero
            ret = Bitmap.createBitmap(bmp, x, 0, w, height);
            if (height > reqHeight) {
                ret = Bitmap.createScaledBitmap(ret, reqWidth, reqHeight, true);
            }
        } else {
            int h = Math.min((int) (width / requestedRatio), height);
            int y = (height - h) / 2; // start position of Y could be zero
            ret = Bitmap.createBitmap(bmp, 0, y, width, h);
            if (width > reqWidth) {
                ret = Bitmap.createScaledBitmap(ret, reqWidth, reqHeight, true);
            }
        }
        return ret;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null || path.isEmpty() || reqHeight <= 0 || reqWidth <= 0) {
            return null;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // read out width and height in options
        Bitmap mBitmap  = BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // If the file cannot be read, the bounds stay non-positive, calculateSampleSize falls back
        // to 1, and this second decode returns null.
        mBitmap = BitmapFactory.decodeFile(path, options);

        if (mBitmap == null) {
            return null;
        } else {
            return cropCenter(mBitmap, reqWidth, reqHeight);
        }
    }
}
