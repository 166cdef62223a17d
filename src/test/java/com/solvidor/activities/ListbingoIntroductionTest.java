/*
 * Tests the first-run screen that sets the user's location by GPS, by the server's default or by
 * hand, and then stores the choice. The @Config registers DeviceLocation as a Robolectric shadow,
 * and DeviceLocation.set feeds it coordinates and place names. introduction configures the app and
 * builds the screen. homeStartedBy waits for it to finish and returns the LocationBrowse intent.
 * location joins the four stored values so one string can be compared.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.utils.Category;
import com.solvidor.utils.DeviceLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(shadows = DeviceLocation.class)
public class ListbingoIntroductionTest extends StandInTest {

	private static ListbingoIntroduction introduction() {
		configure();
		return Robolectric.buildActivity(ListbingoIntroduction.class).setup().get();
	}

	/** Checks that the activity finished and started the home screen; returns the intent. */
	private static Intent homeStartedBy(Activity activity) {
		waitFor(activity::isFinishing);
		return started(activity, LocationBrowse.class);
	}

	/** The stored location: "countryCode,countryName,regionId,regionName". */
	private static String location(Activity activity) {
		ListbingoApplication app = (ListbingoApplication) activity.getApplication();
		return app.getUserInfo("u_countryId") + "," + app.getUserInfo("u_countryName") + ","
				+ app.getUserInfo("u_regionId") + "," + app.getUserInfo("u_regionName");
	}

	@Test
	public void gpsChoosesThePlaceWhereTheDeviceIs() {
		DeviceLocation.set(12.35, 67.88, "North City", "North Province", "Examplia");
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_gps).performClick();

		Intent next = homeStartedBy(intro);
		// The GPS place is stored as region 1011, North City, in country XA, Examplia.
		assertEquals("XA,Examplia,1011,North City", location(intro));

		server.stop(); // the home screen's categories can come only from the GPS reply
		LocationBrowse home = Robolectric.buildActivity(LocationBrowse.class, next).setup().get();
		String rows = "";
		ListAdapter list = ((ListView) home.findViewById(R.id.category_display_listview)).getAdapter();
		for (int i = 0; i < list.getCount(); i++)
			rows += ((Category) list.getItem(i)).name + " " + ((Category) list.getItem(i)).totalItems + "|";
		// The last row's total of 2 is the sum of the other rows: 1 + 0 + 1.
		assertEquals("Vehicles 1|Property 0|Jobs 1|Show all ads of All Categories 2|", rows);
	}

	@Test
	public void gpsWithNoFixOnTheDeviceFindsNoService() {
		// No DeviceLocation.set here, so the device has no fix.
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_gps).performClick();

		waitForToast("Service not found");
		assertFalse(intro.isFinishing());
	}

	@Test
	public void theDefaultLocationButtonTakesTheServersDefault() {
		ListbingoIntroduction intro = introduction();
		Button button = (Button) intro.findViewById(R.id.btn_default_location);
		// The label joins the server default's country and region names.
		assertEquals("Examplia North Province", button.getText().toString());
		button.performClick();

		homeStartedBy(intro);
		assertEquals("XA,Examplia,101,North Province", location(intro));
	}

	@Test
	public void aPlaceChosenByHandIsStored() {
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_manual).performClick();
		tap(intro, "Examplia");
		tap(intro, "North Province");
		waitFor(() -> crumbs(intro).equals("Country>Examplia>North Province"));
		((ViewGroup) intro.findViewById(R.id.layout_breadcrumb)).getChildAt(1).performClick();
		assertEquals("Country>Examplia", crumbs(intro));
		tap(intro, "South Province");

		homeStartedBy(intro);
		assertEquals("XA,Examplia,102,South Province", location(intro));
	}

	@Test
	public void withoutCountriesAFirstLevelRegionKeepsTheDefaultCountry() throws Exception {
		// With countries off, the manual list starts at regions and the stored country comes from
		// the default.
		server.store.config.getJSONObject("general_settings").put("core_enable_country", "0");
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_manual).performClick();
		tap(intro, "South Province");

		homeStartedBy(intro);
		assertEquals("XA,Examplia,102,South Province", location(intro));
	}

	@Test
	public void aGpsPlaceUnknownToTheServerIsRefused() {
		DeviceLocation.set(1.5, 2.5, "Nowhere", "Far", "Otherland");
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_gps).performClick();

		waitForToast(intro.getString(R.string.location_not_set_from_gps));
		assertFalse(intro.isFinishing());
	}

	@Test
	public void settingsHideTheGpsAndManualButtons() throws Exception {
		// Replaces general_settings entirely, with country, region and auto-detect all turned off.
		server.store.config.put("general_settings", new org.json.JSONObject()
				.put("core_enable_country", "0").put("core_enable_region", "0").put("core_auto_detect_location", "0"));
		ListbingoIntroduction intro = introduction();

		assertEquals(View.GONE, intro.findViewById(R.id.btn_location_gps).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.btn_location_manual).getVisibility());
	}

	@Test
	public void aChosenLocationSkipsTheIntroduction() {
		introduction().findViewById(R.id.btn_default_location).performClick();

		// Once a location is stored, a new launch goes straight to the home screen.
		ListbingoIntroduction again = Robolectric.buildActivity(ListbingoIntroduction.class).setup().get();
		homeStartedBy(again);
	}
}
