package com.solvidor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.solvidor.activities.Listbingo;
import com.solvidor.activities.ListbingoSideMenuActivity;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.database.DatabaseManager;
import com.solvidor.utils.UserInfo;
import com.solvidor.utils.MenuItems;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * Starts the stand-in server around each test, and runs the app's main looper while its requests,
 * which AQuery makes on its own threads, are answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected StandInServer server;

	@Before
	public void startServer() {
		// The app's database manager is a static singleton: without this, a test sees the previous test's database.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "INSTANCE", null);
		// AQuery queues an image request behind one for the same url still pending from an earlier test.
		ReflectionHelpers.callStaticMethod(BitmapAjaxCallback.class, "clearTasks");
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails after thirty seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("the app did not get there within thirty seconds");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the launcher and waits until it has stored the server's configuration and moved on. */
	protected static void configure() {
		ActivityController<Listbingo> launcher = Robolectric.buildActivity(Listbingo.class).setup();
		waitFor(() -> launcher.get().isFinishing());
	}

	/** A row of the side menu, laid out; row 0 is the sign-in form or the user's profile. */
	protected static View menuRow(ListbingoSideMenuActivity activity, int position) {
		ListView list = (ListView) activity.sideMenu.getView().findViewById(R.id.sideMenuList);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** Taps the side-menu row of this menuName (e.g. "messages"), as a user would; returns the intent it started. */
	protected static Intent tapMenu(ListbingoSideMenuActivity activity, String menuName) {
		ListView list = (ListView) activity.sideMenu.getView().findViewById(R.id.sideMenuList);
		shadowOf(list).populateItems();
		for (int i = 1; i < list.getCount(); i++) {
			if (((MenuItems) list.getItemAtPosition(i)).menuName.equals(menuName))
				shadowOf(list).performItemClick(i);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs in through the side menu's header, as a user would, and waits for the server's answer. */
	protected static void logIn(ListbingoSideMenuActivity activity, String username, String password) {
		View header = menuRow(activity, 0);
		header.performClick();
		((EditText) header.findViewById(R.id.txt_menu_user_name)).setText(username);
		((EditText) header.findViewById(R.id.txt_menu_password)).setText(password);
		header.findViewById(R.id.btn_menu_signin).performClick();
		waitFor(() -> !activity.progressDialog.isShowing());
	}

	/** Stores the user's chosen location (country code, region id; "0": the whole country), as the location picker does. */
	protected static void setLocation(String countryCode, String regionId) {
		UserInfo location = new UserInfo();
		location.userCountryCode = countryCode;
		location.userRegionId = regionId;
		((ListbingoApplication) RuntimeEnvironment.getApplication()).setUserLocation(location);
	}

	/** The action bar's menu of the activity (its window's options panel), whose items a user taps. */
	protected static Menu optionsMenu(Activity activity) {
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}
}
