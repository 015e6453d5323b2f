// Stand-in for the ads library's consent screen, which can't be had: one OK button that stores
// consent and returns RESULT_OK.
package com.camocode.android.ads.gdpr;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.ads.consent.ConsentStatus;

public class GdprActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(GdprActivity.this).edit()
                        .putString(GdprHelper.KEY_CONSENT, ConsentStatus.PERSONALIZED.name()).apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(ok);
    }
}
