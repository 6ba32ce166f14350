/*
 * Drives ShareActivity under Robolectric through its four actions: preview and save once, share to
 * an app, delete a creation, and set a wallpaper. open() starts the screen with the file path and
 * the isPng and isCreation flags, and file() copies a fixture picture into the app's folder first.
 * install() registers fake ACTION_SEND handlers so the share grid has entries to filter. The
 * wallpaper test then runs the SunsetClock engine and reads the static BackgroundHolder fields to
 * see which picture it took up, so the shared preferences and those statics link the activity to
 * the service.
 */
package com.velradex.funny.editor.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
public class ShareActivityTest {

    /**
     * The app's export folder under external storage, made again in setUp; saved copies and the
     * .wallpaper copy are looked for here.
     */
    File folder;

    @Before
    public void setUp() throws Exception {
        // Runs before the folder is made, so the folder is created in the storage this test starts
        // from.
        Host.freshStorage();
        folder = new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video");
        folder.mkdirs();
    }

    /**
     * Copies a fixture, with a path relative to the working directory, into the folder under the
     * given name; REPLACE_EXISTING lets a name be reused without the copy failing.
     */
    File file(String name, String from) throws Exception {
        File file = new File(folder, name);
        Files.copy(new File(from).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static ActivityController<ShareActivity> open(File file, boolean png, boolean creation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("share_path", file.getAbsolutePath()).putExtra("isPng", png).putExtra("isCreation", creation);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /**
     * Matches only an ACTION_SEND intent of exactly this MIME type; the activity name is the
     * package plus ".Send", which is the component the share test expects back.
     */
    static void install(String packageName, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    @Test
    public void previewSaveOnceAndShareToAnAllowedApp() throws Exception {
        // Both packages take PNGs, but the grid below shows one entry, so ShareActivity drops the
        // second package from the list.
        install("com.whatsapp", "image/png");
        install("com.example.notes", "image/png");
        File png = file("temp.png", "stubs/host/images/search/cat_1.png");
        ActivityController<ShareActivity> controller = open(png, true, false);
        ShareActivity share = controller.get();
        assertNotNull(((android.widget.ImageView) share.findViewById(R.id.gif)).getDrawable());
        assertEquals(View.GONE, share.findViewById(R.id.sh_delete).getVisibility());

        // The second click must not write again: after it only one funny_<digits>.png exists, and
        // its length equals the source's, so it is a byte copy.
        share.findViewById(R.id.sh_save).performClick();
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.sh_save).performClick();
        assertEquals("Already Image saved", ShadowToast.getTextOfLatestToast());
        File[] saved = folder.listFiles((dir, name) -> name.matches("funny_\\d+\\.png"));
        assertEquals(1, saved.length);
        assertEquals(png.length(), saved[0].length());

        GridView apps = share.findViewById(R.id.share_grid);
        assertEquals(1, apps.getAdapter().getCount());
        // Position 0 is the one remaining app; the send intent carries a file Uri to the temp
        // export, not to the saved copy.
        apps.performItemClick(null, 0, 0);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Send"), send.getComponent());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The export's temp file goes when the screen closes; the saved copy stays.
        controller.pause().stop().destroy();
        assertFalse(png.exists());
        assertTrue(saved[0].exists());
    }

    @Test
    public void aGifSharesOnlyToAppsThatTakeGifs() throws Exception {
        // Both packages are registered only for image/gif here; again only the first reaches the
        // grid.
        install("com.whatsapp", "image/gif");
        install("com.facebook.katana", "image/gif");
        ShareActivity share = open(file("temp.gif", "stubs/host/gifs/spin/spin.gif"), false, false).get();
        // A GIF path with isPng false is previewed as an animated GifDrawable; each grid item's
        // getPath holds the target package name.
        assertTrue(((android.widget.ImageView) share.findViewById(R.id.gif)).getDrawable() instanceof pl.droidsonroids.gif.GifDrawable);
        GridView apps = share.findViewById(R.id.share_grid);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("com.whatsapp", ((ToolItem) apps.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void deleteRemovesASavedCreationAndReportsIt() throws Exception {
        // Named like a saved creation and opened with isCreation true.
        File creation = file("funny_1.png", "stubs/host/images/search/cat_1.png");
        ShareActivity share = open(creation, true, true).get();
        assertEquals(View.GONE, share.findViewById(R.id.sh_save).getVisibility());
        share.findViewById(R.id.sh_delete).performClick();
        assertFalse(creation.exists());
        // Delete ends the screen with RESULT_OK and gives back the deleted path in "deleted_path",
        // so the caller can drop it from its list.
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals(creation.getAbsolutePath(), shadowOf(share).getResultIntent().getStringExtra("deleted_path"));
    }

    @Test
    public void setAsWallpaperOpensTheChooserAndTheRunningWallpaperFollows() throws Exception {
        File first = file("funny_1.png", "stubs/host/images/search/cat_1.png");
        ShareActivity share = open(first, true, true).get();
        // Set-as-wallpaper starts the live-wallpaper chooser for a result, naming SunsetClock,
        // after copying the picture to .wallpaper/wallpaper.png and storing that path under
        // bgImagePref.
        share.findViewById(R.id.sh_setwall).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), SunsetClock.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        File wallpaper = new File(folder, ".wallpaper/wallpaper.png");
        assertEquals(first.length(), wallpaper.length());
        assertEquals(wallpaper.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(share).getString("bgImagePref", null));

        // onCreate with a real surface holder makes the engine load the stored picture into the
        // static BackgroundHolder; a PNG gives a bitmap and no movie.
        SunsetClock service = Robolectric.setupService(SunsetClock.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(new SurfaceView(service).getHolder());
        assertEquals(320, BackgroundHolder.bitmap.getWidth());
        assertNull(BackgroundHolder.movie);

        // A second picture replaces the first in the running wallpaper.
        open(file("funny_2.png", "stubs/host/gifs/bounce/bounce_0.png"), true, true).get().findViewById(R.id.sh_setwall).performClick();
        // Showing the engine again makes it read the changed picture: the bitmap width goes from
        // 320 to 120.
        engine.onVisibilityChanged(true);
        assertEquals(120, BackgroundHolder.bitmap.getWidth());

        // A GIF is played as a movie: the still picture goes.
        open(file("funny_3.gif", "stubs/host/gifs/spin/spin.gif"), false, true).get().findViewById(R.id.sh_setwall).performClick();
        // A hide then show cycle reloads again; after the GIF the still bitmap is cleared and the
        // stored path ends in wallpaper.gif, read through preferences shared by all the screens.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertNull(BackgroundHolder.bitmap);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(share).getString("bgImagePref", "").endsWith("wallpaper.gif"));
    }
}
