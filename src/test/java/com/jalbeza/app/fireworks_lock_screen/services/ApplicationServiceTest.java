/*
 * Checks, under Robolectric, how ApplicationService reacts to screen-off broadcasts: with the
 * "lock_screen" preference true it must send a "lock" broadcast and start ZipperLockActivity in a
 * new task, and with the preference false, or once the service is destroyed, it must start
 * nothing.
 */
package com.jalbeza.app.fireworks_lock_screen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalbeza.app.fireworks_lock_screen.activities.ZipperLockActivity;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receivers
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffClosesOpenLockScreenAndOpensANewOneWhileLockScreenIsOn() {
        // The controller is kept so the service can be destroyed later in the test.
        ServiceController<ApplicationService> service = Robolectric.buildService(ApplicationService.class).create().startCommand(0, 1);
        Preferences.putBoolean(app, "lock_screen", true);
        screenOff();
        // The shadow records every broadcast sent so far, including the screen-off one, so only
        // the action is matched.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "lock".equals(intent.getAction())));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(ZipperLockActivity.class.getName(), lock.getComponent().getClassName());
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Preferences.putBoolean(app, "lock_screen", false);
        screenOff();
        // Each getNextStartedActivity call takes the next queued start, so null means nothing new
        // was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Preferences.putBoolean(app, "lock_screen", true);
        // The preference is true again, so the null below can come only from the destroyed
        // service.
        service.destroy();
        screenOff();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
