/*
 * Shows one bitmap sticker whose placement lives entirely in the inherited matrix. One finger
 * drags it. A second finger pinches to scale it about the fingers' midpoint, with the axes chosen
 * by MainActivity.scaleMode, and twists to rotate it about the view centre. Each gesture starts by
 * copying matrix into savedMatrix and rebuilds from that copy on every move, so changes never
 * compound. Only drags are copied into baseMatrix, which restoreMatrix reapplies. moveTo, onUpdate
 * and onIdle replace the matrix outright, and getBitmap renders a scaled copy. The font, border
 * and shadow values are stored only; nothing here draws with them or redraws when they change.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class StickerView extends TransformImageView {
    final int modeNone = 0;
    final int modeDrag = 1;
    final int modeZoom = 2;
    protected Bitmap bitmap;
    protected boolean active = false;
    public int stickerType;
    public String label;
    public String text;
    public int textColor;
    int touchMode;
    float startAngle;
    PointF startPoint;
    PointF midPoint;
    float startDistance;
    /**
     * Non-null only between a second finger going down and any finger lifting. A move applies
     * rotation only while it is set.
     */
    float[] pointerCoords;
    float rotation;
    private int bitmapWidth;
    private int bitmapHeight;
    private int lastX;
    private int lastY;
    private float[] matrixValues;
    private int fontType;

    private float borderProgress;
    private int borderColor;
    private int shadowColor;
    private float shadowProgress;

    public StickerView(Context context) {
        super(context);
        touchMode = modeNone;
        startAngle = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        startDistance = 1f;
        pointerCoords = null;
        rotation = 0;
        fontType = 0;
        initView();
    }

    void initView() {
        setFocusable(true);
        matrixValues = new float[9];
        setScaleType(ImageView.ScaleType.MATRIX);
        setEnabled(true);
        paused = true;
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        bitmap = b;
        super.setImageBitmap(bitmap);

        // Cached so moveTo and onUpdate can centre the bitmap without reading it again.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    @Override
    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }

    @Override
    public void buildDrawingCache() {
        super.buildDrawingCache();
    }

    /**
     * The output size is the bitmap size times the current scale, whatever the rotation; for
     * example, 200x100 at scale 1.5 gives 300x150, and the bitmap is drawn at that scale. After
     * the call, matrix holds only the old translation, so any scale and rotation are dropped.
     */
    Bitmap getBitmap() {
        matrix.getValues(matrixValues);

        // The length of each matrix column is that axis's scale whatever the rotation. For
        // example, scale 2 rotated 90° stores 0 and 2, and hypot gives 2.
        float scaleX = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]),
                scaleY = (float) Math.hypot(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_Y]);
        float w = bitmap.getWidth() * scaleX,
                h = bitmap.getHeight() * scaleY;
        // Casting to int drops the fraction, so a scaled size under one pixel becomes 0, and
        // createBitmap rejects that.
        Bitmap bmp = Bitmap.createBitmap((int) w, (int) h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        matrix.setScale(scaleX, scaleY);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        matrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
        return bmp;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent class sees every event before this class changes the matrix.
        super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = modeDrag;
                pointerCoords = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = modeZoom;
                startDistance = getPinchDistance(event);
                savedMatrix.set(matrix);
                computeMidPoint(midPoint, event);
                pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);
                startAngle = getRotationAngle(event);
                break;
            // Lifting either finger of a pinch ends the gesture. The remaining finger does not
            // drag until a new first touch sets drag mode again.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = modeNone;
                pointerCoords = null;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == modeDrag) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    baseMatrix.set(matrix);
                } else if (touchMode == modeZoom && event.getPointerCount() == 2) {
                    float currentDistance = getPinchDistance(event);
                    matrix.set(savedMatrix);
                    // Below 10 pixels apart the ratio would jump. For example, a start of 100 and
                    // a current distance of 150 scale by 1.5 about the saved midpoint.
                    if (currentDistance > 10f) { // pinch to zoom
                        float mScale = currentDistance / startDistance;
                        // scale mode: 0 both axes, 1 horizontal only, 2 vertical only
                        if (MainActivity.scaleMode == 0) {
                            matrix.postScale(mScale, mScale, midPoint.x, midPoint.y);
                        } else if (MainActivity.scaleMode == 1) {
                            matrix.postScale(mScale, 1, midPoint.x, midPoint.y);
                        } else if (MainActivity.scaleMode == 2) {
                            matrix.postScale(1, mScale, midPoint.x, midPoint.y);
                        }
                    }
                    if (pointerCoords != null) {
                        // The angle is relative to the start. Going from 0° to 30° rotates by 30°
                        // about the view centre, not the midpoint.
                        rotation = getRotationAngle(event);
                        float r = rotation - startAngle;
                        matrix.postRotate(r, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
                    }
                }
                break;
        }
        // The matrix is applied after every event, including a down that only records the start.
        setImageMatrix(matrix);
        // The return value is the inherited enabled flag. Returning false on a down makes Android
        // stop sending the rest of that gesture here.
        return enabled;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void restoreMatrix() {
        matrix.set(baseMatrix);
        setImageMatrix(matrix);
    }

    public void moveTo(int x, int y) {
        // Centres the bitmap on the point and drops any scale or rotation. For example, 200x100 at
        // (300,300) translates to (200,250), with integer division.
        matrix.setTranslate(x - bitmapWidth / 2, y - bitmapHeight / 2);
        lastX = x;
        lastY = y;
        setImageMatrix(matrix);
    }

    // Calculates Rotation angle between two fingers
    private float getRotationAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    // Distance between the two fingers
    private float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // find the mid point
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onUpdate() {
        // Rebuilds the placement from the last moveTo point, dropping any drag, scale or rotation
        // since then.
        matrix.setTranslate(lastX - bitmapWidth / 2, lastY - bitmapHeight / 2);
        setImageMatrix(matrix);
    }

    @Override
    public void onIdle() {
        // Both matrices return to identity, which draws the bitmap at the view's top-left corner.
        matrix.reset();
        savedMatrix.reset();
        setImageMatrix(matrix);
    }

    @Override
    public Bitmap getNext() {
        // Returns the same single frame on every call.
        return bitmap;
    }

    public void setPosition(int stickerIndex) {
        this.stickerIndex = stickerIndex;
    }

    @Override
    public void flipFrames() {
        // Going through setImageBitmap also refreshes the cached width and height.
        bitmap = mirrorBitmap(bitmap);
        setImageBitmap(bitmap);
    }

    @Override
    public void releaseFrames() {
        try {
            // After recycling, the bitmap cannot be drawn or used by getBitmap; any exception is
            // only printed.
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFontType(int position) {
        fontType = position;
    }

    public int getFontType() {
        return fontType;
    }

    public void setBorderProgress(float progress) {
        borderProgress = progress;
    }

    public float getBorderProgress() {
        return borderProgress;
    }

    public void setBorderColor(int selectedcolor) {
        borderColor = selectedcolor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setShadowColor(int shadowcolor) {
        shadowColor = shadowcolor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowProgress(float progress) {
        shadowProgress = progress;
    }

    public float getShadowProgress() {
        return shadowProgress;
    }
}
