package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyPackagesTest extends StandInTest {

	/** The user signs in on the home screen and opens My Package from the side menu. */
	private MyPackages openMyPackages(String username, String password) {
		configure();
		LocationBrowse home = Robolectric.buildActivity(LocationBrowse.class).setup().get();
		logIn(home, username, password);
		return Robolectric.buildActivity(MyPackages.class, tapMenu(home, "mypackage")).setup().get();
	}

	private static String text(MyPackages packages, int id) {
		return ((TextView) packages.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheOwnedPackageWithTheAdsLeft() {
		MyPackages packages = openMyPackages("sam", "secret43");
		AvailablePackagesTest.waitAsTimePasses(() -> packages.findViewById(R.id.package_title) != null);

		assertEquals("Gold", text(packages, R.id.package_title));
		assertEquals("17", text(packages, R.id.no_of_ads));
		assertEquals(View.GONE, packages.findViewById(R.id.layout_btn).getVisibility());
	}

	@Test
	public void noPackageSaysSoAndStays() {
		MyPackages packages = openMyPackages("jo", "secret42");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("No result found", ShadowToast.getTextOfLatestToast());
		assertFalse(packages.isFinishing());
		assertNull(packages.findViewById(R.id.package_title));
	}
}
