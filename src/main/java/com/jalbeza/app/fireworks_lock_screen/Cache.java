package com.jalbeza.app.fireworks_lock_screen;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Bitmaps built by the menu and reused by the lock screen, so that it shows without decoding
 * them again.
 */
public class Cache {
    public static Bitmap bitmapAlpha;
    public static Bitmap bitmapZipper;
    public static Bitmap bitmapPendant;
    // Background frames by position in the chosen background's typed array
    public static SparseArray<Bitmap> sparseArray;
}
