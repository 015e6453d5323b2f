// Stand-in for the ads library's OnHomePressedListener, which can't be had.
package com.camocode.android.ads.homewatcher;

public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
