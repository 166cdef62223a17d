/*
 * Exercises PostAd, the ad form, from a signed-in home screen through to the stored ad and the
 * activity the app opens next. Category spinners are added one level at a time as each choice's
 * subcategories arrive, and chooseCategory waits for each level. choose idles the main looper so
 * that the spinner's selection listener runs at once. Field values go in through type and
 * fieldRow, and results are checked in server.store, including the posting_scheme settings 1 and
 * 2, which lead to payment or use a package.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;
import com.solvidor.utils.Category;
import com.solvidor.utils.PackageItem;
import com.solvidor.views.CustomIcsSpinner;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ConfigTasks;
import standin.Store;

public class PostAdTest extends StandInTest {

	/** Jo, logged in on the home screen at North City, taps Post Ad in the side menu; the form has loaded. */
	static PostAd openPostAd() {
		setLocation("XA", "1011");
		PostAd post = Robolectric.buildActivity(PostAd.class, tapMenu(home("jo", "secret42"), "postad")).setup().get();
		// Waits for the fields' scroll view, which is shown once the form has loaded.
		waitFor(() -> post.findViewById(R.id.scrollview_fields_layout).isShown());
		return post;
	}

	/** Picks the spinner's row at this position, as a tap in its drop-down does. */
	static void choose(CustomIcsSpinner spinner, int position) {
		spinner.setSelection(position);
		// Running the main looper's pending tasks delivers the selection to the spinner's
		// listener, as a real tap would.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the category by its path of positions in the category spinners, waiting for each level. */
	static void chooseCategory(Activity activity, int... positions) {
		LinearLayout spinners = (LinearLayout) activity.findViewById(R.id.category_layout);
		for (int i = 0; i < positions.length; i++) {
			// level is a copy of i because the lambda needs an effectively final value.
			int level = i;
			// Waits for this level's spinner to exist and to hold rows beyond position 0.
			waitFor(() -> spinners.getChildCount() > level && ((CustomIcsSpinner) spinners.getChildAt(level)).getCount() > 1);
			choose((CustomIcsSpinner) spinners.getChildAt(i), positions[i]);
		}
	}

	@Test
	public void aCategoryChosenBeforeTheLastOneAnswersIsTheOneWhoseSubcategoriesShow() {
		PostAd post = openPostAd();
		LinearLayout spinners = (LinearLayout) post.findViewById(R.id.category_layout);
		// More than two rows are needed before position 2 can be chosen.
		waitFor(() -> spinners.getChildCount() > 0 && ((CustomIcsSpinner) spinners.getChildAt(0)).getCount() > 2);
		synchronized (server.store) { // the server answers only after both
			choose((CustomIcsSpinner) spinners.getChildAt(0), 1);
			choose((CustomIcsSpinner) spinners.getChildAt(0), 2);
		}

		// Exactly two spinners means that only one set of subcategories was added.
		waitFor(() -> spinners.getChildCount() == 2 && ((CustomIcsSpinner) spinners.getChildAt(1)).getCount() > 1);
		// Position 1 of the second spinner is Apartments, a subcategory of Property, which was the
		// second choice.
		assertEquals("Apartments", ((Category) ((CustomIcsSpinner) spinners.getChildAt(1)).getItemAtPosition(1)).name);
		assertFalse(ShadowToast.showedToast(post.getString(R.string.error_loading_page)));
	}

	@Test
	public void anAdPostedFromTheSideMenuIsStoredInItsCategoryAndMyAds() throws Exception {
		PostAd post = openPostAd();
		type(post, "title", "Green estate car");
		type(post, "description", "Roomy, one owner.");
		// Positions 1 and then 1 pick Cars under Vehicles, which is stored below as category 11.
		chooseCategory(post, 1, 1);
		// The category's own fields, such as mileage, appear only after the category is chosen.
		waitFor(() -> fieldRow(post, "mileage") != null);
		type(post, "mileage", "61000 km");
		fieldRow(post, "gearbox").findViewWithTag("a").performClick();
		fieldRow(post, "features").findViewWithTag("abs").performClick();
		// The adType spinner is the second child of its row.
		choose((CustomIcsSpinner) fieldRow(post, "adType").getChildAt(1), 1);
		choose((CustomIcsSpinner) post.findViewById(R.id.spinner_currency_type), 1);
		((EditText) post.findViewById(R.id.txt_price)).setText("4200");

		File photo = File.createTempFile("photo", ".png");
		// The image is written to a temporary file, whose path the browse result returns.
		Files.write(photo.toPath(), ConfigTasks.png(400, 300, 0x3070C0));
		((ViewGroup) post.findViewById(R.id.removable_imageview)).getChildAt(0).performClick();
		// The first image slot opens a dialog that offers browsing storage, which starts an
		// activity for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_browse_sd).performClick();
		Intent browse = shadowOf(post).getNextStartedActivityForResult().intent;
		// Answering that request with a path hands the file to the form.
		shadowOf(post).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));

		LocalDate expiry = LocalDate.now().plusDays(20);
		fieldRow(post, "expiry_date").findViewById(R.id.txt_date).performClick();
		pickDate(expiry);

		post.findViewById(R.id.btn_post_ad).performClick();
		waitFor(post::isFinishing);

		JSONObject ad = Store.find(server.store.ads, "title", "Green estate car");
		assertEquals("11", ad.getString("categoryId"));
		assertEquals("1011", ad.getString("regionId"));
		// The price, typed as 4200 with currency position 1, is stored as "$4,200".
		assertEquals("$4,200", ad.getString("price"));
		assertEquals("For sale", ad.getString("adType"));
		JSONObject sent = ad.getJSONObject("fieldValues"); // the category fields' values as the app sent them
		assertEquals("61000 km", sent.getString("mileage"));
		assertEquals("a", sent.getString("gearbox"));
		assertEquals("abs", sent.getString("features"));
		assertEquals(expiry.toString(), ad.getString("expiresOn"));
		// One image, from the one chosen file.
		assertEquals(1, ad.getJSONArray("images").length());

		// Posting finishes PostAd and starts MyAds; both its list and the Cars browse list show
		// the new ad first.
		MyAds myAds = Robolectric.buildActivity(MyAds.class, started(post, MyAds.class)).setup().get();
		waitFor(() -> !titles(myAds).isEmpty());
		assertEquals("Green estate car", titles(myAds).get(0));
		assertEquals("Green estate car", titles(browse("11", "Cars")).get(0));
	}

	/** Title, description and the category Jobs (a top-level leaf without a price), the least a post needs. */
	static void fillJobAd(PostAd post) {
		type(post, "title", "Night porter");
		type(post, "description", "Hotel in North City.");
		// Position 3 of the top spinner is Jobs.
		chooseCategory(post, 3);
	}

	@Test
	public void wrongFieldsAreRefusedWithTheirToolTips() {
		PostAd post = openPostAd();
		fillJobAd(post);
		// This address is refused, and the email row shows its error icon.
		type(post, "email", "jo@example");
		post.findViewById(R.id.btn_post_ad).performClick();

		assertEquals("Some of the form fields are missing or incorrect", ShadowToast.getTextOfLatestToast());
		View emailError = fieldRow(post, "email").findViewById(R.id.img_indicator_input_error);
		assertTrue(emailError.isShown());
		// Tapping the error icon opens its tool tip as a popup.
		emailError.performClick();
		PopupWindow toolTip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(toolTip.isShowing());
		assertEquals("This field is required", ((TextView) toolTip.getContentView()).getText().toString());

		type(post, "email", "jo@example.com");
		chooseCategory(post, 1, 1);
		((EditText) post.findViewById(R.id.txt_price)).setText(".");
		// A price of "." is refused in turn.
		post.findViewById(R.id.btn_post_ad).performClick();
		assertTrue(post.findViewById(R.id.layout_dynamic_fields_display).findViewWithTag("price").findViewById(R.id.img_indicator_input_error).isShown());
		// The progress dialog not showing means no request was sent.
		assertFalse(post.progressDialog.isShowing());
	}

	@Test
	public void payPerPostOpensThePaymentWithTheCartDetails() throws Exception {
		// Under posting_scheme 1, the ad is stored with status 0 and the payment screen opens.
		server.store.config.getJSONObject("post_settings").put("posting_scheme", 1);
		PostAd post = openPostAd();
		fillJobAd(post);
		post.findViewById(R.id.btn_post_ad).performClick();
		waitFor(post::isFinishing);

		JSONObject ad = Store.find(server.store.ads, "title", "Night porter");
		assertEquals(0, ad.getInt("status"));
		Intent payment = started(post, AvailablePackages.class);
		// The payment screen receives from set to 2 and cartDetails holding the stored ad's id.
		assertEquals(2, payment.getIntExtra("from", 0));
		assertEquals(ad.getString("id"), new JSONObject(payment.getStringExtra("cartDetails")).getString("adId"));
	}

	@Test
	public void thePackageSchemePostsWithTheChosenPackage() throws Exception {
		server.store.config.getJSONObject("post_settings").put("posting_scheme", 2);
		// A Gold package for user 42, with 3 of its 20 ads used.
		JSONObject gold = new JSONObject().put("id", "71").put("package_id", "7").put("user_id", "42").put("heading", "Gold")
				.put("price", "$10").put("numberOfImages", "5").put("numberOfAds", "20").put("usedPackage", "3")
				.put("bought_date", "2013-04-01").put("expired_date", "2099-01-01");
		server.store.userPackages.put(gold);
		PostAd post = openPostAd();
		fillJobAd(post);
		CustomIcsSpinner packages = (CustomIcsSpinner) post.findViewById(R.id.layout_dynamic_fields_display).findViewById(R.id.runtime_spinner);
		// The package spinner preselects the only package.
		assertEquals("Gold", ((PackageItem) packages.getSelectedItem()).heading);
		post.findViewById(R.id.btn_post_ad).performClick();
		waitFor(post::isFinishing);

		assertEquals(1, Store.find(server.store.ads, "title", "Night porter").getInt("status"));
		// Posting uses one ad of the package, so 3 becomes 4, and the ad is published with status
		// 1.
		assertEquals("4", gold.getString("usedPackage"));
	}

	@Test
	public void thePackageSchemeWithoutAPackageOpensThePackages() throws Exception {
		server.store.config.getJSONObject("post_settings").put("posting_scheme", 2);
		setLocation("XA", "1011");
		// Built from the menu here rather than with openPostAd, because this form finishes instead
		// of showing its fields.
		PostAd post = Robolectric.buildActivity(PostAd.class, tapMenu(home("jo", "secret42"), "postad")).setup().get();
		waitFor(post::isFinishing);

		assertEquals("You don't have a valid package", ShadowToast.getTextOfLatestToast());
		started(post, AvailablePackages.class);
	}
}
