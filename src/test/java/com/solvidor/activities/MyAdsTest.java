/*
 * Exercises MyAds, the list of a signed-in user's own ads, through its rows, its sort popup, its
 * confirmation dialogs and the activities it starts. openMyAds must run first in each test,
 * because it fills the myAds and list fields that titles, tapOnRow and sortOrFilter all read.
 * Every action goes to the server and the list then reloads, so checks wait through titles or
 * waitFor. Ads are changed in server.store to reach expired or pay-per-post cases, and locking
 * that store delays the answers so that two requests overlap.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.database.DatabaseManager;
import com.solvidor.views.CustomIcsSpinner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

public class MyAdsTest extends StandInTest {
	/**
	 * Both fields are set by openMyAds and shared by the helpers below.
	 */
	private MyAds myAds;
	private ListView list;

	/** Jo, logged in on the home screen, taps My Ads in the side menu; the list has loaded. */
	private void openMyAds() {
		setLocation("XA", "1011");
		myAds = Robolectric.buildActivity(MyAds.class, tapMenu(home("jo", "secret42"), "myads")).setup().get();
		list = (ListView) myAds.findViewById(R.id.ads_display_listview);
		waitFor(() -> list.isShown());
	}

	/** The titles of the listed ads, once the list has loaded again. */
	private List<String> titles() {
		// Waits until either the list or the error layout is shown, so a failed load returns its
		// titles at once instead of waiting out the timeout.
		waitFor(() -> list.isShown() || myAds.findViewById(R.id.layout_error_loading).isShown());
		return titles(myAds);
	}

	/** Taps the button (edit_ad, close_ad, delete_ad) of the ad's row. */
	private void tapOnRow(String title, int button) {
		// populateItems makes the ListView create its row views, which getChildCount and
		// getChildAt need.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.txt_ad_title);
			// Every row with exactly this title gets the tap; a title with no row taps nothing.
			if (rowTitle != null && rowTitle.getText().toString().equals(title))
				list.getChildAt(i).findViewById(button).performClick();
		}
	}

	/** Opens the sort popup and taps the option of this tag in one of its groups. */
	private void sortOrFilter(int group, String tag) {
		// The sort item's action view opens a popup window, and the newest popup is read from the
		// application's shadow.
		optionsMenu(myAds).findItem(R.id.action_sort).getActionView().performClick();
		RadioGroup options = (RadioGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(group);
		// The option is found by its tag, such as "title" or "asc", within the given radio group.
		options.findViewWithTag(tag).performClick();
	}

	@Test
	public void myAdsListsTheUsersPublishedAdsInTheChosenOrder() {
		openMyAds();
		// This is the default order, before any option is chosen.
		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike", "Sea-view flat"), titles());

		sortOrFilter(R.id.rg_order_options, "title");
		// Sorting by title alone gives descending order (T, S, R); choosing asc afterwards
		// reverses it.
		assertEquals(Arrays.asList("Touring motorbike", "Sea-view flat", "Red hatchback"), titles());
		sortOrFilter(R.id.rg_ordering_type, "asc");
		assertEquals(Arrays.asList("Red hatchback", "Sea-view flat", "Touring motorbike"), titles());
	}

	@Test
	public void anOrderChosenBeforeTheLastOneAnswersIsTheOneShown() {
		openMyAds();
		synchronized (server.store) { // the server answers only after both
			sortOrFilter(R.id.rg_order_options, "title");
			sortOrFilter(R.id.rg_ordering_type, "asc");
		}

		// Uses titles(myAds) directly, because the list may already be shown with the older order.
		waitFor(() -> titles(myAds).equals(Arrays.asList("Red hatchback", "Sea-view flat", "Touring motorbike")));
		assertEquals(View.GONE, myAds.findViewById(R.id.layout_error_loading).getVisibility());
	}

	@Test
	public void closeAfterConfirmationMovesTheAdToTheClosedFilter() {
		openMyAds();
		tapOnRow("Touring motorbike", R.id.close_ad);
		// btn_ok confirms the close, and the toast marks the server's answer.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitForToast("Your ad has been closed");
		assertEquals(Arrays.asList("Red hatchback", "Sea-view flat"), titles());

		// The status_options tag "3" lists the ad that was just closed.
		sortOrFilter(R.id.status_options, "3");
		assertEquals(Arrays.asList("Touring motorbike"), titles());
	}

	/** WCAG's contrast ratio of a text colour, blended onto the colour behind it, with that colour. */
	private static double contrast(int text, int behind) {
		// a is the text colour's alpha as a fraction from 0 to 1, and each channel is blended as
		// a·text + (1 − a)·behind, truncated to int. For example, black text at alpha 128 over
		// white gives a ≈ 0.502 and each channel becomes about 127.
		double a = Color.alpha(text) / 255.0;
		float shown = Color.luminance(Color.rgb((int) (a * Color.red(text) + (1 - a) * Color.red(behind)),
				(int) (a * Color.green(text) + (1 - a) * Color.green(behind)), (int) (a * Color.blue(text) + (1 - a) * Color.blue(behind))));
		float back = Color.luminance(behind);
		// The ratio is (lighter + 0.05) / (darker + 0.05). White on black gives 1.05 / 0.05 = 21,
		// and equal colours give 1.
		return (Math.max(shown, back) + 0.05) / (Math.min(shown, back) + 0.05);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the dialog drawn as a user sees it
	public void theConfirmationsMessageIsReadable() {
		openMyAds();
		tapOnRow("Sea-view flat", R.id.delete_ad);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// idle runs the posted layout so that the decor view has a non-zero size for the bitmap.
		shadowOf(Looper.getMainLooper()).idle(); // lays the dialog out
		View window = dialog.getWindow().getDecorView();
		Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(drawn));
		TextView message = (TextView) dialog.findViewById(R.id.txt_dialog_message);
		int[] at = new int[2];
		// at receives the message's top-left corner in window coordinates, which match the bitmap
		// drawn from the decor view.
		message.getLocationInWindow(at);

		// The pixel two in from the message's corner is taken as the colour behind its text. 4.5
		// is WCAG's minimum contrast for normal text.
		assertTrue(contrast(message.getCurrentTextColor(), drawn.getPixel(at[0] + 2, at[1] + 2)) >= 4.5);
	}

	@Test
	public void deleteOnlyAfterConfirmationRemovesTheAd() {
		openMyAds();
		tapOnRow("Sea-view flat", R.id.delete_ad);
		// Cancelling first must leave the ad in place, so the second tap finds the same row.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		tapOnRow("Sea-view flat", R.id.delete_ad);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitForToast("Your ad has been deleted");

		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike"), titles());
		assertNull(Store.find(server.store.ads, "id", "505"));
		// One ad fewer remains in the store, four in all.
		assertEquals(4, server.store.ads.length());
	}

	@Test
	public void aRefreshWhileADeleteIsPendingKeepsTheDeletesAnswer() {
		openMyAds();
		synchronized (server.store) { // the server answers only after both
			tapOnRow("Sea-view flat", R.id.delete_ad);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			// The list-end tap asks for the list while the delete is pending, and both are
			// answered only after the lock is released.
			tapListEnd(myAds, false);
		}
		waitForToast("Your ad has been deleted");

		// The final titles must reflect the delete, even though the other request was sent after
		// it.
		waitFor(() -> titles(myAds).equals(Arrays.asList("Red hatchback", "Touring motorbike")));
	}

	@Test
	public void renewingAnExpiredAdPublishesItUntilTheNewDate() throws Exception {
		// Marks ad 505 as expired in the store. flat is that same object, so the asserts below
		// read the server's changes.
		JSONObject flat = Store.find(server.store.ads, "id", "505").put("status", 4).put("expired", 1);
		openMyAds();
		sortOrFilter(R.id.status_options, "4");
		assertEquals(Arrays.asList("Sea-view flat"), titles());
		// On an expired ad, the close_ad button renews it and opens the date picker that pickDate
		// answers.
		tapOnRow("Sea-view flat", R.id.close_ad);
		LocalDate date = LocalDate.now().plusDays(30);
		pickDate(date);
		waitForToast("Your ad has been renewed");

		// Renewing sets the status to 1 and expiresOn to the picked date.
		assertEquals(1, flat.getInt("status"));
		assertEquals(date.toString(), flat.getString("expiresOn"));
	}

	@Test
	public void renewingUnderPayPerPostOpensThePaymentWithTheCartDetails() throws Exception {
		server.store.config.getJSONObject("post_settings").put("posting_scheme", 1);
		Store.find(server.store.ads, "id", "505").put("status", 4).put("expired", 1);
		openMyAds();
		sortOrFilter(R.id.status_options, "4");
		// This titles call waits for the filtered list to load, so that tapOnRow finds the row.
		titles();
		tapOnRow("Sea-view flat", R.id.close_ad);
		pickDate(LocalDate.now().plusDays(30));
		// Under posting_scheme 1, the renewal finishes MyAds and opens AvailablePackages, whose
		// cartDetails JSON carries the ad's id.
		waitFor(myAds::isFinishing);

		Intent payment = started(myAds, AvailablePackages.class);
		assertEquals("505", new JSONObject(payment.getStringExtra("cartDetails")).getString("adId"));
	}

	@Test
	public void editOpensTheAdInPostAdAndSavesTheChange() {
		openMyAds();
		// The cached categories are gone, as after a change of location: the form fetches the top level itself.
		DatabaseManager cache = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		// Dropping and recreating the tables leaves the category table empty.
		cache.deleteCategoryTable();
		cache.createTables();
		tapOnRow("Touring motorbike", R.id.edit_ad);
		// Edit is started for a result, so the result can be handed back below with the same
		// intent.
		Intent edit = shadowOf(myAds).getNextStartedActivityForResult().intent;
		PostAd post = Robolectric.buildActivity(PostAd.class, edit).setup().get();
		waitFor(() -> post.findViewById(R.id.scrollview_fields_layout).isShown());
		EditText title = (EditText) fieldRow(post, "title").findViewById(R.id.txt_input_field);
		assertEquals("Touring motorbike", title.getText().toString());
		CustomIcsSpinner categories = (CustomIcsSpinner) ((android.view.ViewGroup) post.findViewById(R.id.category_layout)).getChildAt(0);
		// Four rows means position 0 plus the three top categories, which the other tests reach at
		// positions 1 to 3.
		waitFor(() -> categories.getCount() == 4);

		title.setText("Touring motorbike, new tyres");
		post.findViewById(R.id.btn_post_ad).performClick();
		waitFor(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// Passing RESULT_OK back to MyAds makes it reload, and the edited title appears in the
		// ad's old place.
		shadowOf(myAds).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Red hatchback", "Touring motorbike, new tyres", "Sea-view flat"), titles());
	}
}
