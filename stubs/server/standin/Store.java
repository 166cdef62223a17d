// Stand-in for the app's backend (which can't be had here): its data, in memory, seeded from stubs/server/seed.json.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public final JSONObject config;
	public final JSONArray users;
	public final JSONArray locations;
	public final JSONArray categories;
	public final JSONArray ads;
	public final JSONArray packages;
	public final JSONArray paymentAddons;
	public final JSONArray messages;
	public final JSONArray wishlist;
	public final JSONArray flags;
	public final JSONArray userPackages;
	public final JSONArray invoices;
	/** What the server has "mailed", one text a mail. */
	public final List<String> outbox = new ArrayList<String>();
	/** The billing stand-in answers unpaid unless a test sets this. */
	public boolean paid;
	private int lastId = 1000;

	public Store() {
		try {
			JSONObject seed = new JSONObject(readSeed());
			config = seed.getJSONObject("config");
			users = seed.getJSONArray("users");
			locations = seed.getJSONArray("locations");
			categories = seed.getJSONArray("categories");
			ads = seed.getJSONArray("ads");
			packages = seed.getJSONArray("packages");
			paymentAddons = seed.getJSONArray("paymentAddons");
			messages = seed.getJSONArray("messages");
			wishlist = seed.getJSONArray("wishlist");
			flags = seed.getJSONArray("flags");
			userPackages = seed.getJSONArray("userPackages");
			invoices = seed.getJSONArray("invoices");
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	private static String readSeed() throws Exception {
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A new id, unique in this store. */
	public synchronized String newId() {
		return String.valueOf(++lastId);
	}

	/** The first object of the array whose key holds the value, or null. */
	public static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o != null && value != null && value.equals(o.optString(key, null)))
				return o;
		}
		return null;
	}

	/** The user logged in with this token, or null (a guest sends "0"). */
	public JSONObject userByToken(String token) {
		if (token == null || token.equals("0") || token.equals(""))
			return null;
		return find(users, "token", token);
	}

	/** The country (parentId "-1") of this country code, or null. */
	public JSONObject countryOf(String countryCode) {
		for (int i = 0; i < locations.length(); i++) {
			JSONObject l = locations.optJSONObject(i);
			if (l.optString("parentId").equals("-1") && l.optString("countryCode").equals(countryCode))
				return l;
		}
		return null;
	}

	/** The ids of a comma-separated list (none for null). */
	static List<String> ids(String commaList) {
		return Arrays.asList(commaList == null ? new String[0] : commaList.split(","));
	}

	/** Removes these objects (the same instances) from the array. */
	static void remove(JSONArray array, List<JSONObject> objects) {
		for (int i = array.length() - 1; i >= 0; i--) {
			if (objects.contains(array.opt(i)))
				array.remove(i);
		}
	}

	/** The rows of the page asked for ("page", from 1), size rows a page. */
	static <T> List<T> page(List<T> rows, Request request, int size) {
		int page = Math.max(1, request.intParam("page", 1));
		return rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
	}

	/** How many pages of size rows the rows fill. */
	static int pages(int rows, int size) {
		return (rows + size - 1) / size;
	}

	/** The date (yyyy-MM-dd) so many days from today. */
	static String date(int daysFromToday) {
		return LocalDate.now().plusDays(daysFromToday).toString();
	}

	/** An answer of status and message. */
	static JSONObject answer(Object status, String message) throws Exception {
		return new JSONObject().put("status", status).put("message", message);
	}

	/** A form field as the app's parser reads it, without options. */
	static JSONObject field(String id, String title, String type, String defaultValue) throws Exception {
		return new JSONObject().put("id", id).put("title", title).put("type", type).put("defaultValue", defaultValue)
				.put("fieldOptions", new JSONArray());
	}

	/** Whether some text of the data holds this (an image path that the data names). */
	public boolean names(String text) {
		Object[] all = {config, users, locations, categories, ads, packages, messages, wishlist, userPackages, invoices};
		for (Object o : all) {
			if (holds(o, text))
				return true;
		}
		return false;
	}

	private static boolean holds(Object value, String text) {
		if (value instanceof String)
			return ((String) value).contains(text);
		if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++) {
				if (holds(a.opt(i), text))
					return true;
			}
		} else if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				if (holds(o.opt(keys.next()), text))
					return true;
			}
		}
		return false;
	}
}
