package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvidor.R;
import com.solvidor.StandInTest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Browsing a category's ads, sorting them, keyword and radius search (ItemBrowse, ItemBrowseFragment, ad_listing). */
public class ItemBrowseTest extends StandInTest {

	static ItemBrowse allAdsOfNorthProvince() {
		configure();
		setLocation("XA", "101");
		return browse("0", "All");
	}

	/** Expands the list's search action, as a tap on its icon does, and searches for text unless null. */
	static void search(ItemBrowse browse, String text) {
		// Acts on menu item id 1, the search action, as a tap on its icon does.
		optionsMenu(browse).performIdentifierAction(1, 0);
		EditText search = (EditText) browse.findViewById(R.id.abs__search_src_text);
		if (text != null) {
			search.setText(text);
			// IME_ACTION_SEARCH submits the text as the keyboard's search key would.
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
	}

	static void sortBy(ItemBrowse browse, String option) {
		optionsMenu(browse).findItem(R.id.action_sort).getActionView().performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// A label may sit in either group, the sort field or the direction, so both are scanned
		// and every matching button is clicked.
		for (int g : new int[] {R.id.rg_order_options, R.id.rg_ordering_type}) {
			RadioGroup group = (RadioGroup) popup.findViewById(g);
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof RadioButton && ((RadioButton) group.getChildAt(i)).getText().equals(option))
					group.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void aCategorysAdsComeNewestFirstAndTheFooterLoadsTheNextPage() {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		ListView categories = (ListView) home.findViewById(R.id.category_display_listview);
		waitFor(() -> categories.getCount() > 0);
		shadowOf(categories).performItemClick(categories.getCount() - 1); // "Show all ads of ..."
		ItemBrowse browse = Robolectric.buildActivity(ItemBrowse.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(() -> browse.findViewById(R.id.ads_display_listview).isShown());
		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike"), titles(browse));

		// The footer tap loads page two; it holds only the third ad, so afterwards the list has no
		// footer.
		tapListEnd(browse, true);
		waitFor(() -> titles(browse).size() == 3);
		assertEquals("Delivery driver wanted", titles(browse).get(2));
		assertEquals(0, ((ListView) browse.findViewById(R.id.ads_display_listview)).getFooterViewsCount());
	}

	@Test
	public void anAdPostedMeanwhileLeavesTheNextPageAloneAndRefreshShowsIt() throws Exception {
		ItemBrowse browse = allAdsOfNorthProvince();
		JSONObject posted = new JSONObject(server.store.ads.getJSONObject(0).toString());
		// A fresh id and a later date put the new ad at the top of the newest-first order.
		server.store.ads.put(posted.put("id", server.store.newId()).put("title", "Blue van").put("postedOn", "2013-05-06"));

		// The next page must still bring the third ad, not one shifted by the insert.
		tapListEnd(browse, true);
		waitFor(() -> titles(browse).size() == 3);
		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike", "Delivery driver wanted"), titles(browse));

		// A refresh fetches the first page again, which now starts with the new ad; pages hold two
		// ads.
		tapListEnd(browse, false);
		waitFor(() -> titles(browse).size() == 2);
		assertEquals(Arrays.asList("Blue van", "Red hatchback"), titles(browse));
	}

	@Test
	public void theSortActionFetchesAgainInTheChosenOrder() {
		ItemBrowse browse = allAdsOfNorthProvince();

		// Sorting by Title lists "Touring motorbike" before "Red hatchback"; choosing Ascending
		// then puts "Delivery driver wanted" first.
		sortBy(browse, "Title");
		waitFor(() -> titles(browse).indexOf("Touring motorbike") == 0);
		assertEquals(Arrays.asList("Touring motorbike", "Red hatchback"), titles(browse));

		sortBy(browse, "Ascending");
		waitFor(() -> titles(browse).indexOf("Delivery driver wanted") == 0);
		assertEquals(Arrays.asList("Delivery driver wanted", "Red hatchback"), titles(browse));
	}

	@Test
	public void theSideMenusSearchListsTheMatchingAdsAndCollapsingCloses() {
		setLocation("XA", "101");
		LocationBrowse home = home(null, null);
		EditText search = (EditText) home.sideMenu.getView().findViewById(R.id.searchText);
		// Upper-case "HATCH" still matches "Red hatchback".
		search.setText("HATCH");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ItemBrowse browse = Robolectric.buildActivity(ItemBrowse.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(() -> browse.findViewById(R.id.ads_display_listview).isShown());

		assertEquals(Arrays.asList("Red hatchback"), titles(browse));
		assertEquals("HATCH", text(browse, R.id.abs__search_src_text));
		// In a browse screen opened by the side menu's search, collapsing the search finishes the
		// activity; in a category browse it restores the list.
		optionsMenu(browse).findItem(1).collapseActionView();
		assertTrue(browse.isFinishing());
	}

	@Test
	public void theSearchActionFindsAdsAndCollapsingBringsBackTheList() {
		ItemBrowse browse = allAdsOfNorthProvince();
		search(browse, "motorbike");
		waitFor(() -> titles(browse).size() == 1);
		assertEquals("Touring motorbike", titles(browse).get(0));

		optionsMenu(browse).findItem(1).collapseActionView();
		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike"), titles(browse));
	}

	@Test
	public void aRadiusSearchListsTheAdsNearTheAddressWithTheirDistance() {
		ItemBrowse browse = allAdsOfNorthProvince();
		// Passing null only expands the search, which shows the radius fields.
		search(browse, null);
		((EditText) browse.findViewById(R.id.txt_radius_keyword)).setText("Lakeside");
		((EditText) browse.findViewById(R.id.txt_radius)).setText("11");
		browse.findViewById(R.id.btn_radius_search).performClick();
		waitFor(() -> titles(browse).size() == 2);

		assertEquals(Arrays.asList("Touring motorbike", "Delivery driver wanted"), titles(browse));
		ListView list = (ListView) browse.findViewById(R.id.ads_display_listview);
		shadowOf(list).populateItems();
		// The two ads are children 1 and 2 of the laid-out list.
		assertEquals("0.2 km", text(list.getChildAt(1), R.id.txt_ad_distance));
		assertEquals("10.3 km", text(list.getChildAt(2), R.id.txt_ad_distance));
	}

	@Test
	public void aSearchWithoutMatchesSaysSoAndShowsNoAds() {
		ItemBrowse browse = allAdsOfNorthProvince();
		search(browse, "zeppelin");
		waitForToast(browse.getString(R.string.no_result_found));

		assertTrue(titles(browse).isEmpty());
	}

	@Test
	public void aFailedFetchOffersARetryThatLoadsTheList() {
		configure();
		setLocation("XA", "101");
		// The server is stopped before the activity starts, so its first fetch fails.
		server.stop();
		ItemBrowse browse = Robolectric.buildActivity(ItemBrowse.class,
				new Intent(RuntimeEnvironment.getApplication(), ItemBrowse.class).putExtra("catId", "0")).setup().get();
		waitFor(() -> browse.findViewById(R.id.layout_error_loading).isShown());
		assertEquals(browse.getString(R.string.error_loading_page), text(browse, R.id.txt_error_loading_message));

		// A new server answers the retry that the error text's tap starts.
		server = StandInServer.start();
		browse.findViewById(R.id.txt_error_loading).performClick();
		waitFor(() -> titles(browse).size() == 2);
	}
}
