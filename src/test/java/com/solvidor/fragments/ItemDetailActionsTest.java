/*
 * Covers the actions on an ad's detail screen reached from the list of all ads: flagging, adding
 * to the wishlist, messaging the seller as a guest or signed in, and opening the comments page.
 * openDetail is the common entry point and is package-private so the other tests of the package
 * can reuse it. flag and writeMessage fill the dialogs that a menu item or button opens, and
 * lastMessageToJo checks what the server stored. Each result is read from server.store once the
 * dialog has closed or a toast has appeared.
 */
package com.solvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.activities.ItemBrowse;
import com.solvidor.activities.PMSMessage;
import com.solvidor.activities.SmComment;
import com.solvidor.data.DataHolder;
import com.solvidor.views.CustomIcsSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The actions on an ad's detail, opened from the list of all ads (row 1: 501 Red hatchback, row 2: 502 Touring motorbike). */
public class ItemDetailActionsTest extends StandInTest {
	/**
	 * Options menu item ids for clickMenuItem; they must match the ids the detail screen gives its
	 * menu.
	 */
	private static final int FLAG = 1, WISHLIST = 3, SMCOMMENT = 4;

	/** Signs in if a username is given, lists all ads and opens the detail of this row. */
	static ItemBrowse openDetail(int row, String username, String password) {
		home(username, password);
		ItemBrowse browse = browse("0", "All");
		openAd(browse, row);
		return browse;
	}

	/** Flags the ad on screen as "Fraud" (the second reason) with this email and comment. */
	private static Dialog flag(ItemBrowse browse, String email, String comment) {
		shadowOf(browse).clickMenuItem(FLAG);
		// The dialog that the Flag item opened is the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CustomIcsSpinner) dialog.findViewById(R.id.reportAs)).setSelection(1);
		// Idling the main looper lets the spinner's selection be handled before the form is filled
		// and sent.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.email)).setText(email);
		((EditText) dialog.findViewById(R.id.comment)).setText(comment);
		dialog.findViewById(R.id.send).performClick();
		// The dialog is returned without waiting, so each caller decides whether to wait for it to
		// close or to check that it stayed open.
		return dialog;
	}

	@Test
	public void aGuestFlagsAnAdWithAReasonOfTheFlagAddon() throws Exception {
		// Row 2 of the list of all ads is ad 502, and the guest gives no login.
		Dialog dialog = flag(openDetail(2, null, null), "kim@example.com", "Asks for payment upfront");
		waitFor(() -> !dialog.isShowing());

		assertEquals("Thank you, the ad has been reported", ShadowToast.getTextOfLatestToast());
		JSONObject flag = server.store.flags.getJSONObject(0);
		assertEquals("502", flag.getString("adId"));
		assertEquals("Fraud", flag.getString("flagName"));
		assertEquals("kim@example.com", flag.getString("email"));
		assertEquals("Asks for payment upfront", flag.getString("comment"));
		// A flag sent by a guest carries userId "0".
		assertEquals("0", flag.getString("userId"));
	}

	@Test
	public void aFlagWithAWrongEmailIsNotSent() {
		ItemBrowse browse = openDetail(2, null, null);
		Dialog dialog = flag(browse, "kim@example", "Asks for payment upfront");

		// The bad email keeps the dialog open and puts an error on the email box. The progress
		// dialog never shows, so no request was made.
		assertTrue(dialog.isShowing());
		assertNotNull(((EditText) dialog.findViewById(R.id.email)).getError());
		assertFalse(browse.progressDialog.isShowing());
	}

	@Test
	public void aSignedInUserAddsTheAdToHisWishlist() throws Exception {
		ItemBrowse browse = openDetail(2, "sam", "secret43");
		shadowOf(browse).clickMenuItem(WISHLIST);
		waitForToast("Added to your wishlist");

		// The newest wishlist entry is the one just added, for signed-in user 43 and ad 502.
		JSONObject added = server.store.wishlist.getJSONObject(server.store.wishlist.length() - 1);
		assertEquals("43", added.getString("userId"));
		assertEquals("502", added.getString("adId"));
	}

	/** Opens the message dialog of the ad on screen (501), checks its subject and writes this message. */
	private static Dialog writeMessage(ItemBrowse browse, String message) {
		// page(browse) is the detail page now on screen, and its btn_pms opens the message dialog.
		page(browse).findViewById(R.id.btn_pms).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("About your ad: Red hatchback", ((TextView) dialog.findViewById(R.id.subject)).getText().toString());
		((EditText) dialog.findViewById(R.id.message)).setText(message);
		return dialog;
	}

	/** The last message stored, checked to be an unread one to Jo, the seller, as view_message lists it to him. */
	private JSONObject lastMessageToJo() throws Exception {
		// The newest stored message is the one just sent, and status "0" is what the seller's list
		// treats as unread.
		JSONObject m = server.store.messages.getJSONObject(server.store.messages.length() - 1);
		assertEquals("42", m.getString("toUser"));
		assertEquals("About your ad: Red hatchback", m.getString("title"));
		assertEquals("0", m.getString("status"));
		return m;
	}

	@Test
	public void aGuestMessagesTheSeller() throws Exception {
		Dialog dialog = writeMessage(openDetail(1, null, null), "Is it still for sale?");
		((EditText) dialog.findViewById(R.id.guestName)).setText("Kim Guest");
		((EditText) dialog.findViewById(R.id.guestEmail)).setText("kim@example.com");
		// A guest has to fill in a name and an email, which are stored as from and email.
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> !dialog.isShowing());

		assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
		JSONObject m = lastMessageToJo();
		assertEquals("Is it still for sale?", m.getString("message"));
		assertEquals("Kim Guest", m.getString("from"));
		assertEquals("kim@example.com", m.getString("email"));

		// Jo, the seller, finds it first in his Messages.
		PMSMessage messages = Robolectric.buildActivity(PMSMessage.class, tapMenu(home("jo", "secret42"), "messages")).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_display_listview);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// populateItems lays out the rows so that getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals("Title: About your ad: Red hatchback", text(list.getChildAt(1), R.id.title));
		assertEquals("From: Kim Guest", text(list.getChildAt(1), R.id.from));
	}

	@Test
	public void aSignedInUserMessagesTheSellerUnderHisOwnName() throws Exception {
		Dialog dialog = writeMessage(openDetail(1, "sam", "secret43"), "Can I see it today?");
		// For a signed-in sender the container of the guest name box is GONE, and from and
		// fromUser come from the account instead.
		assertEquals(View.GONE, ((View) dialog.findViewById(R.id.guestName).getParent()).getVisibility());
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> !dialog.isShowing());

		JSONObject m = lastMessageToJo();
		assertEquals("Sam Buyer", m.getString("from"));
		assertEquals("43", m.getString("fromUser"));
	}

	@Test
	public void theCommentsPageOfTheAdIsLoaded() {
		ItemBrowse browse = openDetail(1, null, null);
		shadowOf(browse).clickMenuItem(SMCOMMENT);
		// The comments screen is built from the Intent that the menu item started.
		SmComment comments = Robolectric.buildActivity(SmComment.class, shadowOf(browse).getNextStartedActivity()).setup().get();

		String url = shadowOf((WebView) comments.findViewById(R.id.wb_smComment)).getLastLoadedUrl();
		// The expected URL is the main request URL plus the ad id and the ad's link. In the link,
		// ?, = and & are percent-encoded as %3F, %3D and %26.
		assertEquals(DataHolder.MAIN_REQUEST_URL + "smcomment&adId=501&adLink=index.php%3Foption%3Dcom_listbingo%26view%3Dad%26id%3D501", url);
	}
}
