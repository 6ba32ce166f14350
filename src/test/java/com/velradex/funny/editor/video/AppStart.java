/*
 * Runs the app under Robolectric. Host.start comes first; then the launcher activity named by the
 * package's launch intent is built and taken through setup. If the activity asked for a
 * permission, both storage permissions are granted and the result is delivered with request code
 * 0. The test then waits out the splash and prints the visible view tree, listing the items of
 * grids and lists rather than their child views.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`. Creates
 * the Application, launches the MAIN/LAUNCHER activity with the stand-in host running, accepts
 * the storage prompt, lets the 2-second splash pass, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in that order.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(storage);
            activity.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // Slightly over the 2-second splash; waitFor then covers any further delay.
        Thread.sleep(2100);
        Host.waitFor(() -> activity.findViewById(R.id.splash).getVisibility() != View.VISIBLE);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // isShown is false if the view or any ancestor is hidden, so hidden branches are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Views without an id, or with a negative one, print "-".
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof AdapterView) {
            AdapterView<?> grid = (AdapterView<?>) view;
            // Adapter items are listed instead of child views, since an AdapterView's child views
            // cover only the cells on screen.
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                System.out.println(indent + "  tile " + i + ": " + describe(grid.getAdapter().getItem(i)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String describe(Object item) {
        if (item instanceof com.velradex.funny.editor.video.model.ImageItem) {
            String path = ((com.velradex.funny.editor.video.model.ImageItem) item).getPath();
            // An empty path marks the camera / more tile.
            return path.isEmpty() ? "camera / more" : path;
        }
        if (item instanceof com.velradex.funny.editor.video.model.CreationItem) {
            return ((com.velradex.funny.editor.video.model.CreationItem) item).getPath();
        }
        return String.valueOf(item);
    }
}
