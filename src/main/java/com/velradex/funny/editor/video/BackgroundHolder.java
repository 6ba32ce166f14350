/*
 * Holds static values shared across screens for as long as the process lives. It also builds the
 * notice for a permission refused for good. The notice's Continue button calls
 * openPermissionSettings, whose request code comes back to that activity's onActivityResult. Which
 * code is used depends only on whether the notice was about the camera.
 */
package com.velradex.funny.editor.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * State shared between screens, and the notices shown when a permission was refused for good.
 */
public class BackgroundHolder {

    public static final int NOTICE_SAVE = 0;
    public static final int NOTICE_STORAGE = 1;
    public static final int NOTICE_CAMERA = 2;
    /**
     * Request codes for the settings page: camera notices use secondTabRequest, every other notice
     * firstTabRequest.
     */
    public static final int firstTabRequest = 7001;
    public static final int secondTabRequest = 7002;

    /**
     * True from API 23, where permissions are asked for at run time.
     */
    public static boolean runtimePermissions;
    /**
     * Side of a home-screen tile in pixels.
     */
    public static int thumbSize;
    /**
     * The live wallpaper's current still image or animation; SunsetClock reloads when both are
     * null.
     */
    public static Bitmap bitmap;
    public static Movie movie;

    /**
     * Opens this app's details page in the system settings, for a result.
     */
    public static void openPermissionSettings(Activity activity, int requestCode) {
        // The "package" scheme with the app's own package name selects this app's page in the
        // details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Tells the user that a permission was refused for good and can be allowed in the app's
     * settings: Continue opens them, Not now closes the notice.
     */
    public static void openNotice(final Activity activity, final int notice) {
        final Dialog dialog = new Dialog(activity);
        // The window feature has to be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permissions_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.dialogtext);
        // Any value other than NOTICE_CAMERA or NOTICE_SAVE, NOTICE_STORAGE included, gets the
        // photo-access text.
        if (notice == NOTICE_CAMERA) {
            text.setText("Camera access was refused. To capture photos, allow the camera permission in the app settings.");
        } else if (notice == NOTICE_SAVE) {
            text.setText("Storage access was refused. To save images, allow the storage permission in the app settings.");
        } else {
            text.setText("Storage access was refused. To get your photos, allow the storage permission in the app settings.");
        }
        dialog.findViewById(R.id.notnow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.continue1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice closes before settings open, so returning from settings finds no
                // dialog left.
                dialog.dismiss();
                openPermissionSettings(activity, notice == NOTICE_CAMERA ? secondTabRequest : firstTabRequest);
            }
        });
        dialog.show();
    }
}
