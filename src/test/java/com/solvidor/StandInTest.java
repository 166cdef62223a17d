/*
 * Base class for the activity tests. Before each test it starts a fresh server and resets shared
 * app state: the database singleton, AQuery's pending calls and its static HTTP client. Tests then
 * drive screens through Robolectric much as a user would. Synchronisation rests on waitFor, which
 * polls a condition while idling the main looper so that results posted from AQuery's threads get
 * to run; the tap and open helpers use it to wait for the screen they lead to. Every helper is
 * static, while server is per test instance.
 */
package com.solvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.solvidor.activities.ItemBrowse;
import com.solvidor.activities.Listbingo;
import com.solvidor.activities.ListbingoSideMenuActivity;
import com.solvidor.activities.LocationBrowse;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.database.DatabaseManager;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.Category;
import com.solvidor.utils.Field;
import com.solvidor.utils.UserInfo;
import com.solvidor.utils.MenuItems;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * Starts the stand-in server around each test, and runs the app's main looper while its requests,
 * which AQuery makes on its own threads, are answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Set by startServer before each test and stopped after it; tests read and change its store to
	 * set up data and to check what the app sent.
	 */
	protected StandInServer server;

	@Before
	public void startServer() {
		// The app's database manager is a static singleton: without this, a test sees the previous test's database.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "INSTANCE", null);
		// Requests that an earlier test left queued or running (AQuery retries one whose server stopped) would
		// reach this test's server: drop them, images included, and end their connections.
		AjaxCallback.cancel();
		// Shutting down the connection manager closes the old client's pooled connections, and
		// clearing the static field keeps that client from being used again.
		DefaultHttpClient client = ReflectionHelpers.getStaticField(AbstractAjaxCallback.class, "client");
		if (client != null)
			client.getConnectionManager().shutdown();
		ReflectionHelpers.setStaticField(AbstractAjaxCallback.class, "client", null);
		// Started after the cleanup, so only requests made from this point reach it.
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
			// Runs every task now due on the main looper, including results AQuery's threads
			// posted since the last round. The condition is checked only after that, so
			// main-thread work that is already pending runs even when the condition already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("the app did not get there within thirty seconds");
			}
			try {
				// The 20 ms sleep lets background threads progress between polls. An interrupt is
				// rethrown unchecked because the method declares no checked exceptions.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits while the clock moves on, for what the app does some time after an answer (e.g. pages built 100 ms later). */
	protected static void waitAsTimePasses(BooleanSupplier condition) {
		waitFor(() -> {
			// Each poll also moves the looper's clock on by 100 ms, so delayed posts come due; 50
			// polls move it 5 seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	protected static void waitForToast(String text) {
		// Only the latest toast counts, so an earlier matching toast that was replaced does not
		// satisfy the wait; with no toast, equals(null) is simply false.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the launcher and waits until it has stored the server's configuration and moved on. */
	protected static void configure() {
		// setup takes the launcher through create, start, resume and visible before the wait
		// begins.
		ActivityController<Listbingo> launcher = Robolectric.buildActivity(Listbingo.class).setup();
		waitFor(() -> launcher.get().isFinishing());
	}

	/** A row of the side menu, laid out; row 0 is the sign-in form or the user's profile. */
	protected static View menuRow(ListbingoSideMenuActivity activity, int position) {
		// This lookup is repeated in tapMenu; both read the side-menu list of the activity's
		// sideMenu fragment.
		ListView list = (ListView) activity.sideMenu.getView().findViewById(R.id.sideMenuList);
		// populateItems lays the list out so getChildAt returns row views; without it the list has
		// no children.
		shadowOf(list).populateItems();
		// A child's index equals its adapter position only while the list is scrolled to the top,
		// as it is here.
		return list.getChildAt(position);
	}

	/** Taps the side-menu row of this menuName (e.g. "messages"), as a user would; returns the intent it started. */
	protected static Intent tapMenu(ListbingoSideMenuActivity activity, String menuName) {
		ListView list = (ListView) activity.sideMenu.getView().findViewById(R.id.sideMenuList);
		shadowOf(list).populateItems();
		// Starts at 1 to skip row 0, the sign-in or profile row. Every row whose menuName matches
		// is clicked. When none matches, nothing is clicked and the returned intent is whatever
		// was started before, possibly null.
		for (int i = 1; i < list.getCount(); i++) {
			if (((MenuItems) list.getItemAtPosition(i)).menuName.equals(menuName))
				shadowOf(list).performItemClick(i);
		}
		// getNextStartedActivity takes the intent off the queue, so a second call does not return
		// it again.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs in through the side menu's header, as a user would, and waits for the server's answer. */
	protected static void logIn(ListbingoSideMenuActivity activity, String username, String password) {
		View header = menuRow(activity, 0);
		// The header is clicked before the fields are filled, as a user would do, and the sign-in
		// button is clicked last.
		header.performClick();
		((EditText) header.findViewById(R.id.txt_menu_user_name)).setText(username);
		((EditText) header.findViewById(R.id.txt_menu_password)).setText(password);
		header.findViewById(R.id.btn_menu_signin).performClick();
		// The wait relies on progressDialog already showing when the button's click returns;
		// otherwise it would end at once.
		waitFor(() -> !activity.progressDialog.isShowing());
	}

	/** Stores the user's chosen location (country code, region id; "0": the whole country), as the location picker does. */
	protected static void setLocation(String countryCode, String regionId) {
		// Stored on the application directly, with no request to the server.
		UserInfo location = new UserInfo();
		location.userCountryCode = countryCode;
		location.userRegionId = regionId;
		((ListbingoApplication) RuntimeEnvironment.getApplication()).setUserLocation(location);
	}

	/** The action bar's menu of the activity (its window's options panel), whose items a user taps. */
	protected static Menu optionsMenu(Activity activity) {
		// Reaches into the window by reflection: getPanelState with feature 0 (the options panel)
		// and false asks only for an existing panel state, and that state's menu field holds the
		// built menu.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** The home screen after the launcher, at the place set before (setLocation) if any, with this user signed in unless null. */
	protected static LocationBrowse home(String username, String password) {
		// configure runs first so the launcher has stored the server's configuration before the
		// home screen starts.
		configure();
		LocationBrowse home = Robolectric.buildActivity(LocationBrowse.class).setup().get();
		// A null username skips sign-in, leaving the home screen signed out.
		if (username != null)
			logIn(home, username, password);
		return home;
	}

	/** The activity's next started activity, checked to be of this class. */
	protected static Intent started(Activity activity, Class<?> expected) {
		// When nothing was started, next is null and the test fails at getComponent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits until the category (or location) list holds the row, then taps it. */
	protected static void tap(Activity activity, String row) {
		// A one-element array lets the lambda record the index, since a lambda can only capture
		// effectively final locals.
		int[] at = {-1};
		waitFor(() -> {
			ListView list = (ListView) activity.findViewById(R.id.category_display_listview);
			// The list may not exist yet, hence the null check. Every adapter item is read as a
			// Category, and the last matching row wins.
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if (((Category) list.getAdapter().getItem(i)).name.equals(row))
					at[0] = i;
			}
			return at[0] >= 0;
		});
		((ListView) activity.findViewById(R.id.category_display_listview)).performItemClick(null, at[0], at[0]);
	}

	/** The breadcrumb's texts, joined with ">". */
	protected static String crumbs(Activity activity) {
		ViewGroup crumbs = (ViewGroup) activity.findViewById(R.id.layout_breadcrumb);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < crumbs.getChildCount(); i++)
			text.append(i > 0 ? ">" : "").append(((Button) crumbs.getChildAt(i)).getText());
		return text.toString();
	}

	/** The ad list of a category as the home screen opens it (extras catId, categoryName), once it is shown. */
	protected static ItemBrowse browse(String catId, String categoryName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemBrowse.class).putExtra("catId", catId)
				.putExtra("categoryName", categoryName);
		ItemBrowse browse = Robolectric.buildActivity(ItemBrowse.class, intent).setup().get();
		// isShown holds only once the list and all its ancestors are visible and attached.
		waitFor(() -> browse.findViewById(R.id.ads_display_listview).isShown());
		return browse;
	}

	/** The titles of the ads that the screen's ad list holds (not its refresh header and load-more footer). */
	protected static List<String> titles(Activity screen) {
		ListAdapter ads = ((ListView) screen.findViewById(R.id.ads_display_listview)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ads.getCount(); i++) {
			// Keeping only AdItem entries drops the header and footer the adapter also holds.
			if (ads.getItem(i) instanceof AdItem)
				titles.add(((AdItem) ads.getItem(i)).title);
		}
		return titles;
	}

	/** Taps the ad list's footer ("load more"), or its refresh header when footer is false. */
	protected static void tapListEnd(Activity screen, boolean footer) {
		ListView list = (ListView) screen.findViewById(R.id.ads_display_listview);
		// populateItems creates the row views, so the footer's txt_load_more can be found and
		// clicked; the header sits at position 0.
		shadowOf(list).populateItems();
		if (footer)
			list.findViewById(R.id.txt_load_more).performClick();
		else
			shadowOf(list).performItemClick(0);
	}

	/** Taps row (1 = the first ad) of the ad list on screen; returns the page of the ad detail that opens. */
	protected static View openAd(Activity screen, int row) {
		// The row index counts the header as row 0, so row 1 is the first ad.
		shadowOf((ListView) screen.findViewById(R.id.ads_display_listview)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the pager is built 100 ms later
		// After the clock has moved past the delay, this waits until the pager actually holds a
		// page.
		waitFor(() -> ((ViewPager) screen.findViewById(R.id.detail_pager)).getChildCount() > 0);
		return page(screen);
	}

	/** The view of the page that the ad detail's pager shows. */
	protected static View page(Activity screen) {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_pager);
		// Asks the pager's adapter for the item at the current index; the page shown is that
		// fragment's view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** The row (tagged with its Field) of this field id in the form or its category's fields, or null. */
	protected static ViewGroup fieldRow(Activity form, String fieldId) {
		// Searches the form's fields first and then the category's extra fields, returning the
		// first match. Rows without a Field tag, such as the package row, are skipped.
		for (int layout : new int[] {R.id.layout_dynamic_fields_display, R.id.layout_extra_fields_diplay}) {
			ViewGroup fields = (ViewGroup) form.findViewById(layout);
			for (int i = 0; fields != null && i < fields.getChildCount(); i++) {
				Object tag = fields.getChildAt(i).getTag();
				if (tag instanceof Field && ((Field) tag).fieldId.equals(fieldId))
					return (ViewGroup) fields.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Throws NullPointerException when fieldRow finds no row with this id.
	 */
	protected static void type(Activity form, String fieldId, String text) {
		((EditText) fieldRow(form, fieldId).findViewById(R.id.txt_input_field)).setText(text);
	}

	/** Chooses the date in the date picker shown and submits it. */
	protected static void pickDate(LocalDate date) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so a LocalDate in March (3) becomes 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so the work the date listener posted runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
