// Stand-in for the maker's BitmapTools, which can't be had. It decodes asset images for real and
// keeps no cache, so it never hands back a bitmap that has been recycled.
package com.camocode.android.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {

    public static Bitmap getBitmapFromAssetNoCache(Context context, String name) {
        return decode(context, name, null);
    }

    // Decodes at the largest power-of-two reduction that still covers width x height
    public static Bitmap getBitmapFromAsset(Context context, String name, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(context, name, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        return decode(context, name, options);
    }

    private static Bitmap decode(Context context, String name, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
