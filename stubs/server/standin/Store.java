// Stand-in for the app's backend (which can't be had here): its data, in memory, seeded from stubs/server/seed.json.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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
	public final JSONArray cart;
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
			cart = seed.getJSONArray("cart");
			userPackages = seed.getJSONArray("userPackages");
			invoices = seed.getJSONArray("invoices");
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	private static String readSeed() throws Exception {
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		if (in == null)
			return new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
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
