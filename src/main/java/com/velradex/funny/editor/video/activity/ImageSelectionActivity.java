package com.velradex.funny.editor.video.activity;

import android.os.Bundle;
import android.support.v4.b.w;
import android.support.v7.a.d;

import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.search.FacebookImagesFragment;
import com.velradex.funny.editor.video.search.GoogleImagesFragment;
import com.velradex.funny.editor.video.search.InstagramFragment;

public class ImageSelectionActivity extends d {

    public static int tabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection);
        w transaction = e().a();
        switch (tabIndex) {
            case 0: {
                transaction.a(R.id.container, new GoogleImagesFragment(), "google");
                transaction.a();
                break;
            }

            case 1: {
                transaction.a(R.id.container, new FacebookImagesFragment(), "facebook");
                transaction.a();
                break;
            }

            case 2: {
                transaction.a(R.id.container, new InstagramFragment(), "instagram");
                transaction.a();
                break;
            }
        }
    }

}
