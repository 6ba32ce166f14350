package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener; the stand-in interstitial never calls it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
