/*
 * Binds SplashActivity's logo ImageView to its field when constructed and nulls that field on
 * unbind; the one-argument form searches the activity window's decor view, so the layout must
 * already be set.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalbeza.app.fireworks_lock_screen.R;

public class SplashActivity_ViewBinding implements Unbinder {
    private SplashActivity target;

    public SplashActivity_ViewBinding(SplashActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SplashActivity_ViewBinding(SplashActivity target, View source) {
        this.target = target;

        target.imageViewCMLogo = Utils.findRequiredViewAsType(source, R.id.imageViewCMLogo, "field 'imageViewCMLogo'", ImageView.class);
    }

    @Override
    public void unbind() {
        SplashActivity target = this.target;
        // A second unbind throws because target is cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageViewCMLogo = null;
    }
}
