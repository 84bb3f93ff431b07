// Stand-in for the face SDK's image helpers: bitmap alignment and BGR24 conversion.
package com.arcsoft.face.util;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Crops the width to a multiple of 4 and the height to a multiple of 2 (top-left kept). Returns
     * the bitmap itself when already aligned, null when nothing would be left.
     */
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == 0 || height == 0) return null;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    /** Pixels row by row, three bytes each: blue, green, red. */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr;
    }
}
