// Stand-in for ConsentStatus of Google's consent SDK, which is not served.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
