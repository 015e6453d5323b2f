// Stand-in for the ads library's ActionAdListener, which can't be had.
package com.camocode.android.ads;

/**
 * What runs once an interstitial is closed.
 */
public interface ActionAdListener {
    void startAction();
}
