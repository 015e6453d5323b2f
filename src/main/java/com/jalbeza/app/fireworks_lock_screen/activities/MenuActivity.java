/*
 * Settings screen for a lock screen with two exclusive unlock modes: a zipper with a pendant, or a
 * keyboard with a 4-digit PIN. It also sets the background animation, sound and a reset email.
 * onCreate binds the views and builds the choice lists in init, then starts
 * LoadPreferencesAsynchTask. That task decodes the stored background's frames into
 * Cache.sparseArray and posts loadPreferences to the UI thread to apply the saved choices. Each
 * chooser dialog saves the list index, used to restore this screen, and the resource id. It then
 * refreshes the matching Cache bitmap. The checkbox listeners keep the two modes exclusive, and
 * keyboard mode is only reached once a PIN is stored.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.camocode.android.ads.ActionAdListener;
import com.camocode.android.common.tools.BitmapTools;
import com.jalbeza.app.fireworks_lock_screen.Cache;
import com.jalbeza.app.fireworks_lock_screen.Const;
import com.jalbeza.app.fireworks_lock_screen.Element;
import com.jalbeza.app.fireworks_lock_screen.R;
import com.jalbeza.app.fireworks_lock_screen.Tools;
import com.jalbeza.app.fireworks_lock_screen.ViewAdapter;
import com.jalbeza.app.fireworks_lock_screen.helpers.Preferences;
import com.jalbeza.app.fireworks_lock_screen.services.ApplicationService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MenuActivity extends BaseActivity implements Const {
    /**
     * Container passed to enableAdmob in onCreate to hold the banner.
     */
    @BindView(R.id.bannerContainer) RelativeLayout bannerContainer;
    /**
     * Filled by loadCrossPromo in onCreate and made non-focusable there.
     */
    @BindView(R.id.listViewFreeApps) ListView listViewFreeApps;

    /**
     * Each image view shows the icon of the current choice in its category, set from the element
     * list by the stored index.
     */
    @BindView(R.id.imageViewPendantItem) ImageView imageViewPendantItem;
    @BindView(R.id.imageViewZipperItem) ImageView imageViewZipperItem;
    @BindView(R.id.imageViewKeyboardsItem) ImageView imageViewKeyboardsItem;
    @BindView(R.id.imageViewBackgroundItem) ImageView imageViewBackgroundItem;

    /**
     * Labels of the current choices; their colour also marks whether a row belongs to the active
     * mode.
     */
    @BindView(R.id.textViewPendantItem) TextView textViewPendantItem;
    @BindView(R.id.textViewZipperItem) TextView textViewZipperItem;
    @BindView(R.id.textViewKeyboardsItem) TextView textViewKeyboardsItem;
    @BindView(R.id.textViewBackgroundItem) TextView textViewBackgroundItem;
    /**
     * Shows the reset email; clicking it opens setEmail, as does textViewEmail.
     */
    @BindView(R.id.textViewEmailItem) TextView textViewEmailItem;
    /**
     * Shows the stored PIN, refreshed by loadPreferences, onResume and a confirmed setPin.
     */
    @BindView(R.id.textViewSetPinItem) TextView textViewSetPinItem;

    /**
     * Each checkbox mirrors a Preferences boolean. The zipper and keyboard boxes are kept opposite
     * by their listeners in onCreate.
     */
    @BindView(R.id.checkBoxLockScreen) CheckBox checkBoxLockScreen;
    @BindView(R.id.checkBoxSound) CheckBox checkBoxSound;
    @BindView(R.id.checkBoxZipper) CheckBox checkBoxZipper;
    @BindView(R.id.checkBoxKeyboard) CheckBox checkBoxKeyboard;
    @BindView(R.id.textViewEmail) TextView textViewEmail;

    /**
     * Clickable rows that open the choosers; the rows of the inactive mode are disabled.
     */
    @BindView(R.id.layoutPendants) LinearLayout layoutPendants;
    @BindView(R.id.layoutZippers) LinearLayout layoutZippers;
    @BindView(R.id.layoutKeyboards) LinearLayout layoutKeyboards;
    @BindView(R.id.layoutSetPin) LinearLayout layoutSetPin;

    /**
     * Set in onCreate before anything else needs it; the listeners and both background tasks use
     * it as their Context.
     */
    private Context mContext;

    /**
     * Real display size from init; every decoded bitmap in Cache is scaled to it.
     */
    private int screenHeight;
    private int screenWidth;

    /**
     * Positions in these lists are what Preferences stores as the *_number keys, so reordering or
     * removing entries changes what a saved index points to.
     */
    private List<Element> listZippers;
    private List<Element> listBackgrounds;
    private List<Element> listPendants;
    private List<Element> listKeyboards;

    /**
     * Reads a typed array of asset file names by resource id. res comes from preferences or
     * Element.getResource. An id that names no array lands in the catch, and background01's frames
     * are returned instead. For example, a stored "background" id absent from the current
     * resources yields the background01 list.
     */
    private List<String> getFramesListAssets(int res) {
        List<String> frames = new ArrayList<>();
        try {
            TypedArray ar = getResources().obtainTypedArray(res);
            for (int i = 0; i < ar.length(); i++) {
                frames.add(ar.getString(i));
            }
            ar.recycle();
        } catch (Resources.NotFoundException e) {
            TypedArray arDefault = getResources().obtainTypedArray(R.array.background01);
            frames.clear();
            for (int i = 0; i < arDefault.length(); i++) {
                frames.add(arDefault.getString(i));
            }
            arDefault.recycle();
        }
        return frames;
    }

    /**
     * Reads the display size and builds the four element lists. Each Element holds an icon, a
     * payload resource and a display name. It is called from onCreate and again from
     * LoadPreferencesAsynchTask before frames are decoded.
     */
    private void init() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        listBackgrounds = new ArrayList<>();
        // For backgrounds the second argument is an array of asset names, later handed to
        // getFramesListAssets, not a drawable.
        listBackgrounds.add(new Element(R.drawable.icon_background01, R.array.background01, "Background 1"));
        listBackgrounds.add(new Element(R.drawable.icon_background02, R.array.background02, "Background 2"));
        listBackgrounds.add(new Element(R.drawable.icon_background03, R.array.background03, "Background 3"));
        listBackgrounds.add(new Element(R.drawable.icon_background04, R.array.background04, "Background 4"));
        listBackgrounds.add(new Element(R.drawable.icon_background05, R.array.background05, "Background 5"));
        listBackgrounds.add(new Element(R.drawable.icon_background06, R.array.background06, "Background 6"));
        listBackgrounds.add(new Element(R.drawable.icon_background07, R.array.background07, "Background 7"));
        listBackgrounds.add(new Element(R.drawable.icon_background08, R.array.background08, "Background 8"));
        listBackgrounds.add(new Element(R.drawable.icon_background09, R.array.background09, "Background 9"));

        listZippers = new ArrayList<>();
        // For zippers, pendants and keyboards the second argument is a drawable; zippers and
        // pendants are decoded to full-screen bitmaps into Cache.
        listZippers.add(new Element(R.drawable.icon_zipper01, R.drawable.zipper01, "Zipper 1"));
        listZippers.add(new Element(R.drawable.icon_zipper02, R.drawable.zipper02, "Zipper 2"));
        listZippers.add(new Element(R.drawable.icon_zipper03, R.drawable.zipper03, "Zipper 3"));
        listZippers.add(new Element(R.drawable.icon_zipper04, R.drawable.zipper04, "Zipper 4"));
        listZippers.add(new Element(R.drawable.icon_zipper05, R.drawable.zipper05, "Zipper 5"));
        listZippers.add(new Element(R.drawable.icon_zipper06, R.drawable.zipper06, "Zipper 6"));
        listZippers.add(new Element(R.drawable.icon_zipper07, R.drawable.zipper07, "Zipper 7"));
        listZippers.add(new Element(R.drawable.icon_zipper08, R.drawable.zipper08, "Zipper 8"));
        listZippers.add(new Element(R.drawable.icon_zipper09, R.drawable.zipper09, "Zipper 9"));
        listZippers.add(new Element(R.drawable.icon_zipper10, R.drawable.zipper10, "Zipper 10"));
        listZippers.add(new Element(R.drawable.icon_zipper11, R.drawable.zipper11, "Zipper 11"));
        listZippers.add(new Element(R.drawable.icon_zipper12, R.drawable.zipper12, "Zipper 12"));
        listZippers.add(new Element(R.drawable.icon_zipper13, R.drawable.zipper13, "Zipper 13"));
        listZippers.add(new Element(R.drawable.icon_zipper14, R.drawable.zipper14, "Zipper 14"));
        listZippers.add(new Element(R.drawable.icon_zipper15, R.drawable.zipper15, "Zipper 15"));
        listZippers.add(new Element(R.drawable.icon_zipper16, R.drawable.zipper16, "Zipper 16"));

        listPendants = new ArrayList<>();
        listPendants.add(new Element(R.drawable.icon_pendant01, R.drawable.pendant01, "Pendant 1"));
        listPendants.add(new Element(R.drawable.icon_pendant02, R.drawable.pendant02, "Pendant 2"));
        listPendants.add(new Element(R.drawable.icon_pendant03, R.drawable.pendant03, "Pendant 3"));
        listPendants.add(new Element(R.drawable.icon_pendant04, R.drawable.pendant04, "Pendant 4"));
        // Display names follow list position, not drawable number: entries 5 and 6 use pendant22
        // and pendant23, and pendant05 appears as "Pendant 7".
        listPendants.add(new Element(R.drawable.icon_pendant22, R.drawable.pendant22, "Pendant 5"));
        listPendants.add(new Element(R.drawable.icon_pendant23, R.drawable.pendant23, "Pendant 6"));
        listPendants.add(new Element(R.drawable.icon_pendant05, R.drawable.pendant05, "Pendant 7"));
        listPendants.add(new Element(R.drawable.icon_pendant06, R.drawable.pendant06, "Pendant 8"));
        listPendants.add(new Element(R.drawable.icon_pendant07, R.drawable.pendant07, "pendant 9"));
        listPendants.add(new Element(R.drawable.icon_pendant08, R.drawable.pendant08, "Pendant 10"));
        listPendants.add(new Element(R.drawable.icon_pendant09, R.drawable.pendant09, "Pendant 11"));
        listPendants.add(new Element(R.drawable.icon_pendant10, R.drawable.pendant10, "Pendant 12"));
        listPendants.add(new Element(R.drawable.icon_pendant11, R.drawable.pendant11, "Pendant 13"));
        listPendants.add(new Element(R.drawable.icon_pendant12, R.drawable.pendant12, "Pendant 14"));
        listPendants.add(new Element(R.drawable.icon_pendant13, R.drawable.pendant13, "Pendant 15"));
        listPendants.add(new Element(R.drawable.icon_pendant14, R.drawable.pendant14, "Pendant 16"));
        listPendants.add(new Element(R.drawable.icon_pendant15, R.drawable.pendant15, "Pendant 17"));
        listPendants.add(new Element(R.drawable.icon_pendant16, R.drawable.pendant16, "Pendant 18"));
        listPendants.add(new Element(R.drawable.icon_pendant17, R.drawable.pendant17, "Pendant 19"));
        listPendants.add(new Element(R.drawable.icon_pendant18, R.drawable.pendant18, "Pendant 20"));
        listPendants.add(new Element(R.drawable.icon_pendant19, R.drawable.pendant19, "Pendant 21"));
        listPendants.add(new Element(R.drawable.icon_pendant20, R.drawable.pendant20, "Pendant 22"));
        listPendants.add(new Element(R.drawable.icon_pendant21, R.drawable.pendant21, "Pendant 23"));
        listPendants.add(new Element(R.drawable.icon_pendant24, R.drawable.pendant24, "Pendant 24"));
        listPendants.add(new Element(R.drawable.icon_pendant25, R.drawable.pendant25, "Pendant 25"));
        listPendants.add(new Element(R.drawable.icon_pendant26, R.drawable.pendant26, "Pendant 26"));
        listPendants.add(new Element(R.drawable.icon_pendant27, R.drawable.pendant27, "Pendant 27"));
        listPendants.add(new Element(R.drawable.icon_pendant28, R.drawable.pendant28, "Pendant 28"));
        listPendants.add(new Element(R.drawable.icon_pendant29, R.drawable.pendant29, "Pendant 29"));
        listPendants.add(new Element(R.drawable.icon_pendant30, R.drawable.pendant30, "Pendant 30"));
        listPendants.add(new Element(R.drawable.icon_pendant31, R.drawable.pendant31, "Pendant 31"));
        listPendants.add(new Element(R.drawable.icon_pendant32, R.drawable.pendant32, "Pendant 32"));
        listPendants.add(new Element(R.drawable.icon_pendant33, R.drawable.pendant33, "Pendant 33"));
        listPendants.add(new Element(R.drawable.icon_pendant34, R.drawable.pendant34, "Pendant 34"));
        listPendants.add(new Element(R.drawable.icon_pendant35, R.drawable.pendant35, "Pendant 35"));
        listPendants.add(new Element(R.drawable.icon_pendant36, R.drawable.pendant36, "Pendant 36"));
        listPendants.add(new Element(R.drawable.icon_pendant37, R.drawable.pendant37, "Pendant 37"));
        listPendants.add(new Element(R.drawable.icon_pendant38, R.drawable.pendant38, "Pendant 38"));
        listPendants.add(new Element(R.drawable.icon_pendant39, R.drawable.pendant39, "Pendant 39"));
        listPendants.add(new Element(R.drawable.icon_pendant40, R.drawable.pendant40, "Pendant 40"));

        listKeyboards = new ArrayList<>();
        listKeyboards.add(new Element(R.drawable.icon_keyboard01, R.drawable.keyboard01, "Keyboard 1"));
        listKeyboards.add(new Element(R.drawable.icon_keyboard02, R.drawable.keyboard02, "Keyboard 2"));
        listKeyboards.add(new Element(R.drawable.icon_keyboard03, R.drawable.keyboard03, "Keyboard 3"));
        listKeyboards.add(new Element(R.drawable.icon_keyboard04, R.drawable.keyboard04, "Keyboard 4"));
        listKeyboards.add(new Element(R.drawable.icon_keyboard05, R.drawable.keyboard05, "Keyboard 5"));
        listKeyboards.add(new Element(R.drawable.icon_keyboard06, R.drawable.keyboard06, "Keyboard 6"));
    }

    // Checks whether the given service is currently running
    private boolean isServiceRunnng(Class<?> serviceClass) {
        // getRunningServices with Integer.MAX_VALUE asks for every running service; each is
        // matched on its fully qualified class name.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores every stored choice into the views and the zipper and pendant bitmaps into Cache;
     * stored indices default to 0, and a stored index must lie inside its list or get throws. It
     * touches views, so it only runs on the UI thread, posted from LoadPreferencesAsynchTask. The
     * setChecked calls here go through the listeners attached in onCreate whenever a box's state
     * changes.
     */
    private void loadPreferences() {
        // The mask bitmap is built once and then reused, since Cache keeps it across openings of
        // this screen.
        if (Cache.bitmapAlpha == null) {
            Cache.bitmapAlpha = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, R.drawable.mask, Bitmap.Config.ARGB_8888);
        }
        int backgroundNumber = Preferences.getInteger(mContext, "background_number", 0);
        imageViewBackgroundItem.setBackgroundResource(listBackgrounds.get(backgroundNumber).getIconResource());
        textViewBackgroundItem.setText(listBackgrounds.get(backgroundNumber).getStringName());
        int zipperNumber = Preferences.getInteger(mContext, "zipper_number", 0);
        imageViewZipperItem.setBackgroundResource(listZippers.get(zipperNumber).getIconResource());
        textViewZipperItem.setText(listZippers.get(zipperNumber).getStringName());
        // The zipper and pendant bitmaps are rebuilt on every call; keyboard choices only update
        // the row here and get no cached bitmap.
        Cache.bitmapZipper = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, listZippers.get(zipperNumber).getResource(), Bitmap.Config.ARGB_8888);
        int pendantNumber = Preferences.getInteger(mContext, "pendant_number", 0);
        imageViewPendantItem.setBackgroundResource(listPendants.get(pendantNumber).getIconResource());
        textViewPendantItem.setText(listPendants.get(pendantNumber).getStringName());
        Cache.bitmapPendant = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, listPendants.get(pendantNumber).getResource(), Bitmap.Config.ARGB_8888);
        int keyboardNumber = Preferences.getInteger(mContext, "keyboard_number", 0);
        imageViewKeyboardsItem.setBackgroundResource(listKeyboards.get(keyboardNumber).getIconResource());
        textViewKeyboardsItem.setText(listKeyboards.get(keyboardNumber).getStringName());
        checkBoxLockScreen.setChecked(Preferences.getBoolean(mContext, "lock_screen", false));
        checkBoxSound.setChecked(Preferences.getBoolean(mContext, "sound", true));
        checkBoxZipper.setChecked(Preferences.getBoolean(mContext, "zipper_active", true));
        checkBoxKeyboard.setChecked(Preferences.getBoolean(mContext, "keyboard_active", false));
        // Every PIN check reads pin_string with "" as default, so a missing PIN leaves the label
        // empty, as onResume does.
        textViewSetPinItem.setText(Preferences.getString(mContext, "pin_string", ""));
        // Colours use #AARRGGBB: #50000000 is translucent black for greyed-out labels, #000000
        // opaque black for active ones. With zipper unchecked, its rows are disabled and the
        // keyboard labels set to black.
        if (!checkBoxZipper.isChecked()) {
            layoutPendants.setEnabled(false);
            layoutZippers.setEnabled(false);
            textViewZipperItem.setTextColor(Color.parseColor("#50000000"));
            textViewPendantItem.setTextColor(Color.parseColor("#50000000"));
            textViewKeyboardsItem.setTextColor(Color.parseColor("#000000"));
            textViewSetPinItem.setTextColor(Color.parseColor("#000000"));
            textViewEmailItem.setTextColor(Color.parseColor("#000000"));
        }
        // The mirror case for keyboard mode. With the defaults (zipper true, keyboard false) only
        // this block runs. If both were false, this block runs last, so the zipper labels end up
        // black.
        if (!checkBoxKeyboard.isChecked()) {
            layoutKeyboards.setEnabled(false);
            layoutSetPin.setEnabled(false);
            textViewKeyboardsItem.setTextColor(Color.parseColor("#50000000"));
            textViewSetPinItem.setTextColor(Color.parseColor("#50000000"));
            textViewEmailItem.setTextColor(Color.parseColor("#50000000"));
            textViewZipperItem.setTextColor(Color.parseColor("#000000"));
            textViewPendantItem.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Opens a single-choice list of backgrounds; -1 means no row starts selected. A tap stores
     * both the index and the array id, updates the row, then reloads the frames off the UI thread.
     */
    @OnClick(R.id.layoutBackgrounds) void changeBackground() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(new ViewAdapter(mContext, listBackgrounds), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                int resource = listBackgrounds.get(item).getResource();
                Preferences.putInteger(mContext, "background_number", item);
                Preferences.putInteger(mContext, "background", resource);
                imageViewBackgroundItem.setBackgroundResource(listBackgrounds.get(item).getIconResource());
                textViewBackgroundItem.setText(listBackgrounds.get(item).getStringName());
                // The array id goes to LoadBackgroundsAsynchTask, which replaces Cache.sparseArray
                // with the new frames.
                new LoadBackgroundsAsynchTask().execute(resource);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only stores the index and drawable id and updates the row; nothing is decoded into Cache for
     * keyboards.
     */
    @OnClick(R.id.layoutKeyboards) void changeKeyboard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(new ViewAdapter(mContext, listKeyboards), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                Preferences.putInteger(mContext, "keyboard_number", item);
                int resource = listKeyboards.get(item).getResource();
                Preferences.putInteger(mContext, "keyboard", resource);
                imageViewKeyboardsItem.setBackgroundResource(listKeyboards.get(item).getIconResource());
                textViewKeyboardsItem.setText(listKeyboards.get(item).getStringName());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unlike backgrounds, the pendant bitmap is decoded right away on the UI thread and replaces
     * Cache.bitmapPendant.
     */
    @OnClick(R.id.layoutPendants) void changePendant() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(new ViewAdapter(mContext, listPendants), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                Preferences.putInteger(mContext, "pendant_number", item);
                int resource = listPendants.get(item).getResource();
                Preferences.putInteger(mContext, "pendant", resource);
                imageViewPendantItem.setBackgroundResource(listPendants.get(item).getIconResource());
                textViewPendantItem.setText(listPendants.get(item).getStringName());
                Cache.bitmapPendant = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, listPendants.get(item).getResource(), Bitmap.Config.ARGB_8888);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same flow as changePendant, storing zipper_number and zipper and replacing
     * Cache.bitmapZipper.
     */
    @OnClick(R.id.layoutZippers) void changeZipper() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(new ViewAdapter(mContext, listZippers), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                Preferences.putInteger(mContext, "zipper_number", item);
                int resource = listZippers.get(item).getResource();
                Preferences.putInteger(mContext, "zipper", resource);
                imageViewZipperItem.setBackgroundResource(listZippers.get(item).getIconResource());
                textViewZipperItem.setText(listZippers.get(item).getStringName());
                Cache.bitmapZipper = Tools.getMutableBitmapFromDrawable(mContext, screenWidth, screenHeight, listZippers.get(item).getResource(), Bitmap.Config.ARGB_8888);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Leaving is deferred to the ad listener: finish runs only when startAction is called back,
     * not when back is pressed.
     */
    @Override
    public void onBackPressed() {
        adsManager.showInterstitial(this, new ActionAdListener() {
            @Override
            public void startAction() {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, and bind must run before any bound field
        // is read below.
        setContentView(R.layout.activity_menu);
        ButterKnife.bind(this);

        mContext = this;

        init();
        // init has already run here, so the lists exist for the chooser clicks. The task's posted
        // loadPreferences runs only after onCreate returns, so the listeners attached below are in
        // place by then.
        new LoadPreferencesAsynchTask().execute();

        loadCrossPromo(listViewFreeApps);
        listViewFreeApps.setFocusable(false);

        enableAdmob(bannerContainer);

        // With no saved reset email, the first account name matching Patterns.EMAIL_ADDRESS is
        // shown and saved. If none matches, nothing is saved and the label keeps its layout text.
        if (Preferences.getString(this, "reset_email", "").equals("")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    textViewEmailItem.setText(possibleEmail);
                    Preferences.putString(this, "reset_email", possibleEmail);
                    break;
                }
            }
        } else {
            textViewEmailItem.setText(Preferences.getString(this, "reset_email", ""));
        }

        // Starts the service only when it is not already listed as running, so repeated openings
        // do not send another start.
        if (checkBoxLockScreen.isChecked()) {
            if (!isServiceRunnng(ApplicationService.class)) {
                mContext.startService(new Intent(mContext, ApplicationService.class));
            }
        }

        // Turning the lock screen on in keyboard mode with no PIN opens setPin first. In both
        // directions the flag is saved and the service is started if not running; only the stored
        // flag differs.
        checkBoxLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked && Preferences.getString(mContext, "pin_string", "").equals("") && checkBoxKeyboard.isChecked()) {
                    setPin();
                }
                Preferences.putBoolean(mContext, "lock_screen", isChecked);
                if (!isServiceRunnng(ApplicationService.class)) {
                    mContext.startService(new Intent(mContext, ApplicationService.class));
                }
            }
        });

        checkBoxSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putBoolean(mContext, "sound", isChecked);
            }
        });

        // Keeps zipper and keyboard mode exclusive. Checking zipper writes zipper_active true and
        // keyboard_active false, then unchecks keyboard. That fires the keyboard listener with
        // false, whose setChecked(true) on zipper changes nothing and so does not re-enter here.
        checkBoxZipper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putBoolean(mContext, "zipper_active", isChecked);
                Preferences.putBoolean(mContext, "keyboard_active", !isChecked);
                if (isChecked) {
                    checkBoxKeyboard.setChecked(false);
                    layoutKeyboards.setEnabled(false);
                    layoutSetPin.setEnabled(false);
                    layoutPendants.setEnabled(true);
                    layoutZippers.setEnabled(true);
                    textViewKeyboardsItem.setTextColor(Color.parseColor("#50000000"));
                    textViewSetPinItem.setTextColor(Color.parseColor("#50000000"));
                    textViewEmailItem.setTextColor(Color.parseColor("#50000000"));
                    textViewZipperItem.setTextColor(Color.parseColor("#000000"));
                    textViewPendantItem.setTextColor(Color.parseColor("#000000"));
                } else {
                    // Keyboard mode needs a PIN. With none stored, the preferences are written
                    // back to zipper mode and the box is re-checked before the PIN dialog opens.
                    if (Preferences.getString(mContext, "pin_string", "").equals("")) {
                        Preferences.putBoolean(mContext, "zipper_active", !isChecked);
                        Preferences.putBoolean(mContext, "keyboard_active", isChecked);
                        // This setChecked(true) re-enters this listener with isChecked true, which
                        // reapplies the zipper-mode styling and unchecks keyboard.
                        checkBoxZipper.setChecked(true);
                        setPin();
                    } else {
                        // A PIN exists, so checking keyboard fires its listener with true. That
                        // listener finds the PIN and re-applies keyboard-mode state; its
                        // setChecked(false) on zipper is already false and does not fire.
                        checkBoxKeyboard.setChecked(true);
                        layoutKeyboards.setEnabled(true);
                        layoutSetPin.setEnabled(true);
                        layoutPendants.setEnabled(false);
                        layoutZippers.setEnabled(false);
                        textViewZipperItem.setTextColor(Color.parseColor("#50000000"));
                        textViewPendantItem.setTextColor(Color.parseColor("#50000000"));
                        textViewKeyboardsItem.setTextColor(Color.parseColor("#000000"));
                        textViewSetPinItem.setTextColor(Color.parseColor("#000000"));
                        textViewEmailItem.setTextColor(Color.parseColor("#000000"));
                    }
                }
            }
        });

        // Mirror of the zipper listener: writes keyboard_active and the opposite zipper_active
        // first, then adjusts the UI by case.
        checkBoxKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putBoolean(mContext, "keyboard_active", isChecked);
                Preferences.putBoolean(mContext, "zipper_active", !isChecked);
                if (isChecked) {
                    // No PIN yet. checkBoxZipper.setChecked(true) fires the zipper listener with
                    // true, which calls checkBoxKeyboard.setChecked(false) and re-enters here with
                    // false. The keyboard box ends unchecked before setPin opens.
                    if (Preferences.getString(mContext, "pin_string", "").equals("")) {
                        Preferences.putBoolean(mContext, "zipper_active", isChecked);
                        Preferences.putBoolean(mContext, "keyboard_active", !isChecked);
                        checkBoxZipper.setChecked(true);
                        setPin();
                    } else {
                        checkBoxZipper.setChecked(false);
                        layoutKeyboards.setEnabled(true);
                        layoutSetPin.setEnabled(true);
                        layoutPendants.setEnabled(false);
                        layoutZippers.setEnabled(false);
                        textViewZipperItem.setTextColor(Color.parseColor("#50000000"));
                        textViewPendantItem.setTextColor(Color.parseColor("#50000000"));
                        textViewKeyboardsItem.setTextColor(Color.parseColor("#000000"));
                        textViewSetPinItem.setTextColor(Color.parseColor("#000000"));
                        textViewEmailItem.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    // Leaving keyboard mode always returns to zipper mode; no PIN is needed for
                    // that direction.
                    checkBoxZipper.setChecked(true);
                    layoutKeyboards.setEnabled(false);
                    layoutSetPin.setEnabled(false);
                    layoutPendants.setEnabled(true);
                    layoutZippers.setEnabled(true);
                    textViewKeyboardsItem.setTextColor(Color.parseColor("#50000000"));
                    textViewSetPinItem.setTextColor(Color.parseColor("#50000000"));
                    textViewEmailItem.setTextColor(Color.parseColor("#50000000"));
                    textViewZipperItem.setTextColor(Color.parseColor("#000000"));
                    textViewPendantItem.setTextColor(Color.parseColor("#000000"));
                }
            }
        });
    }

    /**
     * First entry of the two-step PIN confirmation; "new" means no first entry is pending. It can
     * never equal a typed PIN, since input is limited to four digits.
     */
    private String typedNewPin = "new";

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Refreshes the PIN label whenever the screen comes back, for example after the preview in
        // ZipperLockActivity.
        super.onResume();
        textViewSetPinItem.setText(Preferences.getString(mContext, "pin_string", ""));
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
     * Both the email label and textViewEmail open the same dialog.
     */
    @OnClick(R.id.textViewEmailItem) void setNewEmail() {
        setEmail();
    }

    @OnClick(R.id.textViewEmail) void setEmaill() {
        setEmail();
    }

    /**
     * The dialog is pre-filled with the saved email or, when none is saved, the first account name
     * that matches the email pattern. The dialog can be cancelled and only saves valid input.
     */
    void setEmail() {
        final EditText editText = new EditText(this);
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setMaxEms(1);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setText(Preferences.getString(this, "reset_email", ""));
        if (Preferences.getString(this, "reset_email", "").equals("")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    editText.setText(possibleEmail);
                    break;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(editText);
        builder.setTitle(R.string.set_email_title);
        builder.setCancelable(true);
        // Empty listeners only make the buttons exist; their real handlers are installed after
        // show. That way a wrong entry does not close the dialog, since AlertDialog's own handler
        // would dismiss it on any click.
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the buttons once the dialog is shown, so this must follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input and input failing Patterns.EMAIL_ADDRESS each show a toast and keep
                // the dialog open; only a match is saved, shown and dismisses.
                if (!editText.getText().toString().equals("")) {
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    if (emailPattern.matcher(editText.getText().toString()).matches()) {
                        String email = editText.getText().toString();
                        textViewEmailItem.setText(email);
                        Preferences.putString(MenuActivity.this, "reset_email", email);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(MenuActivity.this, "Email is invalid", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MenuActivity.this, "You should set email", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for a 4-digit PIN. The dialog cannot be cancelled, so it stays open until a PIN is
     * typed twice the same way. Several paths open it: the mode checkboxes, the lock-screen box
     * and the preview button.
     */
    @OnClick(R.id.layoutSetPin) void setPin() {
        final EditText editText = new EditText(this);
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps input at 4 characters, and the digits key listener below allows
        // only 0-9.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        editText.setMaxEms(1);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(editText);
        builder.setTitle(R.string.set_pin_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // The dialog is created and shown before its positive button is looked up.
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typedPin = editText.getText().toString();
                if (typedPin.length() == 4) {
                    Preferences.putString(MenuActivity.this, "pin_string", typedPin);
                    textViewSetPinItem.setText(typedPin);
                    dialog.dismiss();
                } else {
                    Toast.makeText(MenuActivity.this, R.string.four_digits_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The new PIN has to be typed twice before it is saved
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: "1234" with typedNewPin "new" stores "1234", clears the field and
                // relabels the button "Repeat new pin". A second "1234" matches and is saved.
                // "5678" instead resets the label to "Set" and typedNewPin to "new", so both
                // entries must be typed again.
                String typedPin = editText.getText().toString();
                if (typedPin.length() == 4) {
                    if (typedNewPin.equals(typedPin)) {
                        // The PIN is saved before the checkboxes change. The listeners they fire
                        // then see a stored PIN and switch to keyboard mode instead of reopening
                        // this dialog.
                        Preferences.putString(MenuActivity.this, "pin_string", typedPin);
                        textViewSetPinItem.setText(typedPin);
                        typedNewPin = "new";
                        Preferences.putBoolean(mContext, "zipper_active", false);
                        Preferences.putBoolean(mContext, "keyboard_active", true);
                        // Unchecking zipper fires its listener with false; with the PIN now stored
                        // it takes the branch that checks keyboard and enables its rows.
                        checkBoxZipper.setChecked(false);
                        checkBoxKeyboard.setChecked(true);
                        layoutKeyboards.setEnabled(true);
                        layoutSetPin.setEnabled(true);
                        layoutPendants.setEnabled(false);
                        layoutZippers.setEnabled(false);
                        textViewZipperItem.setTextColor(Color.parseColor("#50000000"));
                        textViewPendantItem.setTextColor(Color.parseColor("#50000000"));
                        textViewKeyboardsItem.setTextColor(Color.parseColor("#000000"));
                        textViewSetPinItem.setTextColor(Color.parseColor("#000000"));
                        dialog.dismiss();
                    } else {
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button.getText().equals("Repeat new pin")) {
                            button.setText("Set");
                            editText.setText(null);
                            typedNewPin = "new";
                        } else {
                            typedNewPin = typedPin;
                            editText.setText(null);
                            button.setText("Repeat new pin");
                        }
                    }
                } else {
                    // Any other length, for example "123", only shows a toast; the dialog and any
                    // pending first entry stay as they are.
                    Toast.makeText(MenuActivity.this, R.string.four_digits_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * In keyboard mode with no PIN stored, the PIN dialog opens instead of the preview.
     */
    @OnClick(R.id.buttonPreview) void startPreview() {
        if (checkBoxKeyboard.isChecked() && Preferences.getString(mContext, "pin_string", "").equals("")) {
            setPin();
        } else {
            Intent lockerActivity = new Intent(mContext, ZipperLockActivity.class);
            // is_preview is set to true on the lock screen's intent when it is launched from here.
            lockerActivity.putExtra("is_preview", true);
            startActivity(lockerActivity);
        }
    }

    /**
     * Replaces the cached background frames after a new background is picked. A non-cancelable
     * progress dialog is shown on the UI thread before the work starts and dismissed when it ends.
     */
    private class LoadBackgroundsAsynchTask extends AsyncTask<Integer, Integer, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MenuActivity.this);
            progressDialog.setTitle("Loading.");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... integer) {
            // The previous frames are recycled before the reference is dropped, so their pixel
            // memory is released before the new set is decoded.
            if (Cache.sparseArray != null) {
                for (int i = 0; i < Cache.sparseArray.size(); i++) {
                    Cache.sparseArray.valueAt(i).recycle();
                }
                Cache.sparseArray = null;
            }
            List<String> list = getFramesListAssets(integer[0]);
            // The new array is assigned to Cache before it is filled, keyed by frame position in
            // the asset list.
            Cache.sparseArray = new SparseArray<>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        Bitmap bitmap = BitmapTools.getBitmapFromAsset(mContext, list.get(i), screenWidth, screenHeight);
                        Cache.sparseArray.put(i, bitmap);
                    } catch (OutOfMemoryError ignore) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }
    }

    /**
     * Startup load: decodes the stored background's frames, then hands off to loadPreferences on
     * the UI thread. The progress dialog blocks the screen meanwhile.
     */
    private class LoadPreferencesAsynchTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MenuActivity.this);
            progressDialog.setTitle("Loading.");
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Rebuilds the lists and display size again on this background thread before any frame
            // is decoded.
            init();
            if (Cache.sparseArray != null) {
                for (int i = 0; i < Cache.sparseArray.size(); i++) {
                    Cache.sparseArray.valueAt(i).recycle();
                }
                Cache.sparseArray = null;
            }
            // The stored value is the array id written by changeBackground; before any choice it
            // defaults to background01.
            int framesId = Preferences.getInteger(mContext, "background", R.array.background01);
            List<String> list = getFramesListAssets(framesId);
            Cache.sparseArray = new SparseArray<>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Unlike LoadBackgroundsAsynchTask, no error is caught per frame here.
                    Bitmap bitmap = BitmapTools.getBitmapFromAsset(mContext, list.get(i), screenWidth, screenHeight);
                    Cache.sparseArray.put(i, bitmap);
                }
            }
            // The runnable is queued on the main thread before doInBackground returns, so
            // loadPreferences runs ahead of onPostExecute and the dialog closes only after the
            // views are filled.
            MenuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadPreferences();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }
    }
}
