package com.jalbeza.app.fireworks_lock_screen.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.camocode.android.ads.AdsManager;

/**
 * Holds the ads manager of the menu and the lock screen and tells it of their life cycle.
 */
public class BaseActivity extends AppCompatActivity {

    protected AdsManager adsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsManager = new AdsManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adsManager.onResume(this);
    }

    @Override
    protected void onPause() {
        adsManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adsManager.onDestroy(this);
        super.onDestroy();
    }

    // Shows the banner in its container
    protected void enableAdmob(RelativeLayout bannerContainer) {
        adsManager.showBanner(bannerContainer);
    }

    // Fills the free-apps list
    protected void loadCrossPromo(ListView listView) {
        adsManager.showCrossPromo(listView);
    }
}
