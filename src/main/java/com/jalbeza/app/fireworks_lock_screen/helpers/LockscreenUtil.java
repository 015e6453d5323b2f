package com.jalbeza.app.fireworks_lock_screen.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * Facts about the device's own lock screen and keys that decide how the lock screen's window is
 * laid out.
 */
public class LockscreenUtil {
    private static LockscreenUtil instance;
    private final KeyguardManager keyguardManager;

    private LockscreenUtil(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static synchronized LockscreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LockscreenUtil(context.getApplicationContext());
        }
        return instance;
    }

    // True when the system lock screen is a plain one, protected by no PIN, pattern or password
    public boolean isStandardKeyguardState() {
        return !keyguardManager.isKeyguardSecure();
    }

    // True when back and menu are soft keys drawn on the screen, not hardware keys
    public boolean isSoftKeyAvail(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}
