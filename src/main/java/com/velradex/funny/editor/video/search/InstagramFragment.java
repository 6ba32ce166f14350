package com.velradex.funny.editor.video.search;

import com.velradex.funny.editor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Instagram tab: the photos its source lists.
 */
public class InstagramFragment extends ImageGridFragment {

    public static List<String> imageUrls = new ArrayList<>();

    public InstagramFragment() {
        super(imageUrls, 4, R.string.instagram_photos_url);
    }
}
