// Stand-in for Google Maps API v1's MapView: draws no map, only its overlays and child views placed by GeoPoint, and offers a tap to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;

	int zoomLevel = 1;
	GeoPoint mapCenter = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final GestureDetector tapDetector;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, MapView.this)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Pixels per millionth of a degree: the world is 256 pixels wide at zoom 0 and doubles with each level. */
	private double scale() {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	Point toPixels(GeoPoint p) {
		return new Point((int) (getWidth() / 2 + (p.getLongitudeE6() - mapCenter.getLongitudeE6()) * scale()),
				(int) (getHeight() / 2 - (p.getLatitudeE6() - mapCenter.getLatitudeE6()) * scale()));
	}

	GeoPoint fromPixels(int x, int y) {
		return new GeoPoint((int) (mapCenter.getLatitudeE6() - (y - getHeight() / 2) / scale()),
				(int) (mapCenter.getLongitudeE6() + (x - getWidth() / 2) / scale()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only single taps are acted on; unlike the library's view, dragging and pinching never
		// move or zoom the map here.
		tapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/** A child with MapView.LayoutParams is put at its point, the alignment telling which part of it sits there; others at the centre. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			Point point = params instanceof LayoutParams ? toPixels(((LayoutParams) params).point) : new Point(getWidth() / 2, getHeight() / 2);
			int alignment = params instanceof LayoutParams ? ((LayoutParams) params).alignment : Gravity.CENTER;
			Gravity.apply(alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), new Rect(point.x, point.y, point.x, point.y), frame);
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once with shadow false, while the library calls draw twice for
			// each overlay, first with shadow true and then false.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
