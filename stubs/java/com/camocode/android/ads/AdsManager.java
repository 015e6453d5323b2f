// Stand-in for the ads library's AdsManager, which can't be had: it shows no ads.
package com.camocode.android.ads;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class AdsManager {

    public AdsManager(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    // Leaves the banner container empty
    public void showBanner(RelativeLayout bannerContainer) {
    }

    // Leaves the free-apps list empty
    public void showCrossPromo(ListView listView) {
    }

    // Shows no interstitial: the action that follows it runs at once
    public void showInterstitial(Activity activity, ActionAdListener listener) {
        listener.startAction();
    }
}
