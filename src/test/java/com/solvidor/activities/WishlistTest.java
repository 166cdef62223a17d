/*
 * Exercises the wishlist screen of a signed-in user against the server's store. openWishlist signs
 * in on the home screen, opens the wishlist through the side menu and returns once the list is
 * visible; list finds that ListView. The tests cover a delete through the options menu, the
 * refetch from page one that follows it, two orderings requested at once, a delete with nothing
 * checked, and the refresh header. Assertions read both the rows on screen and server.store, and
 * some tests add entries to the store before or after the screen loads.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.fragments.MyWishlistItemBrowseFragment;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/** Jo's wishlist holds 504 Delivery driver wanted (saved last) and 503 Two-room apartment, both Sam's ads. */
public class WishlistTest extends StandInTest {
	/**
	 * Item ids of the options menu as clickMenuItem receives them; they must match the ids the
	 * screen gives its own menu items.
	 */
	private static final int SELECT_ALL = 1, SELECT_NONE = 2, DELETE = 3;

	/** Jo signs in on the home screen and opens the wishlist from the side menu. */
	private Wishlist openWishlist() {
		LocationBrowse home = home("jo", "secret42");
		// tapMenu hands back the Intent that the menu row started, and building the activity from
		// it runs the screen as the app opens it.
		Wishlist wishlist = Robolectric.buildActivity(Wishlist.class, tapMenu(home, home.getString(R.string.wishlist)))
				.setup().get();
		waitFor(() -> list(wishlist).getVisibility() == View.VISIBLE);
		return wishlist;
	}

	private static ListView list(Wishlist wishlist) {
		return (ListView) wishlist.findViewById(R.id.ads_display_listview);
	}

	@Test
	public void theCheckedAdIsRemovedAndTheRestOpenAndMessageTheirSeller() throws Exception {
		Wishlist wishlist = openWishlist();
		assertEquals(Arrays.asList("Delivery driver wanted", "Two-room apartment"), titles(wishlist));

		// Child 0 is the list's header, the same view the refresh test reads, so child 1 is the
		// first ad row, ad 504.
		list(wishlist).getChildAt(1).findViewById(R.id.item_check_box).performClick();
		shadowOf(wishlist).clickMenuItem(DELETE);
		waitForToast("Removed from your wishlist");
		waitFor(() -> list(wishlist).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Two-room apartment"), titles(wishlist));
		// The checked row was ad 504, so no wishlist entry for it remains on the server.
		assertEquals(null, Store.find(server.store.wishlist, "adId", "504"));

		// Position 1 again skips the header; after the delete it is the only ad left.
		shadowOf(list(wishlist)).performItemClick(1);
		// Idling the main looper for 200 ms lets the detail open before its title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Two-room apartment", text(wishlist, R.id.ad_title));
		wishlist.findViewById(R.id.btn_pms).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("Is it furnished?");
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> !dialog.isShowing());
		// The newest stored message is the one just sent, and toUser 43 is the seller of that ad.
		JSONObject sent = server.store.messages.getJSONObject(server.store.messages.length() - 1);
		assertEquals("43", sent.getString("toUser"));
		assertEquals("Jo Seller", sent.getString("from"));
		assertEquals("Is it furnished?", sent.getString("message"));
	}

	@Test
	public void afterADeleteTheListStartsAgainFromPageOneSoNoAdIsSkipped() throws Exception {
		// With ad 501 added for user 42 before the screen opens, the user has three entries. Page
		// one shows two of them, and the third needs a further page.
		server.store.wishlist.put(new JSONObject().put("userId", "42").put("adId", "501"));
		Wishlist wishlist = openWishlist();
		assertEquals(Arrays.asList("Red hatchback", "Delivery driver wanted"), titles(wishlist));

		// Removing the first row shifts the rest. The list must reload from page one so it shows
		// the next two ads, and no footer view remains under it.
		list(wishlist).getChildAt(1).findViewById(R.id.item_check_box).performClick();
		shadowOf(wishlist).clickMenuItem(DELETE);
		waitForToast("Removed from your wishlist");

		waitFor(() -> titles(wishlist).equals(Arrays.asList("Delivery driver wanted", "Two-room apartment")));
		assertEquals(0, list(wishlist).getFooterViewsCount());
	}

	@Test
	public void anotherOrderIsSentAndTheListComesBackSortedSoEvenWhenChosenTwice() {
		Wishlist wishlist = openWishlist();
		MyWishlistItemBrowseFragment fragment = (MyWishlistItemBrowseFragment) wishlist.getSupportFragmentManager()
				.findFragmentById(R.id.layout_category_fragment);
		synchronized (server.store) { // the server answers only after both
			fragment.fetchAdsWithOrdering("title", "asc");
			fragment.fetchAdsWithOrdering("title", "desc");
		}

		// The desc request was issued second, so the list must end descending even though asc was
		// asked first, with the error layout left hidden.
		waitFor(() -> titles(wishlist).equals(Arrays.asList("Two-room apartment", "Delivery driver wanted")));
		assertEquals(View.GONE, wishlist.findViewById(R.id.layout_error_loading).getVisibility());
	}

	@Test
	public void aDeleteWithNothingCheckedIsRefusedAndTheListComesBack() {
		Wishlist wishlist = openWishlist();
		// Select all followed by select none leaves nothing checked, so the delete must be
		// refused.
		shadowOf(wishlist).clickMenuItem(SELECT_ALL);
		shadowOf(wishlist).clickMenuItem(SELECT_NONE);
		shadowOf(wishlist).clickMenuItem(DELETE);
		waitForToast("No ad of your wishlist was selected");

		assertEquals(View.VISIBLE, list(wishlist).getVisibility());
		assertEquals(Arrays.asList("Delivery driver wanted", "Two-room apartment"), titles(wishlist));
		// The store still holds three entries, so nothing was removed.
		assertEquals(3, server.store.wishlist.length());
	}

	@Test
	public void theRefreshHeaderFetchesTheWishlistAgainAndCompletes() throws Exception {
		Wishlist wishlist = openWishlist();
		// The entry is added after the list has loaded, so it appears only if the refresh really
		// fetches again.
		server.store.wishlist.put(new JSONObject().put("userId", "42").put("adId", "501"));
		// Position 0 is the header, and clicking it starts the refresh. Its text returning to "Tap
		// to refresh" marks the end of the refresh.
		shadowOf(list(wishlist)).performItemClick(0);
		TextView header = (TextView) list(wishlist).getChildAt(0);
		waitFor(() -> header.getText().equals("Tap to refresh"));

		assertEquals(Arrays.asList("Red hatchback", "Delivery driver wanted"), titles(wishlist));
	}
}
