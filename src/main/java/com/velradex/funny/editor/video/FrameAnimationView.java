/*
 * Plays a list of bitmaps as a loop and lets touch move, scale and rotate the shown image. Frames
 * are decoded on background tasks into a synchronized list, and frameTicker, posted on handler
 * every 150 ms, advances startFrame and shows that bitmap. flipFrames and releaseFrames remove the
 * ticker before changing the list. Gestures rebuild matrix from savedMatrix, the snapshot taken
 * when a gesture starts.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameAnimationView extends TransformImageView {

	/**
	 * Bitmaps in play order. Background tasks add and remove entries, so the ticker must be
	 * stopped while the list is rebuilt, and the list is synchronized, since the loading tasks
	 * add to it while the ticker reads it.
	 */
	private List<Bitmap> frames; 
	private Context context;
	private final long frameDelay = 150;
	
	final int modeIdle = 0;
	final int modeDrag = 1;
	final int modeZoom = 2;
	int touchMode = modeIdle;
	
	float	startRotation = 0;
	PointF dragStart = new PointF(); // Start point for pan
	PointF midPoint = new PointF(); // Center between two points
	float startDistance = 1;
	
	/**
	 * Set when a second finger lands and cleared on a first touch or any finger lifting; while
	 * set, moves also rotate.
	 */
	float[] pointerCoords = null;
	float currentAngle = 0;
	
	private Handler handler;
	long startTime;

	public FrameAnimationView(Context context) {
		super(context);
		initialize(context);
	}
		
	@Override
	public void flipFrames() {
		// The count is taken before the task runs, so exactly that many frames are removed from
		// the front and their mirrored copies appended, keeping the play order.
		final int count = frames.size();
		
		if (count > 0) {
			handler.removeCallbacksAndMessages(null);

			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){
				@Override
				protected String doInBackground(String... params) {
					ArrayList<Bitmap> temp = new ArrayList<Bitmap>();

					for (int i = 0; i < count; ++i) {
						Bitmap frame = frames.remove(0);
						temp.add(mirrorBitmap(frame));
						if (frame != null) 
							try { frame.recycle(); } catch (Exception e) { e.printStackTrace(); }
					}
					frames.addAll(temp);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					finishMirror(result);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				
				protected void finishMirror(String result) {
					super.onPostExecute(result);
					handler.postDelayed(frameTicker, frameDelay);
				}
			};
			
			task.execute();
		}
	}
	
	private void initialize(Context context) {
		animated = true;
		startTime = System.currentTimeMillis();
		
		this.context = context;
		frames = Collections.synchronizedList(new ArrayList<Bitmap>());
		
		handler = new Handler();
		
		setEnabled(true);
	}
	
	Runnable frameTicker = new Runnable() {
		@Override
		public void run() {
			advanceFrame();
			// Reposts itself, so one post keeps the loop running until the handler's callbacks are
			// removed.
			handler.postDelayed(frameTicker, frameDelay);
		}};

	public void advanceFrame() {
		// Wraps at frameCount: with 4 frames the sequence is 1, 2, 3, 0.
		++startFrame;
		
		if (startFrame >= frameCount)
			startFrame = 0;
		
		// The list may hold fewer frames than frameCount while loading or mirroring, so
		// out-of-range frames are skipped.
		if (frames.size() > 0 && startFrame < frames.size())
			setImageBitmap(frames.get(startFrame));
		
		System.gc();
		
		postInvalidate();
	}
		
	@Override
	public Bitmap getNext() {
		// A cursor separate from startFrame; it wraps before reading, so calls cycle through
		// indexes 0 to frameCount - 1.
		if (currentFrame >= frameCount)
			currentFrame = 0;
		
		Bitmap b = frames.get(currentFrame);
		++currentFrame;
		
		return b;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN: {
			savedMatrix.set(matrix);
			dragStart.set(event.getX(), event.getY());
			touchMode = modeDrag;
			pointerCoords = null;
		}
		break;
		
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends the gesture; the remaining finger does nothing until
			// a new first touch.
			touchMode = modeIdle;
			pointerCoords = null;
			break;
		
		case MotionEvent.ACTION_MOVE: {
			if (touchMode == modeDrag) {
				// Each move starts again from the snapshot, so the translation is the total offset
				// from the first touch, not a sum of steps.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - dragStart.x, event.getY() - dragStart.y);
				
				// Copy current matrix to Base matrix
				baseMatrix.set(matrix);
			} else if (touchMode == modeZoom) {
				// Scale is relative to the finger spacing at the second touch: 200 px growing to
				// 300 px gives 1.5. A spacing of 10 px or less leaves the snapshot's scale.
				if (event.getPointerCount() == 2) {
					float distance = distanceBetween(event);
					matrix.set(savedMatrix);
					
					if (distance > 10) {
						float scale = distance / startDistance;
						
						if (MainActivity.scaleMode == 0)
							matrix.postScale(scale, scale, midPoint.x, midPoint.y);
						else if (MainActivity.scaleMode == 1)
							matrix.postScale(scale, 1, midPoint.x, midPoint.y);
						else if (MainActivity.scaleMode == 2)
							matrix.postScale(1, scale, midPoint.x, midPoint.y);
					}
					
					if (pointerCoords != null) {
						float deltaRotation = 0;
						
						currentAngle = angleBetween(event);
						// Rotation is the change in the angle of the line between the fingers,
						// applied about the view centre, not the midpoint.
						deltaRotation = currentAngle - startRotation;

						float centerX = getMeasuredWidth() / 2;
						float centerY = getMeasuredHeight() / 2;

						matrix.postRotate(deltaRotation, centerX, centerY);
					}
				}
			}
		}
		break;
		
		case MotionEvent.ACTION_POINTER_DOWN: {
			startDistance = distanceBetween(event);
			savedMatrix.set(matrix);
			computeMidPoint(midPoint, event);
			touchMode = modeZoom;
			
			pointerCoords = new float[4];
			pointerCoords[0] = event.getX(0);
			pointerCoords[1] = event.getX(1);
			pointerCoords[2] = event.getY(0);
			pointerCoords[3] = event.getY(1);
			
			startRotation = angleBetween(event);
		}
		break;
		
		default: break;
		}
		
		setImageMatrix(matrix);
		
		System.gc();
		
		return enabled;
	}
	
	private float angleBetween(MotionEvent event) {
		// Angle in degrees of the line from the second pointer to the first, in -180 to 180; first
		// at (100, 0) and second at (0, 0) gives 0.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	private float distanceBetween(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void computeMidPoint(PointF pf, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
	
		pf.set(x / 2, y / 2);
	}

	@Override
	public void restoreMatrix() {
		matrix.set(baseMatrix);
        setImageMatrix(matrix);
	}
		
	/**
	 * Clears the list and decodes each resource in the background; frameCount is updated only
	 * after all have been decoded.
	 */
	public void setImageResourceType(final int[] resIds) {
		frames.clear();
		
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){
		@Override
		protected String doInBackground(String... params) {
			Bitmap b = null;
			for (int bitmap_id : resIds) { 
				try {
					b = BitmapFactory.decodeResource(FrameAnimationView.this.context.getResources(), bitmap_id);
					frames.add(b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			frameCount = frames.size();

			return null;
		}
		};
		task.execute(); 
		// Waits 100 ms so the first decoded frame can be shown; if none is ready yet, nothing is
		// shown here.
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
		if (frames.size() > 0)
			setImageBitmap(frames.get(0));
	}

	public void startAnimation() {
		handler.postDelayed(frameTicker, frameDelay);
	}
	
	@Override
	public void releaseFrames() {
		// The ticker is stopped before recycling so it cannot show a recycled bitmap.
		try {handler.removeCallbacksAndMessages(null);} catch (Exception ex) {ex.printStackTrace();}
		
		int count = frames.size();
		for (int i=0; i<count; ++i) {
			Bitmap b = frames.remove(0);
			try {b.recycle();} catch (Exception e) {e.printStackTrace();}
		}
	}

	public void setImageFrames(final ArrayList<String> paths) {
		frames.clear();
		
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){
		@Override
		protected String doInBackground(String... params) {
			Bitmap b = null;
			for (String path : paths) {
				try {
					b = BitmapFactory.decodeFile(path);
					frames.add(b);
				} catch (Exception e) {e.printStackTrace();}
			}
			frameCount = frames.size();
			return null;
		}};
		task.execute();
		
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
		if (frames.size() > 0)
			setImageBitmap(frames.get(0));
	}
		
}
