/*
 * Keeps one Matrix as the picture's transform. fit resets it to a centred whole-picture scale at
 * zoom 1 whenever the bitmap or view size changes. Pinches multiply it about their focus point,
 * and one-finger moves shift it only while zoom is above 1. zoom is relative to the fitted scale.
 */
package com.renritia.ultimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture, zooms it with two fingers from 1 to maxZoom times, and pans
 * it with one finger while zoomed.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private float maxZoom = 3f;
	private float zoom = 1f;
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the running zoom to 1..maxZoom and applies only the allowed ratio: at
				// zoom 2.8 with maxZoom 3, a 1.2 pinch gives newZoom 3 and factor about 1.07.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float x) {
		maxZoom = x;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Centres the whole picture in the view at zoom 1. */
	private void fit() {
		Drawable d = getDrawable();
		// Returns for no drawable, a view not yet laid out, or a drawable without intrinsic size;
		// a later size change or bitmap calls fit again.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1f) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// Updated on every event, downs and pinches included, so a drag never jumps by the
		// distance since the last gesture.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
