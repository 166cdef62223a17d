/*
 * Checks the home screen's side menu; rows joins the text of every row into one string, and each
 * test compares that string whole. One test opens the menu as a guest and checks that Post Ad
 * starts nothing. The other unpublishes two addons in the server's configuration before the home
 * screen loads and checks that their rows are gone.
 */
package com.solvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.activities.LocationBrowse;

import org.json.JSONArray;
import org.junit.Test;

public class SideMenuFragmentTest extends StandInTest {

	/** The menu's rows as shown, joined with "|". */
	private static String rows(LocationBrowse home) {
		StringBuilder rows = new StringBuilder();
		// The separator goes before every row but the first, so rows A, B and C give "A|B|C".
		for (int i = 0; i < ((ListView) home.findViewById(R.id.sideMenuList)).getCount(); i++)
			rows.append(i > 0 ? "|" : "").append(text(menuRow(home, i), R.id.txt_menu_name));
		return rows.toString();
	}

	@Test
	public void theHomeButtonOpensTheMenuOfAGuest() {
		LocationBrowse home = home(null, null);
		shadowOf(home).clickMenuItem(android.R.id.home);

		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertEquals("Log in|Post Ad|My Ads|Messages|Available Packages|My Packages|Invoice|Wishlist", rows(home));
		// Activities started so far are cleared, so a null from tapMenu means that tapping Post Ad
		// itself started nothing.
		shadowOf(home).clearNextStartedActivities();
		assertNull(tapMenu(home, "postad"));
	}

	@Test
	public void rowsFollowTheEnabledAddons() throws Exception {
		JSONArray addons = server.store.config.getJSONArray("addons");
		// Unpublishing addons 0 and 3 removes three rows (Messages, Available Packages, My
		// Packages), so a single addon can carry more than one row.
		addons.getJSONObject(0).put("published", "0");
		addons.getJSONObject(3).put("published", "0");

		assertEquals("Log in|Post Ad|My Ads|Invoice|Wishlist", rows(home(null, null)));
	}
}
