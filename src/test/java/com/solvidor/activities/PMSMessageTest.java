/*
 * Exercises PMSMessage, the signed-in user's inbox, and reads its rows as "title,read;" strings
 * through rows. The list's first child is the refresh header, tapped through performItemClick(0),
 * and a load-more footer stays while more pages remain. Menu items are clicked by the ids DELETE
 * to SELECT_NONE and act on the rows whose check boxes are ticked. The synchronized block on
 * server.store keeps a refresh and a load-more in flight together.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** Jo has three messages, two a page: 13 Sea-view flat (unread), 12 Touring motorbike (unread), 11 Red hatchback (read). */
public class PMSMessageTest extends StandInTest {
	/**
	 * These are the options menu item ids clicked through the activity's shadow.
	 */
	private static final int DELETE = 1, MARK_READ = 2, MARK_UNREAD = 3, SELECT_ALL = 4, SELECT_NONE = 5;

	/** Jo signs in on the home screen and opens his messages from the side menu. */
	private PMSMessage openMessages() {
		PMSMessage messages = Robolectric.buildActivity(PMSMessage.class, tapMenu(home("jo", "secret42"), "messages")).setup().get();
		waitFor(() -> list(messages).getVisibility() == View.VISIBLE);
		return messages;
	}

	private static ListView list(PMSMessage messages) {
		return (ListView) messages.findViewById(R.id.message_display_listview);
	}

	/** Each message row as "title,read" or "title,unread" (the first row is the refresh header, the last may be load more). */
	private static String rows(PMSMessage messages) {
		ListView list = list(messages);
		// populateItems creates the row views so that getChildAt can read them.
		shadowOf(list).populateItems();
		String rows = "";
		// Starts at 1 to skip the refresh header; rows without a title view, such as the footer,
		// are skipped by the check below.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The title loses its "Title: About your ad: " prefix, and the state icon's resource
			// decides the suffix. For example, "Title: About your ad: Sea-view flat" with any icon
			// other than ic_read_notif gives "Sea-view flat,unread;".
			if (row.findViewById(R.id.title) != null)
				rows += ((TextView) row.findViewById(R.id.title)).getText().toString().replace("Title: About your ad: ", "")
						+ (shadowOf(((ImageView) row.findViewById(R.id.state)).getDrawable()).getCreatedFromResId()
								== R.drawable.ic_read_notif ? ",read;" : ",unread;");
		}
		return rows;
	}

	@Test
	public void joReadsHisMessagesPageByPageAndDeletesOne() {
		PMSMessage messages = openMessages();
		assertEquals("Sea-view flat,unread;Touring motorbike,unread;", rows(messages));
		list(messages).findViewById(R.id.txt_load_more).performClick();
		// No footer means the last page has arrived.
		waitFor(() -> list(messages).getFooterViewsCount() == 0);
		assertEquals("Sea-view flat,unread;Touring motorbike,unread;Red hatchback,read;", rows(messages));

		// Child 2 is the second message, Touring motorbike, because child 0 is the header.
		View row = list(messages).getChildAt(2);
		// Tapping a row expands it to show its content.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.content).getVisibility());
		assertEquals("Can I see it on Friday?", text(row, R.id.message));

		row.findViewById(R.id.check).performClick();
		shadowOf(messages).clickMenuItem(DELETE);
		waitForToast("Deleted");
		assertEquals("Sea-view flat,unread;Red hatchback,read;", rows(messages));
		// The deleted message, id 12, is gone from the store as well.
		assertEquals(null, Store.find(server.store.messages, "id", "12"));
	}

	@Test
	public void afterADeleteTheListStartsAgainFromPageOneSoNoMessageIsLost() {
		PMSMessage messages = openMessages();
		list(messages).getChildAt(1).findViewById(R.id.check).performClick();
		shadowOf(messages).clickMenuItem(DELETE);
		waitForToast("Deleted");

		// After the delete, the list reloads from page one. The two messages left fill that page,
		// and no footer remains.
		waitFor(() -> rows(messages).equals("Touring motorbike,unread;Red hatchback,read;"));
		assertEquals(0, list(messages).getFooterViewsCount());
	}

	@Test
	public void allMessagesAreMarkedReadAndNoneSelectedIsRefusedByTheApp() throws Exception {
		PMSMessage messages = openMessages();
		shadowOf(messages).clickMenuItem(SELECT_ALL);
		shadowOf(messages).clickMenuItem(MARK_READ);
		waitForToast("Marked as read");
		assertEquals("Sea-view flat,read;Touring motorbike,read;", rows(messages));
		// Status "1" in the store is the read state.
		assertEquals("1", Store.find(server.store.messages, "id", "12").getString("status"));

		shadowOf(messages).clickMenuItem(SELECT_ALL);
		shadowOf(messages).clickMenuItem(SELECT_NONE);
		shadowOf(messages).clickMenuItem(MARK_UNREAD);
		// With no row selected, the app refuses the action locally with a toast.
		assertEquals(messages.getString(R.string.no_message_item_has_been_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsANewMessageFirst() throws Exception {
		PMSMessage messages = openMessages();
		// Message 14 was received later than the others, so it is listed first.
		server.store.messages.put(new JSONObject().put("id", "14").put("toUser", "42").put("title", "About your ad: Red hatchback")
				.put("message", "Still there?").put("from", "Sam Buyer").put("received", "2013-05-09 08:00").put("status", "0"));
		shadowOf(list(messages)).performItemClick(0);
		TextView header = (TextView) list(messages).getChildAt(0);
		// The header text returns to "Tap to refresh" once the refresh has finished.
		waitFor(() -> header.getText().equals("Tap to refresh"));

		// A refresh shows page one again: the new message, then the newest old one.
		assertEquals("Red hatchback,unread;Sea-view flat,unread;", rows(messages));
	}

	@Test
	public void loadMoreDuringARefreshShowsEachMessageOnce() {
		PMSMessage messages = openMessages();
		// The server is slow: it answers (its store is held) only after both taps.
		synchronized (server.store) {
			shadowOf(list(messages)).performItemClick(0);
			list(messages).findViewById(R.id.txt_load_more).performClick();
		}
		TextView header = (TextView) list(messages).getChildAt(0);
		waitFor(() -> list(messages).getFooterViewsCount() == 0 && header.getText().equals("Tap to refresh"));

		// All three messages appear once each, despite both requests being answered.
		assertEquals("Sea-view flat,unread;Touring motorbike,unread;Red hatchback,read;", rows(messages));
		assertEquals(0, ShadowToast.shownToastCount()); // the cancelled refresh's answer shows no error
	}
}
