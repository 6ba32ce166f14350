/*
 * Each init builds one interstitial with its unit id from a string resource and starts loading it.
 * ExitActivity reads the package-private field and shows the ad only once it has loaded.
 */
package com.velradex.funny.editor.video.exitpage;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velradex.funny.editor.video.R;

/**
 * Prepares the exit page's interstitial once storage access is granted.
 */
public class AdLoader {

    public static boolean initialized = false;
    static InterstitialAd interstitial;

    public static void init(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.wall_id));
        interstitial.loadAd(new AdRequest.Builder().build());
        // Set once the load is requested, not when it finishes.
        initialized = true;
    }
}
