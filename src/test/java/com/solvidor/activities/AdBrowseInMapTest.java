/*
 * Tests the map screen: it lists all ads, opens the map through the list's map action, taps a
 * marker and follows its balloon to the ad detail. openMap and tapMotorbike are package-visible so
 * AdDetailTest can reach the detail the same way.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.solvidor.R;
import com.solvidor.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdBrowseInMapTest extends StandInTest {

	/** Lists all ads (first page: 501 Red hatchback, 502 Touring motorbike) and opens the map from the list. */
	static AdBrowseInMap openMap() {
		// catId "0" makes ItemBrowse list ads of every category.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemBrowse.class).putExtra("catId", "0");
		ItemBrowse browse = Robolectric.buildActivity(ItemBrowse.class, intent).setup().get();
		// Waits for at least two ads, so both markers exist when the map opens.
		waitFor(() -> browse.adItemsList.size() > 1);
		shadowOf(browse).clickMenuItem(R.id.action_mapview);
		// The map is built from the intent the list's map action started; visible() attaches its
		// window.
		return Robolectric.buildActivity(AdBrowseInMap.class, shadowOf(browse).getNextStartedActivity()).setup().visible().get();
	}

	/** Taps the map at the motorbike's place (12.401, 67.802), on its marker; returns the balloon shown. */
	static ViewGroup tapMotorbike(AdBrowseInMap map) {
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// GeoPoint takes microdegrees: 12.401° times 1,000,000 is 12401000. Overlay 1 is the one
		// that handles taps on ad markers here.
		mapView.getOverlays().get(1).onTap(new GeoPoint(12401000, 67802000), mapView);
		// The balloon is added as the map view's first child.
		return (ViewGroup) mapView.getChildAt(0);
	}

	@Test
	public void theBalloonOfATappedAdOpensItsDetail() {
		configure();
		AdBrowseInMap map = openMap();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(2, mapView.getOverlays().size());
		ViewGroup balloon = tapMotorbike(map);
		assertEquals("Touring motorbike", ((TextView) balloon.getChildAt(0)).getText().toString());

		balloon.performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(AdDetail.class.getName(), detail.getComponent().getClassName());
		// Position 1 is the motorbike's index in the ad list, the second ad.
		assertEquals(1, detail.getIntExtra("position", -1));
	}
}
