// Stand-in for Google Maps API v1's ItemizedOverlay: draws a marker at each item and hands a tap on a marker to onTap(int).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point point = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(point.x, point.y);
			// Every item is drawn with defaultMarker and the shadow argument is ignored, while the
			// library draws an item's own marker when it has one and shadows on the shadow pass.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Taps the nearest item whose marker lies under p. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		int nearest = -1;
		double nearestDistance = 0;
		for (int i = 0; i < items.size(); i++) {
			Point point = mapView.toPixels(items.get(i).getPoint());
			int dx = tap.x - point.x;
			int dy = tap.y - point.y;
			double distance = Math.hypot(dx, dy);
			if (defaultMarker.getBounds().contains(dx, dy) && (nearest < 0 || distance < nearestDistance)) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}
}
