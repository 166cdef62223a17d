/*
 * onTap records the index, removes the balloons of the other balloon overlays on the map, creates
 * this overlay's balloon the first time, fills it from the item and pins it at the item's point.
 * The balloon's click listener reads the last tapped item, casts it to MapOverlayItem and passes
 * its index to AdBrowseInMap.loadAdDetails. This requires the map's context to be an AdBrowseInMap
 * and every item to be a MapOverlayItem.
 */
package com.solvidor.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.solvidor.activities.AdBrowseInMap;
import com.solvidor.utils.MapOverlayItem;

/**
 * Overlay whose tapped marker shows a balloon with the item's title and snippet above it, hiding
 * the balloons of the other balloon overlays. Tapping the balloon opens the ad in AdBrowseInMap:
 * the items are MapOverlayItems whose index is the ad's position in its list. The type argument
 * passed on is OverlayItem, so subclasses' createItem returns OverlayItem.
 */
public abstract class MapViewBalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<OverlayItem> {
	private MapView mapView;
	private LinearLayout balloonView;
	private TextView txtTitle, txtSnippet;
	/**
	 * The last tapped index, read by the balloon's click listener when it fires.
	 */
	private int tappedIndex;

	public MapViewBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	@Override
	protected boolean onTap(int index) {
		tappedIndex = index;
		OverlayItem item = getItem(index);
		for (Overlay overlay : mapView.getOverlays()) {
			// This overlay's own balloon is not removed here; it is moved to the new point below.
			if (overlay != this && overlay instanceof MapViewBalloonItemizedOverlay) {
				((MapViewBalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
		if (balloonView == null) {
			createBalloonView();
		}
		txtTitle.setText(item.getTitle());
		txtSnippet.setText(item.getSnippet());
		// Removed before being added, so the one balloon view is never attached to the map twice.
		mapView.removeView(balloonView);
		mapView.addView(balloonView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// True marks the tap as handled.
		return true;
	}

	private void hideBalloon() {
		if (balloonView != null) {
			mapView.removeView(balloonView);
		}
	}

	private void createBalloonView() {
		// 8 dp in pixels; at a density of 2.0 this is 16 px.
		int padding = (int) (8 * mapView.getResources().getDisplayMetrics().density);
		balloonView = new LinearLayout(mapView.getContext());
		balloonView.setOrientation(LinearLayout.VERTICAL);
		balloonView.setBackgroundColor(Color.WHITE);
		balloonView.setPadding(padding, padding, padding, padding);
		txtTitle = new TextView(mapView.getContext());
		txtTitle.setTextColor(Color.BLACK);
		txtTitle.setTypeface(null, Typeface.BOLD);
		txtSnippet = new TextView(mapView.getContext());
		txtSnippet.setTextColor(Color.DKGRAY);
		// Long snippets are cut to two lines.
		txtSnippet.setMaxLines(2);
		balloonView.addView(txtTitle);
		balloonView.addView(txtSnippet);
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AdBrowseInMap) mapView.getContext()).loadAdDetails(((MapOverlayItem) getItem(tappedIndex)).index);
			}
		});
	}
}
