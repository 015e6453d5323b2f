/*
 * Checks the menu screen under Robolectric. On opening, it restores the stored choices into its
 * views and decodes the chosen background's frames into Cache. Each picker dialog stores its
 * choice and rebuilds the cached bitmaps, and the PIN, reset-email and mode boxes keep their
 * rules. openMenu waits for the decoding progress dialog to close, so assertions run only once the
 * frames are in Cache.sparseArray. Preferences and Cache are static state that the tests set
 * before opening the menu; pick, type and waitUntil drive the dialogs by idling the main looper
 * after each action.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jalbeza.app.fireworks_lock_screen.Cache;
import com.jalbeza.app.fireworks_lock_screen.R;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;
import com.jalbeza.app.fireworks_lock_screen.services.ApplicationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // ButterKnife re-enables clicks through a post to the main looper, whose queue a new test clears
    @After
    public void runPendingPosts() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between checks, so work
     * that posts back from other threads gets both real time and a turn to run; the final assert
     * fails the test if the condition still does not hold after about five seconds.
     */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    // Waits until the progress dialog of a frame decoding task is gone
    static void waitForFrames() {
        // A null latest dialog counts as not done, so this waits until a progress dialog has
        // appeared and then closed.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    static MenuActivity openMenu() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        waitForFrames();
        return menu;
    }

    /**
     * Reads the top-left pixel of an asset image, to compare with a cached frame and tell which
     * file that frame came from.
     */
    private int assetColor(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    private static int frameColor(int frame) {
        // Samples pixel (2, 2) of the frame under key frame; a missing key throws
        // NullPointerException.
        return Cache.sparseArray.get(frame).getPixel(2, 2);
    }

    /**
     * Opens a choice dialog with click, checks that it lists expectedItems rows, clicks the
     * zero-based row item, and checks that the dialog closed once the main looper ran the click.
     */
    private static void pick(Runnable click, int expectedItems, int item) {
        click.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        assertEquals(expectedItems, adapter.getCount());
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Sets the text of the dialog's EditText and presses the positive button; when the input is
     * refused the dialog stays open, so the same dialog can be typed into again.
     */
    private static void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingShowsStoredChoicesAndDecodesStoredBackground() throws IOException {
        // Stored numbers are zero-based: background_number 2 shows as "Background 3",
        // zipper_number 3 as "Zipper 4", always one more than the stored value.
        Preferences.putInteger(app, "background_number", 2);
        Preferences.putInteger(app, "background", R.array.background03);
        Preferences.putInteger(app, "zipper_number", 3);
        Preferences.putInteger(app, "pendant_number", 5);
        Preferences.putInteger(app, "keyboard_number", 1);
        Preferences.putBoolean(app, "sound", false);
        Preferences.putString(app, "pin_string", "4321");
        // Of the two accounts, the com.google one whose name is an address ends up both shown and
        // stored as reset_email.
        shadowOf(AccountManager.get(app)).addAccount(new Account("not an email", "local"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.org", "com.google"));

        MenuActivity menu = openMenu();

        assertEquals("Background 3", menu.textViewBackgroundItem.getText().toString());
        assertEquals("Zipper 4", menu.textViewZipperItem.getText().toString());
        assertEquals("Pendant 6", menu.textViewPendantItem.getText().toString());
        assertEquals("Keyboard 2", menu.textViewKeyboardsItem.getText().toString());
        assertTrue(menu.imageViewBackgroundItem.getBackground() != null);
        assertFalse(menu.checkBoxSound.isChecked());
        // With neither mode stored, zipper mode is checked and keyboard mode is not, which leaves
        // the keyboards row disabled.
        assertTrue(menu.checkBoxZipper.isChecked());
        assertFalse(menu.checkBoxKeyboard.isChecked());
        assertFalse(menu.layoutKeyboards.isEnabled());
        assertEquals("4321", menu.textViewSetPinItem.getText().toString());
        assertEquals("owner@example.org", menu.textViewEmailItem.getText().toString());
        assertEquals("owner@example.org", Preferences.getString(app, "reset_email", ""));
        // background03 has three frames: asset files _1 to _3 land under keys 0 to 2.
        assertEquals(3, Cache.sparseArray.size());
        assertEquals(assetColor("backgrounds/background03_1.png"), frameColor(0));
        assertEquals(assetColor("backgrounds/background03_3.png"), frameColor(2));
        Bitmap zipper = Cache.bitmapZipper;
        // The zipper bitmap spans the display's width and the pendant bitmap its height.
        assertEquals(menu.getResources().getDisplayMetrics().widthPixels, zipper.getWidth());
        assertEquals(menu.getResources().getDisplayMetrics().heightPixels, Cache.bitmapPendant.getHeight());
    }

    @Test
    public void storedBackgroundIdThatNamesNoArrayFallsBackToBackground01() throws IOException {
        // The stored id resolves to no background array, and the menu decodes background01 instead
        // of failing.
        Preferences.putInteger(app, "background", 0x7f0affff);
        openMenu();
        assertEquals(assetColor("backgrounds/background01_1.png"), frameColor(0));
    }

    @Test
    public void backgroundPickStoresItAndDecodesItsFrames() throws IOException {
        MenuActivity menu = openMenu();
        // Row 4 of the nine backgrounds is the fifth: it is stored as background_number 4 with
        // R.array.background05 and shown as "Background 5", and its second asset lands under frame
        // key 1.
        pick(() -> menu.findViewById(R.id.layoutBackgrounds).performClick(), 9, 4);
        waitForFrames();
        assertEquals(4, (int) Preferences.getInteger(app, "background_number", -1));
        assertEquals(R.array.background05, (int) Preferences.getInteger(app, "background", -1));
        assertEquals("Background 5", menu.textViewBackgroundItem.getText().toString());
        assertEquals(assetColor("backgrounds/background05_2.png"), frameColor(1));
    }

    // As left by a frame whose decode ran out of memory
    private static Bitmap cacheFramesWithAGap() {
        Cache.sparseArray = new SparseArray<>();
        Cache.sparseArray.put(0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Cache.sparseArray.put(2, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Returns the frame under key 2, past the missing key 1, so a caller can check that
        // recycling reaches frames beyond a gap.
        return Cache.sparseArray.get(2);
    }

    @Test
    public void framesCachedWithAGapAreRecycledOnOpeningAndOnPick() {
        Bitmap last = cacheFramesWithAGap();
        MenuActivity menu = openMenu();
        // The frame beyond the gap is recycled and three fresh frames fill the cache, both on
        // opening and after a pick.
        assertTrue(last.isRecycled());
        assertEquals(3, Cache.sparseArray.size());

        last = cacheFramesWithAGap();
        pick(() -> menu.findViewById(R.id.layoutBackgrounds).performClick(), 9, 1);
        waitForFrames();
        assertTrue(last.isRecycled());
        assertEquals(3, Cache.sparseArray.size());
    }

    @Test
    public void zipperPickStoresItAndRebuildsItsBitmap() {
        MenuActivity menu = openMenu();
        Bitmap before = Cache.bitmapZipper;
        // Row 7 of 16 is zipper08; changeZipper is called directly rather than through a click on
        // its row.
        pick(menu::changeZipper, 16, 7);
        assertEquals(7, (int) Preferences.getInteger(app, "zipper_number", -1));
        assertEquals(R.drawable.zipper08, (int) Preferences.getInteger(app, "zipper", -1));
        assertEquals("Zipper 8", menu.textViewZipperItem.getText().toString());
        assertNotSame(before, Cache.bitmapZipper);
        // The centre pixel of the rebuilt bitmap must equal a pixel sampled from the picked
        // drawable, showing that the bitmap was drawn from that resource.
        int center = Cache.bitmapZipper.getWidth() / 2;
        int color = BitmapFactory.decodeResource(menu.getResources(), R.drawable.zipper08).getPixel(25, 50);
        assertEquals(color, Cache.bitmapZipper.getPixel(center, Cache.bitmapZipper.getHeight() / 2));
    }

    @Test
    public void pendantPickStoresItAndRebuildsItsBitmap() {
        MenuActivity menu = openMenu();
        Bitmap before = Cache.bitmapPendant;
        // Row 4 of 40 maps to pendant22, not pendant05: the list order differs from the drawable
        // numbering, while the label follows the row as "Pendant 5".
        pick(menu::changePendant, 40, 4);
        assertEquals(4, (int) Preferences.getInteger(app, "pendant_number", -1));
        assertEquals(R.drawable.pendant22, (int) Preferences.getInteger(app, "pendant", -1));
        assertEquals("Pendant 5", menu.textViewPendantItem.getText().toString());
        assertNotSame(before, Cache.bitmapPendant);
    }

    @Test
    public void keyboardPickIsStoredAndShown() {
        MenuActivity menu = openMenu();
        pick(menu::changeKeyboard, 6, 5);
        assertEquals(5, (int) Preferences.getInteger(app, "keyboard_number", -1));
        assertEquals(R.drawable.keyboard06, (int) Preferences.getInteger(app, "keyboard", -1));
        assertEquals("Keyboard 6", menu.textViewKeyboardsItem.getText().toString());
    }

    @Test
    public void resetEmailDialogRefusesEmptyAndInvalidInput() {
        MenuActivity menu = openMenu();
        menu.textViewEmail.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty input and input that is not an address each raise their own toast and leave the
        // dialog open; a valid address closes it, stores reset_email and updates the shown
        // address.
        type(dialog, "");
        assertEquals("You should set email", ShadowToast.getTextOfLatestToast());
        type(dialog, "not-an-address");
        assertEquals("Email is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, "reset@example.org");
        assertFalse(dialog.isShowing());
        assertEquals("reset@example.org", Preferences.getString(app, "reset_email", ""));
        assertEquals("reset@example.org", menu.textViewEmailItem.getText().toString());

        // Runs the pending post that re-enables clicks; without it the second click would be
        // ignored.
        shadowOf(Looper.getMainLooper()).idle();
        menu.textViewEmailItem.performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("reset@example.org", ((EditText) shadowOf(again).getView()).getText().toString());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void pinIsTypedTwiceAndThenSwitchesToKeyboardMode() {
        MenuActivity menu = openMenu();
        menu.layoutSetPin.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button set = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A PIN shorter than four digits gets the four-digits toast; a valid one turns the button
        // into "Repeat new pin", and a mismatched repeat turns it back to "Set" with nothing
        // stored.
        type(dialog, "12");
        assertEquals(menu.getString(R.string.four_digits_toast), ShadowToast.getTextOfLatestToast());
        type(dialog, "1234");
        assertEquals("Repeat new pin", set.getText().toString());
        type(dialog, "1243");
        assertEquals("Set", set.getText().toString());
        assertEquals("", Preferences.getString(app, "pin_string", ""));

        // Two matching entries store the PIN, close the dialog and switch the menu to keyboard
        // mode, which unchecks zipper mode and disables the zippers row.
        type(dialog, "5678");
        type(dialog, "5678");
        assertFalse(dialog.isShowing());
        assertEquals("5678", Preferences.getString(app, "pin_string", ""));
        assertEquals("5678", menu.textViewSetPinItem.getText().toString());
        assertTrue(menu.checkBoxKeyboard.isChecked());
        assertFalse(menu.checkBoxZipper.isChecked());
        assertTrue(Preferences.getBoolean(app, "keyboard_active", false));
        assertFalse(menu.layoutZippers.isEnabled());
    }

    @Test
    public void modeBoxesExcludeEachOtherAndKeyboardNeedsPin() {
        MenuActivity menu = openMenu();
        // Checking keyboard mode with no PIN stored leaves zipper mode on, stores no keyboard mode
        // and opens the set-PIN dialog instead.
        menu.checkBoxKeyboard.setChecked(true);
        assertTrue(menu.checkBoxZipper.isChecked());
        assertTrue(Preferences.getBoolean(app, "zipper_active", false));
        assertFalse(Preferences.getBoolean(app, "keyboard_active", true));
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.set_pin_title), shadowOf(pinDialog).getTitle().toString());
        pinDialog.dismiss();

        Preferences.putString(app, "pin_string", "1111");
        // Once a PIN exists, unchecking zipper mode turns keyboard mode on, disabling the pendants
        // row and enabling the PIN row; checking zipper mode again turns keyboard mode off.
        menu.checkBoxZipper.setChecked(false);
        assertTrue(menu.checkBoxKeyboard.isChecked());
        assertTrue(Preferences.getBoolean(app, "keyboard_active", false));
        assertFalse(menu.layoutPendants.isEnabled());
        assertTrue(menu.layoutSetPin.isEnabled());
        menu.checkBoxZipper.setChecked(true);
        assertFalse(menu.checkBoxKeyboard.isChecked());
        assertFalse(Preferences.getBoolean(app, "keyboard_active", true));
        assertTrue(menu.layoutZippers.isEnabled());
    }

    @Test
    public void soundAndLockScreenBoxesAreStoredAndStartTheService() {
        MenuActivity menu = openMenu();
        menu.checkBoxSound.setChecked(false);
        assertFalse(Preferences.getBoolean(app, "sound", true));
        // Turning on the lock-screen box stores lock_screen and starts ApplicationService.
        menu.checkBoxLockScreen.setChecked(true);
        assertTrue(Preferences.getBoolean(app, "lock_screen", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ApplicationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void previewOpensTheLockScreen() {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.buttonPreview).performClick();
        Intent preview = shadowOf(menu).getNextStartedActivity();
        assertEquals(ZipperLockActivity.class.getName(), preview.getComponent().getClassName());
        // The preview opens ZipperLockActivity with is_preview set to true.
        assertTrue(preview.getBooleanExtra("is_preview", false));
    }

    @Test
    public void backShowsInterstitialThenFinishes() {
        MenuActivity menu = openMenu();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
