/*
 * Drives the app from its launch intent under Robolectric and prints every screen it reaches with
 * its non-empty texts and check boxes. start builds and sets up each activity, waits while a
 * progress dialog shows, and then walks its view tree. The loop advances the main looper's clock
 * by three seconds between screens, so delayed launches fire, and then follows the activity that
 * the screen started.
 */
package com.jalbeza.app.fireworks_lock_screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as its launcher would, under Robolectric, and prints each screen it reaches with
 * the texts it shows. Not part of the test suite: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launch);
        // At most four screens are printed: the launched one plus three followed; the loop stops
        // early when a screen starts nothing.
        for (int i = 0; i < 3 && screen != null; i++) {
            // Three seconds of virtual time lets a timed step, such as the splash screen's delayed
            // launch, run before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : start(next);
        }
    }

    private static Activity start(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Lets background work, such as the menu's frame decoding, finish
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name an explicit component; its class is loaded by name so that
            // Robolectric can build it.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // CheckBox is tested before TextView because it is a TextView subclass; empty texts print
        // nothing, and any other view group is walked depth-first.
        if (view instanceof CheckBox) {
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
