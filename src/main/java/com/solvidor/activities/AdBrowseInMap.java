/*
 * Shows the ads passed in the launching intent as markers on a Google map, and opens the detail
 * screen for a chosen ad. onCreate reads the "AdItems" extra, sets up the action bar, zoom
 * buttons, starting zoom and marker drawable, and only then places the markers. Each ad gets its
 * own balloon overlay holding a single item, and the map animates to the first ad placed.
 * loadAdDetails sends the same list back out with a position, under the keys AdDetail reads.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.solvidor.R;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.MapOverlayItem;
import com.solvidor.views.MapViewBalloonItemizedOverlay;

import java.util.ArrayList;

public class AdBrowseInMap extends SherlockMapActivity {
	private MapView mapView;
	private MapController mapController;
	private ZoomControls zoomControls;
	private ArrayList<AdItem> adItemsList;
	private double latitude;
	private double longitude;
	private boolean isFirstGeoPointFound;
	private Drawable mapMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_mapview_layout);

		getIntentData();
		initActionBar();
		initUi();
		// A missing extra (null) or an empty list adds no overlays and only shows a short toast.
		if (adItemsList != null && adItemsList.size() > 0) {
			populateMapView();
		} else {
			Toast.makeText(this, getString(R.string.no_result_found), Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("unchecked")
	private void getIntentData() {
		// The cast is unchecked, so the sender must put an ArrayList of AdItem under "AdItems"; a
		// missing extra leaves the field null.
		adItemsList = (ArrayList<AdItem>) getIntent().getSerializableExtra("AdItems");
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// There is no break because this is the only case; after finish() the call still goes
			// on to the superclass.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initUi() {
		mapView = (MapView) findViewById(R.id.mapview);
		mapController = mapView.getController();
		zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomIn();

			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapController.zoomOut();

			}
		});
		// This zoom is set before any marker exists, so the first ad is shown at level 8 and not
		// at the default zoom.
		mapController.setZoom(8);
		mapMarker = getResources().getDrawable(R.drawable.ic_map_marker);
		// The marker gets bounds at its natural size so it can be drawn; boundCenter in the
		// overlay constructor then places it relative to the map point.
		mapMarker.setBounds(0, 0, mapMarker.getIntrinsicWidth(), mapMarker.getIntrinsicHeight());
	}

	private void populateMapView() {
		GeoPoint geoPoint;
		MapOverlayItem adMapOverlayItem;
		AdMapViewOverlay itemizedoverlay;
		for (AdItem item : adItemsList) {
			// Coordinates are stored as text, so a non-numeric value throws NumberFormatException
			// and a null one throws NullPointerException, which stops the whole loop.
			latitude = Double.parseDouble(item.latitude);
			longitude = Double.parseDouble(item.longitude);
			// GeoPoint takes integer microdegrees, and the cast drops anything past the sixth
			// decimal: 12.3456789 becomes 12345678.
			geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			// indexOf finds the first element equal to this item, and that index is the position
			// loadAdDetails later receives.
			adMapOverlayItem = new MapOverlayItem(geoPoint, item.title, item.description.toString(), item.id, item.price, item.primaryImage,
					adItemsList.indexOf(item));
			itemizedoverlay = new AdMapViewOverlay(mapMarker, geoPoint, false);
			itemizedoverlay.addOverlay(adMapOverlayItem);
			mapView.getOverlays().add(itemizedoverlay);
			// The flag is a field that is never reset, so only the first ad placed in this
			// activity's life moves the map.
			if (!isFirstGeoPointFound) {
				isFirstGeoPointFound = true;
				mapController.animateTo(geoPoint);
			}
		}
	}

	public void loadAdDetails(int selectedAdPosition) {
		Intent intent = new Intent(this, AdDetail.class);
		intent.putExtra("position", selectedAdPosition);
		intent.putExtra("AdItems", adItemsList);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private class AdMapViewOverlay extends MapViewBalloonItemizedOverlay<MapOverlayItem> {
		private ArrayList<MapOverlayItem> mOverlays = new ArrayList<MapOverlayItem>();

		public AdMapViewOverlay(Drawable defaultMarker, GeoPoint geoPoint, boolean isRequiredToShowMyLocation) {
			super(boundCenter(defaultMarker), mapView);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(MapOverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() must run after each add so the base overlay reads size() and createItem()
			// again; without it the new item would not be drawn.
			populate();
		}

	}

}
