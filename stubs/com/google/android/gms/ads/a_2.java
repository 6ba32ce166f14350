package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener; the stand-in interstitial never calls it.
 */
public class a_2 {

    public void a() {
    }

    public void c() {
    }

    public void a(int errorCode) {
    }
}
