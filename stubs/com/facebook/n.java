package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's start-up calls, a sign-in service not rebuilt here.
 */
public class n {

    public static void a(Context context) {
    }

    public static void a(String applicationId) {
    }
}
