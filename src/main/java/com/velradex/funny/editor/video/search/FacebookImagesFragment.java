/*
 * Gives the shared grid its static URL list, isfrom 3 and the Facebook list address, so the grid
 * loads as soon as its view is built.
 */
package com.velradex.funny.editor.video.search;

import com.velradex.funny.editor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook tab: the photos its source lists.
 */
public class FacebookImagesFragment extends ImageGridFragment {

    public static List<String> imageUrls = new ArrayList<>();

    public FacebookImagesFragment() {
        super(imageUrls, 3, R.string.facebook_photos_url);
    }
}
