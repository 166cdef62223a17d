/*
 * Opens an ad detail the way the map does it: sign in, open the map, click the motorbike's
 * balloon, then build AdDetail from the intent that click started. It then adds the ad to the
 * wishlist from the options menu and checks the entry the server stored.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvidor.R;
import com.solvidor.StandInTest;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdDetailTest extends StandInTest {

	@Test
	public void theAdOpenedFromTheMapIsShownWithItsActions() throws Exception {
		home("sam", "secret43");
		AdBrowseInMap map = AdBrowseInMapTest.openMap();
		AdBrowseInMapTest.tapMotorbike(map).performClick();
		AdDetail detail = Robolectric.buildActivity(AdDetail.class, shadowOf(map).getNextStartedActivity()).setup().visible().get();
		// Moves the clock 200 ms so the detail page, built 100 ms later, exists before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Touring motorbike", text(page(detail), R.id.ad_title));

		shadowOf(detail).clickMenuItem(3); // More Options, Add to Wishlist
		waitForToast("Added to your wishlist");
		// The newest wishlist entry is the last one; userId 43 is the signed-in user and 502 is
		// the motorbike's ad id.
		JSONObject added = server.store.wishlist.getJSONObject(server.store.wishlist.length() - 1);
		assertEquals("43", added.getString("userId"));
		assertEquals("502", added.getString("adId"));
	}
}
