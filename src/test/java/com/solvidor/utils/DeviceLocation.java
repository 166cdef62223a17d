/*
 * A Robolectric shadow of Geocoder with a static setup helper. set stores a GPS last known
 * location in the shadow LocationManager and appends a matching Address to a static list.
 * getFromLocation answers every Geocoder instance from that list. reset, marked @Resetter,
 * replaces the list so addresses set in one test do not reach the next.
 */
package com.solvidor.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Gives the device a last known GPS location and its Geocoder an address for it, as a device would.
 * Robolectric's ShadowGeocoder keeps its answer per instance, and the app makes its own Geocoder, so
 * a test that uses this runs with @Config(shadows = DeviceLocation.class), which answers for every one.
 */
@Implements(Geocoder.class)
public class DeviceLocation {
	/**
	 * Static, so every Geocoder instance shares it. Each set call appends, so two calls at the
	 * same place give two matches.
	 */
	private static List<Address> addresses = new ArrayList<Address>();

	/** A GPS fix at lat/lng, where the Geocoder knows the address locality, subAdminArea, countryName. */
	public static void set(double lat, double lng, String locality, String subAdminArea, String countryName) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Each call replaces the GPS last known location, so the latest set wins while the
		// addresses keep accumulating.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.getDefault());
		address.setLocality(locality);
		address.setSubAdminArea(subAdminArea);
		address.setCountryName(countryName);
		// The address keeps the exact coordinates, because getFromLocation compares them with ==.
		address.setLatitude(lat);
		address.setLongitude(lng);
		addresses.add(address);
	}

	/** The addresses known at exactly this place, at most maxResults. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Address address : addresses) {
			// Coordinates must be exactly equal, with no tolerance. maxResults caps the result, so
			// 0 gives an empty list and 1 gives the earliest matching address.
			if (found.size() < maxResults && address.getLatitude() == latitude && address.getLongitude() == longitude)
				found.add(address);
		}
		return found;
	}

	@Resetter
	public static void reset() {
		// Replaces the list so each test starts with no known addresses.
		addresses = new ArrayList<Address>();
	}
}
