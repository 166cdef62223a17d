/*
 * Tests the launcher that fetches the configuration. On success it stores the configuration and
 * opens the introduction. On failure it shows an error that retries when tapped and can be left
 * with back. assertShowsError waits for the error layout and checks its message.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class ListbingoTest extends StandInTest {

	private static void assertOpensIntroduction(Listbingo launcher) {
		waitFor(launcher::isFinishing);
		started(launcher, ListbingoIntroduction.class);
	}

	private static void assertShowsError(Listbingo launcher) {
		View error = launcher.findViewById(R.id.layout_error_loading);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(launcher.getString(R.string.error_loading_page), text(launcher, R.id.txt_error_loading));
	}

	@Test
	public void storesTheConfigurationAndOpensTheIntroduction() throws Exception {
		configure(); // an earlier launch, which stored every addon enabled
		// The new configuration must replace the addon states stored earlier: "flag" comes back
		// disabled while "pms" stays enabled.
		server.store.config.getJSONArray("addons").getJSONObject(1).put("published", "0");
		Listbingo launcher = Robolectric.buildActivity(Listbingo.class).setup().get();

		assertOpensIntroduction(launcher);
		assertEquals("ad_listing", launcher.lbApplication.getRequestUrl("ad_listing"));
		assertEquals("1", launcher.lbApplication.getSettings("core_enable_country"));
		assertTrue(launcher.dbManager.isAddonEnabled("pms"));
		assertFalse(launcher.dbManager.isAddonEnabled("flag"));
	}

	@Test
	public void aTapOnTheErrorRetriesUntilTheServerAnswers() {
		// A reply of "[]" counts as a failure, so the error shows even though the server answers.
		server.register("front.mainconfig", request -> "[]");
		Listbingo launcher = Robolectric.buildActivity(Listbingo.class).setup().get();
		assertShowsError(launcher);

		server.stop();
		// A retry while the server is down fails again and keeps the error.
		launcher.findViewById(R.id.layout_error_loading).performClick();
		assertShowsError(launcher);

		server = StandInServer.start();
		launcher.findViewById(R.id.layout_error_loading).performClick();
		assertOpensIntroduction(launcher);
	}

	@Test
	public void backOnTheErrorLeaves() {
		server.stop();
		Listbingo launcher = Robolectric.buildActivity(Listbingo.class).setup().get();
		assertShowsError(launcher);

		// Back on the error screen finishes the launcher.
		launcher.onBackPressed();
		assertTrue(launcher.isFinishing());
	}
}
