/*
 * Checks the lock screen under Robolectric. It draws its views in an overlay window, animates the
 * cached background frames, and unlocks either on a drag of the zipper down from the pendant or on
 * the stored PIN typed on a keypad image. A forgot-PIN path mails a one-off PIN through a local
 * mail API server. Each test clears Cache and grants the overlay permission before opening, then
 * finds the newest overlay by its background view and taps at fractions of the display size.
 * Teardown pauses the activity and idles, so animations stop between tests.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalbeza.app.fireworks_lock_screen.Cache;
import com.jalbeza.app.fireworks_lock_screen.R;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;

import mailserver.MailApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ZipperLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * open sets controller, overlay, width and height, and the helpers read them, so open must run
     * before view, tap or key.
     */
    private ActivityController<ZipperLockActivity> controller;
    private ViewGroup overlay;
    private int width;
    private int height;

    @Before
    public void grantOverlayAndClearCache() {
        ShadowSettings.setCanDrawOverlays(true);
        // Cache is static and outlives a test; nulling it keeps one test's bitmaps out of the
        // next.
        Cache.sparseArray = null;
        Cache.bitmapZipper = null;
        Cache.bitmapPendant = null;
    }

    @After
    public void stopAnimation() {
        // A finished activity is not paused again; the 300 ms idle lets pending posts run before
        // the next test.
        if (!controller.get().isFinishing()) {
            controller.pause();
        }
        idle(300);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The lock screen's overlay windows, leaving out the activities' own windows
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews());
        // Activity windows have no imageViewBackground, so filtering on it keeps only the lock
        // screen's overlays.
        views.removeIf(view -> view.findViewById(R.id.imageViewBackground) == null);
        return views;
    }

    private ZipperLockActivity open(boolean preview) {
        Intent intent = new Intent(app, ZipperLockActivity.class).putExtra("is_preview", preview);
        controller = Robolectric.buildActivity(ZipperLockActivity.class, intent).setup();
        List<View> views = overlays();
        // The last overlay is taken because an earlier lock screen in the same test may still have
        // its overlay attached.
        overlay = (ViewGroup) views.get(views.size() - 1);
        width = app.getResources().getDisplayMetrics().widthPixels;
        height = app.getResources().getDisplayMetrics().heightPixels;
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private View view(int id) {
        return overlay.findViewById(id);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * fx and fy are fractions of the display width and height: on a 480 x 800 display, tap(0.5f,
     * 0.65f) touches (240, 520).
     */
    private void tap(float fx, float fy) {
        touch(view(R.id.imageViewKeyboard), MotionEvent.ACTION_DOWN, fx * width, fy * height);
        touch(view(R.id.imageViewKeyboard), MotionEvent.ACTION_UP, fx * width, fy * height);
    }

    // Keypad of keyboards 1 to 5: rows of 1-3, 4-6, 7-9 and confirm-0-delete
    private void key(char key) {
        float[] rows = {0.35f, 0.48f, 0.61f, 0.74f};
        float[] columns = {0.27f, 0.5f, 0.72f};
        // 'C' and 'D' are the confirm and delete keys of the bottom row. For a digit, n = key -
        // '1' picks column n % 3 and row n / 3: '5' gives n = 4, so column 0.5f and row 0.48f.
        switch (key) {
            case 'C': tap(columns[0], rows[3]); break;
            case 'D': tap(columns[2], rows[3]); break;
            case '0': tap(columns[1], rows[3]); break;
            default:
                int n = key - '1';
                tap(columns[n % 3], rows[n / 3]);
        }
    }

    /**
     * Each PIN is followed by the confirm key, so typePin("2580") taps 2, 5, 8 and 0, then
     * confirm.
     */
    private void typePin(String pin) {
        for (char c : pin.toCharArray()) {
            key(c);
        }
        key('C');
    }

    private static int backgroundRes(View view) {
        // Returns the resource id that a view's background was created from, or 0 when there is
        // none, so digit slots can be compared with drawable ids.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Reads a private field of ZipperLockActivity by name through reflection, such as its sound
     * pool or its still background bitmap.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = ZipperLockActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private void useKeyboard(String pin) {
        Preferences.putBoolean(app, "zipper_active", false);
        Preferences.putBoolean(app, "keyboard_active", true);
        Preferences.putString(app, "pin_string", pin);
    }

    // Distinct frames the background shows, leaving out the still image that it starts with
    private Set<Object> framesShown(ZipperLockActivity lock) throws ReflectiveOperationException {
        Object still = field(lock, "resultBitmapBackground1");
        Set<Object> frames = new HashSet<>();
        // Samples the background up to 40 times, advancing 50 ms of virtual time and 50 ms of real
        // time each round, and stops once three distinct frame bitmaps are seen; real sleeping
        // gives asynchronous work time while the looper clock drives the animation.
        for (int i = 0; i < 40 && frames.size() < 3; i++) {
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Object drawable = ((android.widget.ImageView) view(R.id.imageViewBackground)).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                frames.add(((BitmapDrawable) drawable).getBitmap());
            }
            frames.remove(still);
            frames.remove(null);
        }
        return frames;
    }

    @Test
    public void showsOverlayAndAnimatesBackgroundFrames() throws ReflectiveOperationException {
        ZipperLockActivity lock = open(false);
        assertTrue(overlay.getChildCount() > 0);
        assertEquals(3, framesShown(lock).size());
        // The lock screen's own window keeps an application type and turns the screen on
        WindowManager.LayoutParams attributes = lock.getWindow().getAttributes();
        assertTrue(attributes.type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void cachedFramesWithAGapAllShow() throws ReflectiveOperationException {
        Cache.sparseArray = new SparseArray<>();
        // Keys 0, 1 and 3 with key 2 missing: all three frames must still show, so a gap in the
        // keys hides no frame.
        for (int key : new int[]{0, 1, 3}) {
            Cache.sparseArray.put(key, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        assertEquals(3, framesShown(open(false)).size());
    }

    @Test
    public void withoutOverlayPermissionAsksAndShowsOnceGranted() {
        // Without the permission, setup adds no overlay and asks for
        // ACTION_MANAGE_OVERLAY_PERMISSION with request code 2342, and a resume alone still adds
        // none.
        ShadowSettings.setCanDrawOverlays(false);
        int before = overlays().size();
        controller = Robolectric.buildActivity(ZipperLockActivity.class).setup();
        assertEquals(before, overlays().size());
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(2342, request.requestCode);
        controller.pause().resume();
        assertEquals(before, overlays().size());

        ShadowSettings.setCanDrawOverlays(true);
        // A result that finds the permission granted adds exactly one overlay; a cancelled request
        // with the permission still missing finishes the activity.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(before + 1, overlays().size());

        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<ZipperLockActivity> refused = Robolectric.buildActivity(ZipperLockActivity.class).setup();
        shadowOf(refused.get()).receiveResult(shadowOf(refused.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.get().isFinishing());
    }

    @Test
    public void zipperDraggedFromPendantDownEightyPercentUnlocks() throws ReflectiveOperationException {
        ZipperLockActivity lock = open(false);
        View zipper = view(R.id.imageViewZipper);
        float x = width / 2f;
        // The drag starts at the horizontal centre, a tenth of the way down; a touch at x = 5 is
        // off the pendant.
        float y = height * 0.1f;
        // Off the pendant nothing moves
        touch(zipper, MotionEvent.ACTION_DOWN, 5, y);
        touch(zipper, MotionEvent.ACTION_UP, 5, y + height * 0.85f);
        assertFalse(lock.isFinishing());
        // A drag that is too short snaps back
        touch(zipper, MotionEvent.ACTION_DOWN, x, y);
        // With sound on, touching the pendant plays sound01; zipperIsSilentWhenSoundIsOff checks
        // that the same touch plays nothing.
        assertTrue(shadowOf((SoundPool) field(lock, "soundPool")).wasResourcePlayed(R.raw.sound01));
        touch(zipper, MotionEvent.ACTION_MOVE, x, y + height * 0.5f);
        // A drag of 0.7 of the height falls short of eight tenths and snaps back; 0.85 passes it
        // and unlocks.
        touch(zipper, MotionEvent.ACTION_UP, x, y + height * 0.7f);
        assertFalse(lock.isFinishing());

        touch(zipper, MotionEvent.ACTION_DOWN, x, y);
        touch(zipper, MotionEvent.ACTION_MOVE, x, y + height * 0.5f);
        touch(zipper, MotionEvent.ACTION_UP, x, y + height * 0.85f);
        assertTrue(lock.isFinishing());
        // Idling 1.1 seconds lets the closing run until the overlay is removed from the window
        // manager.
        idle(1100);
        assertFalse(overlays().contains(overlay));
    }

    @Test
    public void zipperIsSilentWhenSoundIsOff() throws ReflectiveOperationException {
        Preferences.putBoolean(app, "sound", false);
        ZipperLockActivity lock = open(false);
        touch(view(R.id.imageViewZipper), MotionEvent.ACTION_DOWN, width / 2f, height * 0.1f);
        assertFalse(shadowOf((SoundPool) field(lock, "soundPool")).wasResourcePlayed(R.raw.sound01));
    }

    @Test
    public void keypadTypesDigitsThenStarsAndRightPinUnlocks() {
        useKeyboard("2580");
        ZipperLockActivity lock = open(false);
        // A wrong PIN leaves the lock screen open and shows the forgot-PIN link, and the fourth
        // digit slot shows transparent afterwards.
        typePin("1111");
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, view(R.id.forgotPin).getVisibility());
        assertEquals(R.color.transparent, backgroundRes(view(R.id.imageViewDigit04)));

        View digit1 = view(R.id.imageViewDigit01);
        key('2');
        // A typed digit first shows its own image in its slot, and within 600 ms that image
        // becomes a star.
        assertEquals(R.drawable.digit01_02, backgroundRes(digit1));
        idle(600);
        assertEquals(R.drawable.digit01_star, backgroundRes(digit1));
        // A mistyped digit is deleted before the rest follows
        key('7');
        key('D');
        typePin("580");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void keyboardSixHasItsOwnKeypadAndDigits() {
        useKeyboard("4700");
        // keyboard_number 5 with keyboard06 selects the sixth keypad, whose keys lie elsewhere
        // than those of keyboards 1 to 5.
        Preferences.putInteger(app, "keyboard_number", 5);
        Preferences.putInteger(app, "keyboard", R.drawable.keyboard06);
        ZipperLockActivity lock = open(false);
        // Each of these points is a key of keyboard 6 only
        tap(0.38f, 0.42f);
        // Keyboard 6 fills the slots with digit02 images, where keyboards 1 to 5 use digit01; the
        // first tap typed 4.
        assertEquals(R.drawable.digit02_04, backgroundRes(view(R.id.imageViewDigit01)));
        // The remaining taps type 7, 0 and 0 and then confirm, which matches the stored 4700 and
        // unlocks.
        tap(0.38f, 0.53f);
        tap(0.5f, 0.65f);
        tap(0.5f, 0.65f);
        tap(0.3f, 0.65f);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgotPinMailsAOneOffPinThatLetsANewPinBeSet() throws Exception {
        useKeyboard("2580");
        Preferences.putString(app, "reset_email", "owner@example.org");
        int port;
        // Binding port 0 picks a free port, which is closed again so that the mail API server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path outbox = Files.createTempFile("outbox", ".txt");
        // The server appends each mail it receives to the outbox file, which is read back below,
        // and mail_api_url points the lock screen at it.
        MailApiServer.main(new String[]{String.valueOf(port), outbox.toString()});
        Preferences.putString(app, "mail_api_url", "http://127.0.0.1:" + port + "/");
        ZipperLockActivity lock = open(false);

        typePin("1111");
        view(R.id.forgotPin).performClick();
        // Cancel closes the forgot-PIN dialog without sending; send closes it and stores a
        // four-digit one-off PIN as pin_temp.
        overlay.findViewById(R.id.cancelButton).performClick();
        assertNull(overlay.findViewById(R.id.cancelButton));
        view(R.id.forgotPin).performClick();
        overlay.findViewById(R.id.sendButton).performClick();
        assertNull(overlay.findViewById(R.id.sendButton));
        String oneOff = Preferences.getString(app, "pin_temp", "pin");
        assertTrue(oneOff.matches("\\d{4}"));

        String mail = "";
        // Polls the outbox for up to five seconds, because the mail arrives asynchronously.
        for (int i = 0; i < 100 && !mail.contains(oneOff); i++) {
            Thread.sleep(50);
            mail = new String(Files.readAllBytes(outbox), StandardCharsets.UTF_8);
        }
        assertTrue(mail.contains("to: owner@example.org"));
        assertTrue(mail.contains("Temporary pin"));
        assertTrue(mail.contains("<b>" + oneOff + "</b>"));

        // Entering the one-off PIN brings up the set-new-PIN prompt, and a first new PIN brings up
        // the repeat prompt.
        typePin(oneOff);
        assertEquals(View.VISIBLE, view(R.id.setNewPin).getVisibility());
        typePin("4444");
        assertEquals(View.VISIBLE, view(R.id.repeatNewPin).getVisibility());
        // A mismatch starts the new PIN over
        typePin("4445");
        assertEquals(View.VISIBLE, view(R.id.setNewPin).getVisibility());
        typePin("4444");
        typePin("4444");
        // A matching repeat unlocks and stores the new PIN, and pin_temp then reads "pin", the
        // same value the earlier read took as its default.
        assertTrue(lock.isFinishing());
        assertEquals("4444", Preferences.getString(app, "pin_string", ""));
        assertEquals("pin", Preferences.getString(app, "pin_temp", ""));
    }

    @Test
    public void backInPreviewFinishesAndLockBroadcastClosesIt() {
        ZipperLockActivity preview = open(true);
        // In preview, back finishes the lock screen; on a real lock back does nothing, and the
        // "lock" broadcast that ApplicationService sends closes it and removes its overlay.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());

        ZipperLockActivity lock = open(false);
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        app.sendBroadcast(new Intent("lock"));
        idle(1100);
        assertTrue(lock.isFinishing());
        assertFalse(overlays().contains(overlay));
    }
}
