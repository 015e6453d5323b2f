// Stand-in for the maker's CMTools, which can't be had: it only keeps the application context.
package com.camocode.android.common.tools;

import android.content.Context;

public class CMTools {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
