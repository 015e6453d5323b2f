// Stand-in for the ads library's consent helper, which can't be had. The EEA answer comes from
// the device locale's country, and the consent status is the one GdprActivity stored (UNKNOWN
// until then).
package com.camocode.android.ads.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GdprHelper {
    static final String KEY_CONSENT = "gdpr_consent_status";

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    public interface OnRequestConsentCallback {
        void onConsentInfoUpdated(ConsentStatus consentStatus);

        void onFailedToUpdateConsentInfo(String errorDescription);
    }

    public static void updateConsentStatus(Context context, OnRequestConsentCallback callback) {
        String status = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CONSENT, ConsentStatus.UNKNOWN.name());
        callback.onConsentInfoUpdated(ConsentStatus.valueOf(status));
    }

    public static boolean isEEATeritory(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return EEA.contains(locale.getCountry());
    }
}
