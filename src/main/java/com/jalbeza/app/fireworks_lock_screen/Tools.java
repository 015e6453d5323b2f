package com.jalbeza.app.fireworks_lock_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Tools {

    /**
     * Decodes a drawable, scales it to width x height and returns a mutable copy in the given
     * config.
     */
    public static Bitmap getMutableBitmapFromDrawable(Context context, int width, int height, int resId, Bitmap.Config config) {
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        Bitmap mutable = scaled.copy(config, true);
        if (scaled != decoded) {
            scaled.recycle();
        }
        decoded.recycle();
        return mutable;
    }
}
