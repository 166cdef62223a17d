// Stand-in for Google Maps API v1's MapController: sets the zoom level and the centre of its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public boolean zoomIn() {
		int zoomLevel = mapView.getZoomLevel();
		return setZoom(zoomLevel + 1) != zoomLevel;
	}

	public boolean zoomOut() {
		int zoomLevel = mapView.getZoomLevel();
		return setZoom(zoomLevel - 1) != zoomLevel;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = Math.max(1, Math.min(zoomLevel, MapView.MAX_ZOOM));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoomLevel;
	}

	public void animateTo(GeoPoint point) {
		// Jumps at once, while the library's animateTo moves the map there gradually.
		mapView.mapCenter = point;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
