// Stand-in for gesture-imageview's GestureImageView: an ImageView that a double tap or a pinch zooms, and a drag pans while zoomed.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	/**
	 * Fixed here, while the library's view reads its limits from the min-scale and max-scale XML
	 * attributes; attrs only reach ImageView.
	 */
	private static final float MAX_SCALE = 4f;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScaleX() * detector.getScaleFactor());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(isZoomed() ? 1f : 2f);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					setTranslationX(getTranslationX() - distanceX);
					setTranslationY(getTranslationY() - distanceY);
				}
				return isZoomed();
			}
		});
	}

	public boolean isZoomed() {
		return getScaleX() > 1f;
	}

	private void zoomTo(float scale) {
		scale = Math.max(1f, Math.min(scale, MAX_SCALE));
		setScaleX(scale);
		setScaleY(scale);
		if (scale == 1f) {
			setTranslationX(0);
			setTranslationY(0);
		}
	}

	/** The gestures are read in the parent's coordinates, which this view's own scale and translation do not change. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MotionEvent parentEvent = MotionEvent.obtain(event);
		parentEvent.transform(getMatrix());
		scaleDetector.onTouchEvent(parentEvent);
		gestureDetector.onTouchEvent(parentEvent);
		parentEvent.recycle();
		return true;
	}
}
