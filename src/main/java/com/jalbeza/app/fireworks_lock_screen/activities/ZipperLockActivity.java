/*
 * Shows a full-screen lock overlay that the user opens either by dragging a zipper pull down the
 * screen or by typing a four-digit PIN on a drawn keypad. Startup runs from onCreate through the
 * overlay-permission check to show(), which adds the overlay, loads background frames and calls
 * init() to build the chosen mode. A single-thread executor loops over the background frames and
 * hands each one to the UI thread, which composes it with the zipper layers from the shared offset
 * marginFromTop that the touch listener updates. PIN input, confirmation, the emailed one-off PIN
 * and the two-step new-PIN entry share the digit, pinString and reset fields.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.camocode.android.ads.ActionAdListener;
import com.camocode.android.ads.nativeads.NativeAdsListener;
import com.camocode.android.common.tools.BitmapTools;
import com.jalbeza.app.fireworks_lock_screen.Cache;
import com.jalbeza.app.fireworks_lock_screen.R;
import com.jalbeza.app.fireworks_lock_screen.Tools;
import com.jalbeza.app.fireworks_lock_screen.helpers.LockscreenUtil;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;
import com.jalbeza.app.fireworks_lock_screen.mail.MailService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Unlocking always goes through clearView() and then finish(), directly or after an interstitial
 * when the screen was opened as a preview.
 */
public class ZipperLockActivity extends BaseActivity {

    /**
     * Mode constants chosen in init() from the zipper_active and keyboard_active preferences;
     * zipper is also the default when neither is set.
     */
    private static final int MODE_ZIPPER = 0;
    private static final int MODE_KEYBOARD = 1;
    private boolean accountMatch = false;
    private Bitmap bitmapAlpha, bitmapZipper, bitmapPendant, bitmapBackground, bitmapKeyboard;
    private int backgroundResoruce;
    private boolean isShowedDialog = false;
    private boolean isTouched = false, isPreview = false;
    /**
     * Count of PIN digits entered so far (0 to 4); it selects which digit slot the next key fills
     * and which one a delete clears.
     */
    private int digit = 0;
    private int currentFrame;
    /**
     * pinString collects the typed digits and is compared on confirm; pin holds the stored PIN
     * reloaded by resetPinTry().
     */
    private String pinString = "", pin;
    /**
     * isReset is true once the emailed one-off PIN was accepted, and isRepeat marks the second
     * entry of the new PIN during that reset.
     */
    private boolean showPinReset = false, isReset = false, isRepeat = false;
    /**
     * tempPinString keeps the first entry of a new PIN so the repeated entry can be compared with
     * it.
     */
    private String tempPinString = "", typedNewPin, pinTemp;
    private String lcdPin = "";
    /**
     * The literal "pin" marks that no one-off PIN is pending; keypad input holds only digits, so
     * it can never match this marker.
     */
    private String pinStringTemp = "pin";
    private RelativeLayout windowManagerLayout;
    private ImageView imageViewTouch, imageViewDebug, imageViewPendant, imageViewBackground,
            imageViewZipper, imageViewKeyboard, keyboardSetNewPin, keyboardRepeatNewPin;
    private ImageView imageViewDigit01, imageViewDigit02, imageViewDigit03, imageViewDigit04;
    private RelativeLayout dialog, passwordResetLayout;
    private ImageView forgotPin;
    private LinearLayout layoutScreenPin;
    private RelativeLayout.LayoutParams relativeParams;
    /**
     * Set when show() runs; nothing in this class reads it afterwards.
     */
    private Long startTimeStamp;

    /**
     * marginFromTop is the vertical offset at which the zipper, pendant and mask are drawn; at
     * rest it equals -marginPendant and a drag adds the finger's downward travel.
     */
    private int startX, startY, marginFromTop, marginPendant, mMode = MODE_ZIPPER, screenWidth, screenHeight;
    private int zipperResource, pendantResource, keyboardResource, keyboardNumber;
    int currentPinDigit, badPinCounter;
    private Context mContext;
    /**
     * Screen-sized bitmaps that the canvases below draw into and that the image views display;
     * resultBitmapPendant also serves as the hit-test map for the zipper pull.
     */
    private Bitmap resultBitmapZipper, resultBitmapPendant, resultBitmapBackground1, resultBitmapBackground2, resultBitmapKeyboard;
    /**
     * canvas draws into resultBitmapZipper, canvasPendant into resultBitmapPendant and
     * canvasBackground into resultBitmapBackground1.
     */
    private Canvas canvas, canvasPendant, canvasBackground;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowManagerParams;
    private boolean dialogIsShowing = false;
    private List<String> listBackgroundBitmapAssets = new ArrayList<>();
    /**
     * Background animation frames keyed by their position in the asset list; show() replaces this
     * with Cache.sparseArray or with freshly loaded frames.
     */
    private SparseArray<Bitmap> sparseArrayBitmaps = new SparseArray<>();
    /**
     * Loop condition of the background animation: onPause clears it to end the loop and onResume
     * sets it again before resubmitting the loop.
     */
    private boolean isActiveActivity = true;
    private boolean isNeedToAnimateBackgroundInThread = true;
    private Paint mPaint, mPaintBackground;
    private Thread threadAnimatedBackground;
    private ThreadPoolExecutor threadPoolExecutor;
    private int temp = 0;
    /**
     * mRect is the source rectangle of one background frame and mRectF the screen rectangle it is
     * scaled into.
     */
    private Rect mRect;
    private RectF mRectF;
    private SoundPool soundPool;
    private int mCurrentLoadedSound, keyPressSound;
    private boolean isSound;
    private boolean isZipper;
    private NativeAdsListener nativeAdsListener;

