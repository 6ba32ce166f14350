/*
 * An immutable pair of a photo path and its thumbnail; AppStart prints an item with an empty path
 * as the camera / more tile.
 */
package com.velradex.funny.editor.video.model;

import android.graphics.Bitmap;

/**
 * One home-screen tile: the photo's path and its thumbnail.
 */
public class ImageItem {
    private final String path;
    private final Bitmap bitmap;

    public ImageItem(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
