package com.velradex.funny.editor.video.exitpage;

import android.app.Activity;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.h;
import com.velradex.funny.editor.video.R;

/**
 * Prepares the exit page's interstitial once storage access is granted.
 */
public class AdLoader {

    public static boolean initialized = false;
    static h interstitial;

    public static void init(Activity activity) {
        interstitial = new h(activity);
        interstitial.a(activity.getString(R.string.wall_id));
        interstitial.a(new c_2.a_2().a());
        initialized = true;
    }
}
