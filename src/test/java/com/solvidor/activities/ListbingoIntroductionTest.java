package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.utils.Category;
import com.solvidor.utils.DeviceLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = DeviceLocation.class)
public class ListbingoIntroductionTest extends StandInTest {

	private static ListbingoIntroduction introduction() {
		configure();
		return Robolectric.buildActivity(ListbingoIntroduction.class).setup().get();
	}

	/** The home screen that the activity started as it finished. */
	private static Intent homeStartedBy(Activity activity) {
		waitFor(activity::isFinishing);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationBrowse.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The stored location: "countryCode,countryName,regionId,regionName". */
	private static String location(Activity activity) {
		ListbingoApplication app = (ListbingoApplication) activity.getApplication();
		return app.getUserInfo("u_countryId") + "," + app.getUserInfo("u_countryName") + ","
				+ app.getUserInfo("u_regionId") + "," + app.getUserInfo("u_regionName");
	}

	/** Waits until the list holds the row, then taps it. */
	static void tap(Activity activity, String row) {
		int[] at = {-1};
		waitFor(() -> {
			ListView list = (ListView) activity.findViewById(R.id.category_display_listview);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if (((Category) list.getAdapter().getItem(i)).name.equals(row))
					at[0] = i;
			}
			return at[0] >= 0;
		});
		((ListView) activity.findViewById(R.id.category_display_listview)).performItemClick(null, at[0], at[0]);
	}

	/** The breadcrumb's texts, joined with ">". */
	static String crumbs(Activity activity) {
		ViewGroup crumbs = (ViewGroup) activity.findViewById(R.id.layout_breadcrumb);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < crumbs.getChildCount(); i++)
			text.append(i > 0 ? ">" : "").append(((Button) crumbs.getChildAt(i)).getText());
		return text.toString();
	}

	@Test
	public void gpsChoosesThePlaceWhereTheDeviceIs() {
		DeviceLocation.set(12.35, 67.88, "North City", "North Province", "Examplia");
		ListbingoIntroduction intro = introduction();
		intro.findViewById(R.id.btn_location_gps).performClick();

		Intent home = homeStartedBy(intro);
		assertEquals("XA,Examplia,1011,North City", location(intro));
		LocationBrowse browse = Robolectric.buildActivity(LocationBrowse.class, home).setup().get();
		tap(browse, "Vehicles");
		tap(browse, "Cars");
		assertEquals("11", shadowOf(browse).getNextStartedActivity().getStringExtra("catId"));
	}

	@Test
	public void theDefaultLocationButtonTakesTheServersDefault() {
		ListbingoIntroduction intro = introduction();
		Button button = (Button) intro.findViewById(R.id.btn_default_location);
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

		waitFor(() -> intro.getString(R.string.location_not_set_from_gps).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(intro.isFinishing());
	}

	@Test
	public void settingsHideTheGpsAndManualButtons() throws Exception {
		server.store.config.put("general_settings", new org.json.JSONObject()
				.put("core_enable_country", "0").put("core_enable_region", "0").put("core_auto_detect_location", "0"));
		ListbingoIntroduction intro = introduction();

		assertEquals(View.GONE, intro.findViewById(R.id.btn_location_gps).getVisibility());
		assertEquals(View.GONE, intro.findViewById(R.id.btn_location_manual).getVisibility());
	}

	@Test
	public void aChosenLocationSkipsTheIntroduction() {
		introduction().findViewById(R.id.btn_default_location).performClick();

		ListbingoIntroduction again = Robolectric.buildActivity(ListbingoIntroduction.class).setup().get();
		homeStartedBy(again);
	}
}
