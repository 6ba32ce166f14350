/*
 * A Path that also records the colour, stroke width and opacity fixed when it was created, so each
 * stroke can be painted with its own settings.
 */
package com.velradex.funny.editor.video;

import android.graphics.Path;

/**
 * One paint stroke with the colour, width and opacity it was drawn with.
 */
public class StrokePath extends Path {
    public final int color;
    public final int strokeWidth;
    public final int opacity;

    public StrokePath(int color, int strokeWidth, int opacity) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.opacity = opacity;
    }
}
