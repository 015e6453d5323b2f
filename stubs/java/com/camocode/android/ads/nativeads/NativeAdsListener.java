// Stand-in for the ads library's NativeAdsListener, which can't be had: no native ad loads.
package com.camocode.android.ads.nativeads;

public interface NativeAdsListener {
}
