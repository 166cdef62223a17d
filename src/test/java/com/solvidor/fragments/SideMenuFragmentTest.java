package com.solvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.activities.ItemBrowse;
import com.solvidor.activities.LocationBrowse;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SideMenuFragmentTest extends StandInTest {

	private static LocationBrowse home() {
		configure();
		setLocation("XA", "101");
		return Robolectric.buildActivity(LocationBrowse.class).setup().get();
	}

	/** The menu's rows as shown, joined with "|". */
	private static String rows(LocationBrowse home) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < ((ListView) home.findViewById(R.id.sideMenuList)).getCount(); i++)
			rows.append(i > 0 ? "|" : "").append(((TextView) menuRow(home, i).findViewById(R.id.txt_menu_name)).getText());
		return rows.toString();
	}

	@Test
	public void theHomeButtonOpensTheMenuOfAGuest() {
		LocationBrowse home = home();
		shadowOf(home).clickMenuItem(android.R.id.home);

		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertEquals("Log in|Post Ad|My Ads|Messages|Available Packages|My Packages|Invoice|Wishlist", rows(home));
		shadowOf(home).clearNextStartedActivities();
		assertNull(tapMenu(home, "postad"));
	}

	@Test
	public void rowsFollowTheEnabledAddons() throws Exception {
		JSONArray addons = server.store.config.getJSONArray("addons");
		addons.getJSONObject(0).put("published", "0");
		addons.getJSONObject(3).put("published", "0");

		assertEquals("Log in|Post Ad|My Ads|Invoice|Wishlist", rows(home()));
	}

	@Test
	public void theSearchBoxSearchesTheAdsForItsText() {
		LocationBrowse home = home();
		EditText box = (EditText) home.findViewById(R.id.searchText);
		box.setText("bike");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(ItemBrowse.class.getName(), search.getComponent().getClassName());
		assertEquals("1 bike", search.getIntExtra("from", 0) + " " + search.getStringExtra("searchText"));
	}
}
