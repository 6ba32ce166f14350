/*
 * Drives HomeActivity under Robolectric: storage permission branches, the recent photo grid with
 * its camera and "More" tiles, the recent creations grid, the fixed pictures, the link buttons and
 * the exit page. photo() puts copies of one PNG fixture at chosen paths, so the DCIM, Pictures and
 * app-folder files the screen scans exist before it starts. startGranted() grants storage first
 * and waits for loading, so most tests check finished grids. Clicks are checked through the
 * intents the shadow activity records, including request codes and extras, and results are fed
 * back with receiveResult to drive the next step.
 */
package com.velradex.funny.editor.video.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velradex.funny.editor.video.CreationDisplay;
import com.velradex.funny.editor.video.Host;
import com.velradex.funny.editor.video.MainActivity;
import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.ShareActivity;
import com.velradex.funny.editor.video.adapter.HomeImageAdapter;
import com.velradex.funny.editor.video.exitpage.ExitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The same array is passed to grant, deny and onRequestPermissionsResult, so the result codes
     * line up with the permissions by index.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() throws Exception {
        // Runs before each test, so files that photo() made in one test are not seen by the next.
        Host.freshStorage();
    }

    /** Copies a real PNG to a path under external storage. */
    public static File photo(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/host/images/search/cat_1.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /**
     * Permissions are granted before the build, so no prompt is shown; waiting on loadingDone lets
     * callers read the grids at once.
     */
    HomeActivity startGranted() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.waitFor(() -> home.loadingDone);
        return home;
    }

    /**
     * Builds a fresh cell with no view to reuse and returns its img child, the view that tests
     * click and measure.
     */
    static View tile(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.img);
    }

    @Test
    public void startFromLauncherHidesSplashAfterTwoSeconds() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(ImageLoader.getInstance().isInited());
        shadowOf(app).grantPermissions(STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        View splash = home.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash shows right after setup and is hidden later, so the check waits instead of
        // asserting at once.
        Host.waitFor(() -> splash.getVisibility() != View.VISIBLE);
    }

    @Test
    public void storagePermissionBranches() throws Exception {
        // Not granted and no rationale due: the system prompt is asked for at once.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Refused for good (no rationale after a denial): the notice leads to the app's settings.
        home.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.continue1).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_permission).getVisibility());

        // Allowed in the settings: back on the home screen the photos load and the texts hide.
        controller.pause().stop();
        shadowOf(app).grantPermissions(STORAGE);
        photo("DCIM/a.png");
        controller.restart().resume();
        GridView photos = home.findViewById(R.id.camera_images);
        // A count of 2 is the camera tile plus the one photo, DCIM/a.png.
        Host.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.add_permission).getVisibility());
        // Revoked again, so the next activity starts without permission.
        shadowOf(app).denyPermissions(STORAGE);

        // Rationale due: an explanation first, the prompt after Continue.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertFalse(explanation == notice);
        explanation.findViewById(R.id.continue1).performClick();
        Host.waitFor(() -> shadowOf(second).getLastRequestedPermission() != null);

        // Granted: photos load.
        shadowOf(app).grantPermissions(STORAGE);
        second.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        GridView grid = second.findViewById(R.id.camera_images);
        // Again 2 cells: the camera tile plus a.png, which is still on storage.
        Host.waitFor(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void recentPhotosNewestPathFirstWithMoreTile() throws Exception {
        // Eight camera photos plus one temp_ file, which must not show in the grid.
        for (int i = 1; i <= 8; i++) {
            photo("DCIM/Camera/IMG_" + i + ".png");
        }
        photo("DCIM/Camera/temp_1.png");
        HomeActivity home = startGranted();
        GridView grid = home.findViewById(R.id.camera_images);
        HomeImageAdapter adapter = (HomeImageAdapter) grid.getAdapter();
        // Eight cells: the camera tile at 0 with an empty path, the six newest photos, and the
        // "More" tile at 7, also with an empty path. For example, i = 1 expects IMG_8 and i = 6
        // expects IMG_3; temp_1.png does not appear among them.
        assertEquals(8, adapter.getCount());
        assertEquals("", adapter.getImage(0).getPath());
        for (int i = 1; i <= 6; i++) {
            assertTrue(adapter.getImage(i).getPath().endsWith("IMG_" + (9 - i) + ".png"));
        }
        assertEquals("", adapter.getImage(7).getPath());
        // A tile's size is the one HomeActivity computes.
        assertEquals((home.getResources().getDisplayMetrics().widthPixels - 28) / 4, tile(grid, 1).getLayoutParams().width);
    }

    @Test
    public void fewDcimPhotosAreFilledFromTheWholeStorage() throws Exception {
        for (int i = 1; i <= 4; i++) {
            photo("DCIM/IMG_" + i + ".png");
        }
        photo("Pictures/holiday.jpg");
        photo("Funny Photo Editor Video/funny_1.png");
        HomeActivity home = startGranted();
        HomeImageAdapter adapter = (HomeImageAdapter) ((GridView) home.findViewById(R.id.camera_images)).getAdapter();
        // Five photos in all, so no "More" tile.
        assertEquals(6, adapter.getCount());
        assertTrue(adapter.getImage(1).getPath().endsWith("DCIM/IMG_4.png"));
        assertTrue(adapter.getImage(5).getPath().endsWith("Pictures/holiday.jpg"));
    }

    @Test
    public void recentCreationsShowFourAndTheLastOpensAll() throws Exception {
        HomeActivity empty = startGranted();
        // With no creations, the no_images text shows in place of the grid.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_images).getVisibility());

        for (int i = 1; i <= 5; i++) {
            photo("Funny Photo Editor Video/funny_" + i + ".png");
        }
        HomeActivity home = startGranted();
        GridView creations = home.findViewById(R.id.creation_images);
        Host.waitFor(() -> creations.getAdapter() != null);
        // Five creations are saved but only four cells show.
        assertEquals(4, creations.getAdapter().getCount());
        // The last cell's "More" overlay leaves its view when the view shows another creation.
        View last = creations.getAdapter().getView(3, null, creations);
        assertNotNull(((ImageView) last.findViewById(R.id.more)).getDrawable());
        // Passing the last cell as the view to reuse for position 0 must clear the overlay, or a
        // reused view would show "More" on an ordinary creation.
        assertNull(((ImageView) creations.getAdapter().getView(0, last, creations).findViewById(R.id.more)).getDrawable());
        assertEquals(View.GONE, home.findViewById(R.id.no_images).getVisibility());
        // Position 0 is the newest creation, funny_5, and opens ShareActivity; position 3, the
        // "More" cell, opens CreationDisplay instead.
        creations.performItemClick(null, 0, 0);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra("share_path").endsWith("funny_5.png"));
        creations.performItemClick(null, 3, 0);
        assertEquals(CreationDisplay.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoTileOpensTheEditor() throws Exception {
        File photo = photo("DCIM/IMG_1.png");
        HomeActivity home = startGranted();
        // Position 1 is the first photo, because position 0 is the camera tile.
        tile(home.findViewById(R.id.camera_images), 1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), started.intent.getStringExtra("path"));
        assertEquals(1, started.intent.getIntExtra("isfrom", 0));
        // The editor gets the file path, isfrom 1 and request code 54.
        assertEquals(54, started.requestCode);
    }

    /**
     * Stands in for the media store: answers a picked image's path in the DATA column, and scans
     * the file a camera intent is to write (Android converts its file:// target through it).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set by the test before a result is delivered; every query answers with this one path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and Uri are ignored: the cursor always has one DATA row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        /**
         * Answers every method the same way, with one fixed media Uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not needed by these tests, so they change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void moreTileOpensTheGalleryAndThePickOpensTheEditor() throws Exception {
        // Seven photos put the "More" tile at position 7, after the camera tile and six photos.
        for (int i = 1; i <= 7; i++) {
            photo("DCIM/IMG_" + i + ".png");
        }
        HomeActivity home = startGranted();
        tile(home.findViewById(R.id.camera_images), 7).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(345, pick.requestCode);

        // The picked result's Uri uses this authority, so the activity resolves the picked path
        // through the provider's query.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media.standin");
        MediaStoreStandIn.path = photo("Pictures/picked.png").getAbsolutePath();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.standin/images/7")));
        // The editor starts some time after the result is handled, so the test waits for it to be
        // recorded.
        Host.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStoreStandIn.path, editor.getStringExtra("path"));
        assertEquals(1, editor.getIntExtra("isfrom", 0));
    }

    @Test
    public void cameraTileCapturesAndTheEditorDeletesTheCaptureWhenItCloses() throws Exception {
        // The camera feature must be on for the capture tile, and the provider is registered under
        // the media store's authority so that preparing the capture reaches it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        HomeActivity home = startGranted();
        tile(home.findViewById(R.id.camera_images), 0).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1, capture.requestCode);
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The test writes the captured file itself at the path the activity expects, then sends
        // RESULT_OK with no data.
        File taken = photo("Funny Photo Editor Video/source file/temp_funny_face.jpg");
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(taken.getAbsolutePath(), editor.getStringExtra("imagePath"));
        // A capture opens the editor with imagePath, not path, and isfrom 2; closing that editor
        // deletes the capture.
        assertEquals(2, editor.getIntExtra("isfrom", 0));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, editor).setup();
        main.pause().stop().destroy();
        assertFalse(taken.exists());
    }

    @Test
    public void predefinedImagesOpenTheEditor() throws Exception {
        HomeActivity home = startGranted();
        // A fixed picture passes its number as the path, here "3", with isfrom 5.
        home.findViewById(R.id.im3).performClick();
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("3", editor.getStringExtra("path"));
        assertEquals(5, editor.getIntExtra("isfrom", 0));
    }

    @Test
    public void linksOpenThePagesAndStores() throws Exception {
        HomeActivity home = startGranted();
        home.findViewById(R.id.fb_like_us).performClick();
        // With the package missing, the link is the fb_not_installed string; once that package is
        // installed it becomes fb_installed.
        assertEquals(home.getString(R.string.fb_not_installed), shadowOf(home).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        home.findViewById(R.id.fb_like_us).performClick();
        assertEquals(home.getString(R.string.fb_installed), shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.rate_us).performClick();
        assertEquals(home.getString(R.string.app_url), shadowOf(home).getNextStartedActivity().getDataString());
        // Parallel arrays: each more_N button must open the matching app_url_N.
        int[] more = {R.id.more_1, R.id.more_2, R.id.more_3};
        int[] urls = {R.string.app_url_1, R.string.app_url_2, R.string.app_url_3};
        for (int i = 0; i < 3; i++) {
            home.findViewById(more[i]).performClick();
            assertEquals(home.getString(urls[i]), shadowOf(home).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void backOpensTheExitPageAndExitClosesTheApp() throws Exception {
        HomeActivity home = startGranted();
        // Back does not finish at once: it opens the exit page for a result with request code 40.
        home.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(40, exit.requestCode);
        ExitActivity page = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        page.findViewById(R.id.exit).performClick();
        assertTrue(page.isFinishing());
        // The exit page's own result code is handed back to home, and that result finishes home
        // too.
        shadowOf(home).receiveResult(exit.intent, shadowOf(page).getResultCode(), null);
        assertTrue(home.isFinishing());
    }
}
