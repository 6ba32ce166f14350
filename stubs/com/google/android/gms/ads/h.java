package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial, an ad service not rebuilt here: it never has an
 * ad. Loading calls nothing back, isLoaded() is false and show() does nothing.
 */
public class h {

    public h(Context context) {
    }

    /** Sets the ad unit; with no ad service there is nothing to ask it for. */
    public void a(String adUnitId) {
    }

    public void a(c_2 request) {
    }

    public void a(a_2 listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
