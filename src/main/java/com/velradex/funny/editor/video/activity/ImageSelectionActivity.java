/*
 * Shows one image-search fragment, chosen by the public static tabIndex, in the layout's
 * container. The index is read only on the activity's first creation: 0, 1 and 2 add the three
 * fragments under distinct tags, so they can be found again.
 */
package com.velradex.funny.editor.video.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.search.FacebookImagesFragment;
import com.velradex.funny.editor.video.search.GoogleImagesFragment;
import com.velradex.funny.editor.video.search.InstagramFragment;

public class ImageSelectionActivity extends AppCompatActivity {

    /**
     * Shared by all instances; it is read only on first creation, so changing it later does not
     * swap the fragment shown.
     */
    public static int tabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Any value outside 0 to 2 adds no fragment and leaves the container empty.
        switch (tabIndex) {
            case 0: {
                transaction.add(R.id.container, new GoogleImagesFragment(), "google");
                transaction.commit();
                break;
            }

            case 1: {
                transaction.add(R.id.container, new FacebookImagesFragment(), "facebook");
                transaction.commit();
                break;
            }

            case 2: {
                transaction.add(R.id.container, new InstagramFragment(), "instagram");
                transaction.commit();
                break;
            }
        }
    }

}
