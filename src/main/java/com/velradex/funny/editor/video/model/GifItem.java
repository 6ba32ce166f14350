/*
 * The three factories are the only way to build an item, and each fixes its kind. A bundled item
 * has only a resource id, a downloaded set only a path and frame list, and the download tile a
 * resource id with downloadRequired set. So isFromFile and isAnimated are true only for downloaded
 * sets, even one with no frames, and getResId gives 0 for them. Being Serializable, an item can
 * travel in an Intent extra.
 */
package com.velradex.funny.editor.video.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One tile of the sticker picker's GIF group: a bundled GIF drawable, a downloaded set (its .gif
 * and its frame images) or the tile that opens the download screen.
 */
public class GifItem implements Serializable {
    private final int resId;
    private final String path;
    private final ArrayList<String> frames;
    private final boolean downloadRequired;

    private GifItem(int resId, String path, ArrayList<String> frames, boolean downloadRequired) {
        this.resId = resId;
        this.path = path;
        this.frames = frames;
        this.downloadRequired = downloadRequired;
    }

    public static GifItem bundled(int resId) {
        return new GifItem(resId, null, null, false);
    }

    public static GifItem downloaded(String gifPath, ArrayList<String> frames) {
        return new GifItem(0, gifPath, frames, false);
    }

    public static GifItem downloadTile(int iconResId) {
        return new GifItem(iconResId, null, null, true);
    }

    public boolean isFromFile() {
        return path != null;
    }

    public int getResId() {
        return resId;
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloadRequired() {
        return downloadRequired;
    }

    public boolean isAnimated() {
        return frames != null;
    }

    public ArrayList<String> getFrames() {
        return frames;
    }

    /**
     * Wraps resId in a new one-element array on each call.
     */
    public int[] getResourceType() {
        return new int[]{resId};
    }
}
