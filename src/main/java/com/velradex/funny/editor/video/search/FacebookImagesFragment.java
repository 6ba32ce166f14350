package com.velradex.funny.editor.video.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velradex.funny.editor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook tab: the photos its source lists.
 */
public class FacebookImagesFragment extends ImageGridFragment {

    public static List<String> imageUrls = new ArrayList<>();

    public FacebookImagesFragment() {
        super(imageUrls, 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        load(getString(R.string.facebook_photos_url));
        return view;
    }
}
