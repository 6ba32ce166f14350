/*
 * Base image view for stickers and animations, holding the transform matrices and colour settings
 * that callers read and write directly, plus two frame cursors. Subclasses must provide flipFrames
 * and releaseFrames; the other hooks do nothing here.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

public abstract class TransformImageView extends ImageView {
	public boolean animated = false;
	
	public boolean paused;
	protected boolean enabled;
	protected int frameCount = 1;
	
	/**
	 * matrix is the one applied; savedMatrix snapshots it at gesture start and baseMatrix is a
	 * restore point for subclasses.
	 */
	public Matrix matrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	public Matrix baseMatrix = new Matrix();
	
	public float brightnessOffset; 
	public float redFactor = 1;
	public float greenFactor = 1;
	public float blueFactor = 1;
	public int opacity = 1;
	public boolean imageSticker = false;
	
	public int stickerGroup = -1;
	public int stickerIndex = -1;
	
	
	protected int startFrame = 0;
	protected int currentFrame = 0;
	
	public TransformImageView(Context context) {
		super(context);
	}
	
	abstract public void flipFrames();
	abstract public void releaseFrames();
	public void onIdle() {}
	public void restoreMatrix() {}
	public void onUpdate() {}
		
	public int getNoOfFrames() {
		return frameCount;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only stores the flag, without calling the superclass, so the view's own enabled state is
		// unchanged.
		this.enabled = enabled;
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	public Bitmap getNext() { return null; };

	public int getCount() {
		return currentFrame;
	}

	public void resetFrame() {
		currentFrame = startFrame;
	}

	public static Bitmap mirrorBitmap(Bitmap source) {
		Matrix matrix = new Matrix();
		// A negative x scale mirrors left to right; the result is a new filtered bitmap.
		matrix.preScale(-1.0f, 1.0f);
		System.gc();
		
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public void setOpacity(float value) {
		setAlpha(value);
	}
}
