package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial, an ad service not rebuilt here: it never has an
 * ad. Loading calls nothing back, isLoaded() is false and show() does nothing.
 */
public class h {

    private String adUnitId;

    public h(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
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
