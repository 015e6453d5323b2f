/*
 * Checks the splash screen's timed step under Robolectric's virtual clock. After three seconds it
 * opens the menu. Under a German locale, while consent is unknown, it first opens the consent
 * screen and opens the menu once that returns. Back, the home key and destruction each cancel the
 * pending step, and a later resume starts the full wait again. wait advances the main looper's
 * clock, so the delayed step runs without real sleeping.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.camocode.android.ads.gdpr.GdprActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideEeaOpensMenuAfterThreeSeconds() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(splash.imageViewCMLogo.isShown());
        // 2.9 seconds is just short of the delay and 3.1 just past it, which pins the delay
        // between the two.
        wait(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        wait(200);
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void insideEeaWithUnknownConsentPassesThroughConsentScreen() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        wait(3100);
        ShadowActivity.IntentForResult consent = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(GdprActivity.class.getName(), consent.intent.getComponent().getClassName());

        // Clicking the consent screen's first content view sets RESULT_OK; that result is handed
        // to the splash by hand, because the two activities are built separately.
        GdprActivity gdpr = Robolectric.buildActivity(GdprActivity.class, consent.intent).setup().get();
        ((android.view.ViewGroup) gdpr.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gdpr).getResultCode());
        shadowOf(splash).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Consent is now known: the next start goes straight to the menu
        SplashActivity again = Robolectric.setupActivity(SplashActivity.class);
        wait(3100);
        assertEquals(MenuActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backHomeOrDestroyCancelsThePendingStep() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Back cancels the step, so nothing starts even after the full delay.
        splash.onBackPressed();
        wait(3100);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" stands for a press of the home key,
        // which the splash takes as a reason to drop its step.
        controller.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        wait(3100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // The next resume waits the full three seconds again
        controller.pause().resume();
        wait(3100);
        assertEquals(MenuActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // A splash destroyed before then, as on rotation, launches nothing
        ActivityController<SplashActivity> destroyed = Robolectric.buildActivity(SplashActivity.class).setup();
        destroyed.pause().stop().destroy();
        wait(3100);
        assertNull(shadowOf(destroyed.get()).getNextStartedActivity());
    }
}
