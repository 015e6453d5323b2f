/*
 * Shows a splash layout and, while the activity is resumed, schedules one delayed consent check on
 * the main thread that opens either the consent screen or the menu. The handler field is the
 * shared state: startFirstInterstitial posts only when it is null, and removeHandler cancels
 * pending work and clears it. The consent screen is started for result with request code 1, and
 * only an OK result from it leads on to the menu. Ads and home-press watching start in onCreate
 * and are released in onDestroy.
 */
package com.jalbeza.app.fireworks_lock_screen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.camocode.android.ads.AdsManager;
import com.camocode.android.ads.gdpr.GdprActivity;
import com.camocode.android.ads.gdpr.GdprHelper;
import com.camocode.android.ads.homewatcher.HomeWatcher;
import com.camocode.android.ads.homewatcher.OnHomePressedListener;
import com.camocode.android.common.tools.CMLog;
import com.camocode.android.common.tools.CMTools;
import com.jalbeza.app.fireworks_lock_screen.Const;
import com.jalbeza.app.fireworks_lock_screen.R;
import com.google.ads.consent.ConsentStatus;

/**
 * Splash screen: three seconds after resume it checks ad consent, then opens either the consent
 * screen or MenuActivity. Back or home presses cancel the pending step.
 */
public class SplashActivity extends AppCompatActivity implements OnHomePressedListener, Const {

    @BindView(R.id.imageViewCMLogo)
    ImageView imageViewCMLogo;

    private AdsManager adsManager;
    private Handler handler;
    private HomeWatcher homeWatcher;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On any other result nothing is launched; handler is still non-null after its runnable
        // ran, so the following onResume does not schedule another check.
        if (requestCode == 1 && RESULT_OK == resultCode) {
            launchMenu();
        }
    }

    @Override
    public void onBackPressed() {
        removeHandler();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        ButterKnife.bind(this);

        CMLog.setLoggerEnabled(false);
        CMTools.init(this);

        // create HomeWatcher
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(this);
        homeWatcher.startWatch();

        // create AdsManager
        adsManager = new AdsManager(this);
    }

    @Override
    public void onDestroy() {
        // A splash destroyed during the wait, as on rotation, must not launch the menu later
        removeHandler();
        adsManager.onDestroy(this);
        homeWatcher.stopWatch();
        super.onDestroy();
    }

    @Override
    public void onHomeLongPressed() {
        removeHandler();
    }

    @Override
    public void onHomePressed() {
        removeHandler();
    }

    @Override
    protected void onPause() {
        adsManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adsManager.onResume(this);
        // Runs on every resume, but the null check inside allows one pending post; after a home
        // press clears the handler, coming back to the splash starts a fresh 3000 ms wait.
        startFirstInterstitial();
    }

    private void launchGdpr() {
        startActivityForResult(new Intent(this, GdprActivity.class), 1);
    }

    private void launchMenu() {
        startActivity(new Intent(this, MenuActivity.class));
        // finish removes the splash, so pressing back in the menu does not return here.
        finish();
    }

    private void removeHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Nulled even when no handler existed, so the next startFirstInterstitial creates and
        // posts again.
        handler = null;
    }

    private void startFirstInterstitial() {
        if (handler == null) {
            // A Handler built without a looper uses the calling thread's looper; called from
            // onResume, that is the main thread, so the consent callback and activity launches
            // start there.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GdprHelper.updateConsentStatus(SplashActivity.this, new GdprHelper.OnRequestConsentCallback() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // The consent screen opens only when both checks hold, i.e. inside the
                            // EEA territory and status UNKNOWN; a known status or any other region
                            // goes straight to the menu.
                            if (GdprHelper.isEEATeritory(SplashActivity.this) && ConsentStatus.UNKNOWN.equals(consentStatus)) {
                                launchGdpr();
                            }
                            else {
                                launchMenu();
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // A failed consent update still opens the menu, so the splash is not
                            // left waiting.
                            launchMenu();
                        }
                    });
                }
            }, 3000);
        }
    }
}
