/*
 * Shows the category browser for the user's location, with the side menu. onCreate builds the
 * request URLs and settings once, then puts HomePageFragment into the shared container. The
 * fragment calls back into this activity: loadItemBrowse opens a category,
 * loadLocationBrowseFragment swaps in the manual location picker, and storeUserLocation takes the
 * picked location. Saving a location clears the cached categories and restarts this activity, so
 * the home fragment is rebuilt from the new user info.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.HomePageFragment;
import com.solvidor.fragments.LocationFragment;
import com.solvidor.utils.UserInfo;

/**
 * The home screen: the category browser for the user's location, with the side menu. The
 * location can be changed by hand (LocationFragment) or by GPS (inside HomePageFragment).
 */
public class LocationBrowse extends ListbingoSideMenuActivity {
	/**
	 * Each URL is DataHolder.MAIN_REQUEST_URL followed by a path the application looks up by key.
	 * All three are set once, in initData.
	 */
	private String categoryFetchUrl;
	private String locationFetchUrl;
	private String locationViaGpsUrl;
	/**
	 * The raw setting strings, passed unchanged to both the home fragment and the location
	 * fragment.
	 */
	private String enableCountry;
	private String enableRegion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_browse_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initSideMenu();
		// Must run before loadHomePageFragment, because newInstance reads these fields when it is
		// called; in the other order the fragment would receive nulls.
		initData();
		loadHomePageFragment();
	}

	private void initData() {
		categoryFetchUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("category_fetch");
		locationFetchUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("location_fetch");
		locationViaGpsUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("set_location_by_gps");
		enableCountry = lbApplication.getSettings("core_enable_country");
		enableRegion = lbApplication.getSettings("core_enable_region");
	}

	/**
	 * The categories of the GPS path arrive with the intent as the raw reply; otherwise they come
	 * from the database or the server.
	 */
	private void loadHomePageFragment() {
		String jsonResponse = getIntent().getStringExtra("jsonResponse");
		// The location label is "country, region" from the stored user info. An absent
		// jsonResponse extra is passed as the empty string, never as null.
		HomePageFragment homePageFragment = HomePageFragment.newInstance(categoryFetchUrl,
				lbApplication.getUserInfo("u_countryName") + ", " + lbApplication.getUserInfo("u_regionName"),
				countryCode, regionId, locationViaGpsUrl, enableCountry, enableRegion,
				lbApplication.getSettings("core_auto_detect_location"),
				jsonResponse == null ? "" : jsonResponse,
				lbApplication.getSettings("show_count"));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Replaced without a back-stack entry: the home fragment is the root of this screen, so
		// Back from it leaves the activity.
		fragmentTransaction.replace(R.id.layout_category_fragment, homePageFragment);
		fragmentTransaction.commit();
	}

	public void loadItemBrowse(String categoryId, String categoryName) {
		Intent intent = new Intent(this, ItemBrowse.class);
		intent.putExtra("catId", categoryId);
		intent.putExtra("categoryName", categoryName);
		startActivity(intent);
	}

	public void loadLocationBrowseFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment, LocationFragment.newInstance(locationFetchUrl,
				enableCountry, enableRegion, countryCode, (String) lbApplication.getUserInfo("u_countryName")));
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Back returns to the same home fragment, which then rebuilds its view.
		fragmentTransaction.addToBackStack("location");
		fragmentTransaction.commit();
	}

	/**
	 * Called once a location is chosen by hand. As on the first choice (ListbingoIntroduction), the
	 * cached categories are dropped and the home screen starts again for the new location.
	 */
	public void storeUserLocation(UserInfo userInfo) {
		lbApplication.setUserLocation(userInfo);
		dbManager.deleteCategoryTable();
		// A fresh instance runs onCreate again and so reads the new user info; finish removes the
		// old screen, so Back cannot return to the previous location.
		startActivity(new Intent(this, LocationBrowse.class));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home opens or closes the side menu here instead of navigating up; super still
			// receives the item.
			toggle();
		}
		return super.onOptionsItemSelected(item);
	}
}
