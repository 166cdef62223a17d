/*
 * Checks MyPackages, opened from the side menu of a signed-in home screen, for a user who owns a
 * bought package and for one who owns none. The package is put into server.store before the screen
 * opens.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPackagesTest extends StandInTest {

	/** The user signs in on the home screen and opens My Package from the side menu. */
	private MyPackages openMyPackages(String username, String password) {
		return Robolectric.buildActivity(MyPackages.class, tapMenu(home(username, password), "mypackage")).setup().get();
	}

	@Test
	public void showsTheOwnedPackageWithTheAdsLeft() throws Exception {
		// This test gives Sam a bought Gold package (20 ads), 3 of them used.
		server.store.userPackages.put(new JSONObject().put("id", "801").put("user_id", "43").put("package_id", "7")
				.put("heading", "Gold").put("price", "$10").put("numberOfAds", "20").put("numberOfImages", "5")
				.put("bought_date", "2013-05-01").put("expired_date", "2099-12-31").put("usedPackage", "3").put("enabled", "1"));
		MyPackages packages = openMyPackages("sam", "secret43");
		waitAsTimePasses(() -> packages.findViewById(R.id.package_title) != null);

		assertEquals("Gold", text(packages, R.id.package_title));
		// Ads left is numberOfAds minus usedPackage: 20 − 3 = 17.
		assertEquals("17", text(packages, R.id.no_of_ads));
		// layout_btn is gone while a package is owned.
		assertEquals(View.GONE, packages.findViewById(R.id.layout_btn).getVisibility());
	}

	@Test
	public void noPackageSaysSoAndStays() {
		MyPackages packages = openMyPackages("jo", "secret42");
		waitForToast("No result found");

		assertFalse(packages.isFinishing());
		// After the "No result found" toast, the screen stays open and shows no package view.
		assertNull(packages.findViewById(R.id.package_title));
	}
}
