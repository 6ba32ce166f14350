package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's start-up calls, a sign-in service not rebuilt here.
 */
public class FacebookSdk {

    /**
     * Does nothing here; the SDK sets itself up at this call.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
