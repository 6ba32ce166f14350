/*
 * Shows a dialog for choosing a color in HSV space, with an optional alpha bar, and hands the
 * chosen ARGB int to a listener when OK is pressed. The constructor inflates the layout, seeds the
 * hsv array and alpha from the starting color, and wires touch listeners on the hue bar, the
 * saturation/brightness square and the alpha bar. Each touch listener writes the shared hsv or
 * alpha state through the setters, then moves its cursor and repaints the new-color swatch from
 * getColor. Cursor positions depend on measured view sizes, so a one-shot global layout listener
 * places them after the first layout. Callers construct it and then call show.
 */
package com.velradex.funny.editor.video;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ColorPickerDialog {

    /**
     * Receives the picked ARGB color and the dialog that produced it; it is called only from the
     * OK button, never on Cancel.
     */
    public interface ColorListener {
        void onColorSelected(ColorPickerDialog dialog, int color);
    }

    /**
     * Shared HSV state: index 0 is hue in degrees, 1 is saturation and 2 is brightness, both in
     * 0..1. Touch handlers write it, and getColor, the cursors and the gradient read it.
     */
    private final float[] hsv = new float[3];
    private final View dialogView;
    private final Dialog dialog;
    private final View hueView;
    private final AmbilWarnaSquare satBriView;
    private final ImageView cursorView;
    private final View newColorView;
    private final ImageView targetView;
    private final ViewGroup container;
    private final View overlayView;
    private final ImageView alphaCursor;
    private final ImageView alphaCheckered;

    private final ColorListener listener;
    private final boolean showAlpha;
    /**
     * Alpha channel 0..255, kept apart from hsv because Color.colorToHSV discards alpha; getColor
     * recombines the two.
     */
    private int alpha;

    public ColorPickerDialog(final MainActivity activity,
            Context context, int color, boolean showAlpha, ColorListener listener) {
        this.showAlpha = showAlpha;
        this.listener = listener;

        if (!showAlpha)
            color |= 0xff000000; // Set alpha to 100% if showAlpha is
                                 // false
        Color.colorToHSV(color, hsv);
        // Taken from the possibly forced color, so alpha is 255 whenever showAlpha is false and a
        // hidden alpha bar cannot leave a partly transparent result.
        alpha = Color.alpha(color);

        dialog = new Dialog(activity, R.style.DialogSlideAnimationTopDown);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.ambilwarna_dialog, null);
        dialog.setContentView(dialogView);

        hueView = dialogView.findViewById(R.id.ambilwarna_viewHue);
        satBriView = (AmbilWarnaSquare) dialogView.findViewById(R.id.ambilwarna_viewSatBri);
        cursorView = (ImageView) dialogView.findViewById(R.id.ambilwarna_cursor);
        View oldColorView = dialogView.findViewById(R.id.ambilwarna_oldColor);
        newColorView = dialogView.findViewById(R.id.ambilwarna_newColor);
        targetView = (ImageView) dialogView.findViewById(R.id.ambilwarna_target);
        container = (ViewGroup) dialogView.findViewById(R.id.ambilwarna_viewContainer);
        overlayView = dialogView.findViewById(R.id.ambilwarna_overlay);
        alphaCursor = (ImageView) dialogView.findViewById(R.id.ambilwarna_alphaCursor);
        alphaCheckered = (ImageView) dialogView.findViewById(R.id.ambilwarna_alphaCheckered);
        Button bOk = (Button) dialogView.findViewById(R.id.button1);
        Button bCancel = (Button) dialogView.findViewById(R.id.button2);

        // With showAlpha false the overlay, alpha cursor and checkered bar are removed from layout
        // (GONE), and no touch listener is attached to the bar further down.
        overlayView.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alphaCursor.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alphaCheckered.setVisibility(showAlpha ? View.VISIBLE : View.GONE);

        satBriView.setHue(getHue());
        // Both swatches start at the initial color; only newColorView changes as the user drags.
        oldColorView.setBackgroundColor(color);
        newColorView.setBackgroundColor(color);

        bOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getColor includes the alpha byte, so the listener receives a full ARGB value.
                ColorPickerDialog.this.listener.onColorSelected(
                        ColorPickerDialog.this, getColor());
                dialog.dismiss();
            }
        });
        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // --- When Hue Bar is changed
        hueView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN, MOVE and UP are handled alike, so a tap selects as well as a drag;
                // returning true keeps the rest of the gesture coming to this view.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > hueView.getMeasuredHeight())
                        y = hueView.getMeasuredHeight() - 0.001f; // to
                                                                  // avoid
                                                                  // looping
                                                                  // from
                                                                  // end
                                                                  // to
                                                                  // start.
                    float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
                    // Hue runs from 360 at the top to 0 at the bottom: with a height of 300, y =
                    // 75 gives 360 - 1.2 * 75 = 270. The top edge yields exactly 360, which is
                    // folded to 0 so hue stays in 0..360.
                    if (hue == 360.f)
                        hue = 0.f;
                    setHue(hue);

                    // --- Update view & positions ---  
                    // update view
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    newColorView.setBackgroundColor(getColor());
                    updateOverlayGradient();
                    // --- Update view ends ---

                    return true;
                }
                return false;
            }
        });

        if (showAlpha) {
            alphaCheckered.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE
                            || event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_UP) {
                        float y = event.getY();
                        if (y < 0.f) y = 0.f;
                        if (y > alphaCheckered.getMeasuredHeight())
                            y = alphaCheckered.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                        // Maps the bar top to 255 and the bottom to near 0: with a height of 200,
                        // y = 50 gives round(255 - 1.275 * 50) = round(191.25) = 191. This local
                        // alpha shadows the field until setAlpha stores it.
                        int alpha = Math.round(255.f - ((255.f / alphaCheckered.getMeasuredHeight()) * y));
                        setAlpha(alpha);

                        // --- Update view & positions ---
                        // update view
                        updateAlphaCursor();
                        // Puts the new alpha into the top byte over the current RGB, the same
                        // packing getColor uses.
                        int opaqueColor = alpha << 24 | (getColor() & 0xffffff);
                        newColorView.setBackgroundColor(opaqueColor);
                        // --- Update view ends ---

                        return true;
                    }
                    return false;
                }
            });

        }

        // --- When Sat Val Bar is changed
        satBriView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    // Clamping to the view bounds keeps saturation and brightness within 0..1 when
                    // a drag leaves the square.
                    if (x < 0.f) x = 0.f;
                    if (x > satBriView.getMeasuredWidth()) x = satBriView.getMeasuredWidth();
                    if (y < 0.f) y = 0.f;
                    if (y > satBriView.getMeasuredHeight()) y = satBriView.getMeasuredHeight();

                    // Saturation grows left to right and brightness falls from 1 at the top to 0
                    // at the bottom: in a 200 by 200 square, x = 50 and y = 50 give saturation
                    // 0.25 and brightness 0.75.
                    setSaturation(1.f / satBriView.getMeasuredWidth() * x);
                    setBrightness(1.f - (1.f / satBriView.getMeasuredHeight() * y));

                    // --- Update view & positions ---
                    // update view
                    updateSatBriTarget();
                    newColorView.setBackgroundColor(getColor());
                    // --- Update view ends ---

                    return true;
                }
                return false;
            }
        });

        // Runs before layout, when measured sizes may still be zero; the layout listener below
        // repeats the placement once real sizes exist.
        updateHueCursor();
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateHueCursor();
                        if (showAlpha)
                            updateAlphaCursor();
                        updateSatBriTarget();
                        if (showAlpha)
                            updateOverlayGradient();
                        // Removing itself makes this a one-time pass; later placements come from
                        // the touch handlers.
                        dialogView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }

    private void updateHueCursor() {
        // Inverse of the hue touch mapping: with height 300, hue 90 gives y = 300 - 75 = 225. Hue
        // 0 would land on the bottom edge, so it is moved to the top, matching a top touch that
        // reads 360 and folds to 0.
        float y = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360f);
        if(y == hueView.getMeasuredHeight()) {
            y = 0f;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        // Margins are relative to the container's content box, so its padding is subtracted, and
        // half the cursor size is subtracted so the cursor image is centered on the bar's left
        // edge and on y.
        layoutParams.leftMargin = (int) (hueView.getLeft()
                - Math.floor(cursorView.getMeasuredWidth() / 2)
                - container.getPaddingLeft());
        layoutParams.topMargin = (int) (y + hueView.getTop()
                - Math.floor(cursorView.getMeasuredHeight() / 2)
                - container.getPaddingTop());
        cursorView.setLayoutParams(layoutParams);
    }

    private void updateSatBriTarget() {
        // Inverse of the square's touch mapping: in a 200 by 200 square, saturation 0.5 and
        // brightness 0.25 place the target at x = 100, y = 150 before centering.
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = satBriView.getMeasuredHeight() * (1.f - getBrightness());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
        layoutParams.leftMargin = (int) (x + satBriView.getLeft()
            - Math.floor(targetView.getMeasuredWidth() / 2)
            - container.getPaddingLeft());
        layoutParams.topMargin = (int) (y + satBriView.getTop()
            - Math.floor(targetView.getMeasuredHeight() / 2)
            - container.getPaddingTop());
        targetView.setLayoutParams(layoutParams);
    }
    
    private void updateAlphaCursor() {
        int measuredHeight = alphaCheckered.getMeasuredHeight();
        // Alpha 255 puts the cursor at the top and 0 at the bottom; with height 200, alpha 51
        // gives y = 200 - 40 = 160.
        float y = measuredHeight - (measuredHeight * getAlpha() / 255f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) alphaCursor.getLayoutParams();
        layoutParams.leftMargin = (int) (alphaCheckered.getLeft()
                - Math.floor(alphaCursor.getMeasuredWidth() / 2) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (y + alphaCheckered.getTop()
                - Math.floor(alphaCursor.getMeasuredHeight() / 2) - container.getPaddingTop());
        alphaCursor.setLayoutParams(layoutParams);
    }

    private int getColor() {
        // The & binds tighter than |, so the RGB from hsv loses its alpha byte before the stored
        // alpha is placed on top; alpha 128 with pure red gives 0x80FF0000.
        return alpha << 24 | Color.HSVToColor(hsv) & 0xffffff;
    }

    private float getHue() {
        return hsv[0];
    }

    private float getAlpha() {
        return alpha;
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getBrightness() {
        return hsv[2];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private void setAlpha(int newAlpha) {
        this.alpha = newAlpha;
    }

    private void setBrightness(float brightness) {
        hsv[2] = brightness;
    }

    public void show() {
        dialog.show();
    }

    private void updateOverlayGradient() {
        // Runs from the fully opaque current color at the top to transparent at the bottom,
        // matching the alpha bar's mapping where the top is 255.
        int[] colors = new int[] { Color.HSVToColor(hsv), 0x00 };

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                colors);
        overlayView.setBackgroundDrawable(gradient);
    }
}
