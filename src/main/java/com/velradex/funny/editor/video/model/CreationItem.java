/*
 * Only path is fixed. isGif tells which preview to read: the GifDrawable for a GIF or the Bitmap
 * for a PNG. Both previews, the name and the flag stay empty until set, and the item keeps its
 * previews for as long as it lives.
 */
package com.velradex.funny.editor.video.model;

import android.graphics.Bitmap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A saved creation: a GIF shown as a GifDrawable, or a PNG shown as a Bitmap.
 */
public class CreationItem {
    private final String path;
    private String name;
    private boolean gif;
    private GifDrawable gifDrawable;
    private Bitmap bitmap;

    public CreationItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public GifDrawable getGifDrawable() {
        return gifDrawable;
    }

    public void setGifDrawable(GifDrawable gifDrawable) {
        this.gifDrawable = gifDrawable;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
