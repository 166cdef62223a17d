/*
 * Walks the package store through its stages against the server and checks the toasts, the screens
 * started and what the server's store records. The helpers build each stage on the one before:
 * openPackages, then Buy and cart, then invoiceOfGold, then payByFirstType and paymentPage.
 * tapLink acts as the user inside the WebView, finding the link in the loaded HTML and passing it
 * through the screen's WebViewClient. waitForInvoice, payByFirstType, paymentPage and tapLink are
 * package-visible.
 */
package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class AvailablePackagesTest extends StandInTest {

	/** Jo signs in on the home screen and opens Available Packages from the side menu; its first page is Gold. */
	private AvailablePackages openPackages() {
		LocationBrowse home = home("jo", "secret42");
		// tapMenu returns the intent the "AvailablePackage" row started, which builds the screen.
		AvailablePackages packages = Robolectric.buildActivity(AvailablePackages.class, tapMenu(home, "AvailablePackage"))
				.setup().get();
		// waitAsTimePasses is used because the package view becomes visible some time after the
		// answer arrives, not at once.
		waitAsTimePasses(() -> packages.findViewById(R.id.layout_package_view).getVisibility() == View.VISIBLE);
		return packages;
	}

	private static ListView cart(AvailablePackages packages) {
		// The cart list is null until the cart is shown, and empty until its rows are loaded.
		waitFor(() -> packages.findViewById(R.id.package_display_listview) != null
				&& ((ListView) packages.findViewById(R.id.package_display_listview)).getCount() > 0);
		ListView cart = (ListView) packages.findViewById(R.id.package_display_listview);
		// populateItems creates row views, so callers can read rows with getChildAt.
		shadowOf(cart).populateItems();
		return cart;
	}

	static void waitForInvoice(AvailablePackages packages) {
		// The invoice view does not exist until the invoice stage is built, hence the null check.
		waitFor(() -> packages.findViewById(R.id.scrollview_invoice_detail) != null
				&& packages.findViewById(R.id.scrollview_invoice_detail).getVisibility() == View.VISIBLE);
	}

	/** Buy on Gold, then Proceed on the cart; the invoice is shown. */
	private AvailablePackages invoiceOfGold() {
		AvailablePackages packages = openPackages();
		packages.findViewById(R.id.buy).performClick();
		cart(packages);
		packages.findViewById(R.id.proceed).performClick();
		waitForInvoice(packages);
		return packages;
	}

	/** On the invoice: the first payment type, then Proceed. */
	static void payByFirstType(AvailablePackages packages) {
		((RadioGroup) packages.findViewById(R.id.radio_group_payment)).getChildAt(0).performClick();
		// The cart and the invoice use the same proceed id, so this click acts on whichever stage
		// is shown.
		packages.findViewById(R.id.proceed).performClick();
	}

	static WebView paymentPage(AvailablePackages packages) {
		// The WebView layout exists only after a payment type has been chosen and Proceed clicked.
		waitFor(() -> packages.findViewById(R.id.layout_buy_package_webview) != null
				&& packages.findViewById(R.id.layout_buy_package_webview).getVisibility() == View.VISIBLE);
		return (WebView) packages.findViewById(R.id.buy_package_webview);
	}

	/** Taps the payment page's link of this text: the WebView loads it and tells its client when it has. */
	static void tapLink(WebView page, String text) {
		// Captures the href of the anchor whose text is exactly text: for <a href="x">Pay</a> and
		// "Pay", group 1 is "x". text enters the pattern unescaped, and if no link matches,
		// group(1) throws IllegalStateException.
		Matcher link = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		link.find();
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Acts as the WebView would: the URL is loaded only when the client does not take it over.
		// onPageFinished then gets the page's last loaded URL, which is the link only when it was
		// loaded here.
		if (!client.shouldOverrideUrlLoading(page, link.group(1)))
			page.loadUrl(link.group(1));
		client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void useOnAFreePackageGivesItAndOpensMyPackages() throws Exception {
		AvailablePackages packages = openPackages();
		// The first page's values come from the server's first package, Gold.
		assertEquals("Gold", text(packages, R.id.package_title));
		assertEquals("$10", text(packages, R.id.price));
		assertEquals("Yes", text(packages, R.id.show_contact));
		assertEquals("Featured", text(packages, R.id.badge_title));
		assertEquals("No. of free badges: 2", text(packages, R.id.no_of_freebadge));
		((ViewPager) packages.findViewById(R.id.package_pager)).setCurrentItem(1);
		// Page 1 is a free package, and its button reads Use rather than Buy.
		assertEquals("Use", text(packages, R.id.buy));

		packages.findViewById(R.id.buy).performClick();
		// Using a free package finishes this screen, which is why the test waits for isFinishing.
		waitFor(packages::isFinishing);

		assertEquals("Package activated", ShadowToast.getTextOfLatestToast());
		started(packages, MyPackages.class);
		// The user's first package is now the one from page 1, id 8.
		assertEquals("8", server.store.userPackages.getJSONObject(0).getString("package_id"));
	}

	@Test
	public void aFreePackageTakenBeforeIsRefusedAndTheScreenStays() {
		AvailablePackages packages = openPackages();
		((ViewPager) packages.findViewById(R.id.package_pager)).setCurrentItem(1);
		packages.findViewById(R.id.buy).performClick();
		waitFor(packages::isFinishing);

		// Built with no intent, in the same test, so the user stays signed in and the free package
		// is already taken.
		AvailablePackages again = Robolectric.buildActivity(AvailablePackages.class).setup().get();
		waitAsTimePasses(() -> again.findViewById(R.id.layout_package_view).getVisibility() == View.VISIBLE);
		((ViewPager) again.findViewById(R.id.package_pager)).setCurrentItem(1);
		again.findViewById(R.id.buy).performClick();
		waitForToast("You already have this free package");

		// The refusal only toasts; the screen stays open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void buyThenProceedShowsTheInvoiceAndAPaymentPageThatAnswersUnpaid() throws Exception {
		AvailablePackages packages = openPackages();
		packages.findViewById(R.id.buy).performClick();
		// Buy puts Gold in the cart as its first row.
		assertEquals("Gold", text(cart(packages).getChildAt(0), R.id.txt_title));

		packages.findViewById(R.id.proceed).performClick();
		waitForInvoice(packages);
		RadioGroup types = (RadioGroup) packages.findViewById(R.id.radio_group_payment);
		// The total is shown with two decimals followed by the currency code.
		assertEquals("$10.00USD", text(packages, R.id.txt_total_price));
		assertEquals(1, types.getChildCount());
		assertEquals("paypal", ((TextView) types.getChildAt(0)).getText().toString());

		payByFirstType(packages);
		// With store.paid unset, the payment page answers unpaid, so the app reports failure.
		tapLink(paymentPage(packages), "Pay");

		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		started(packages, LocationBrowse.class);
		// Index 2 is the invoice this test made; status "0" records it as unpaid.
		assertEquals("0", server.store.invoices.getJSONObject(2).getString("status"));
	}

	@Test
	public void theCartTakesTheTypedQuantityToTheInvoice() {
		AvailablePackages packages = openPackages();
		packages.findViewById(R.id.add_to_cart).performClick();
		assertEquals("Item added to cart", ShadowToast.getTextOfLatestToast());
		// Add to cart only toasts and stays; menu item 0 then opens the cart.
		shadowOf(packages).clickMenuItem(0);
		ListView cart = cart(packages);
		assertEquals("Price: $10.00USD", text(cart.getChildAt(0), R.id.txt_price));

		((EditText) cart.getChildAt(0).findViewById(R.id.quantity)).setText("3");
		packages.findViewById(R.id.proceed).performClick();
		waitForInvoice(packages);

		View line = ((ViewGroup) packages.findViewById(R.id.order_items_layout)).getChildAt(0);
		assertEquals("3", text(line, R.id.txt_qty));
		assertEquals("$10.00USD", text(line, R.id.txt_price));
		assertEquals("$30.00USD", text(line, R.id.txt_item_total_price));
		assertEquals("$30.00USD", text(packages, R.id.txt_total_price));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, on Robolectric's 320dp-wide screen
	public void anInvoiceLinesAmountsStayWholeOnANarrowScreen() {
		AvailablePackages packages = invoiceOfGold();
		shadowOf(Looper.getMainLooper()).idle();

		View line = ((ViewGroup) packages.findViewById(R.id.order_items_layout)).getChildAt(0);
		// One line each means neither amount wraps on the narrow screen.
		assertEquals(1, ((TextView) line.findViewById(R.id.txt_price)).getLineCount());
		assertEquals(1, ((TextView) line.findViewById(R.id.txt_item_total_price)).getLineCount());
	}

	@Test
	public void aLongCartKeepsEachRowsTypedQuantityThroughADelete() throws Exception {
		AvailablePackages packages = openPackages();
		for (int i = 1; i <= 7; i++) {
			// Adds seven copies of the first package, ids 71 to 77, to the server and to the cart
			// with quantity 1; Buy then adds Gold, making eight rows.
			server.store.packages.put(new JSONObject(server.store.packages.getJSONObject(0).toString()).put("id", "7" + i));
			packages.dbManager.storeAddToCartValue("7" + i, "1");
		}
		packages.findViewById(R.id.buy).performClick();
		waitFor(() -> packages.findViewById(R.id.package_display_listview) != null
				&& ((ListView) packages.findViewById(R.id.package_display_listview)).getChildCount() > 1);
		ListView cart = (ListView) packages.findViewById(R.id.package_display_listview);
		((EditText) cart.getChildAt(1).findViewById(R.id.quantity)).setText("3");
		cart.getChildAt(0).findViewById(R.id.delete).performClick();
		// The second tap deletes row 0, so the row typed to 3 moves up to be the first line.
		cart.getChildAt(0).findViewById(R.id.delete).performClick();
		// Idles the looper so the work the delete posted runs before Proceed.
		shadowOf(Looper.getMainLooper()).idle();

		packages.findViewById(R.id.proceed).performClick();
		waitForInvoice(packages);
		ViewGroup lines = (ViewGroup) packages.findViewById(R.id.order_items_layout);
		// Eight rows less the deleted one leaves seven invoice lines, the first still at quantity
		// 3.
		assertEquals(7, lines.getChildCount());
		assertEquals("3", text(lines.getChildAt(0), R.id.txt_qty));
	}

	@Test
	public void aCartRowGoesOnTheSecondTapOfItsDelete() {
		AvailablePackages packages = openPackages();
		packages.findViewById(R.id.buy).performClick();
		View delete = cart(packages).getChildAt(0).findViewById(R.id.delete);

		delete.performClick();
		// After the first tap Gold is still stored in the cart.
		assertEquals(1, packages.dbManager.getAddToCartItem().length());
		delete.performClick();
		// After the second tap the cart is empty and the screen returns to the package pages, so
		// package_title can be found again.
		waitAsTimePasses(() -> packages.findViewById(R.id.package_title) != null);

		assertEquals(0, packages.dbManager.getAddToCartItem().length());
		assertEquals("Gold", text(packages, R.id.package_title));
	}

	@Test
	public void proceedWithNoPaymentTypeAsksForOne() {
		AvailablePackages packages = invoiceOfGold();

		packages.findViewById(R.id.proceed).performClick();

		assertEquals("Please select a payment type", ShadowToast.getTextOfLatestToast());
		// No payment type was chosen, so no WebView was created.
		assertNull(packages.findViewById(R.id.buy_package_webview));
	}

	@Test
	public void onlyABillThatATestMarksPaidGivesThePackageAndReturnsWithSuccess() throws Exception {
		// Set before the invoice is made, so the server reports the bill as paid.
		server.store.paid = true;
		AvailablePackages packages = invoiceOfGold();

		payByFirstType(packages);
		tapLink(paymentPage(packages), "Back to the app");

		assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
		started(packages, LocationBrowse.class);
		// Invoice 2 is marked paid (status "1") and the user now holds package 7.
		assertEquals("1", server.store.invoices.getJSONObject(2).getString("status"));
		assertEquals("7", server.store.userPackages.getJSONObject(0).getString("package_id"));
	}

	@Test
	public void aPostingToPayIsInvoicedAtThePostingPriceAndStaysUnpublishedWhenCancelled() throws Exception {
		LocationBrowse home = home("jo", "secret42");
		// Unpublishes the first ad (status 0) before the payment screen opens.
		server.store.ads.getJSONObject(0).put("status", 0);
		// With from 2 and cartDetails naming ad 501 and the save_post_form task, the screen opens
		// straight on an invoice.
		Intent payment = new Intent(home, AvailablePackages.class).putExtra("from", 2)
				.putExtra("cartDetails", "{\"adId\":\"501\",\"task\":\"save_post_form\"}");
		AvailablePackages packages = Robolectric.buildActivity(AvailablePackages.class, payment).setup().get();
		waitForInvoice(packages);
		// The posting is charged at $2.00.
		assertEquals("$2.00USD", text(packages, R.id.txt_total_price));

		payByFirstType(packages);
		tapLink(paymentPage(packages), "Cancel");

		assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
		// Cancelling leaves the ad at status 0.
		assertEquals(0, server.store.ads.getJSONObject(0).getInt("status"));
	}
}
