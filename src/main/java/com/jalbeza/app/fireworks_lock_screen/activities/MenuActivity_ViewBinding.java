/*
 * Connects MenuActivity's layout to its fields and click handlers. The constructor looks up each
 * view by resource id under a root view, casts it, and stores it on the target. For clickable
 * views it also attaches a debouncing listener that calls a target method. unbind undoes this by
 * nulling the target's fields and detaching every listener, and a binding can be unbound only
 * once. The views that carry listeners are kept in this class's own fields so unbind can reach
 * them, even where the target has no field for that view.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalbeza.app.fireworks_lock_screen.R;

public class MenuActivity_ViewBinding implements Unbinder {
    private MenuActivity target;
    /**
     * Views that received click listeners, kept so unbind can detach them; the preview button and
     * backgrounds layout are referenced only here, not on the target.
     */
    private View keyboardsClickView;
    private View zippersClickView;
    private View pendantsClickView;
    private View setPinClickView;
    private View emailClickView;
    private View emailItemClickView;
    private View previewClickView;
    private View backgroundsClickView;

    /**
     * Searches the whole activity window from its decor view, so it must be called after
     * MenuActivity has set its content view, or the required lookups find nothing.
     */
    public MenuActivity_ViewBinding(MenuActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Lookups run in this order, and the first missing or wrongly typed view stops the constructor
     * with an exception, leaving later fields and listeners unset.
     */
    public MenuActivity_ViewBinding(final MenuActivity target, View source) {
        this.target = target;

        View view;
        // A required lookup throws, naming the quoted field, if the id is absent under source or
        // the view is not the given class, so a layout edit that drops or retypes a view fails
        // when binding runs rather than on first use.
        target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.bannerContainer, "field 'bannerContainer'", RelativeLayout.class);
        target.checkBoxLockScreen = Utils.findRequiredViewAsType(source, R.id.checkBoxLockScreen, "field 'checkBoxLockScreen'", CheckBox.class);
        target.checkBoxSound = Utils.findRequiredViewAsType(source, R.id.checkBoxSound, "field 'checkBoxSound'", CheckBox.class);
        target.checkBoxZipper = Utils.findRequiredViewAsType(source, R.id.checkBoxZipper, "field 'checkBoxZipper'", CheckBox.class);
        target.checkBoxKeyboard = Utils.findRequiredViewAsType(source, R.id.checkBoxKeyboard, "field 'checkBoxKeyboard'", CheckBox.class);
        target.imageViewBackgroundItem = Utils.findRequiredViewAsType(source, R.id.imageViewBackgroundItem, "field 'imageViewBackgroundItem'", ImageView.class);
        target.textViewBackgroundItem = Utils.findRequiredViewAsType(source, R.id.textViewBackgroundItem, "field 'textViewBackgroundItem'", TextView.class);
        target.imageViewZipperItem = Utils.findRequiredViewAsType(source, R.id.imageViewZipperItem, "field 'imageViewZipperItem'", ImageView.class);
        target.textViewZipperItem = Utils.findRequiredViewAsType(source, R.id.textViewZipperItem, "field 'textViewZipperItem'", TextView.class);
        target.imageViewPendantItem = Utils.findRequiredViewAsType(source, R.id.imageViewPendantItem, "field 'imageViewPendantItem'", ImageView.class);
        target.textViewPendantItem = Utils.findRequiredViewAsType(source, R.id.textViewPendantItem, "field 'textViewPendantItem'", TextView.class);
        target.imageViewKeyboardsItem = Utils.findRequiredViewAsType(source, R.id.imageViewKeyboardsItem, "field 'imageViewKeyboardsItem'", ImageView.class);
        target.textViewKeyboardsItem = Utils.findRequiredViewAsType(source, R.id.textViewKeyboardsItem, "field 'textViewKeyboardsItem'", TextView.class);
        // One lookup serves both the field and the click handler, so the description names both
        // uses for the error message; castView then checks the type for the field alone.
        view = Utils.findRequiredView(source, R.id.layoutKeyboards, "field 'layoutKeyboards' and method 'changeKeyboard'");
        target.layoutKeyboards = Utils.castView(view, R.id.layoutKeyboards, "field 'layoutKeyboards'", LinearLayout.class);
        keyboardsClickView = view;
        // DebouncingOnClickListener ignores further clicks until its re-enable step has been
        // posted and run on the main thread, so a rapid double tap calls changeKeyboard once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeKeyboard();
            }
        });
        view = Utils.findRequiredView(source, R.id.layoutZippers, "field 'layoutZippers' and method 'changeZipper'");
        target.layoutZippers = Utils.castView(view, R.id.layoutZippers, "field 'layoutZippers'", LinearLayout.class);
        zippersClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeZipper();
            }
        });
        view = Utils.findRequiredView(source, R.id.layoutPendants, "field 'layoutPendants' and method 'changePendant'");
        target.layoutPendants = Utils.castView(view, R.id.layoutPendants, "field 'layoutPendants'", LinearLayout.class);
        pendantsClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changePendant();
            }
        });
        view = Utils.findRequiredView(source, R.id.layoutSetPin, "field 'layoutSetPin' and method 'setPin'");
        target.layoutSetPin = Utils.castView(view, R.id.layoutSetPin, "field 'layoutSetPin'", LinearLayout.class);
        setPinClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setPin();
            }
        });
        target.textViewSetPinItem = Utils.findRequiredViewAsType(source, R.id.textViewSetPinItem, "field 'textViewSetPinItem'", TextView.class);
        target.listViewFreeApps = Utils.findRequiredViewAsType(source, R.id.listViewFreeApps, "field 'listViewFreeApps'", ListView.class);
        // The handler is called by its exact name setEmaill, so renaming that method in
        // MenuActivity means changing this call too.
        view = Utils.findRequiredView(source, R.id.textViewEmail, "field 'textViewEmail' and method 'setEmaill'");
        target.textViewEmail = Utils.castView(view, R.id.textViewEmail, "field 'textViewEmail'", TextView.class);
        emailClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setEmaill();
            }
        });
        view = Utils.findRequiredView(source, R.id.textViewEmailItem, "field 'textViewEmailItem' and method 'setNewEmail'");
        target.textViewEmailItem = Utils.castView(view, R.id.textViewEmailItem, "field 'textViewEmailItem'", TextView.class);
        emailItemClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.setNewEmail();
            }
        });
        // Bound only for its click, with no target field, so the description string mentions just
        // the method.
        view = Utils.findRequiredView(source, R.id.buttonPreview, "method 'startPreview'");
        previewClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startPreview();
            }
        });
        view = Utils.findRequiredView(source, R.id.layoutBackgrounds, "method 'changeBackground'");
        backgroundsClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeBackground();
            }
        });
    }

    /**
     * Clears both halves of the binding: the view fields on MenuActivity and the listeners on the
     * views.
     */
    @Override
    public void unbind() {
        MenuActivity target = this.target;
        // target is nulled on the first call, so a second unbind reaches this check and throws
        // instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, code in MenuActivity that reads these fields sees null, so it must not touch
        // them once the binding is cleared.
        target.bannerContainer = null;
        target.checkBoxLockScreen = null;
        target.checkBoxSound = null;
        target.checkBoxZipper = null;
        target.checkBoxKeyboard = null;
        target.imageViewBackgroundItem = null;
        target.textViewBackgroundItem = null;
        target.imageViewZipperItem = null;
        target.textViewZipperItem = null;
        target.imageViewPendantItem = null;
        target.textViewPendantItem = null;
        target.imageViewKeyboardsItem = null;
        target.textViewKeyboardsItem = null;
        target.layoutKeyboards = null;
        target.layoutZippers = null;
        target.layoutPendants = null;
        target.layoutSetPin = null;
        target.textViewSetPinItem = null;
        target.listViewFreeApps = null;
        target.textViewEmail = null;
        target.textViewEmailItem = null;

        // Each anonymous listener holds the final target captured in the constructor, so removing
        // them stops any view that outlives the binding from calling into the activity.
        keyboardsClickView.setOnClickListener(null);
        keyboardsClickView = null;
        zippersClickView.setOnClickListener(null);
        zippersClickView = null;
        pendantsClickView.setOnClickListener(null);
        pendantsClickView = null;
        setPinClickView.setOnClickListener(null);
        setPinClickView = null;
        emailClickView.setOnClickListener(null);
        emailClickView = null;
        emailItemClickView.setOnClickListener(null);
        emailItemClickView = null;
        previewClickView.setOnClickListener(null);
        previewClickView = null;
        backgroundsClickView.setOnClickListener(null);
        backgroundsClickView = null;
    }
}
