/*
 * Lets the user choose a location. If the app already has one, it forwards straight to
 * LocationBrowse; otherwise it shows an introduction fragment with three choices. The default
 * choice saves the stored default country and region as the user's location. The manual choice
 * swaps in a LocationFragment on the back stack, which reports back through storeUserLocation. The
 * GPS choice reverse-geocodes the device position, posts it to the server and saves the country
 * and region the server returns. Each path that sets a location opens LocationBrowse through
 * nextActivity and then finishes this screen.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.IntroductionFragment;
import com.solvidor.fragments.LocationFragment;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.utils.GPSTracker;
import com.solvidor.utils.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListbingoIntroduction extends ListbingoActivity implements GeneralResponder {
	private Intent nextActivity;
	private String locationFetchUrl;
	private String enableCountry;
	private String enableRegion;
	private String changeLocationViaGpsUrl;
	private String countryName;
	/**
	 * Hides the base class's countryCode. Here it holds the default country code, not the user's
	 * choice.
	 */
	private String countryCode;
	private Fragment mContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(lbApplication.isLocationSet()) {
			nextActivity = new Intent(this, LocationBrowse.class);
			// CLEAR_TOP removes any activities above an existing LocationBrowse instead of
			// stacking a second copy, and finish drops this screen.
			nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextActivity);
			finish();
		} else {
			initData();
			setContentView(R.layout.content_frame);
			loadIntroductionFragment();
		}
	}

	private void initData() {
		// Both URLs append a stored path to DataHolder.MAIN_REQUEST_URL, using the request URLs
		// that Listbingo saved from the configuration.
		locationFetchUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("location_fetch");
		enableCountry = lbApplication.getSettings("core_enable_country");
		enableRegion = lbApplication.getSettings("core_enable_region");
		changeLocationViaGpsUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("set_location_by_gps");		
		countryName = (String) lbApplication.getAppSharedPreferencesValue("defaultCountryName");
		countryCode = (String) lbApplication.getAppSharedPreferencesValue("defaultCountryCode");
	}
	
	public void buttonClicklistener(View v) {
		// nextActivity is created before any branch runs, because storeUserLocation and the GPS
		// callback later reuse it rather than building their own.
		nextActivity = new Intent( this, LocationBrowse.class);
		
		if(v.getId() == R.id.btn_location_gps) {
			changeLocationViaGps();
		} else if(v.getId() == R.id.btn_default_location) {
			UserInfo userInfo = new UserInfo();
			userInfo.userCountryCode = (String) lbApplication.getAppSharedPreferencesValue("defaultCountryCode");
			userInfo.userCountryName = (String) lbApplication.getAppSharedPreferencesValue("defaultCountryName");
			userInfo.userRegionId = (String) lbApplication.getAppSharedPreferencesValue("defaultRegionId");
			userInfo.userRegionName = (String) lbApplication.getAppSharedPreferencesValue("defaultRegionName");
			
			lbApplication.setUserLocation(userInfo);
			startActivity(nextActivity);
			finish();
		} else if(v.getId() == R.id.btn_location_manual) {
			loadLocationBrowseFragment();
		}
	}
	
	public void loadLocationBrowseFragment() {
		mContent = LocationFragment.newInstance(locationFetchUrl, enableCountry, enableRegion, countryCode, countryName);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, mContent);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The location fragment goes on the back stack, so back returns to the introduction. The
		// introduction itself is not added, so back from it leaves the activity.
		fragmentTransaction.addToBackStack("location");
		fragmentTransaction.commit();		
	}
	
	public void loadIntroductionFragment() {
		// The label joins the default country and region names with one space, for example
		// "CountryA RegionB". An unset value appears as "null" through string concatenation.
		mContent = IntroductionFragment.newInstance(lbApplication.getAppSharedPreferencesValue("defaultCountryName") + " " +
													lbApplication.getAppSharedPreferencesValue("defaultRegionName"),
													lbApplication.getSettings("core_auto_detect_location"),
													enableCountry,
													enableRegion);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mContent);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
	}

	public void storeUserLocation(UserInfo userInfo) {
		lbApplication.setUserLocation(userInfo);
		// The category table is cleared before opening LocationBrowse with the new location.
		dbManager.deleteCategoryTable();
		startActivity(nextActivity);
		finish();
	}

	@Override
	public void showActionbarProgress(boolean showActionbarProgress) {
		setSupportProgressBarIndeterminateVisibility(showActionbarProgress);
	}
	
	private void changeLocationViaGps() {
		GPSTracker gps = new GPSTracker(this);
		double longitude = gps.getLongitude();
		double latitude = gps.getLatitude();
		List<Address> addresses = null;
		try {
			// Asks for at most one address. An IOException leaves addresses null, which leads to
			// the "Service not found" toast.
			addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (addresses != null && addresses.size() > 0) {
			Address addr = addresses.get(0);
			String country = addr.getCountryName();
			String state = addr.getSubAdminArea();
			String city = addr.getLocality();
			// Builds "city,subAdminArea,country", for example "TownA,AreaB,CountryC". Any part the
			// geocoder lacks becomes "null" in the string.
			String location = city + "," + state + "," + country;
			changeLocationViaGpsServerRequset(location);
		} else {
			showToast("Service not found");
		}

	}

  	private void changeLocationViaGpsServerRequset(String location) {
		AqueryAsyncTask query = new AqueryAsyncTask(this);
		// When offline, nothing is sent and no message is shown.
		if (isNetworkAvailable()) {
			showActionbarProgress(true);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("gpsLocation", location);
			query.async_post(changeLocationViaGpsUrl, params, getCallback());
		}
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The progress indicator is hidden first, so it stops on every response, including
				// a null one.
				showActionbarProgress(false);
				if (json != null) {
					try {
						if (json.getString("status").equals("1")) {
							String countryName = "";
							String countryCode = "";
							String regionName = "";
							String regionId = "";
							String country = json.getString("country");
							String region = json.getString("region");

							// Server sends "code,name" pairs for country and region
							if (country.contains(",")) {
								// Takes the first two comma-separated pieces, for example
								// "12,NameA" gives code "12" and name "NameA".
								String[] defaultLocationInfos = country.split(",");
								countryCode = defaultLocationInfos[0];
								countryName = defaultLocationInfos[1];
							}
							// A value without a comma leaves that id and name as empty strings,
							// and they are still saved.
							if (region.contains(",")) {
								String[] defaultLocationInfos = region.split(",");
								regionId = defaultLocationInfos[0];
								regionName = defaultLocationInfos[1];
							}
							
							UserInfo userInfo = new UserInfo();
							userInfo.userCountryCode = countryCode;
							userInfo.userCountryName = countryName;
							userInfo.userRegionId = regionId;
							userInfo.userRegionName = regionName;
							
							lbApplication.setUserLocation(userInfo);
							// The raw server response and a GPS flag are passed on to
							// LocationBrowse.
							nextActivity.putExtra("jsonResponse", json.toString());
							nextActivity.putExtra("GPS", true);
							startActivity(nextActivity);
							finish();
						} else {
							showToast(getString(R.string.location_not_set_from_gps));
						}
					} catch (JSONException e) {
						// A missing status, country or region key lands here; it is only logged,
						// and the user sees no message.
						e.printStackTrace();
					}
				}

			}
		};
	}

}
