package com.jalbeza.app.fireworks_lock_screen.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.jalbeza.app.fireworks_lock_screen.activities.ZipperLockActivity;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;

/**
 * Started by the menu's lock-screen box. While it runs, the lock screen opens each time the screen
 * turns off and lock_screen is on.
 */
public class ApplicationService extends Service {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Preferences.getBoolean(context, "lock_screen", false)) {
                // Closes a lock screen that is still open, so that only the new one shows
                sendBroadcast(new Intent("lock"));
                Intent lockIntent = new Intent(context, ZipperLockActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lockIntent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }
}
