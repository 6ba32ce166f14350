/*
 * Draws a circular progress ring with three parts: a full track circle, a white arc swept
 * clockwise from the top in proportion to progress, and the percentage as centred text. setMax
 * turns a maximum into degrees per unit, and setProgress converts a count into sweep degrees and
 * redraws. onDraw sizes the ring from the canvas on its first call only.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private RectF bounds;

    private float startAngle;
    private float progress;

    private Paint progressPaint;
    private Paint trackPaint;

    /**
     * Degrees of sweep per progress unit; init sets it through setMax(100) to 3.6.
     */
    private float unitAngle;

    private Paint textPaint;

    private int centerX;
    private int centerY;
    /**
     * Divisor applied to half the canvas width to get the ring's radius. setRadius stores 10 minus
     * its clamped argument, so the value stays between 0.5 and 9.5 and is never zero.
     */
    private float radius;
    private boolean sized = false;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    void init(){
        radius = 10;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        trackPaint.setStrokeWidth(30);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(20);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);

        progress = 0;
        // 270 degrees is the top of the circle, since canvas angles run clockwise from three
        // o'clock.
        startAngle = 270;

        bounds = new RectF(5,5,145,145);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(60);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        setRadius(7.0f);
        setMax(100);
    }

    public void setRadius(float progress) {
        if(progress >= 9.5f) progress = 9.5f;
        else if(progress <= 0.5f) progress = 0.5f;

        this.radius = 10 - progress;
    }

    @Override
    public void onDraw(Canvas canvas){
        // Geometry is computed once, on the first draw, and kept after that. With radius 3 and a
        // 300 px wide canvas, centerX is 150 and the ring radius is 50, so the bounds span 100 to
        // 200 horizontally.
        if(!sized){
            centerX = canvas.getWidth()/2;
            centerY = canvas.getHeight()/2;
            float currRadius = centerX/radius;
            bounds.set(centerX- currRadius,centerY- currRadius,centerX+ currRadius,centerY+ currRadius);
            sized = true;
        }

        //track
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        //progress
        canvas.drawArc(bounds, startAngle, progress, false, progressPaint);
        //text
        canvas.drawText((int) (100 * progress / 360) +"%", centerX,centerY, textPaint);
    }

    public void setMax(int max) {
        unitAngle = 360.0f/(float)max;
    }

    /**
     * setProgress(50) with the default max of 100 gives a 180 degree sweep, which onDraw prints as
     * 50%.
     */
    public void setProgress(int progress) {
        this.progress = unitAngle * progress;
        invalidate();
    }

}
