// Stand-in for the app's backend (which can't be had here): packages, the cart, invoices, the payment page (a billing stand-in) and the user's packages.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invoices live in store.invoices as their invoiceDetails keys plus "orderDetails" (lines {id, order_id, ref_id,
 * title, description, price, quantity, ipr, currency, currency_symbol, discount, discount_type}; ref_id is a
 * package id for package lines, an ad id for a posting's line, which keeps its cartDetails). A user's packages live
 * in store.userPackages as {id, user_id, package_id, heading, price, numberOfAds, numberOfImages, bought_date,
 * expired_date, usedPackage (ads posted with it, counted by PostTasks), enabled}.
 */
public class PackageTasks {
	/** Where the app's WebView is sent back to (DataHolder.mainUrl's host): its success, cancel or fail return. */
	static final String RETURN_URL = "https://demo.listings.example/mobiledemo/index.php?option=com_listbingoapp&task=front.returnUrl";

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("display_package", request -> displayPackage(store));
		server.register("buy", request -> buy(store, request));
		server.register("viewcart", request -> buy(store, request));
		server.register("show_invoice", request -> showInvoice(store, request));
		server.register("confirm", request -> paymentPage(store, request));
		server.register("front.returnUrl", request -> "<html><head></head><body><p>Payment: " + request.param("status") + "</p></body></html>");
		server.register("view_my_invoice", request -> myInvoices(store, request));
		server.register("delete_my_invoice", request -> deleteInvoices(store, request));
		server.register("my_packages", request -> myPackages(store, request));
	}

	/** display_package {token}: every package for sale. */
	static JSONObject displayPackage(Store store) throws Exception {
		return new JSONObject().put("packages", store.packages);
	}

	/**
	 * buy / viewcart {token, cartItem (the app's cart [{pid, quantity}]), pid ("0" from the cart icon)}: a free pid is
	 * given to the user at once (status "3"; once while the user holds it valid, else "4"); otherwise the cart's
	 * packages are listed as "ManageCart" (status "1"). A guest or an unknown pid gets status "2".
	 */
	static JSONObject buy(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", "2").put("message", "Please log in");
		String pid = request.param("pid");
		JSONObject pack = Store.find(store.packages, "id", pid);
		if (pid != null && !pid.equals("0") && pack == null)
			return new JSONObject().put("status", "2").put("message", "No such package");
		if (pack != null && pack.getString("isfree").equals("1")) {
			for (int i = 0; i < store.userPackages.length(); i++) {
				JSONObject owned = store.userPackages.getJSONObject(i);
				if (owned.getString("user_id").equals(user.getString("id")) && owned.getString("package_id").equals(pid)
						&& owned.getString("expired_date").compareTo(Store.date(0)) >= 0)
					return new JSONObject().put("status", "4").put("message", "You already have this free package");
			}
			givePackage(store, user.getString("id"), pack);
			return new JSONObject().put("status", "3").put("message", "Package activated");
		}
		JSONArray items = new JSONArray(request.param("cartItem") == null ? "[]" : request.param("cartItem"));
		JSONArray cart = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject p = Store.find(store.packages, "id", item.optString("pid"));
			if (p == null || p.getString("isfree").equals("1"))
				continue;
			String quantity = item.optString("quantity");
			cart.put(new JSONObject().put("referenceid", p.getString("id")).put("title", p.getString("heading"))
					.put("description", p.getString("numberOfAds") + " ads for " + p.getString("duration") + " days")
					.put("price", p.getString("amount")).put("currency", p.getString("currency"))
					.put("currency_symbol", p.getString("currency_symbol")).put("quantity", quantity)
					.put("tax_rate", p.getString("tax_rate")).put("ipr", times(p.getString("amount"), quantity)));
		}
		return new JSONObject().put("status", "1").put("message", "").put("ManageCart", cart);
	}

	/**
	 * show_invoice {token, ManageCart [{pid, quantity}] | invoiceId | cartDetails}: a cart becomes a new pending invoice
	 * (lines with a quantity under 1 are dropped); so does a posting that must be paid (cartDetails, from save_post_form
	 * or ad_renew: {adId, task, expiryDate}), at post_settings' pay_per_post_price; an invoiceId is one of the user's.
	 */
	static JSONObject showInvoice(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", false).put("message", "Please log in");
		JSONObject invoice;
		if (request.param("ManageCart") != null) {
			JSONArray items = new JSONArray(request.param("ManageCart"));
			JSONArray lines = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				JSONObject p = Store.find(store.packages, "id", items.getJSONObject(i).optString("pid"));
				int quantity = items.getJSONObject(i).optInt("quantity");
				if (p != null && quantity > 0)
					lines.put(new JSONObject().put("ref_id", p.getString("id")).put("title", p.getString("heading"))
							.put("description", p.getString("numberOfAds") + " ads for " + p.getString("duration") + " days")
							.put("price", p.getString("amount")).put("quantity", String.valueOf(quantity))
							.put("tax_rate", p.getString("tax_rate")));
			}
			if (lines.length() == 0)
				return new JSONObject().put("status", false).put("message", "Your cart is empty");
			invoice = newInvoice(store, user, "Package purchase", lines);
		} else if (request.param("cartDetails") != null) {
			JSONObject posting = new JSONObject(request.param("cartDetails"));
			JSONObject ad = Store.find(store.ads, "id", posting.optString("adId"));
			if (ad == null || !ad.getString("userId").equals(user.getString("id")))
				return new JSONObject().put("status", false).put("message", "No such ad of yours");
			String title = (posting.optString("task").equals("ad_renew") ? "Renewal: " : "Posting: ") + ad.getString("title");
			invoice = newInvoice(store, user, title, new JSONArray().put(new JSONObject().put("ref_id", ad.getString("id"))
					.put("title", title).put("description", ad.getString("location")).put("quantity", "1").put("tax_rate", "0")
					.put("price", store.config.getJSONObject("post_settings").getString("pay_per_post_price"))
					.put("cartDetails", posting)));
		} else {
			invoice = Store.find(store.invoices, "id", request.param("invoiceId"));
			if (invoice == null || !invoice.getString("user_id").equals(user.getString("id")))
				return new JSONObject().put("status", false).put("message", "No such invoice");
		}
		JSONObject details = new JSONObject(invoice.toString());
		details.remove("orderDetails");
		return new JSONObject()
				.put("profile", new JSONObject().put("name", user.getString("name")).put("email", user.getString("email"))
						.put("address", user.opt("address") == null ? JSONObject.NULL : user.get("address")))
				.put("paymentaddons", store.paymentAddons).put("invoiceDetails", details)
				.put("confirmUrl", "index.php?option=com_listbingoapp&task=" + store.config.getJSONObject("request_urls").getString("confirm"))
				.put("orderDetails", invoice.getJSONArray("orderDetails"));
	}

	/**
	 * A new pending invoice of the user in store.invoices, from lines {ref_id, title, description, price (one item),
	 * quantity, tax_rate}; amounts in the first package's currency.
	 */
	static JSONObject newInvoice(Store store, JSONObject user, String title, JSONArray lines) throws Exception {
		String id = store.newId();
		JSONObject currency = store.packages.getJSONObject(0);
		BigDecimal gross = BigDecimal.ZERO.setScale(2);
		BigDecimal tax = BigDecimal.ZERO.setScale(2);
		JSONArray orderDetails = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			BigDecimal lineTotal = new BigDecimal(times(line.getString("price"), line.getString("quantity")));
			gross = gross.add(lineTotal);
			tax = tax.add(lineTotal.multiply(new BigDecimal(line.getString("tax_rate"))).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP);
			orderDetails.put(new JSONObject(line.toString()).put("id", store.newId()).put("order_id", id)
					.put("ipr", lineTotal.toPlainString()).put("currency", currency.getString("currency"))
					.put("currency_symbol", currency.getString("currency_symbol")).put("discount", "0").put("discount_type", ""));
		}
		JSONObject invoice = new JSONObject().put("id", id).put("global_id", "INV-" + id).put("order_id", id).put("title", title)
				.put("created_date", Store.date(0)).put("completed_date", "").put("status", "0").put("gross_total", gross.toPlainString())
				.put("discount", "0.00").put("discount_rate", "0").put("tax", tax.toPlainString())
				.put("tax_rate", lines.getJSONObject(0).getString("tax_rate")).put("total", gross.add(tax).toPlainString())
				.put("coupon_discount", "0.00").put("currency", currency.getString("currency"))
				.put("currency_symbol", currency.getString("currency_symbol")).put("user_id", user.getString("id"))
				.put("transaction_description", "").put("transaction_code", "").put("payment_type", "")
				.put("orderDetails", orderDetails);
		store.invoices.put(invoice);
		return invoice;
	}

	/**
	 * The payment page {token, invoiceId, payment} (paymentRootUrl + the invoice's confirmUrl), an HTML page of the
	 * billing stand-in. It answers unpaid: its Pay link returns to the fail url and its Cancel link to the cancel url.
	 * Only when a test has set store.paid is the invoice paid (its packages given to the user) and the page's return
	 * the success url (a paid posting's ad is then published, or renewed until its expiryDate). A paid invoice is
	 * answered with the app's "already paid" text.
	 */
	static String paymentPage(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		JSONObject invoice = Store.find(store.invoices, "id", request.param("invoiceId"));
		String back = RETURN_URL + "&invoiceId=" + request.param("invoiceId") + "&status=";
		if (user == null || invoice == null || !invoice.getString("user_id").equals(user.getString("id")))
			return page("<p>No such invoice.</p><p><a href=\"" + back + "fail\">Back</a></p>");
		if (invoice.getString("status").equals("1"))
			return page("<p>This invoice id has already been paid</p>");
		String amount = invoice.getString("currency_symbol") + invoice.getString("total") + invoice.getString("currency");
		if (!store.paid)
			return page("<h1>" + invoice.getString("global_id") + "</h1><p>" + amount + " by " + request.param("payment")
					+ "</p><p><a href=\"" + back + "fail\">Pay</a></p><p><a href=\"" + back + "cancel\">Cancel</a></p>");
		invoice.put("status", "1").put("completed_date", Store.date(0)).put("payment_type", request.param("payment"))
				.put("transaction_code", "T" + store.newId());
		JSONArray lines = invoice.getJSONArray("orderDetails");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject posting = lines.getJSONObject(i).optJSONObject("cartDetails");
			JSONObject pack = Store.find(store.packages, "id", lines.getJSONObject(i).getString("ref_id"));
			if (posting != null) {
				JSONObject ad = Store.find(store.ads, "id", posting.getString("adId"));
				ad.put("status", 1).put("expired", 0).put("expiresOn", posting.optString("expiryDate", ad.optString("expiresOn")));
			}
			for (int q = 0; posting == null && pack != null && q < lines.getJSONObject(i).getInt("quantity"); q++)
				givePackage(store, user.getString("id"), pack);
		}
		return page("<h1>" + invoice.getString("global_id") + "</h1><p>" + amount + " paid.</p><p><a href=\"" + back
				+ "success\">Back to the app</a></p>");
	}

	/** view_my_invoice {page, token}: the user's unpaid invoices (the app shows each as pending), newest first, ten a page. */
	static JSONObject myInvoices(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", false).put("message", "Please log in");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = store.invoices.length() - 1; i >= 0; i--) {
			JSONObject invoice = store.invoices.getJSONObject(i);
			if (invoice.getString("user_id").equals(user.getString("id")) && invoice.getString("status").equals("0"))
				mine.add(new JSONObject().put("invoiceId", invoice.getString("id")).put("invoiceTitle", invoice.getString("title"))
						.put("invoiceCreated", invoice.getString("created_date"))
						.put("total", invoice.getString("currency_symbol") + invoice.getString("total"))
						.put("taxAmount", invoice.getString("tax")).put("url", ""));
		}
		return new JSONObject().put("invoices", new JSONArray(Store.page(mine, request, 10)))
				.put("totalPages", Store.pages(mine.size(), 10));
	}

	/** delete_my_invoice {token, invoiceId (comma list)}: deletes those of the user's invoices. */
	static JSONObject deleteInvoices(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", "false").put("message", "Please log in").put("totalPages", 0);
		int deleted = 0;
		int left = 0;
		List<String> ids = Store.ids(request.param("invoiceId"));
		for (int i = store.invoices.length() - 1; i >= 0; i--) {
			JSONObject invoice = store.invoices.getJSONObject(i);
			if (!invoice.getString("user_id").equals(user.getString("id")))
				continue;
			if (ids.contains(invoice.getString("id"))) {
				store.invoices.remove(i);
				deleted++;
			} else {
				left++;
			}
		}
		return new JSONObject().put("status", deleted > 0 ? "true" : "false")
				.put("message", deleted > 0 ? "Deleted" : "No such invoice").put("totalPages", Store.pages(left, 10));
	}

	/**
	 * my_packages {token}: the user's packages, each with what is left of it: numberOfAds is the ads still to post,
	 * duration the days until it expires.
	 */
	static JSONObject myPackages(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return new JSONObject().put("status", false).put("message", "Please log in");
		JSONArray packages = new JSONArray();
		for (int i = 0; i < store.userPackages.length(); i++) {
			JSONObject owned = store.userPackages.getJSONObject(i);
			JSONObject pack = Store.find(store.packages, "id", owned.getString("package_id"));
			if (pack == null || !owned.getString("user_id").equals(user.getString("id")))
				continue;
			long daysLeft = Math.round((day(owned.getString("expired_date")) - day(Store.date(0))) / 86400000.0);
			packages.put(new JSONObject(pack.toString()).put("id", owned.getString("id")).put("package_id", pack.getString("id"))
					.put("user_id", owned.getString("user_id")).put("expired_date", owned.getString("expired_date"))
					.put("bought_date", owned.getString("bought_date")).put("usedPackage", owned.getString("usedPackage"))
					.put("enabled", owned.getString("enabled")).put("validPackage", daysLeft >= 0 ? "1" : "0")
					.put("numberOfAds", String.valueOf(Math.max(0, pack.getInt("numberOfAds") - owned.getInt("usedPackage"))))
					.put("duration", String.valueOf(Math.max(0, daysLeft))));
		}
		return new JSONObject().put("packages", packages);
	}

	private static void givePackage(Store store, String userId, JSONObject pack) throws Exception {
		store.userPackages.put(new JSONObject().put("id", store.newId()).put("user_id", userId).put("package_id", pack.getString("id"))
				.put("heading", pack.getString("heading")).put("price", pack.getString("price"))
				.put("numberOfAds", pack.getString("numberOfAds")).put("numberOfImages", pack.getString("numberOfImages"))
				.put("bought_date", Store.date(0)).put("expired_date", Store.date(pack.getInt("duration")))
				.put("usedPackage", "0").put("enabled", "1"));
	}

	/** price x quantity, e.g. "10.00" x "2" = "20.00" ("0.00" for a quantity that is no number). */
	private static String times(String price, String quantity) {
		try {
			return new BigDecimal(price).multiply(new BigDecimal(quantity.trim())).toPlainString();
		} catch (RuntimeException e) {
			return new BigDecimal(price).multiply(BigDecimal.ZERO).toPlainString();
		}
	}

	private static long day(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
	}

	private static String page(String body) {
		return "<html><head><title>Payment</title></head><body>" + body + "</body></html>";
	}
}
