/*
 * Drives LocationBrowse, the home screen's category list, against the server that StandInTest
 * runs, and reads what a user would see through rows and assertRows. Each test sets the location
 * with setLocation, opens the screen, taps rows or menu items, and then checks the rows,
 * breadcrumbs, started intents and toasts that follow. Tests change server data through
 * server.store to make the app meet emptied, unparsable or delayed answers. The synchronized
 * blocks hold that store so that two requests are in flight before either one is answered.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.utils.DeviceLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

/**
 * DeviceLocation is installed as a shadow so the GPS test can set the device's place with
 * DeviceLocation.set.
 */
@Config(shadows = DeviceLocation.class)
public class LocationBrowseTest extends StandInTest {

	/** The list's rows as drawn: "name count" (the count only when shown), joined with "|". */
	private static String rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.category_display_listview);
		StringBuilder rows = new StringBuilder();
		// The null check ends the loop at once when the list view is absent, so rows returns an
		// empty string instead of throwing.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes getView inflate a fresh row for each position, so
			// every row is read even when the ListView has not laid it out.
			View row = list.getAdapter().getView(i, null, list);
			TextView count = (TextView) row.findViewById(R.id.txt_category_ads_count);
			// For a row named Vehicles whose count view is visible with "2", this appends
			// "Vehicles 2", with a leading "|" from the second row on; a hidden or gone count adds
			// nothing.
			rows.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.txt_category_name)).getText())
					.append(count.getVisibility() == View.VISIBLE ? " " + count.getText() : "");
		}
		return rows.toString();
	}

	/**
	 * Waits until the drawn rows equal expected. If waitFor gives up with an AssertionError, it is
	 * caught so that assertEquals fails again with both strings in its message.
	 */
	private static void assertRows(Activity activity, String expected) {
		try {
			waitFor(() -> expected.equals(rows(activity)));
		} catch (AssertionError e) {
			assertEquals(expected, rows(activity));
		}
	}

	@Test
	public void theCategoriesOfTheUsersPlaceOpenTheirAds() {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		// The last row's count is the sum of the top rows: 2 + 0 + 1 = 3.
		assertRows(home, "Vehicles 2|Property 0|Jobs 1|Show all ads of All Categories 3");
		tap(home, "Vehicles");
		assertRows(home, "Cars 1|Motorbikes 1|Show all ads of Vehicles 2");
		assertEquals("Categories>Vehicles", crumbs(home));
		tap(home, "Cars");
		Intent ads = started(home, ItemBrowse.class);
		assertEquals("11 Cars", ads.getStringExtra("catId") + " " + ads.getStringExtra("categoryName"));

		// Empties the server's categories, so the rows that come back after the breadcrumb tap
		// cannot have been fetched anew; they must come from what the app already holds.
		for (int i = server.store.categories.length() - 1; i >= 0; i--)
			server.store.categories.remove(i);
		((android.view.ViewGroup) home.findViewById(R.id.layout_breadcrumb)).getChildAt(0).performClick();
		assertRows(home, "Vehicles 2|Property 0|Jobs 1|Show all ads of All Categories 3");
		tap(home, "Show all ads of All Categories");
		ads = started(home, ItemBrowse.class);
		// The all-categories row opens ItemBrowse with catId "0" and the name "Ads of All
		// Categories".
		assertEquals("0 Ads of All Categories", ads.getStringExtra("catId") + " " + ads.getStringExtra("categoryName"));
	}

	@Test
	public void countsAreHiddenUnlessShowCountIs1() throws Exception {
		// With show_count set to "0", the count views are not visible, so rows leaves the counts
		// out of every row.
		server.store.config.getJSONObject("appSettings").put("show_count", "0");
		setLocation("XA", "0");
		assertRows(home(null, null), "Vehicles|Property|Jobs|Show all ads of All Categories");
	}

	@Test
	public void aPlaceChosenByHandGetsItsOwnCategories() {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		assertRows(home, "Vehicles 2|Property 0|Jobs 1|Show all ads of All Categories 3");
		shadowOf(home).clickMenuItem(R.id.action_location);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_location).getVisibility());
		home.findViewById(R.id.txt_change_location).performClick();
		tap(home, "Otherland");
		tap(home, "East Coast");

		// Choosing a region finishes this activity and starts a new LocationBrowse; the test
		// builds that new one from the started intent and checks it.
		waitFor(home::isFinishing);
		LocationBrowse moved = Robolectric.buildActivity(LocationBrowse.class, started(home, LocationBrowse.class)).setup().get();
		assertEquals("Otherland, East Coast", text(moved, R.id.txt_current_location));
		// The other region has its own counts, and its last row sums them: 0 + 1 + 0 = 1.
		assertRows(moved, "Vehicles 0|Property 1|Jobs 0|Show all ads of All Categories 1");
	}

	@Test
	public void aCategoryTappedBeforeTheLastOneAnswersIsTheOneShown() {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		assertRows(home, "Vehicles 2|Property 0|Jobs 1|Show all ads of All Categories 3");
		synchronized (server.store) { // the server answers only after both taps
			tap(home, "Vehicles");
			tap(home, "Property");
		}

		// Only Property's subcategories show, although Vehicles was tapped first, and no toast
		// reports the dropped answer.
		assertRows(home, "Apartments 0|Show all ads of Property 0");
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void regionsThatFailToParseShowAnError() throws Exception {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		// A non-numeric count in the East Coast entry makes Otherland's regions fail to parse when
		// they load.
		Store.find(server.store.locations, "name", "East Coast").put("count", "none");
		shadowOf(home).clickMenuItem(R.id.action_location);
		home.findViewById(R.id.txt_change_location).performClick();
		tap(home, "Otherland");

		waitForToast(home.getString(R.string.error_loading_page));
	}

	@Test
	public void gpsMovesTheHomeScreenToTheDevicesPlace() {
		setLocation("XB", "201");
		LocationBrowse home = home(null, null);
		tap(home, "Property");
		assertRows(home, "Apartments 1|Show all ads of Property 1");
		DeviceLocation.set(12.35, 67.88, "North City", "North Province", "Examplia");
		shadowOf(home).clickMenuItem(R.id.action_location);
		home.findViewById(R.id.txt_change_location_via_gps).performClick();

		// Waits for the location text because the GPS lookup ends asynchronously. The breadcrumbs
		// then reset to the top level, and the counts are those of the new place (1 + 0 + 1 = 2).
		waitFor(() -> text(home, R.id.txt_current_location).equals("Examplia, North City"));
		assertEquals("Categories", crumbs(home));
		assertRows(home, "Vehicles 1|Property 0|Jobs 1|Show all ads of All Categories 2");
		// Property now has no ads, unlike at the first place, which shows its subcategories were
		// fetched for the new place.
		tap(home, "Property");
		assertRows(home, "Apartments 0|Show all ads of Property 0");
	}

	@Test
	public void aFailedFetchOffersARetry() {
		// configure and buildActivity are called directly instead of home, so the server can be
		// stopped first and the first fetch fails.
		configure();
		setLocation("XA", "101");
		server.stop();
		LocationBrowse home = Robolectric.buildActivity(LocationBrowse.class).setup().get();
		waitFor(() -> home.findViewById(R.id.layout_error_loading).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.error_loading_page), text(home, R.id.txt_error_loading_message));

		// A new server is started and stored in server, so later checks use it; the retry tap then
		// loads the rows from it.
		server = StandInServer.start();
		home.findViewById(R.id.txt_error_loading).performClick();
		assertRows(home, "Vehicles 2|Property 0|Jobs 1|Show all ads of All Categories 3");
	}
}
