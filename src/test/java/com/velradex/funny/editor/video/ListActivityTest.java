/*
 * Drives the sticker picker. It counts the tiles in each group of the expandable list and taps
 * tiles, handing the picker's result to an opened editor through MainActivityTest's helpers. It
 * also follows the download tile through the network check, the storage permission and
 * DownloadActivity. Every test starts with fresh storage, the local host serving stubs/host and
 * runtime permissions switched on, so the permission steps are taken. The download test breaks the
 * network by moving the proxy port, then checks which frame files land on disk and that the picker
 * lists the new set.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.velradex.funny.editor.video.activity.DownloadActivity;
import com.velradex.funny.editor.video.model.GifItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Both storage permissions; the result arrays passed with them below give one entry per name.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        Host.freshStorage();
        Host.start();
        BackgroundHolder.runtimePermissions = true;
    }

    /**
     * Asks the list adapter for child 0 of the group with no view to reuse and casts it to the
     * GridView of that group's tiles.
     */
    static GridView grid(ListActivity list, int group) {
        ExpandableListView view = list.findViewById(R.id.expandablelistview);
        return (GridView) view.getExpandableListAdapter().getChildView(group, 0, true, null, view);
    }

    /**
     * Builds the tile at a position without a recycled view and returns the child with the given
     * id, the control the tests tap.
     */
    static View tile(GridView grid, int position, int id) {
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    /** Taps a tile and hands the picker's result to the editor. */
    static View pickInto(MainActivity main, ListActivity list, View tile) {
        // A tap must finish the picker with a result. That result intent is then delivered to the
        // editor, and the newest canvas child is returned.
        tile.performClick();
        assertTrue(list.isFinishing());
        MainActivityTest.pick(main, shadowOf(list).getResultIntent());
        return MainActivityTest.sticker(main);
    }

    @Test
    public void eachGroupShowsItsIconsAndAPickedStickerAppearsInTheEditor() {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        assertEquals(10, ((ExpandableListView) list.findViewById(R.id.expandablelistview)).getExpandableListAdapter().getGroupCount());
        // 18 bundled GIFs and the download tile.
        assertEquals(19, grid(list, 0).getAdapter().getCount());
        // Tile counts for groups 1 to 9; sizes[group - 1] lines each one up with its group.
        int[] sizes = {3, 5, 7, 6, 5, 4, 6, 5, 4};
        for (int group = 1; group <= 9; group++) {
            assertEquals(sizes[group - 1], grid(list, group).getAdapter().getCount());
        }
        MainActivity main = MainActivityTest.openEditor();
        StickerView sticker = (StickerView) pickInto(main, list, tile(grid(list, 3), 2, R.id.label));
        // Group 3 is hair, sticker set 3.
        assertEquals(2, sticker.stickerGroup);
        assertEquals(2, sticker.stickerIndex);
    }

    @Test
    public void aBundledGifBecomesAnAnimatedStickerWithFlipAndScale() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        MainActivity main = MainActivityTest.openEditor();
        // Tile 4 of group 0 is one of the bundled GIFs, so the editor adds a FrameAnimationView.
        FrameAnimationView sticker = (FrameAnimationView) pickInto(main, list, tile(grid(list, 0), 4, R.id.gif_img));
        // Frames load in the background; a bundled GIF is expected to give one frame and a paused
        // sticker.
        Host.waitFor(() -> sticker.getNoOfFrames() == 1);
        assertTrue(sticker.isPaused());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gif_bottom_relative2).getVisibility());
        main.findViewById(R.id.gif_flip).performClick();
        // Flipping is followed by the same wait, so scaling starts once the sticker again holds
        // its one frame.
        Host.waitFor(() -> sticker.getNoOfFrames() == 1);
        main.findViewById(R.id.gif_scale).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_relative4).getVisibility());
        // Cancelling the scale bar goes back to the GIF bar, not to the main one.
        main.findViewById(R.id.scale_cancel).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gif_bottom_relative2).getVisibility());
    }

    @Test
    public void storageRefusedForGoodFromTheDownloadTileOpensTheAppSettings() {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        // Position 18 is the download tile, after the 18 bundled GIFs.
        tile(grid(list, 0), 18, R.id.gif_img).performClick();
        // The permission request is itself recorded as a started activity; taking it out leaves
        // the settings intent as the next one.
        shadowOf(list).getNextStartedActivityForResult();
        // Denying both permissions must open the app settings screen, with
        // BackgroundHolder.secondTabRequest as its request code.
        list.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(BackgroundHolder.secondTabRequest, settings.requestCode);
    }

    @Test
    public void downloadTileAsksForStorageDownloadsCheckedSetsAndThePickerShowsThem() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network the tap stops at a toast, before any permission is asked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tile(grid(list, 0), 18, R.id.gif_img).performClick();
        assertEquals("Check Your Internet Connection..", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        tile(grid(list, 0), 18, R.id.gif_img).performClick();
        // Request code 0 is the one passed back to onRequestPermissionsResult below.
        assertEquals(0, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(list).getNextStartedActivityForResult();
        // The permissions are granted in the shadow as well as reported in the result, so a later
        // check of the granted state agrees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        list.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult download = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(DownloadActivity.class.getName(), download.intent.getComponent().getClassName());
        assertEquals(453, download.requestCode);

        // A plain file in the sets' folder is no set.
        File setsDir = new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video/.gifs");
        setsDir.mkdirs();
        // notes.txt must not count as a set, so the grid still waits for exactly two.
        new File(setsDir, "notes.txt").createNewFile();
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, download.intent).setup().get();
        GridView sets = screen.findViewById(R.id.grid);
        // Sets are listed after a background fetch from the local host.
        Host.waitFor(() -> sets.getAdapter().getCount() == 2);
        View row = sets.getAdapter().getView(0, null, sets);
        // Only set 0 is checked, and the checks below show it is bounce; spin stays undownloaded.
        row.findViewById(R.id.gif_img).performClick();
        // The row, reused for the other set, shows that one unchecked.
        assertFalse(((CheckBox) sets.getAdapter().getView(1, row, sets).findViewById(R.id.check)).isChecked());

        // The network drops: the set keeps no frames and the screen stays for another try.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing it at once leaves a port with no listener,
        // so HTTP through that proxy fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        screen.findViewById(R.id.download).performClick();
        Host.waitFor(() -> "Download Failed, Try Again.".equals(ShadowToast.getTextOfLatestToast()));
        // The old port is put back so the retry below reaches the host again.
        System.setProperty("http.proxyPort", port);
        File dir = new File(setsDir, "bounce");
        assertFalse(screen.isFinishing());
        // A failed download leaves no first frame behind, and the screen stays open.
        assertFalse(new File(dir, "bounce_0.png").exists());

        screen.findViewById(R.id.download).performClick();
        Host.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The bounce set has four frames, bounce_0 to bounce_3, each written with content.
        for (int n = 0; n < 4; n++) {
            assertTrue(new File(dir, "bounce_" + n + ".png").length() > 0);
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video/.gifs/spin/spin_0.png").exists());

        shadowOf(list).receiveResult(download.intent, Activity.RESULT_OK, null);
        GridView gifs = grid(list, 0);
        // Group 0 grows from 19 to 20 tiles, and the downloaded set is read at position 18.
        assertEquals(20, gifs.getAdapter().getCount());
        GifItem set = (GifItem) gifs.getAdapter().getItem(18);
        assertTrue(set.isAnimated());
        MainActivity main = MainActivityTest.openEditor();
        FrameAnimationView sticker = (FrameAnimationView) pickInto(main, list, tile(gifs, 18, R.id.gif_img));
        // Unlike the bundled GIF, the downloaded set loads all four of its frames.
        Host.waitFor(() -> sticker.getNoOfFrames() == 4);
        assertEquals(Arrays.asList(new File(dir, "bounce_0.png").getAbsolutePath(), new File(dir, "bounce_1.png").getAbsolutePath(),
                new File(dir, "bounce_2.png").getAbsolutePath(), new File(dir, "bounce_3.png").getAbsolutePath()), set.getFrames());

        // The download screen now lists only the set not yet downloaded.
        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        GridView left = again.findViewById(R.id.grid);
        // A count of one shows that bounce leaves the list once its frames exist.
        Host.waitFor(() -> left.getAdapter().getCount() == 1);
    }
}
