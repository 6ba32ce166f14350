/*
 * Checks the image-picking tabs under Robolectric, starting each one from the home screen the way
 * a user does. openTab clicks a home button, takes the intent HomeActivity started and builds
 * ImageSelectionActivity from it; grid and find then locate the result grid anywhere inside
 * R.id.container. Once the grid adapter reaches the expected count, the tests read the found
 * addresses from each fragment's static imageUrls list, and tap checks the intent that a cell
 * opens. setUp calls Host.freshStorage before Host.start ahead of every test.
 */
package com.velradex.funny.editor.video.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.velradex.funny.editor.video.Host;
import com.velradex.funny.editor.video.MainActivity;
import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.search.FacebookImagesFragment;
import com.velradex.funny.editor.video.search.GoogleImagesFragment;
import com.velradex.funny.editor.video.search.InstagramFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectionActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStorage();
        Host.start();
    }

    /** Opens the tab from the home screen's button, as the user does. */
    ImageSelectionActivity openTab(int button) throws Exception {
        // setup() takes the activity through create, start and resume, so the button's click
        // listener is in place before the click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        // The shadow hands back the earliest started intent it has not yet given out and removes
        // it, or null if the click started nothing.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ImageSelectionActivity.class, intent).setup().get();
    }

    static GridView grid(ImageSelectionActivity activity) {
        return find((ViewGroup) activity.findViewById(R.id.container), GridView.class);
    }

    /**
     * Depth-first search that tests each child before looking inside it, so a match nested in an
     * earlier child wins over a later sibling; the group itself is never tested, and null means no
     * match.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    /** Taps an image and checks the editor it opens. */
    static Intent tap(ImageSelectionActivity activity, int position, int isFrom) {
        GridView grid = grid(activity);
        // The view argument is null and the id equals the position, so this works only while the
        // grid's click listener reads the position.
        grid.performItemClick(null, position, position);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // A missing extra reads as 0 or -1, which fails these checks for every source code and
        // position the tests use.
        assertEquals(isFrom, editor.getIntExtra("isfrom", 0));
        assertEquals(position, editor.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", -1));
        return editor;
    }

    @Test
    public void googleSearchesByWordAndATapOpensTheEditorWithTheImage() throws Exception {
        ImageSelectionActivity activity = openTab(R.id.google);
        ViewGroup container = activity.findViewById(R.id.container);
        find(container, EditText.class).setText("cat");
        find(container, Button.class).performClick();
        // The count must reach 2 before imageUrls is read, so the lookup for "cat" has finished.
        Host.waitFor(() -> grid(activity).getAdapter().getCount() == 2);
        List<String> urls = GoogleImagesFragment.imageUrls;
        assertTrue(urls.get(0).endsWith("/images/search/cat_1.png"));
        assertTrue(urls.get(1).endsWith("/images/search/cat_2.png"));

        // Taps the second cell; 6 is the isfrom code expected from the Google tab, against 3 for
        // Facebook and 4 for Instagram below.
        Intent editor = tap(activity, 1, 6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        ImageView image = main.findViewById(R.id.image);
        // Both conditions are awaited, so the width below is read from the loaded bitmap with the
        // loading view already hidden.
        Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && main.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void facebookAndInstagramListTheirPhotos() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.facebook).performClick();
        // A recreated tab, as after a rotation, still holds one fragment.
        ImageSelectionActivity recreated = Robolectric.buildActivity(ImageSelectionActivity.class, shadowOf(home).getNextStartedActivity()).setup().recreate().get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());

        ImageSelectionActivity facebook = openTab(R.id.facebook);
        Host.waitFor(() -> grid(facebook).getAdapter().getCount() == 2);
        assertTrue(FacebookImagesFragment.imageUrls.get(0).endsWith("/images/facebook/beach.png"));
        tap(facebook, 0, 3);

        ImageSelectionActivity instagram = openTab(R.id.instagram);
        Host.waitFor(() -> grid(instagram).getAdapter().getCount() == 2);
        assertTrue(InstagramFragment.imageUrls.get(1).endsWith("/images/instagram/sunset.png"));
        tap(instagram, 1, 4);
    }
}
