/*
 * A drawing surface that records finger strokes as StrokePath objects and paints them, plus a
 * brush-size cursor at the last touch point. Strokes live in static lists, so undo, redo and the
 * activity can reach them without an instance, and each newly built view starts both lists empty.
 * Each stroke takes its color, width and opacity from MainActivity's static brush settings when
 * the finger goes down. renderBitmap repaints the same strokes without the cursor into a
 * transparent bitmap of the requested size.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {

   /**
    * Drawn oldest first; undo and redo move the last element between this list and undonePaths, so
    * both act as stacks.
    */
   public static ArrayList<StrokePath> paths;
   public static ArrayList<StrokePath> undonePaths;
   private StrokePath currentPath;
   private Paint paint;
   private float touchX, touchY;
   private Paint cursorStrokePaint;
   private Paint cursorFillPaint;
   private boolean showCursor = true;
   private Context context;
   private final MainActivity activity;

   private DrawView(Context context) {
      super(context);
      // The context must be a MainActivity, since touch handling calls its enable and disable
      // methods; any other context fails this cast.
      this.activity = (MainActivity)context;
   }

   public DrawView(Context context, int width, int height) {
      this(context);
      paths = new ArrayList<StrokePath>();
      undonePaths = new ArrayList<StrokePath>();
      this.context = context;

      // --- Paint for the stroke paths
      paint = new Paint();

      // --- Draw cursor here
      touchX = width / 2;
      // The cursor starts at the center; width / 2 is integer division, so a width of 101 gives
      // 50.
      touchY = height / 2;
      cursorStrokePaint = new Paint();
      cursorStrokePaint.setColor(Color.RED);
      cursorStrokePaint.setStyle(Paint.Style.STROKE);
      cursorStrokePaint.setStrokeWidth(3.0f);
      cursorFillPaint = new Paint();
      cursorFillPaint.setColor(Color.GREEN);
      cursorFillPaint.setStyle(Paint.Style.FILL);
   }

   public Bitmap renderBitmap(int width, int height) {
      Bitmap alphaLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas layerCanvas = new Canvas(alphaLayer);
      for (StrokePath path : paths) {
         paint.setAntiAlias(true);
         paint.setColor(path.color);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeJoin(Paint.Join.ROUND);
         paint.setStrokeCap(Paint.Cap.ROUND);
         paint.setStrokeWidth(path.strokeWidth);
         // setAlpha after setColor replaces the color's own alpha byte with the stroke's opacity.
         paint.setAlpha(path.opacity);
         layerCanvas.drawPath(path, paint);
      }
      return alphaLayer;
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);

      for (StrokePath path : paths) {
         paint.setAntiAlias(true);
         paint.setColor(path.color);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeJoin(Paint.Join.ROUND);
         paint.setStrokeCap(Paint.Cap.ROUND);
         paint.setStrokeWidth(path.strokeWidth);
         paint.setAlpha(path.opacity);

         canvas.drawPath(path, paint);
      }

      // --- Draw cursor here
      if (showCursor) {
         // The fixed 10 px dot marks the touch point, and the outline of radius brushSize / 2
         // shows the current brush width, read on every draw.
         canvas.drawCircle(touchX, touchY, 10.0f, cursorFillPaint);
         canvas.drawCircle(touchX, touchY, MainActivity.brushSize / 2.0f, cursorStrokePaint);
      }
   }

   /**
    * Neither undo nor redo calls invalidate, and each does nothing when its source list is empty.
    */
   public static void undo() {
      if (paths.size() > 0) {
         undonePaths.add(paths.remove(paths.size() - 1));
      }
   }

   public static void redo() {
      if (undonePaths.size() > 0) {
         paths.add(undonePaths.remove(undonePaths.size() - 1));
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      float touchX = event.getX();
      float touchY = event.getY();
      this.touchX = event.getX();
      this.touchY = event.getY();
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         currentPath = new StrokePath(MainActivity.paintColor, MainActivity.brushSize, MainActivity.brushOpacity);
         currentPath.moveTo(touchX, touchY);
         paths.add(currentPath);
         activity.enablePaintUndo();
         activity.enablePaintReset();
         activity.disablePaintRedo();
         // Starting a stroke empties undonePaths, so strokes undone earlier can no longer be
         // redone.
         if (undonePaths.size() > 0) {
            undonePaths.clear();
         }
         break;
      case MotionEvent.ACTION_MOVE:
         currentPath.lineTo(touchX, touchY);
         break;
      case MotionEvent.ACTION_UP:
         currentPath = null;
         break;
      }
      invalidate();
      // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
      return true;
   }
}
