package com.velradex.funny.editor.video.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velradex.funny.editor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Instagram tab: the photos its source lists.
 */
public class InstagramFragment extends ImageGridFragment {

    public static List<String> imageUrls = new ArrayList<>();

    public InstagramFragment() {
        super(imageUrls, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        load(getString(R.string.instagram_photos_url));
        return view;
    }
}
