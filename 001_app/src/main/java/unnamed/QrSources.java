/*
 * Turns an Android bitmap into a ZXing luminance source that QrDecoder can read.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * Image sources for the QR decoder.
 */
public final class QrSources {
    private QrSources() {
    }

    public static LuminanceSource fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        var pixels = new int[width * height];
        // Copies all ARGB pixels row by row with a stride equal to the width; a 100 by 50 bitmap
        // fills 5000 ints.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }
}
