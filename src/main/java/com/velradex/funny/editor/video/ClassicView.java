/*
 * Renders one line of styled text that the user can move, pinch-scale and twist with touch
 * gestures. onTouchEvent turns a one-finger drag or a two-finger gesture into a Matrix. onDraw
 * applies that matrix to the canvas and then draws the text twice, filled and then outlined.
 * setText updates the typeface, colours, stroke and shadow on both paints and sets the view alpha.
 * reset clears the transforms and the style fields.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class ClassicView extends View {

    /**
     * Current transform drawn by onDraw. savedMatrix holds its value from when a gesture starts,
     * so each move is applied to that snapshot rather than compounded.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    Matrix lastMatrix = new Matrix();

    final int modeNone = 0;
    final int modeDrag = 1;
    final int modeZoom = 2;

    int mode = modeNone;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1f;
    /**
     * Pointer positions taken when the second finger touches down. It is non-null only during a
     * two-finger gesture, and the rotation step runs only while it is set.
     */
    float[] pointerCoords = null;
    float startRotation;

    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Display size in pixels, filled from the display metrics in initPaints.
     */
    public int screenWidth;
    public int screenHeight;
    public String text = "";
    /**
     * Size of the padded text as measured in setText.
     */
    int textWidth, textHeight;

    private float strokeWidth;

    private int shadowColor = 0;
    private int color = Color.WHITE;
    private int strokeColor = 1;

    private float alpha = 1.0f;

    Typeface typeface;

    public ClassicView(Context context) {
        super(context);

        setFocusable(true);

        initPaints(context);

        this.invalidate();

    }

    public ClassicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ClassicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Builds both text paints from the current style fields at a 100 px text size, and records the
     * display size.
     */
    void initPaints(Context context) {

        this.setAlpha(alpha);

        fillPaint = new Paint();
        fillPaint.setTypeface(typeface);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setTextSize(100f);
        // A shadow radius of 0 leaves the paints without a shadow until setText sets one.
        fillPaint.setShadowLayer(0, 0, 0, shadowColor);

        strokePaint = new Paint();
        strokePaint.setTypeface(typeface);
        strokePaint.setTextSize(100f);
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setShadowLayer(0, 0, 0, shadowColor);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.argb(100, 100, 100, 100));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);

        // Masking strips the pointer index bits, so a second finger going down or up arrives as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Snapshot the transform and the touch point; later moves translate relative to
                // these.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = modeDrag;
                pointerCoords = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // The spacing, midpoint and angle recorded here are the baselines that ACTION_MOVE
                // compares against.
                oldDist = computeSpacing(event);
                savedMatrix.set(matrix);
                computeMidpoint(midPoint, event);
                mode = modeZoom;
                pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);
                startRotation = computeAngle(event);
                break;

            case MotionEvent.ACTION_UP:

                break;

            case MotionEvent.ACTION_POINTER_UP:

                // Lifting either finger ends the gesture. The remaining finger then does nothing
                // until a new ACTION_DOWN starts a drag.
                mode = modeNone;
                pointerCoords = null;
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == modeDrag) {

                    // Rebuilding from the snapshot makes the offset the total distance from the
                    // first touch: a touch at (100, 200) that moves to (130, 260) translates by
                    // (30, 60).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                    lastMatrix.set(matrix);

                } else if (mode == modeZoom) {

                    // A move with more or fewer than two pointers leaves the matrix untouched.
                    if (event.getPointerCount() == 2) {

                        float angle = 0;
                        float spacingPoint = computeSpacing(event);
                        matrix.set(savedMatrix);

                        // Scaling is skipped while the fingers are 10 px apart or less, so the
                        // text is not shrunk toward nothing.
                        if (spacingPoint > 10f) {

                            // Scale is current spacing over starting spacing: fingers 200 px apart
                            // at the start and 300 px apart now give 1.5. It is applied about the
                            // starting midpoint.
                            float scale = spacingPoint / oldDist;
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                        if (pointerCoords != null) {

                            // Rotation is the change in the fingers' angle since the second finger
                            // went down, and it is applied about the view's measured centre: 10
                            // degrees at the start and 40 now rotate by 30.
                            angle = computeAngle(event) - startRotation;
                            matrix.postRotate(angle, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                        }

                    }

                }

                break;

        }

        this.invalidate();

        // Returning true claims the whole gesture, so the view keeps receiving the move and up
        // events that follow ACTION_DOWN.
        return true;
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, taken from Math.atan2, so it
     * lies between -180 and 180.
     */
    private float computeAngle(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double angle = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(angle);
    }

    /**
     * Straight-line distance between the first two pointers; the event must carry at least two.
     */
    private float computeSpacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);

    }

    /**
     * Writes the midpoint of the first two pointers into the given point instead of allocating a
     * new one.
     */
    private void computeMidpoint(PointF pointF, MotionEvent event) {

        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        pointF.set(x / 2, y / 2);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Replacing the canvas matrix puts the gesture transform into effect for both text draws;
        // restore brings back the saved state afterwards.
        canvas.setMatrix(matrix);
        // The baseline starts a fifth of the way across and halfway down, before the transform is
        // applied.
        canvas.drawText(text, canvas.getWidth() / 5,
                canvas.getHeight() / 2, fillPaint);
        // The outline is drawn second so it sits on top of the fill.
        canvas.drawText(text, canvas.getWidth() / 5,
                canvas.getHeight() / 2, strokePaint);

        canvas.restore();

    }

    /**
     * Applies new text and style to both paints and remeasures the text. shadowRadius is used as
     * the shadow's x and y offset with the blur fixed at 1.5, and the alpha argument goes to
     * View.setAlpha.
     */
    public void setText(String text, Typeface typeface, int textColor, int shadowColor, int strokeColor, float strokeWidth, float shadowRadius, float alpha) {

        this.text = text;
        this.typeface = typeface;
        this.color = textColor;
        this.shadowColor = shadowColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.alpha = 255.0f;

        this.setAlpha(alpha);

        fillPaint.setTypeface(this.typeface);
        strokePaint.setTypeface(this.typeface);
        fillPaint.setColor(this.color);
        fillPaint.setShadowLayer(1.5f, shadowRadius, shadowRadius, this.shadowColor);
        strokePaint.setColor(this.strokeColor);
        strokePaint.setStrokeWidth(this.strokeWidth);

        Paint textPaint = new Paint();
        textPaint.setTypeface(this.typeface);
        textPaint.setColor(this.color);
        textPaint.setShadowLayer(1.5f, shadowRadius, shadowRadius, this.shadowColor);
        textPaint.setStrokeWidth(this.strokeWidth);
        textPaint.setTextSize(100f);

        // Measures the text padded with two spaces on each side, using a separate paint at the
        // same 100 px size.
        Rect bounds = new Rect();
        String t = "  " + this.text + "  ";
        textPaint.getTextBounds(t, 0, t.length(), bounds);

        textWidth = bounds.width();
        // Adds a tenth to the width and a fifth to the height: bounds of 500 by 100 become 550 by
        // 120.
        textWidth += bounds.width() / 10;

        textHeight = bounds.height();
        textHeight += bounds.height() / 5;

        this.invalidate();

    }

    /**
     * Clears all three transforms, so the text is drawn unmoved on the next redraw, and restores
     * the style fields; the paints keep their settings until setText runs again.
     */
    public void reset() {

        matrix.reset();
        lastMatrix.reset();
        savedMatrix.reset();

        shadowColor = 0;
        color = Color.WHITE;
        strokeColor = 1;
        strokeWidth = 0;
        alpha = 1.0f;

    }

}
