/*
 * Draws a bitmap through a 21 by 21 vertex mesh and deforms that mesh around each touch. The mesh
 * lives in MainActivity.warpGridX; buildMesh writes the same undistorted grid into warpGridY and
 * warpGridZ too, and the restore tool copies back from warpGridZ. warpMesh edits vertices inside a
 * square of half-side warpRadius around the touch according to MainActivity.warpMode, and onDraw
 * draws the edited mesh with a cursor circle. transform is never modified, so it stays identity
 * and touch points reach warpMesh unchanged.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class WarpView extends View {

    private final Matrix transform = new Matrix();
    private final Matrix inverseTransform = new Matrix();
    /**
     * -9999 keeps the cursor far off-screen until a position is set.
     */
    private int touchX = -9999;
    private int touchY = 0; //cursor position
    private Paint circlePaint;
    public boolean showCursor = true;
    private Bitmap image;
    
    WarpView(Context context) {
        super(context);
    }	

    public WarpView(Context context, Bitmap img, int width, int height) {
        this(context);
        
        setFocusable(true);
        
        if (width <= 0 || height <= 0) {
	        image = img;
        } else {
        	image = img;
        }                               
        
        buildMesh();
        // width and height only place the starting cursor at their centre.
        touchX = width / 2;
        touchY = height / 2;
        
        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setStrokeWidth(3);
        circlePaint.setStyle(Paint.Style.STROKE);
    }
    
    private void setPoint(float[] array, int index, float x, float y) {
        // Vertex index maps to two floats: x at 2*index and y right after it.
        array[index*2] = x;
        array[index*2+1] = y;
    }
       
    // 21 x 21 vertices spread evenly over the image
    private void buildMesh() { 
        final int bmw = image.getWidth();
        final int bmh = image.getHeight();        
        
        int index = 0;
        for (int y = 0; y <= 20; ++y) {
            // Integer division happens before conversion: height 100 and y 3 give 15.
            float fy = bmh * y / 20;
            for (int x = 0; x <= 20; ++x) {
                float fx = bmw * x / 20;
                // Vertices are stored row by row at index y*21 + x, 441 vertices or 882 floats per
                // array.
                setPoint(MainActivity.warpGridX, index, fx, fy);
                setPoint(MainActivity.warpGridY, index, fx, fy);
                setPoint(MainActivity.warpGridZ, index, fx, fy);
                ++index;
            }
        }
        // The inverse maps touches from view to mesh coordinates.
        transform.invert(inverseTransform);
    }
    
    @Override protected void onDraw(Canvas canvas) {
        
    	canvas.save();       
        
        canvas.drawColor(Color.BLACK);              
        canvas.concat(transform);
         
        // 20 by 20 cells need the 441 vertices built in buildMesh.
        canvas.drawBitmapMesh(image, 20, 20, MainActivity.warpGridX, 0, null, 0, null);
        
        if (showCursor)
        	canvas.drawCircle(touchX, touchY, (float) MainActivity.warpRadius, circlePaint);
        
        canvas.restore();
    }
    
    private void warpMesh(float ox, float oy) {
        
    	float[] verts = MainActivity.warpGridX;
        for (int i = 0, iter = 21 * 21 * 2; i < iter; i += 2) {
            if (i > iter-2)
                break;

            float x1 = verts[i];
            float y1 = verts[i + 1];
            float dx = ox - x1;
            float dy = oy - y1;
            
            float radius = (float)Math.sqrt(dx*dx + dy*dy);
            // Strength falls off as a Gaussian of distance: 0.1 at the touch point, about 0.037 at
            // half the radius and under 0.002 at the radius.
            float pull = (float)Math.pow(Math.E, -Math.pow(2.0*radius/MainActivity.warpRadius, 2)) / 10;                        
			// Angle from the touch point to the vertex, used by the swirl tools.
			float ar = (float)Math.atan2(-dy, -dx);
            
            double alphaLeft = touchX - MainActivity.warpRadius;
            double alphaRight = touchX + MainActivity.warpRadius;
            double alphaTop = touchY - MainActivity.warpRadius;
            double alphaBottom = touchY + MainActivity.warpRadius;
            
            // Only vertices in the square around the cursor change, and the scan stops at a vertex
            // in the column range lying below the square, relying on rows running top to bottom.
            if (verts[i] >= alphaLeft && verts[i] <= alphaRight) {
                if (verts[i+1] >= alphaTop && verts[i+1] <= alphaBottom) {  
                	
                		if (MainActivity.warpMode == ToolMode.RESTORE) {
                			// Puts the vertex back where the last buildMesh placed it.
                			verts[i] = MainActivity.warpGridZ[i];
            				verts[i+1] = MainActivity.warpGridZ[i+1];
                		}
						else if (MainActivity.warpMode == ToolMode.PUSH) {		//PUSH
							verts[i] = ox;
							verts[i+1] = oy;
							// Moves the vertex away from the touch point by pull times its offset;
							// PULL below moves it toward the point by the same amount.
							verts[i] = x1 - dx * pull;				
							verts[i+1] = y1 - dy * pull;			
						}
						else if (MainActivity.warpMode == ToolMode.SWIRL_RIGHT) {		//SWIRL RIGHT
							// The swirl tools rotate the vertex about the touch point by pull
							// radians at the same distance; right subtracts from the angle, left
							// adds.
							verts[i] = (float)(ox + radius * Math.cos(ar - pull));
		                    verts[i + 1] = (float)(oy + radius * Math.sin(ar - pull));
						}
						else if (MainActivity.warpMode == ToolMode.SWIRL_LEFT) {		//SWIRL LEFT
							verts[i] = (float)(ox + radius * Math.cos(ar + pull));
		                    verts[i + 1] = (float)(oy + radius * Math.sin(ar + pull));
						}
						else if (MainActivity.warpMode == ToolMode.PULL) {	//PULL TO CENTER
							verts[i] = x1 + dx * pull;						
			                verts[i + 1] = y1 + dy * pull;
						}
                } else if (verts[i+1] > alphaBottom)
                	break;
                }
        }
    }

    public void setImage(Bitmap img) {
    	// A new image rebuilds all three grids, discarding earlier warps.
    	image = img;
        buildMesh();
        showCursor = true;
    }

    // every action warps the mesh at the touch point
    @Override
    public boolean onTouchEvent(MotionEvent event) {

            float eventX = event.getX();
            float eventY = event.getY();

            float[] points = new float[2];
            points[0] = eventX;
            points[1] = eventY;
        
            // Mode 0 means no tool is chosen; returning false leaves the gesture unconsumed.
            if (MainActivity.warpMode == 0) {
            	Toast.makeText(getContext(), " Select Tool ", Toast.LENGTH_SHORT).show();
                return false;
            }
            
            inverseTransform.mapPoints(points); // view coordinates to mesh coordinates
            int touchXTemp = (int)points[0];
            int touchYTemp = (int)points[1];
                
            // No need to update if position has not moved.
            if (touchX != touchXTemp || touchY != touchYTemp) {
                touchX = touchXTemp;
                touchY = touchYTemp;
                // Warps at the float point, while touchX and touchY keep its truncated copy for
                // the square and the cursor.
                warpMesh(points[0], points[1]);                
                invalidate();
            }

        // Returning true keeps move events coming for the gesture.
        return true;
    }

}
