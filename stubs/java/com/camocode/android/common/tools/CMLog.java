// Stand-in for the maker's CMLog, which can't be had: it only keeps whether logging is on.
package com.camocode.android.common.tools;

public class CMLog {
    private static boolean loggerEnabled = true;

    public static void setLoggerEnabled(boolean enabled) {
        loggerEnabled = enabled;
    }
}
