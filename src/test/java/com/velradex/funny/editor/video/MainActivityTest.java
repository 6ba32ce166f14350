/*
 * Exercises the photo editor, MainActivity, through its buttons and synthetic touch events. Each
 * test opens the editor on predefined image 1, drives one tool and checks the views, sticker
 * fields and editor statics that result. Helpers build multi-pointer MotionEvents, feed picker
 * results back through the Items button and read matrices as nine floats. Brush, warp and
 * permission settings live in static fields shared by the tests and the editor, so they are set
 * before each test or inside the helper that relies on them.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velradex.funny.editor.video.model.GifItem;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both storage permissions, matching the two-entry result arrays passed to
     * onRequestPermissionsResult.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void defaults() throws Exception {
        // The brush values are static on MainActivity, so they are reset here whatever an earlier
        // test left. Runtime permissions stay off unless a test turns them on.
        Host.freshStorage();
        MainActivity.brushRadius = 50;
        MainActivity.brushFeather = 50f;
        BackgroundHolder.runtimePermissions = false;
    }

    /** Opens the editor on predefined image 1, laid out and with its base capture taken. */
    public static MainActivity openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isfrom", 5).putExtra("path", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Moves the main looper on 200 ms, running the posted work that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A touch event; xy holds each pointer's x and y. */
    public static MotionEvent event(int action, float... xy) {
        // Values are read in pairs, so an odd trailing value is dropped; each pointer's id equals
        // its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The remaining arguments give no meta or button
        // state, x and y precision 1, and no device, edge flags, source or flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * ACTION_POINTER_DOWN with index 1 in the pointer-index bits, so the event reports the second
     * finger going down; SECOND_UP does the same for lifting it.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    static void drag(View view, float x1, float y1, float x2, float y2) {
        // One move covers the whole distance, so a drag from (10, 10) to (60, 40) shifts a
        // translating view by (50, 30) in a single step.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x1, y1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x2, y2));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x2, y2));
    }

    /** Two fingers from (a, b) to (c, d). */
    static void twoFingers(View view, float[] a, float[] b, float[] c, float[] d) {
        // The first finger goes down, then the second. A single move carries both to their ends,
        // and they lift in reverse order.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, a[0], a[1]));
        view.dispatchTouchEvent(event(SECOND_DOWN, a[0], a[1], b[0], b[1]));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, c[0], c[1], d[0], d[1]));
        view.dispatchTouchEvent(event(SECOND_UP, c[0], c[1], d[0], d[1]));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, c[0], c[1]));
    }

    static float[] values(Matrix matrix) {
        // The nine values come in Matrix order, indexed by the MSCALE_X, MSKEW_X, MTRANS_X and
        // related constants.
        float[] v = new float[9];
        matrix.getValues(v);
        return v;
    }

    /** Returns the picker's result to the editor, as the Items button's request does. */
    public static void pick(MainActivity main, Intent result) {
        // Tapping Items starts ListActivity for a result, and that request is answered with the
        // given intent as the picker's return.
        main.itemsButton.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same start is also queued as a plain started activity; removing it means later
        // peekNextStartedActivity checks see only new starts.
        shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    static View sticker(MainActivity main) {
        // Stickers are appended, so the last child of the canvas is the newest one.
        return main.canvasLayout.getChildAt(main.canvasLayout.getChildCount() - 1);
    }

    /** Picks black in the open colour picker: the bottom of the square is brightness 0. */
    static void pickBlack() {
        Dialog picker = ShadowDialog.getLatestDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // x 10 near the left and y at the full height press the bottom edge of the square; button1
        // then confirms the colour.
        square.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, square.getMeasuredHeight()));
        picker.findViewById(R.id.button1).performClick();
    }

    @Test
    public void rotateMakesTheBackgroundDragPinchAndTurnAndUndoPutsItBack() {
        MainActivity main = openEditor();
        // Captured before rotate mode so undo can be checked against the exact starting values.
        float[] before = values(main.otherImage.getImageMatrix());
        main.rotateButton.performClick();
        idle();
        assertEquals(View.VISIBLE, main.otherImage.getVisibility());
        assertEquals(View.INVISIBLE, main.mainImage.getVisibility());
        assertFalse(main.rotateButton.isClickable());

        // The (50, 30) move must show up exactly as the matrix translation.
        drag(main.otherImage, 10, 10, 60, 40);
        float[] v = values(main.otherImage.getImageMatrix());
        assertEquals(50, v[Matrix.MTRANS_X], 0.01);
        assertEquals(30, v[Matrix.MTRANS_Y], 0.01);
        // The fingers start 100 px apart and end 200 px apart, so the scale doubles to 2.
        twoFingers(main.otherImage, new float[]{100, 100}, new float[]{200, 100}, new float[]{50, 100}, new float[]{250, 100});
        assertEquals(2, values(main.otherImage.getImageMatrix())[Matrix.MSCALE_X], 0.01);
        // The two fingers turn a quarter turn: the matrix's scale goes into its skew.
        twoFingers(main.otherImage, new float[]{100, 100}, new float[]{200, 100}, new float[]{100, 100}, new float[]{100, 200});
        // The second finger goes from (200, 100) to (100, 200) around the first at (100, 100): the
        // same length, turned 90 degrees. Scale 2 turned a quarter gives 2 × cos 90 = 0 on the
        // diagonal and 2 in the skew, whose sign depends on the direction of the turn.
        v = values(main.otherImage.getImageMatrix());
        assertEquals(0, v[Matrix.MSCALE_X], 0.01);
        assertEquals(2, Math.abs(v[Matrix.MSKEW_X]), 0.01);

        // Undo restores every matrix value and makes the rotate button clickable again.
        main.findViewById(R.id.undo).performClick();
        assertTrue(java.util.Arrays.equals(before, values(main.otherImage.getImageMatrix())));
        assertTrue(main.rotateButton.isClickable());
    }

    @Test
    public void imageStickerColourBrightnessOpacityScaleKeepUndoAndDrop() {
        MainActivity main = openEditor();
        // These extras are the ones the picker's result carries for a tapped image tile.
        pick(main, new Intent().putExtra("grp_pos", 2).putExtra("sticker_pos", 1));
        StickerView sticker = (StickerView) sticker(main);
        assertEquals(View.VISIBLE, main.editBottomLayout.getVisibility());
        // Group 2 (eyes) is sticker set 2, decoded at half size.
        assertEquals(1, sticker.stickerGroup);
        assertEquals(1, sticker.stickerIndex);
        assertEquals(100, main.stickerBitmap.getWidth());

        main.colorButton.performClick();
        assertEquals(View.VISIBLE, main.rgbSeekbarLayout.getVisibility());
        // The expected factors equal progress divided by 128: 64 gives 0.5 and 192 gives 1.5.
        main.redSeekbar.setProgress(64);
        main.blueSeekbar.setProgress(192);
        assertEquals(0.5f, sticker.redFactor, 0.001);
        assertEquals(1.5f, sticker.blueFactor, 0.001);
        main.colorButton.performClick();

        main.brightButton.performClick();
        main.brightSeekbar.setProgress(74);
        assertEquals(10f, sticker.brightnessOffset, 0.001);
        main.brightButton.performClick();

        main.findViewById(R.id.opacity).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.seekbar_opacity_radius)).setProgress(51);
        // Progress 51 out of 255 is 0.2.
        assertEquals(0.2f, sticker.getAlpha(), 0.001);
        main.onBackPressed();

        Bitmap beforeFlip = main.stickerBitmap;
        main.flipButton.performClick();
        assertNotEquals(beforeFlip, main.stickerBitmap);

        // Scale: horizontal stretches x only, reset goes back, Done keeps.
        main.findViewById(R.id.scale).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_relative4).getVisibility());
        main.findViewById(R.id.horizontal).performClick();
        // In horizontal mode the fingers go from 50 to 100 px apart along x, so x scales by 2
        // while y stays at 1.
        twoFingers(sticker, new float[]{100, 100}, new float[]{150, 100}, new float[]{75, 100}, new float[]{175, 100});
        float[] v = values(sticker.matrix);
        assertEquals(2, v[Matrix.MSCALE_X], 0.01);
        assertEquals(1, v[Matrix.MSCALE_Y], 0.01);
        main.findViewById(R.id.scale_reset).performClick();
        assertEquals(1, values(sticker.matrix)[Matrix.MSCALE_X], 0.01);
        main.findViewById(R.id.vertical).performClick();
        // The same spread along y in vertical mode gives a y scale of 2.
        twoFingers(sticker, new float[]{100, 100}, new float[]{100, 150}, new float[]{100, 75}, new float[]{100, 175});
        assertEquals(2, values(sticker.matrix)[Matrix.MSCALE_Y], 0.01);
        main.findViewById(R.id.scale_cancel).performClick();
        assertEquals(2, values(sticker.matrix)[Matrix.MSCALE_Y], 0.01);

        // Keeping the sticker returns to the main bar and hides the sticker's edit bar.
        main.yesButton.performClick();
        assertEquals(View.VISIBLE, main.mainBottomLayout.getVisibility());
        assertEquals(View.INVISIBLE, main.editBottomLayout.getVisibility());
        // Undo "I" reopens the sticker with its colours.
        main.findViewById(R.id.undo).performClick();
        assertEquals(View.VISIBLE, main.editBottomLayout.getVisibility());
        // 64 is the red progress set earlier, so reopening brings the sticker's settings back into
        // the seek bars.
        assertEquals(64, main.redSeekbar.getProgress());

        main.noButton.performClick();
        // Dropping the reopened sticker leaves the three children the editor starts with.
        assertEquals(3, main.canvasLayout.getChildCount());
    }

    @Test
    public void eraserBrushDialogEraseResetKeep() {
        MainActivity main = openEditor();
        pick(main, new Intent().putExtra("grp_pos", 1).putExtra("sticker_pos", 0));
        View sticker = sticker(main);
        // Opening the eraser hides the sticker and creates an EraserView once the looper has run.
        main.findViewById(R.id.item_eraser).performClick();
        idle();
        assertNotNull(main.eraserView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.eraseRelative).getVisibility());
        assertEquals(View.INVISIBLE, sticker.getVisibility());

        main.findViewById(R.id.eraser_brush_size).performClick();
        Dialog feather = ShadowDialog.getLatestDialog();
        ((DiscreteSeekBar) feather.findViewById(R.id.seek1)).setProgress(20);
        ((DiscreteSeekBar) feather.findViewById(R.id.SeekBar01)).setProgress(0);
        assertEquals(20, MainActivity.brushRadius);
        assertEquals(1f, MainActivity.brushFeather, 0.001);

        Bitmap erased = main.eraserView.erased;
        // The pixel is made red first, so erasing shows as its alpha dropping to 0 and reset shows
        // as its old value coming back.
        int x = 40, y = 40, before = erased.getPixel(x, y);
        erased.setPixel(x, y, Color.RED);
        drag(main.eraserView, x, y, x + 5, y);
        assertEquals(0, Color.alpha(erased.getPixel(x, y)));
        main.findViewById(R.id.eraser_reset).performClick();
        assertEquals(before, erased.getPixel(x, y));

        // Leaving the eraser hands the erased result to the sticker as its next bitmap, the same
        // object as stickerBitmap.
        main.findViewById(R.id.eraser_back).performClick();
        assertFalse(main.eraserView.active);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        assertEquals(View.VISIBLE, main.editBottomLayout.getVisibility());
        assertEquals(main.stickerBitmap, ((StickerView) sticker).getNext());
    }

    @Test
    public void eraserBrushErasesRoundWithAFeatheredEdge() {
        // A 100 by 100 opaque red bitmap gives alpha 255 everywhere before erasing.
        Bitmap opaque = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int[] red = new int[100 * 100];
        java.util.Arrays.fill(red, Color.RED);
        opaque.setPixels(red, 0, 100, 0, 0, 100, 100);
        MainActivity.brushRadius = 20;
        MainActivity.brushFeather = 50f;
        // The eraser works on its own erased bitmap; the source is checked below to stay red.
        EraserView eraser = new EraserView(app, opaque, 100, 100);
        eraser.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        assertEquals(0, Color.alpha(eraser.erased.getPixel(50, 50)));
        // With radius 20, points 0 and 9 px from the centre are fully cleared, 15 px is about half
        // alpha, and 21 px, past the radius, stays opaque. The feather fades the outer part of the
        // brush.
        assertEquals(0, Color.alpha(eraser.erased.getPixel(59, 50)));
        assertEquals(127, Color.alpha(eraser.erased.getPixel(65, 50)), 2);
        assertEquals(255, Color.alpha(eraser.erased.getPixel(71, 50)));
        // A move erases the whole way, not only where the events land.
        eraser.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 95));
        // A move straight from (50, 50) to (50, 95) must also clear (50, 72), where no event
        // landed.
        assertEquals(0, Color.alpha(eraser.erased.getPixel(50, 72)));
        assertEquals(Color.RED, opaque.getPixel(50, 50));
        // After clearStrokes the erased bitmap shows the source's red again.
        eraser.clearStrokes();
        assertEquals(Color.RED, eraser.erased.getPixel(50, 72));
    }

    @Test
    public void textEnterStyleKeepRefuseEmptyAndUndo() {
        MainActivity main = openEditor();
        main.textButton.performClick();
        // Closing the entry dialog leaves no text, so keeping must be refused with a toast and no
        // view added.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        main.textYesButton.performClick();
        assertEquals("Please Enter some Text..!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, main.canvasLayout.getChildCount());

        main.findViewById(R.id.text_edit).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.edittext)).setText("Hello");
        entry.findViewById(R.id.ok).performClick();
        ClassicView preview = main.findViewById(R.id.customtext);
        assertEquals("Hello", preview.text);

        // The fonts list child at index 3 becomes font type 3 on the kept sticker.
        main.findViewById(R.id.font).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.font_lay).getVisibility());
        ((ViewGroup) main.findViewById(R.id.fonts)).getChildAt(3).findViewById(R.id.text_main_seen).performClick();
        main.findViewById(R.id.text_color).performClick();
        idle();
        pickBlack();
        assertEquals(Color.BLACK, main.textColor);
        main.findViewById(R.id.text_border).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.text_border_gap)).setProgress(25);
        main.findViewById(R.id.text_shadow).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.text_shadow_gap)).setProgress(25);
        main.findViewById(R.id.text_opacity).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.text_opacity_seek)).setProgress(51);

        main.textYesButton.performClick();
        StickerView sticker = (StickerView) sticker(main);
        assertEquals("Hello", sticker.text);
        assertEquals(Color.BLACK, sticker.textColor);
        assertEquals(3, sticker.getFontType());
        // Border progress 25 gives 2.5 and shadow progress 25 gives 5, a tenth and a fifth of the
        // progress; opacity 51 of 255 gives 0.2.
        assertEquals(2.5f, sticker.getBorderProgress(), 0.001);
        assertEquals(5f, sticker.getShadowProgress(), 0.001);
        assertEquals(0.2f, sticker.getAlpha(), 0.001);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_layout).getVisibility());

        // Undo "T" reopens the text with its text and colour.
        main.textColor = Color.WHITE;
        // textColor was just set to white, so black after undo shows that the colour came back
        // from the kept sticker.
        main.findViewById(R.id.undo).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_layout).getVisibility());
        assertEquals("Hello", preview.text);
        assertEquals(Color.BLACK, main.textColor);
        // Undo takes the text sticker off the canvas, back to three children, and reopens it for
        // editing.
        assertEquals(3, main.canvasLayout.getChildCount());
    }

    @Test
    public void colourPickerTakesHueFromTheBarAndSaturationAndBrightnessFromTheSquare() {
        MainActivity main = openEditor();
        main.textButton.performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.edittext)).setText("Hi");
        entry.findViewById(R.id.ok).performClick();
        main.findViewById(R.id.border_color).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(R.id.ambilwarna_viewHue);
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // A third of the way down the bar is hue 240, blue.
        hue.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, hue.getMeasuredHeight() / 3f));
        // The top-right corner of the square is full saturation and full brightness, so with hue
        // 240 the colour is pure blue.
        square.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0));
        picker.findViewById(R.id.button1).performClick();
        main.textYesButton.performClick();
        assertEquals(Color.BLUE, ((StickerView) sticker(main)).getBorderColor());
    }

    @Test
    public void paintStrokesUndoRedoResetKeepAndUndo() {
        MainActivity main = openEditor();
        main.findViewById(R.id.paint).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.paint_options).getVisibility());
        // The drawing view is the first child of the paint layout.
        DrawView canvas = (DrawView) ((ViewGroup) main.findViewById(R.id.paint_layout)).getChildAt(0);

        main.findViewById(R.id.paint_color).performClick();
        idle();
        pickBlack();
        main.findViewById(R.id.paint_brush_size).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.paint_brush_size_seek)).setProgress(30);
        main.findViewById(R.id.paint_opacity).performClick();
        ((DiscreteSeekBar) main.findViewById(R.id.paint_brush_opacity)).setProgress(100);
        drag(canvas, 10, 10, 50, 50);
        // Strokes are kept in a static list on DrawView. Each holds the colour, width and opacity
        // that were set before it was drawn.
        StrokePath stroke = DrawView.paths.get(0);
        assertEquals(Color.BLACK, stroke.color);
        assertEquals(30, stroke.strokeWidth);
        assertEquals(100, stroke.opacity);

        drag(canvas, 60, 60, 90, 90);
        assertEquals(2, DrawView.paths.size());
        // Undo moves the last stroke to undonePaths, and redo moves it back.
        main.paintUndoButton.performClick();
        assertEquals(1, DrawView.paths.size());
        assertEquals(1, DrawView.undonePaths.size());
        main.paintRedoButton.performClick();
        assertEquals(2, DrawView.paths.size());
        main.paintUndoButton.performClick();
        // A new stroke drops what was undone.
        drag(canvas, 20, 80, 80, 20);
        // With undonePaths empty, the redo button is no longer clickable.
        assertEquals(0, DrawView.undonePaths.size());
        assertFalse(main.paintRedoButton.isClickable());
        main.paintResetButton.performClick();
        assertEquals(0, DrawView.paths.size());

        drag(canvas, 10, 10, 50, 50);
        // Keeping the painting adds it to the canvas as a fourth child and empties the stroke
        // list; undo then removes that child.
        main.findViewById(R.id.paint_ok).performClick();
        assertEquals(4, main.canvasLayout.getChildCount());
        assertEquals(0, DrawView.paths.size());
        main.findViewById(R.id.undo).performClick();
        assertEquals(3, main.canvasLayout.getChildCount());
    }

    @Test
    public void warpModesRadiusKeepAndUndo() {
        MainActivity main = openEditor();
        // Opening warp creates a WarpView and starts in mode 3.
        main.warpButton.performClick();
        assertNotNull(main.warpView);
        assertEquals(3, MainActivity.warpMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapRelative).getVisibility());
        // The buttons in this order select modes 1 to 5, so each click is checked against i + 1.
        int[] buttons = {R.id.warp_clockwise, R.id.warp_anti_clockwise, R.id.warp_zoom_out, R.id.warp_zoom_in, R.id.warp_reset};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(i + 1, MainActivity.warpMode);
        }
        ((DiscreteSeekBar) main.findViewById(R.id.seekbar_warp_radius)).setProgress(100);
        assertEquals(100, MainActivity.warpRadius, 0.001);
        main.findViewById(R.id.warp_zoom_in).performClick();
        // warpGridX is static on MainActivity and holds the mesh, so a copy is taken before the
        // drag for comparison.
        float[] before = MainActivity.warpGridX.clone();
        drag(main.warpView, 60, 60, 70, 70);
        assertFalse(java.util.Arrays.equals(before, MainActivity.warpGridX));

        // After warp_discard the warped result remains in currentImage, apart from baseBitmap,
        // until undo returns to baseBitmap.
        main.findViewById(R.id.warp_discard).performClick();
        assertFalse(main.warpView.showCursor);
        assertEquals(View.VISIBLE, main.mainBottomLayout.getVisibility());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.warp_layout)).getChildCount());
        assertNotEquals(main.baseBitmap, main.currentImage);
        main.findViewById(R.id.undo).performClick();
        assertEquals(main.baseBitmap, main.currentImage);
    }

    /** A vertex 20 px right of the finger, after one touch in the given mode. */
    float[] warped(int mode) {
        // Mode and radius are static, so each call sets both before building a fresh 200 by 200
        // view and its mesh.
        MainActivity.warpMode = mode;
        MainActivity.warpRadius = 100;
        WarpView warp = new WarpView(app, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), 0, 0);
        // One down at the centre (100, 100) with radius 100 reaches the vertex 20 px to the right.
        // The mesh has 21 vertices per row with x and y interleaved, so vertex 12 of row 10 starts
        // at index (10 × 21 + 12) × 2 = 444. With 200 px split into 20 steps of 10 px, it rests at
        // (120, 100).
        warp.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // (120, 100) is vertex 12 of row 10.
        return new float[]{MainActivity.warpGridX[(10 * 21 + 12) * 2], MainActivity.warpGridX[(10 * 21 + 12) * 2 + 1]};
    }

    @Test
    public void eachWarpModeMovesTheMeshItsWay() {
        // Each check allows half a pixel, so a mode must move the vertex clearly.
        assertTrue("clockwise turns a vertex right of the finger downwards", warped(1)[1] > 100.5);
        assertTrue("anticlockwise turns it upwards", warped(2)[1] < 99.5);
        assertTrue("zoom out draws it in", warped(3)[0] < 119.5);
        assertTrue("zoom in pushes it out", warped(4)[0] > 120.5);
        // Mode 5 puts the vertex back at its rest position exactly.
        float[] restored = warped(5);
        assertEquals(120, restored[0], 0.001);
        assertEquals(100, restored[1], 0.001);
    }

    @Test
    public void exportAsksForStorageThenWritesAPngAndOpensTheShareScreen() throws Exception {
        // Runtime permissions are on here, so export must first ask for storage.
        BackgroundHolder.runtimePermissions = true;
        MainActivity main = openEditor();
        main.findViewById(R.id.show_options).performClick();
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        // The permission request is also recorded as a started activity; it is taken out so the
        // ShareActivity start is the next one.
        shadowOf(main).getNextStartedActivity();
        main.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog notice = ShadowDialog.getLatestDialog();
        // Denied storage shows a notice dialog whose text mentions saving.
        assertTrue(((android.widget.TextView) notice.findViewById(R.id.dialogtext)).getText().toString().contains("save"));

        shadowOf(app).grantPermissions(STORAGE);
        main.findViewById(R.id.show_options).performClick();
        // The image is written in the background, and the share screen starts only when that has
        // finished.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isPng", false));
        File png = new File(share.getStringExtra("share_path"));
        // A still image is written as temp.png in the app's folder on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video/temp.png"), png);
        assertTrue(png.length() > 0);
    }

    /** Copies the stand-in host's bounce set as if it had been downloaded. */
    public static GifItem downloadedSet() throws Exception {
        // Uses the folder layout of a real download, with the set's folder under .gifs.
        File dir = new File(Environment.getExternalStorageDirectory(), "Funny Photo Editor Video/.gifs/bounce");
        dir.mkdirs();
        ArrayList<String> frames = new ArrayList<>();
        // Every file of the host's bounce folder is copied, which must include bounce.gif and
        // bounce_0 to bounce_3.
        for (File file : new File("stubs/host/gifs/bounce").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        for (int n = 0; n < 4; n++) {
            frames.add(new File(dir, "bounce_" + n + ".png").getAbsolutePath());
        }
        // Frames are listed in order as absolute paths, the form ListActivityTest checks on a
        // downloaded GifItem.
        return GifItem.downloaded(new File(dir, "bounce.gif").getAbsolutePath(), frames);
    }

    @Test
    public void exportWithAnAnimatedStickerWritesAGifOfItsFramesAtThreeQuarterSize() throws Exception {
        MainActivity main = openEditor();
        // Passing the GifItem as gif_obj at position 18 makes the editor add the downloaded set as
        // an animated sticker.
        pick(main, new Intent().putExtra("grp_pos", 0).putExtra("sticker_pos", 18).putExtra("gif_obj", downloadedSet()));
        TransformImageView sticker = (TransformImageView) sticker(main);
        Host.waitFor(() -> sticker.getNoOfFrames() == 4);
        assertTrue(sticker.isPaused());
        // item_yes keeps the sticker before export.
        main.findViewById(R.id.item_yes).performClick();
        main.findViewById(R.id.show_options).performClick();
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity();
        // With an animated sticker kept, export writes a GIF and not a PNG.
        assertFalse(share.getBooleanExtra("isPng", false));
        File gif = new File(share.getStringExtra("share_path"));
        assertEquals("temp.gif", gif.getName());
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // The GIF holds one image per sticker frame, four in all.
            assertEquals(4, reader.getNumImages(true));
            // Both sides are 0.75 of the canvas, truncated to int; a canvas 1080 px wide, for
            // example, gives 810.
            assertEquals((int) (main.canvasWidth * 0.75f), reader.getWidth(0));
            assertEquals((int) (main.canvasHeight * 0.75f), reader.getHeight(3));
        }
    }
}