    /**
     * Receives broadcasts with the action "lock", registered in onCreate and unregistered in
     * onDestroy; it schedules overlay removal and closes the activity.
     */
    private final BroadcastReceiver lock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearView();
            finish();
        }
    };

    /**
     * On Android M and later the overlay window needs the draw-over-apps permission; without it
     * the system settings page is opened and onActivityResult picks up request code 2342 to either
     * call show() or finish. Older versions call show() at once.
     */
    private void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2342);
            } else {
                show();
            }
        } else {
            show();
        }
    }

    /**
     * Reads a string-array resource of asset paths, one per background frame. If the given id is
     * not found, it falls back to the background01 array; the clear() drops anything gathered
     * before the failure so the two lists are never mixed.
     */
    private List<String> getFramesListAssets(int res) {
        List<String> frames = new ArrayList<>();
        try {
            TypedArray typedArray = getResources().obtainTypedArray(res);
            for (int j = 0; j < typedArray.length(); j++)
                frames.add(typedArray.getString(j));
            typedArray.recycle();
        } catch (Resources.NotFoundException e) {
            TypedArray tempTypedArray = getResources().obtainTypedArray(R.array.background01);
            frames.clear();
            for (int j = 0; j < tempTypedArray.length(); j++)
                frames.add(tempTypedArray.getString(j));
            tempTypedArray.recycle();
        }
        return frames;
    }

    // Maps the touch position to a keypad key: digits, -1 for confirm, -2 for delete
    private View.OnTouchListener getKeyboard6OnTouchListener() {
        return new View.OnTouchListener() {
            int x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN picks a key, so one tap produces one key press; move and up
                // events fall through and are consumed without effect.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    // The first row and the first column use a strict lower bound while the other
                    // rows and columns start inclusively, so a touch exactly on a bounding pixel
                    // may be ignored.
                    if (y > (int) (screenHeight * 0.3) && y < (int) (screenHeight * 0.4)) {
                        if (x > (int) (screenWidth * 0.24) && x < (int) (screenWidth * 0.4)) {
                            updateScreen(1);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(2);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.6) && x < (int) (screenWidth * 0.76)) {
                            updateScreen(3);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.41) && y < (int) (screenHeight * 0.51)) {
                        if (x > (int) (screenWidth * 0.24) && x < (int) (screenWidth * 0.4)) {
                            updateScreen(4);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(5);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.6) && x < (int) (screenWidth * 0.76)) {
                            updateScreen(6);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.52) && y < (int) (screenHeight * 0.62)) {
                        if (x > (int) (screenWidth * 0.24) && x < (int) (screenWidth * 0.4)) {
                            updateScreen(7);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(8);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.6) && x < (int) (screenWidth * 0.76)) {
                            updateScreen(9);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.63) && y < (int) (screenHeight * 0.73)) {
                        if (x > (int) (screenWidth * 0.24) && x < (int) (screenWidth * 0.40)) {
                            updateScreen(-1);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(0);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.6) && x < (int) (screenWidth * 0.76)) {
                            updateScreen(-2);
                            return true;
                        }
                    }
                }
                // Returning true for every event, including touches in the gaps between keys,
                // keeps the whole gesture on the keypad view.
                return true;
            }
        };
    }

    /**
     * Same mapping as the six-layout listener but with the geometry of the other keypad images:
     * rows at 30-40%, 43-53%, 56-66% and 69-79% of the height, columns at 20-35%, 42-58% and
     * 65-80% of the width. Bottom row left is confirm (-1), middle is 0 and right is delete (-2).
     */
    private View.OnTouchListener getKeyboardOnTouchListener() {
        return new View.OnTouchListener() {
            int x, y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    // With a 1920-pixel height the first row spans y 577 to 767 and the second
                    // starts at 825, so a touch at y 800 lies in the gap and is ignored.
                    if (y > (int) (screenHeight * 0.3) && y < (int) (screenHeight * 0.4)) {
                        if (x > (int) (screenWidth * 0.20) && x < (int) (screenWidth * 0.35)) {
                            updateScreen(1);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(2);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.65) && x < (int) (screenWidth * 0.80)) {
                            updateScreen(3);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.43) && y < (int) (screenHeight * 0.53)) {
                        if (x > (int) (screenWidth * 0.20) && x < (int) (screenWidth * 0.35)) {
                            updateScreen(4);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(5);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.65) && x < (int) (screenWidth * 0.80)) {
                            updateScreen(6);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.56) && y < (int) (screenHeight * 0.66)) {
                        if (x > (int) (screenWidth * 0.20) && x < (int) (screenWidth * 0.35)) {
                            updateScreen(7);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(8);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.65) && x < (int) (screenWidth * 0.80)) {
                            updateScreen(9);
                            return true;
                        }
                    }
                    if (y >= (int) (screenHeight * 0.69) && y < (int) (screenHeight * 0.79)) {
                        if (x > (int) (screenWidth * 0.20) && x < (int) (screenWidth * 0.35)) {
                            updateScreen(-1);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.42) && x < (int) (screenWidth * 0.58)) {
                            updateScreen(0);
                            return true;
                        } else if (x >= (int) (screenWidth * 0.65) && x < (int) (screenWidth * 0.80)) {
                            updateScreen(-2);
                            return true;
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Drives the zipper gesture: a press must land on an opaque pixel of the drawn pendant, a drag
     * moves the shared marginFromTop that the animation loop redraws from, and release either
     * unlocks or snaps the zipper back.
     */
    private View.OnTouchListener getZipperOnTouchListener() {
        return new View.OnTouchListener() {
            int x, y;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Coordinates are relative to the zipper view, which fills the overlay, so they
                // match pixel positions in the screen-sized resultBitmapPendant.
                x = (int) event.getX();
                y = (int) event.getY();
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = x;
                            startY = y;
                            // The bounds check keeps getPixel from being called outside the
                            // bitmap; a press outside it leaves isTouched at false, the value set
                            // on the previous release.
                            if (y < resultBitmapPendant.getHeight() && x < resultBitmapPendant.getWidth()) {
                                // A transparent pixel means the press missed the pull, so the drag
                                // is ignored and the zipper stays closed.
                                isTouched = resultBitmapPendant.getPixel(x, y) != Color.TRANSPARENT;
                            }
                            if (isSound && isTouched) {
                                // Loop count -1 repeats the zipper sound until autoPause on
                                // release stops it; the rate of 0.99 plays it slightly slower than
                                // normal.
                                soundPool.play(mCurrentLoadedSound, 1.0f, 1.0f, 0, -1, 0.99f);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            soundPool.autoPause();
                            // Unlocking needs a downward travel of at least 80% of the screen
                            // height from the press point; on a 1920-pixel screen a drag from y
                            // 100 must end at y 1636 or lower.
                            if (y - startY >= screenHeight * 0.8 && isTouched) {
                                // Image references are cleared and the views hidden before the
                                // delayed overlay removal so nothing is left on screen during that
                                // second.
                                imageViewBackground.setImageBitmap(null);
                                imageViewBackground.setVisibility(View.INVISIBLE);
                                imageViewPendant.setImageBitmap(null);
                                imageViewPendant.setVisibility(View.INVISIBLE);
                                imageViewZipper.setImageBitmap(null);
                                imageViewZipper.setVisibility(View.INVISIBLE);
                                clearView();
                                if (isPreview) {
                                    // In preview this local layout hides the field of the same
                                    // name; a black full-screen child covers the overlay while the
                                    // interstitial is shown, and the activity finishes only when
                                    // the ad's listener calls startAction.
                                    final RelativeLayout windowManagerLayout = new RelativeLayout(ZipperLockActivity.this);
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.MATCH_PARENT
                                    );
                                    windowManagerLayout.setLayoutParams(layoutParams);
                                    windowManagerLayout.setBackgroundColor(Color.BLACK);
                                    ZipperLockActivity.this.windowManagerLayout.addView(windowManagerLayout, windowManagerParams);
                                    adsManager.showInterstitial(ZipperLockActivity.this, new ActionAdListener() {
                                        @Override
                                        public void startAction() {
                                            finish();
                                        }
                                    });
                                } else {
                                    finish();
                                }
                            } else {
                                // A release that does not unlock puts the zipper and pendant back
                                // at their resting offset and republishes both bitmaps so the pull
                                // jumps back to the top.
                                marginFromTop = -marginPendant;
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                canvas.drawBitmap(bitmapZipper, 0, marginFromTop, mPaint);
                                canvasPendant.drawBitmap(bitmapPendant, 0, marginFromTop, mPaint);
                                imageViewZipper.setImageBitmap(resultBitmapZipper);
                                imageViewPendant.setImageBitmap(resultBitmapPendant);
                            }
                            isTouched = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isTouched) {
                                isNeedToAnimateBackgroundInThread = false;
                                // Only the offset changes here; the animation loop draws from it
                                // on its next frame. With marginPendant 422, a drag of 300 pixels
                                // gives an offset of -122.
                                marginFromTop = y - startY - marginPendant;
                                isNeedToAnimateBackgroundInThread = true;
                            }
                            break;
                    }
                } catch (NullPointerException e) {
                }
                return true;
            }
        };
    }

    /**
     * Builds the drawing state for the selected mode and hands view updates to the UI thread. It
     * needs screenWidth, screenHeight, the looked-up views and the background frames, so show()
     * calls it only after setting all of them.
     */
    private void init() {
        Bundle args = getIntent().getExtras();
        // The is_preview extra marks a preview launch; previews end with an interstitial instead
        // of finishing directly.
        if (args != null) {
            if (args.containsKey("is_preview")) {
                isPreview = args.getBoolean("is_preview");
            }
        } else {
            isPreview = false;
        }
        // zipper_active defaults to true, so the keypad is chosen only when zipper_active is false
        // and keyboard_active is true; if both are false mMode keeps its initial MODE_ZIPPER.
        if (Preferences.getBoolean(mContext, "zipper_active", true)) {
            mMode = MODE_ZIPPER;
        } else if (Preferences.getBoolean(mContext, "keyboard_active", false)) {
            mMode = MODE_KEYBOARD;
        }
        isSound = Preferences.getBoolean(mContext, "sound", true);
        // One stream at most: starting the key-press sound takes over the single stream used by
        // the looping zipper sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mCurrentLoadedSound = soundPool.load(mContext, R.raw.sound01, 0);
        keyPressSound = soundPool.load(mContext, R.raw.key_press, 0);
        mPaint = new Paint();
        switch (mMode) {
            case MODE_KEYBOARD:
                isZipper = false;
                keyboardResource = Preferences.getInteger(mContext, "keyboard", R.drawable.keyboard01);
                try {
                    // OutOfMemoryError while loading is ignored, which leaves bitmapKeyboard or
                    // bitmapBackground null; the null check below then skips drawing the first
                    // frame.
                    bitmapKeyboard = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, keyboardResource, Bitmap.Config.ARGB_8888);
                    bitmapBackground = sparseArrayBitmaps.get(0);
                } catch (OutOfMemoryError ignored) {
                }
                resultBitmapBackground1 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                canvasBackground = new Canvas(resultBitmapBackground1);
                if (bitmapBackground != null) {
                    // The first background frame is scaled from its own size to the full screen;
                    // mPaintBackground has not been created on this path.
                    canvasBackground.drawBitmap(bitmapBackground,
                            new Rect(0, 0, bitmapBackground.getWidth(), bitmapBackground.getHeight()),
                            new RectF(0, 0, screenWidth, screenHeight),
                            mPaintBackground);
                }
                keyboardNumber = Preferences.getInteger(mContext, "keyboard_number", 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageViewPendant.setVisibility(View.GONE);
                        imageViewZipper.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        // Keyboard number 5 uses the six-layout keypad: the PIN display sits
                        // between 25% and 29% of the height and its touch bands differ. Other
                        // keyboards place the display between 17.5% and 25% and use the default
                        // bands. Both keep a 30% side margin.
                        if (keyboardNumber == 5) {
                            layoutParams.setMargins(
                                    (int) (screenWidth * 0.3),
                                    (int) (screenHeight * 0.25),
                                    (int) (screenWidth * 0.3),
                                    (int) (screenHeight * 0.71));
                            layoutScreenPin.setLayoutParams(layoutParams);
                            imageViewKeyboard.setOnTouchListener(getKeyboard6OnTouchListener());
                        } else {
                            layoutParams.setMargins(
                                    (int) (screenWidth * 0.3),
                                    (int) (screenHeight * 0.175),
                                    (int) (screenWidth * 0.3),
                                    (int) (screenHeight * 0.75));
                            layoutScreenPin.setLayoutParams(layoutParams);
                            imageViewKeyboard.setOnTouchListener(getKeyboardOnTouchListener());
                        }
                        imageViewBackground.setImageBitmap(resultBitmapBackground1);
                        imageViewKeyboard.setImageBitmap(bitmapKeyboard);
                    }
                });
                break;
            case MODE_ZIPPER:
                isZipper = true;
                try {
                    // Bitmaps already held by Cache are reused; only missing ones are loaded from
                    // the mask and the zipper and pendant drawables chosen in preferences.
                    if (Cache.bitmapAlpha != null) {
                        bitmapAlpha = Cache.bitmapAlpha;
                    } else {
                        bitmapAlpha = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, R.drawable.mask, Bitmap.Config.ARGB_8888);
                    }
                    if (Cache.bitmapZipper != null) {
                        bitmapZipper = Cache.bitmapZipper;
                    } else {
                        zipperResource = Preferences.getInteger(mContext, "zipper", R.drawable.zipper01);
                        bitmapZipper = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, zipperResource, Bitmap.Config.ARGB_8888);
                    }
                    if (Cache.bitmapPendant != null) {
                        bitmapPendant = Cache.bitmapPendant;
                    } else {
                        pendantResource = Preferences.getInteger(mContext, "pendant", R.drawable.pendant01);
                        bitmapPendant = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, pendantResource, Bitmap.Config.ARGB_8888);
                    }
                    bitmapBackground = sparseArrayBitmaps.get(0);
                } catch (OutOfMemoryError ignored) {
                }
                resultBitmapZipper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmapZipper);
                // The zipper is drawn 22% of its own height above the screen top, which hides that
                // part at rest; with a 1920-pixel bitmap the offset is 422 pixels.
                marginPendant = (int) (bitmapZipper.getHeight() * 0.22);
                marginFromTop = -marginPendant;
                resultBitmapBackground1 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                canvasBackground = new Canvas(resultBitmapBackground1);
                // reset() drops the anti-alias flag just set. SRC_IN keeps only the background
                // pixels where the destination is already opaque, so the frame drawn after the
                // mask shows only through the mask's opaque area.
                mPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaintBackground.reset();
                mPaintBackground.setFilterBitmap(false);
                mPaintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // The zipper layer gets both the zipper and the pendant, while the pendant layer
                // below holds the pendant alone so its pixels can serve as the hit-test map.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmapZipper, 0, -marginPendant, mPaint);
                canvas.drawBitmap(bitmapPendant, 0, -marginPendant, mPaint);
                resultBitmapPendant = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                canvasPendant = new Canvas(resultBitmapPendant);
                canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvasPendant.drawBitmap(bitmapPendant, 0, marginFromTop, mPaint);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageViewKeyboard.setVisibility(View.GONE);
                        imageViewBackground.setImageBitmap(resultBitmapBackground1);
                        imageViewZipper.setImageBitmap(resultBitmapZipper);
                        imageViewZipper.setOnTouchListener(getZipperOnTouchListener());
                        imageViewPendant.setImageBitmap(resultBitmapPendant);
                    }
                });
                break;
        }
    }

    /**
     * Splits the asset list into chunks of size / threadCount entries and loads each chunk into
     * sparseArrayBitmaps on its own new thread. For 10 assets and 3 threads the step is 3, giving
     * the ranges 0-3, 3-6, 6-9 and 9-10 on four threads, with the last end clipped to the list
     * size.
     */
    private void loadBackgrounds(int threadCount) {
        for (int i = 0; i < listBackgroundBitmapAssets.size(); i += listBackgroundBitmapAssets.size() / threadCount) {
            int end = i + listBackgroundBitmapAssets.size() / threadCount;
            if (end > listBackgroundBitmapAssets.size()) {
                end = listBackgroundBitmapAssets.size();
            }
            final int startIndex = i;
            final int endIndex = end;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int j = startIndex; j < endIndex; j++) {
                        sparseArrayBitmaps.put(j, BitmapTools.getBitmapFromAssetNoCache(mContext, listBackgroundBitmapAssets.get(j)));
                    }
                }
            }).start();

        }
    }

    /**
     * Blanks all four digit slots and resets the entry count and lcdPin, but only when every slot
     * view exists; before show() it changes nothing.
     */
    private void resetDigits() {
        if (imageViewDigit01 != null && imageViewDigit02 != null && imageViewDigit03 != null && imageViewDigit04 != null) {
            imageViewDigit01.setImageDrawable(null);
            imageViewDigit02.setImageDrawable(null);
            imageViewDigit03.setImageDrawable(null);
            imageViewDigit04.setImageDrawable(null);
            imageViewDigit01.setBackgroundResource(R.color.transparent);
            imageViewDigit02.setBackgroundResource(R.color.transparent);
            imageViewDigit03.setBackgroundResource(R.color.transparent);
            imageViewDigit04.setBackgroundResource(R.color.transparent);
            digit = 0;
            lcdPin = "";
        }
    }

    /**
     * Starts a fresh PIN attempt: reloads the stored PIN, clears the display and the typed text
     * and sets the bad-try counter back to zero. currentPinDigit takes the first digit only for a
     * stored PIN of two or more characters.
     */
    private void resetPinTry() {
        pin = Preferences.getString(this, "pin_string", null);
        resetDigits();
        badPinCounter = 0;
        if (pin != null && pin.length() > 1) {
            currentPinDigit = Integer.parseInt(pin.substring(0, 1));
        }
        pinString = "";
        typedNewPin = "";
        isShowedDialog = false;
    }


    /**
     * Counts the digit, appends it to pinString and shows its image in the given slot, using the
     * digit02 set for keyboard 5, digit03 for keyboard 4 and digit01 otherwise. The image is
     * replaced by a star 500 ms later.
     */
    private void updateDigit(final ImageView imageView, int number) {
        digit++;
        pinString += String.valueOf(number);
        switch (number) {
            case 0:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_00);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_00);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_00);
                }
                break;
            case 1:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_01);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_01);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_01);
                }
                break;
            case 2:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_02);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_02);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_02);
                }
                break;
            case 3:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_03);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_03);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_03);
                }
                break;
            case 4:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_04);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_04);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_04);
                }
                break;
            case 5:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_05);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_05);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_05);
                }
                break;
            case 6:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_06);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_06);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_06);
                }
                break;
            case 7:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_07);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_07);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_07);
                }
                break;
            case 8:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_08);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_08);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_08);
                }
                break;
            case 9:
                if (keyboardNumber == 5) {
                    imageView.setBackgroundResource(R.drawable.digit02_09);
                } else if (keyboardNumber == 4) {
                    imageView.setBackgroundResource(R.drawable.digit03_09);
                } else {
                    imageView.setBackgroundResource(R.drawable.digit01_09);
                }
                break;
        }
        // The star is drawn only if the digit count has not dropped below its value at this press.
        // Typing 7 as the first digit gives tempDigit 1; a delete within 500 ms drops digit to 0
        // and the slot stays empty, while a second digit (digit 2) still lets the star appear.
        final int tempDigit = digit;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (digit >= tempDigit) {
                    if (keyboardNumber == 5) {
                        imageView.setBackgroundResource(R.drawable.digit02_star);
                    } else if (keyboardNumber == 4) {
                        imageView.setBackgroundResource(R.drawable.digit03_star);
                    } else {
                        imageView.setBackgroundResource(R.drawable.digit01_star);
                    }
                }
            }
        }, 500L);
    }

    /**
     * Handles one keypad key: -2 deletes, -1 confirms and 0-9 add a digit. Each press plays the
     * key sound when sound is enabled.
     */
    private void updateScreen(int key) {
        if (isSound) soundPool.play(keyPressSound, 1.0f, 1.0f, 0, 0, 1.0f);
        switch (key) {
            case -2:
                // Delete clears the slot of the last entered digit; with no digits entered nothing
                // happens.
                switch (digit) {
                    case 4:
                        pinString = pinString.substring(0, pinString.length() - 1);
                        digit--;
                        imageViewDigit04.setBackgroundResource(R.color.transparent);
                        break;
                    case 3:
                        pinString = pinString.substring(0, pinString.length() - 1);
                        digit--;
                        imageViewDigit03.setBackgroundResource(R.color.transparent);
                        break;
                    case 2:
                        pinString = pinString.substring(0, pinString.length() - 1);
                        digit--;
                        imageViewDigit02.setBackgroundResource(R.color.transparent);
                        break;
                    case 1:
                        pinString = "";
                        digit--;
                        imageViewDigit01.setBackgroundResource(R.color.transparent);
                        break;
                }
                break;
            case -1:
                // Reset mode with four digits runs the two-step new-PIN entry; in reset mode a
                // confirm with fewer digits falls through to the ordinary check below.
                if (isReset && digit == 4) {
                    if (isRepeat) {
                        // Repeat matches first entry: the new PIN is stored, any leftover one-off
                        // PIN is cleared to the "pin" marker, and the screen unlocks.
                        if (pinString.equals(tempPinString)) {
                            Preferences.putString(mContext, "pin_string", tempPinString);
                            String pinT = Preferences.getString(this, "pin_temp", pinStringTemp);
                            if (!pinT.equals("pin")) {
                                Preferences.putString(this, "pin_temp", "pin");
                            }
                            clearView();
                            if (isPreview) {
                                final RelativeLayout windowManagerLayout = new RelativeLayout(this);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT
                                );
                                windowManagerLayout.setLayoutParams(layoutParams);
                                windowManagerLayout.setBackgroundColor(Color.BLACK);
                                this.windowManagerLayout.addView(windowManagerLayout, windowManagerParams);
                                adsManager.showInterstitial(this, new ActionAdListener() {
                                    @Override
                                    public void startAction() {
                                        finish();
                                    }
                                });
                            } else {
                                finish();
                            }
                        } else {
                            // Mismatch: the first entry is dropped and the prompt goes back to
                            // setting a new PIN.
                            tempPinString = "";
                            keyboardRepeatNewPin.setVisibility(View.GONE);
                            keyboardSetNewPin.setVisibility(View.VISIBLE);
                            resetPinTry();
                            isRepeat = false;
                        }
                    } else {
                        // The first entry is kept and the repeat prompt is shown; resetPinTry()
                        // clears the display for the second entry.
                        tempPinString = pinString;
                        keyboardSetNewPin.setVisibility(View.GONE);
                        keyboardRepeatNewPin.setVisibility(View.VISIBLE);
                        resetPinTry();
                        isRepeat = true;
                    }
                } else {
                    // A match with the pending one-off PIN enters reset mode and consumes it by
                    // restoring the marker, so it works only once.
                    String pinTemp = Preferences.getString(mContext, "pin_temp", "pin");
                    if (pinString.equals(pinTemp)) {
                        isReset = true;
                        keyboardSetNewPin.setVisibility(View.VISIBLE);
                        showPinReset = false;
                        Preferences.putString(mContext, "pin_temp", "pin");
                        resetPinTry();
                    } else {
                        // Otherwise the typed text is compared with the stored PIN, which falls
                        // back to a fixed default when none was saved.
                        if (pinString.equals(Preferences.getString(mContext, "pin_string", "1981"))) {
                            showPinReset = false;
                            clearView();
                            if (isPreview) {
                                final RelativeLayout windowManagerLayout = new RelativeLayout(this);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT
                                );
                                windowManagerLayout.setLayoutParams(layoutParams);
                                windowManagerLayout.setBackgroundColor(Color.BLACK);
                                this.windowManagerLayout.addView(windowManagerLayout, windowManagerParams);
                                adsManager.showInterstitial(this, new ActionAdListener() {
                                    @Override
                                    public void startAction() {
                                        finish();
                                    }
                                });
                            } else {
                                finish();
                            }
                        } else {
                            // A wrong PIN empties the display and shows the forgot-PIN link that
                            // opens the reset dialog.
                            imageViewDigit01.setBackgroundResource(R.color.transparent);
                            imageViewDigit02.setBackgroundResource(R.color.transparent);
                            imageViewDigit03.setBackgroundResource(R.color.transparent);
                            imageViewDigit04.setBackgroundResource(R.color.transparent);
                            digit = 0;
                            pinString = "";
                            forgotPin.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            default:
                // Digit keys fill slots 1 to 4 in order based on the count; once four digits are
                // in, further digits are ignored.
                switch (digit) {
                    default:
                        break;
                    case 3:
                        updateDigit(imageViewDigit04, key);
                        break;
                    case 2:
                        updateDigit(imageViewDigit03, key);
                        break;
                    case 1:
                        updateDigit(imageViewDigit02, key);
                        break;
                    case 0:
                        updateDigit(imageViewDigit01, key);
                        break;
                }
                break;
        }
    }

    /**
     * Schedules removal of the overlay one second later on the thread that called it, and removes
     * it only if it is still attached.
     */
    public void clearView() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (windowManager != null && windowManagerLayout != null && windowManagerLayout.getParent() != null) {
                    windowManager.removeViewImmediate(windowManagerLayout);
                }
            }
        }, 1000L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 2342) {
                if (Settings.canDrawOverlays(this)) {
                    show();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Back only acts in preview, where it clears the images, removes the overlay and finishes
     * after the interstitial; outside preview back is swallowed because super is not called.
     */
    @Override
    public void onBackPressed() {
        if (isPreview) {
            imageViewBackground.setImageBitmap(null);
            imageViewBackground.setVisibility(View.INVISIBLE);
            imageViewPendant.setImageBitmap(null);
            imageViewPendant.setVisibility(View.INVISIBLE);
            imageViewZipper.setImageBitmap(null);
            imageViewZipper.setVisibility(View.INVISIBLE);
            imageViewKeyboard.setImageBitmap(null);
            imageViewKeyboard.setVisibility(View.INVISIBLE);
            clearView();
            adsManager.showInterstitial(this, new ActionAdListener() {
                @Override
                public void startAction() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ButterKnife.bind(this);
        mContext = this;
        // The overlay permission check leads to show(), either now or from onActivityResult after
        // the settings page returns.
        checkDrawOverlayPermission();
        registerReceiver(lock, new IntentFilter("lock"));
    }

    @Override
    public void onDestroy() {
        clearView();
        unregisterReceiver(lock);
        // shutdown() lets the current animation loop finish; the loop itself ends because onPause
        // already cleared isActiveActivity.
        if (threadPoolExecutor != null) threadPoolExecutor.shutdown();
        if (soundPool != null) soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this flag ends the background loop at its next check.
        isActiveActivity = false;
        if (soundPool != null) {
            soundPool.autoPause();
        }
        // Before show() runs, while the overlay permission is asked for, there are no digits yet
        if (imageViewDigit01 == null) return;
        imageViewDigit01.setBackgroundResource(R.color.transparent);
        imageViewDigit02.setBackgroundResource(R.color.transparent);
        imageViewDigit03.setBackgroundResource(R.color.transparent);
        imageViewDigit04.setBackgroundResource(R.color.transparent);
        digit = 0;
        pinString = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActiveActivity = true;
        // The Thread object is never started itself; the single-worker executor runs its run()
        // method, so a second submission waits until the previous loop has ended.
        if (threadPoolExecutor != null) threadPoolExecutor.submit(threadAnimatedBackground);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Adds the reset confirmation dialog over the overlay on the UI thread; dialogIsShowing keeps
     * it from being added twice.
     */
    public void pinReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!dialogIsShowing) {
                    windowManagerLayout.addView(dialog, relativeParams);
                    dialogIsShowing = true;
                }
            }
        });
    }


    /**
     * Draws a uniform number below the bound made of length nines and pads it with leading zeros
     * to length digits. For length 4 the bound is 9999, so results run from "0000" to "9998" and
     * 42 becomes "0042". Ten or more nines exceed the int range and make parseInt throw.
     */
    public String randomPinGenerator(int length) {
        String nines = "";
        for (int i = 1; i <= length; i++) {
            nines = nines + "9";
        }
        int randomNumber = new SecureRandom().nextInt(Integer.parseInt(nines));
        return String.format("%0" + length + "d", randomNumber);
    }

    /**
     * Posts one mail request as JSON through a Retrofit service and returns at once; the result is
     * only logged. The OkHttp client waits up to 30 seconds to connect and to read.
     */
    public void sendMail(String attachmentFileName, String mailReceiver, String subject, String mailTextBody) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.readTimeout(30000, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        String loginCredentials = null;
        String passCredentials = null;
        // The basic-auth user name and password come from two embedded Base64 strings decoded as
        // UTF-8.
        try {
            byte[] dataLogin = Base64.decode("Y29zbWlj", Base64.DEFAULT);
            loginCredentials = new String(dataLogin, "UTF-8");

            byte[] dataPass = Base64.decode("ZnRjdHlkYWNzIyQlcmR0ZGNHRg==", Base64.DEFAULT);
            passCredentials = new String(dataPass, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String credentials = loginCredentials + ":" + passCredentials;
        // The interceptor adds a basic Authorization header built from user:password, plus a fixed
        // extra header, to every request and keeps the original method and body.
        okHttpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();
                String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.addHeader("Authorization", basicAuth);
                requestBuilder.addHeader("Postman-Token", "f0fcb204-41be-440f-5c8e-efe9af97ab8e");
                requestBuilder.method(original.method(), original.body());
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        okHttpClientBuilder.addInterceptor(httpLoggingInterceptor);
        OkHttpClient client = okHttpClientBuilder.build();

        // The base URL comes from the mail_api_url preference, with a built-in fallback address
        // when it is not set.
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Preferences.getString(mContext, "mail_api_url", "https://api.mailer.example/"))
                .client(client);
        Retrofit retrofit = builder.build();
        MailService mailService = retrofit.create(MailService.class);

        // Attachments map each file name to itself; with a null name the object stays empty. The
        // same object goes into both inline and files.
        JSONObject jsonFiles = new JSONObject();
        if (attachmentFileName != null) {
            try {
                jsonFiles.put(attachmentFileName, attachmentFileName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The message body is sent as HTML, which matches the markup built by the reset dialog's
        // send button.
        Map<String, Object> mails = new HashMap<>();
        mails.put("to", mailReceiver);
        mails.put("subject", subject);
        mails.put("message", mailTextBody);
        mails.put("html", true);
        mails.put("inline", jsonFiles);
        mails.put("files", jsonFiles);
        JSONObject mail = new JSONObject(mails);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mail.toString());

        Call<ResponseBody> mailCall = mailService.sendMail(requestBody);
        mailCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("fireworks_lock_screen", "onResponse");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("fireworks_lock_screen", "onFailure", t);
            }
        });
    }

    /**
     * Sets up the window flags, adds the inflated overlay through the WindowManager, wires the
     * reset dialog, loads the background frames and then calls init() and creates the animation
     * loop. The order matters because init() needs the views, screen size and first frame set
     * here.
     */
    public void show() {
        // On Android O and later the keyguard is asked to dismiss through KeyguardManager; older
        // versions use FLAG_DISMISS_KEYGUARD on the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            });
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().addFlags(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // The overlay window type is TYPE_SYSTEM_ERROR before Android O and
        // TYPE_APPLICATION_OVERLAY from O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowManagerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowManagerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // These assignments replace the flags passed to the constructor, so FLAG_NOT_FOCUSABLE no
        // longer applies to the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (LockscreenUtil.getInstance(ZipperLockActivity.this).isStandardKeyguardState() && LockscreenUtil.getInstance(ZipperLockActivity.this).isSoftKeyAvail(this)) {
                windowManagerParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            } else {
                windowManagerParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            }
        } else {
            windowManagerParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManagerLayout = (RelativeLayout) inflater.inflate(R.layout.activity_zipperlock, null);
        keyboardSetNewPin = windowManagerLayout.findViewById(R.id.setNewPin);
        keyboardRepeatNewPin = windowManagerLayout.findViewById(R.id.repeatNewPin);
        imageViewPendant = windowManagerLayout.findViewById(R.id.imageViewPendant);
        imageViewBackground = windowManagerLayout.findViewById(R.id.imageViewBackground);
        imageViewZipper = windowManagerLayout.findViewById(R.id.imageViewZipper);
        imageViewKeyboard = windowManagerLayout.findViewById(R.id.imageViewKeyboard);
        imageViewDebug = windowManagerLayout.findViewById(R.id.imageViewDebug);
        imageViewTouch = windowManagerLayout.findViewById(R.id.imageViewTouch);
        imageViewDigit01 = windowManagerLayout.findViewById(R.id.imageViewDigit01);
        imageViewDigit02 = windowManagerLayout.findViewById(R.id.imageViewDigit02);
        imageViewDigit03 = windowManagerLayout.findViewById(R.id.imageViewDigit03);
        imageViewDigit04 = windowManagerLayout.findViewById(R.id.imageViewDigit04);
        forgotPin = windowManagerLayout.findViewById(R.id.forgotPin);
        layoutScreenPin = windowManagerLayout.findViewById(R.id.layoutScreenPin);
        // From here the overlay covers the screen; it is removed only through clearView().
        windowManager.addView(windowManagerLayout, windowManagerParams);
        forgotPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinReset();
            }
        });
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialog = (RelativeLayout) inflater.inflate(R.layout.confirm_dialog, null);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        Button sendButton = dialog.findViewById(R.id.sendButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (windowManager != null && windowManagerLayout != null && windowManagerLayout.getParent() != null) {
                            windowManagerLayout.removeView(dialog);
                            dialogIsShowing = false;
                        }
                    }
                });
            }
        });
        // Send creates a four-digit one-off PIN, stores it as pin_temp, mails it to the
        // reset_email address and closes the dialog. Typing it and confirming enters reset mode in
        // updateScreen.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinStringTemp = randomPinGenerator(4);
                Preferences.putString(ZipperLockActivity.this, "pin_temp", pinStringTemp);
                pin = pinStringTemp;
                currentPinDigit = Integer.parseInt(pin.substring(0, 1));
                String resetEmail = Preferences.getString(ZipperLockActivity.this, "reset_email", "");
                sendMail(null, resetEmail, "[" + getString(R.string.app_name) + "] Temporary pin", "<html><body>Your temporary pin:<br><br><b>" + pinStringTemp + "</b><br><br>This pin is one-off. After unlocking the phone please set a new pin</body></html>");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (windowManager != null && windowManagerLayout != null && windowManagerLayout.getParent() != null) {
                            windowManagerLayout.removeView(dialog);
                            dialogIsShowing = false;
                        }
                    }
                });
            }
        });
        startTimeStamp = System.currentTimeMillis();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // Frames already in Cache are reused; otherwise every asset in the array chosen by the
        // background preference is loaded here on the calling thread.
        sparseArrayBitmaps = Cache.sparseArray;
        if (sparseArrayBitmaps == null || sparseArrayBitmaps.size() == 0) {
            List<String> listBitmapAssets = getFramesListAssets(Preferences.getInteger(mContext, "background", R.array.background01));
            sparseArrayBitmaps = new SparseArray<>();
            if (listBitmapAssets != null) {
                for (int i = 0; i < listBitmapAssets.size(); i++) {
                    sparseArrayBitmaps.put(i, BitmapTools.getBitmapFromAssetNoCache(mContext, listBitmapAssets.get(i)));
                }
            }
        }
        int frameWidth, frameHeight;
        // Frame size comes from the first frame; without it the screen size is used so the source
        // and target rectangles stay valid.
        if (sparseArrayBitmaps != null && sparseArrayBitmaps.get(0) != null) {
            frameWidth = sparseArrayBitmaps.get(0).getWidth();
            frameHeight = sparseArrayBitmaps.get(0).getHeight();
        } else {
            frameWidth = screenWidth;
            frameHeight = screenHeight;
        }
        mRect = new Rect(0, 0, frameWidth, frameHeight);
        mRectF = new RectF(0, 0, screenWidth, screenHeight);
        init();
        // One worker thread with an unbounded queue, so only one animation loop runs at a time.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Plays the background animation: each frame is chosen on the worker thread, drawn on the
        // UI thread, and the worker blocks until that drawing is done.
        threadAnimatedBackground = new Thread(new Runnable() {
            private long lastTime, diffTime, time;
            private final Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // isTouched is set only by the zipper listener, so in keypad mode the raw
                        // frame is shown and the composition below never runs.
                        if (isTouched) {
                            // One copy of the offset is used so the zipper, the pendant and the
                            // mask are all drawn at the same position in this frame.
                            int currentMarginFromTop = marginFromTop;
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(bitmapZipper, 0, currentMarginFromTop, mPaint);
                            canvasPendant.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasPendant.drawBitmap(bitmapPendant, 0, currentMarginFromTop, mPaint);
                            // The mask is drawn first at the zipper offset and the frame then with
                            // SRC_IN, so the background appears only through the opened part of
                            // the mask, scaled from mRect to mRectF.
                            canvasBackground.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvasBackground.drawBitmap(bitmapAlpha, 0, currentMarginFromTop, mPaint);
                            canvasBackground.drawBitmap(bitmapBackground, mRect, mRectF, mPaintBackground);
                            imageViewBackground.setImageBitmap(resultBitmapBackground1);
                            imageViewZipper.setImageBitmap(resultBitmapZipper);
                            imageViewPendant.setImageBitmap(resultBitmapPendant);
                        } else {
                            imageViewBackground.setImageBitmap(bitmapBackground);
                        }
                    } catch (RuntimeException ignored) {
                    }
                    // Here this is myRunnable itself, the same object the worker waits on, so this
                    // notify wakes the worker for the next frame.
                    synchronized (this) {
                        this.notify();
                    }
                }
            };

            @Override
            public void run() {
                lastTime = System.currentTimeMillis();
                while (isActiveActivity) {
                    try {
                        // Until frames exist the loop polls every 50 ms instead of picking a
                        // frame.
                        if (sparseArrayBitmaps.size() == 0) {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    } catch (NullPointerException e) {
                        Log.e("ERROR", e.toString());
                        continue;
                    }
                    try {
                        synchronized (myRunnable) {
                            // The frame index wraps around the number of frames, so the animation
                            // loops; with 12 frames, currentFrame 25 shows frame 1.
                            bitmapBackground = sparseArrayBitmaps.valueAt(currentFrame % sparseArrayBitmaps.size());
                            time = System.currentTimeMillis();
                            diffTime = time - lastTime;
                            // Frames are paced about 200 ms apart: if 60 ms passed since the last
                            // frame the loop sleeps 140 ms, and it does not sleep when more than
                            // 200 ms have passed.
                            long sleepTime = 200 - diffTime;
                            if (sleepTime > 0) {
                                Thread.sleep(sleepTime);
                            }
                            lastTime = System.currentTimeMillis();
                            // The worker posts while holding the lock, and the UI runnable cannot
                            // take it until wait() releases it, so the notify can never come
                            // before the wait.
                            runOnUiThread(myRunnable);
                            myRunnable.wait();
                        }
                        // The frame counter advances only after a frame was drawn; a failed
                        // iteration repeats the same frame.
                        currentFrame++;
                    } catch (RuntimeException ignored) {
                    } catch (Exception e) {
                        Log.e("fireworks_lock_screen", "ERROR", e);
                    }
                }
            }
        });
    }
}
