/*
 * Keeps two copies of the pixels: erased, the mutable bitmap that is drawn and changed, and
 * original, a snapshot taken once so clearStrokes can restore it. A touch down erases one dab, and
 * each move erases a row of dabs from the last touch point to the new one. Every event then moves
 * the cursor and redraws. Brush size and feather are read from MainActivity on every dab, so a
 * change takes effect at the next dab.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Erases a capture of the sticker being edited to transparent where the finger moves. The brush
 * is round, MainActivity.brushRadius pixels wide from its centre; MainActivity.brushFeather (1 to
 * 100) is the share of that radius over which the edge fades from fully erased to untouched.
 */
public class EraserView extends View {

    /**
     * While true a circle shows the brush at the finger.
     */
    public boolean active = true;
    /**
     * Packed ARGB of the starting image, row by row, as getPixels returns it.
     */
    private final int[] original;
    final Bitmap erased;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY;

    public EraserView(Context context, Bitmap bitmap, int width, int height) {
        super(context);
        // A mutable ARGB_8888 copy, so pixels can be set and alpha is kept whatever the source's
        // config.
        erased = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        original = new int[erased.getWidth() * erased.getHeight()];
        erased.getPixels(original, 0, erased.getWidth(), 0, 0, erased.getWidth(), erased.getHeight());
        // width and height only place the cursor at the centre until the first touch.
        touchX = width / 2f;
        touchY = height / 2f;
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3);
    }

    /**
     * Undoes all erasing.
     */
    public void clearStrokes() {
        erased.setPixels(original, 0, erased.getWidth(), 0, 0, erased.getWidth(), erased.getHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(erased, 0, 0, null);
        if (active) {
            canvas.drawCircle(touchX, touchY, MainActivity.brushRadius, cursorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dabs along the segment so that a fast move leaves no gaps.
            float step = Math.max(1, MainActivity.brushRadius / 2f);
            // With radius 20 the step is 10, so a 35-pixel move gives ceil(3.5) = 4 dabs, at a
            // quarter, half and three quarters of the segment and at its end.
            int dabs = (int) Math.ceil(Math.hypot(x - touchX, y - touchY) / step);
            for (int i = 1; i <= dabs; i++) {
                erase(touchX + (x - touchX) * i / dabs, touchY + (y - touchY) * i / dabs);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            erase(x, y);
        }
        // Updated for every action, up included, so the next move starts from here.
        touchX = x;
        touchY = y;
        invalidate();
        return true;
    }

    private void erase(float cx, float cy) {
        int radius = MainActivity.brushRadius;
        float soft = radius * MainActivity.brushFeather / 100f;
        // The box around the dab is clipped to the bitmap; its right and bottom edges are
        // exclusive, hence the +1.
        int left = Math.max(0, (int) (cx - radius)), top = Math.max(0, (int) (cy - radius));
        int right = Math.min(erased.getWidth(), (int) (cx + radius) + 1);
        int bottom = Math.min(erased.getHeight(), (int) (cy + radius) + 1);
        // Nothing to do when the dab lies wholly off the bitmap.
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left, h = bottom - top;
        int[] pixels = new int[w * h];
        erased.getPixels(pixels, 0, w, left, top, w, h);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                double d = Math.hypot(left + i - cx, top + j - cy);
                if (d < radius) {
                    // 0 keeps nothing of the pixel's alpha, 1 keeps it all.
                    double keep = soft <= 0 ? 0 : Math.max(0, (d - (radius - soft)) / soft);
                    int p = pixels[j * w + i];
                    int alpha = (int) (Color.alpha(p) * keep);
                    // Only alpha changes and RGB stays, so a fully transparent pixel still carries
                    // its colour.
                    pixels[j * w + i] = (alpha << 24) | (p & 0xffffff);
                }
            }
        }
        erased.setPixels(pixels, 0, w, left, top, w, h);
    }
}
