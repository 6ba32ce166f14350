/*
 * Checks the creations screen from files on fresh external storage to the grid. The activity loads
 * the app folder in the background into a CreationAdapter, and the test reads back the order, kind
 * and thumbnail size. It then taps one tile's share control, checks the ShareActivity request, and
 * returns a result that names the shared file as deleted, so that tile leaves the grid.
 */
package com.velradex.funny.editor.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.velradex.funny.editor.video.adapter.CreationAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreationDisplayTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStorage();
    }

    @Test
    public void allCreationsNewestFirstTapSharesAndADeletedOneLeavesTheGrid() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video");
        folder.mkdirs();
        // Five files in all, counting the photo written below; notes.txt is the one the expected
        // count of four leaves out.
        String[] names = {"funny_100.png", "funny_300.gif", "funny_200.png", "notes.txt"};
        for (String name : names) {
            // Each name gets a real file of its kind, a GIF or a PNG copied from the stubs folder.
            String from = name.endsWith(".gif") ? "stubs/host/gifs/spin/spin.gif" : "stubs/host/images/search/cat_1.png";
            Files.copy(new File(from).toPath(), new File(folder, name).toPath());
        }
        // A camera-sized photo: its thumbnail is decoded at a quarter of each side.
        ImageIO.write(new BufferedImage(800, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "funny_050.png"));
        CreationDisplay display = Robolectric.buildActivity(CreationDisplay.class).setup().get();
        GridView grid = display.findViewById(R.id.videos);
        // The adapter is set only after loading in the background, so the test waits for it
        // instead of reading the grid at once.
        Host.waitFor(() -> grid.getAdapter() != null);
        CreationAdapter adapter = (CreationAdapter) grid.getAdapter();
        assertEquals(4, adapter.getCount());
        // Order follows the number in the name, highest first: 300, 200, 100, then 050.
        assertTrue(adapter.getCreation(0).getPath().endsWith("funny_300.gif"));
        assertTrue(adapter.getCreation(0).isGif());
        assertTrue(adapter.getCreation(1).getPath().endsWith("funny_200.png"));
        assertTrue(adapter.getCreation(2).getPath().endsWith("funny_100.png"));
        // Position 3 is funny_050, the 800 by 1000 photo, and a quarter of 800 gives the expected
        // width of 200.
        assertEquals(200, adapter.getCreation(3).getBitmap().getWidth());

        // Position 1 is funny_200.png, so the share request must be marked as a PNG creation.
        adapter.getView(1, null, grid).findViewById(R.id.gif).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(display).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(54, share.requestCode);
        assertTrue(share.intent.getBooleanExtra("isCreation", false));
        assertTrue(share.intent.getBooleanExtra("isPng", false));
        String path = share.intent.getStringExtra("share_path");

        // The result hands the shared path back as deleted_path and the adapter drops that entry,
        // so funny_100 moves up to position 1.
        shadowOf(display).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("deleted_path", path));
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getCreation(1).getPath().endsWith("funny_100.png"));
    }
}
