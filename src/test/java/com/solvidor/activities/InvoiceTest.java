package com.solvidor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solvidor.R;
import com.solvidor.StandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

public class InvoiceTest extends StandInTest {

	/** Jo signs in on the home screen and opens Invoice from the side menu. */
	private Invoice openInvoices() {
		LocationBrowse home = home("jo", "secret42");
		Invoice invoices = Robolectric.buildActivity(Invoice.class, tapMenu(home, home.getString(R.string.invoice))).setup().get();
		waitFor(() -> list(invoices).getCount() > 0);
		return invoices;
	}

	private static ListView list(Invoice invoices) {
		return (ListView) invoices.findViewById(R.id.message_display_listview);
	}

	/** The titles and totals of the rows shown. */
	private static String rows(Invoice invoices) {
		ListView list = list(invoices);
		// populateItems lays out the rows, so getChildCount below counts rendered rows and not
		// just adapter items.
		shadowOf(list).populateItems();
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++)
			rows += text(list.getChildAt(i), R.id.date) + " " + text(list.getChildAt(i), R.id.total) + ";";
		return rows;
	}

	@Test
	public void aRowOpensItsInvoiceToPay() throws Exception {
		// With tax and discount, the gross price stays 20.00 while the totals show 20.00 + 2.00 -
		// 1.00 = 21.00.
		Store.find(server.store.invoices, "id", "902").put("tax", "2.00").put("discount", "1.00").put("total", "21.00");
		Invoice invoices = openInvoices();
		// Newest first, so invoice 902 on 2013-05-06 is row 0, the one tapped below.
		assertEquals("2013-05-06 $21.00;2013-05-03 $10.00;", rows(invoices));

		shadowOf(list(invoices)).performItemClick(0);
		Intent pay = shadowOf(invoices).getNextStartedActivity();
		AvailablePackages packages = Robolectric.buildActivity(AvailablePackages.class, pay).setup().get();
		AvailablePackagesTest.waitForInvoice(packages);

		assertEquals("INV-902", text(packages, R.id.invoice_no));
		assertEquals("$20.00USD", text(packages, R.id.txt_gross_price));
		assertEquals("$21.00USD", text(packages, R.id.txt_net_total_price));
		assertEquals("$21.00USD", text(packages, R.id.txt_total_price));
	}

	@Test
	public void theLoadMoreRowOpensNoInvoice() throws Exception {
		for (int i = 0; i < 9; i++)
			server.store.invoices.put(new JSONObject(server.store.invoices.getJSONObject(0).toString()).put("id", "95" + i));
		Invoice invoices = openInvoices();
		assertEquals(1, list(invoices).getFooterViewsCount());
		// Drops the activity the menu tap started, so the null check below sees only what the
		// footer click started.
		shadowOf(invoices).clearNextStartedActivities();

		// The last position is the footer row.
		shadowOf(list(invoices)).performItemClick(list(invoices).getCount() - 1);
		assertNull(shadowOf(invoices).getNextStartedActivity());
	}

	@Test
	public void onlyTheUnpaidInvoicesAreListedAsPending() throws Exception {
		// Status "1" marks the first stored invoice, the one dated 2013-05-03, paid, so only the
		// other stays pending.
		server.store.invoices.getJSONObject(0).put("status", "1");
		Invoice invoices = openInvoices();

		assertEquals("2013-05-06 $20.00;", rows(invoices));
	}

	@Test
	public void aPaidInvoiceIsNotPaidAgain() throws Exception {
		Invoice invoices = openInvoices();
		// Store index 1 is row 0's invoice; it is marked paid only after the list loaded, so the
		// list still offers it and the payment itself must be refused.
		server.store.invoices.getJSONObject(1).put("status", "1");
		shadowOf(list(invoices)).performItemClick(0);
		AvailablePackages packages = Robolectric.buildActivity(AvailablePackages.class,
				shadowOf(invoices).getNextStartedActivity()).setup().get();
		AvailablePackagesTest.waitForInvoice(packages);

		AvailablePackagesTest.payByFirstType(packages);
		waitForToast("This invoice id has already been paid");

		// On refusal no payment web view is created and the invoice details stay visible.
		assertNull(packages.findViewById(R.id.buy_package_webview));
		assertEquals(View.VISIBLE, packages.findViewById(R.id.scrollview_invoice_detail).getVisibility());
	}

	@Test
	public void theCheckedInvoiceIsDeletedAndNoOtherAfterIt() {
		Invoice invoices = openInvoices();
		list(invoices).getChildAt(0).findViewById(R.id.check).performClick();
		// Menu item 1 deletes the checked invoices; the second click has nothing checked, so it
		// only shows a toast and the store keeps its one invoice.
		shadowOf(invoices).clickMenuItem(1);
		waitForToast("Deleted");
		assertEquals("2013-05-03 $10.00;", rows(invoices));

		shadowOf(invoices).clickMenuItem(1);

		assertEquals("No invoice selected", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store.invoices.length());
	}
}
