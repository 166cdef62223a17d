/*
 * Reads the location once and never requests updates, so an instance keeps the same values; a new
 * GPSTracker must be created to read again.
 */
package com.solvidor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, read once at construction from the GPS provider, or from the
 * network provider when GPS knows none. Latitude and longitude stay 0.0 when nothing is known.
 */
public class GPSTracker {
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// GPS is preferred; the network provider is asked only when GPS has no last known fix.
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// With neither provider having a fix, the fields keep their default 0.0, which a caller
		// cannot tell apart from a real reading of 0,0.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
