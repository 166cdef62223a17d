package com.solvidor.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapOverlayItem extends OverlayItem {
	public String id;
	public String imageUrl;
	public String title;
	public String price;
	public int index;
	public Drawable adImageDrawable;
	public Boolean hasDrawableImage;

	/**
	 * The title goes to OverlayItem and to the public title field, beside the price. The
	 * hasDrawableImage field is not set here, so it starts null.
	 */
	public MapOverlayItem(GeoPoint point, String title, String snippet,
			String id, String price, String imageUrl, int index) {
		super(point, title, snippet);
		this.title = title;
		this.price = price;
		this.id = id;
		this.imageUrl = imageUrl;
		this.index = index;
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	@Override
	public String getSnippet() {
		return super.getSnippet();
	}

}
