package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.fragments.ItemDetailActionsTest;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdDetailTest extends StandInTest {

	@Test
	public void theAdOpenedFromTheMapIsShownWithItsActions() throws Exception {
		configure();
		logIn(Robolectric.buildActivity(LocationBrowse.class).setup().get(), "sam", "secret43");
		AdBrowseInMap map = AdBrowseInMapTest.openMap();
		AdBrowseInMapTest.tapMotorbike(map).performClick();
		AdDetail detail = Robolectric.buildActivity(AdDetail.class, shadowOf(map).getNextStartedActivity()).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Touring motorbike", ((TextView) ItemDetailActionsTest.page(detail).findViewById(R.id.ad_title)).getText());

		shadowOf(detail).clickMenuItem(3); // More Options, Add to Wishlist
		waitFor(() -> "Added to your wishlist".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject added = server.store.wishlist.getJSONObject(server.store.wishlist.length() - 1);
		assertEquals("43", added.getString("userId"));
		assertEquals("502", added.getString("adId"));
	}
}
