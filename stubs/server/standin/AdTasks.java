// Stand-in for the app's backend (which can't be had here): the ad listing (browse, sort, keyword and radius search) and a user's ads.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdTasks {
	/** Ads a page; small, so that the seed data spans pages. */
	static final int PAGE_SIZE = 2;

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("ad_listing", request -> adListing(store, request));
		server.register("user_ads", request -> userAds(store, request));
	}

	/**
	 * Published ads of the location (region with its sub-regions) and category (with its sub-categories; "0" all),
	 * matching q and, for a radius search, within radius of the address (a location's name or "lat,lng"; none: the
	 * device's lat/lng), each with its distance. Paged as user_ads, but the anchor comes back as "lastid".
	 */
	static JSONObject adListing(Store store, Request request) throws Exception {
		List<JSONObject> ads = new ArrayList<JSONObject>();
		boolean search = "true".equals(request.param("search"));
		String q = search && request.param("q") != null ? request.param("q").trim().toLowerCase(Locale.ROOT) : "";
		String address = search && request.param("address") != null ? request.param("address").trim() : "";
		String radius = search && request.param("radius") != null ? request.param("radius").trim() : "";
		double[] centre = null;
		if (address.length() > 0 || radius.length() > 0) {
			centre = address.length() > 0 ? geocode(store, address)
					: new double[] {Double.parseDouble(request.param("lat")), Double.parseDouble(request.param("lng"))};
			if (centre == null)
				return page(store, ads, request, "lastid");
		}
		boolean miles = unit(store).startsWith("mi");
		for (int i = 0; i < store.ads.length(); i++) {
			JSONObject ad = store.ads.getJSONObject(i);
			if (!published(ad) || !under(store.locations, ad.optString("regionId"), request.param("regionId"))
					|| !under(store.categories, ad.optString("categoryId"), request.param("catId")))
				continue;
			String countryCode = request.param("countryCode");
			if (countryCode != null && countryCode.length() > 0 && !countryCode.equals(ad.optString("countryCode")))
				continue;
			if (q.length() > 0 && !(ad.optString("title") + " " + ad.optString("description") + " " + ad.optString("tags"))
					.toLowerCase(Locale.ROOT).contains(q))
				continue;
			ad = new JSONObject(ad.toString());
			if (centre != null) {
				double d = km(centre[0], centre[1], ad.getDouble("latitude"), ad.getDouble("longitude"));
				if (miles)
					d /= 1.609344;
				if (radius.length() > 0 && d > Double.parseDouble(radius))
					continue;
				ad.put("distance", String.format(Locale.ROOT, "%.1f %s", d, unit(store)));
			}
			ads.add(ad);
		}
		return page(store, ads, request, "lastid");
	}

	/** The published ads of userId, with the user's details ("imageUrl"; showContact 0 if any of the ads hides it). */
	static JSONObject userAds(Store store, Request request) throws Exception {
		List<JSONObject> ads = new ArrayList<JSONObject>();
		String userId = request.param("userId");
		int showContact = 1;
		for (int i = 0; i < store.ads.length(); i++) {
			JSONObject ad = store.ads.getJSONObject(i);
			if (published(ad) && ad.optString("userId").equals(userId)) {
				ads.add(new JSONObject(ad.toString()));
				showContact = Math.min(showContact, ad.optInt("showContact"));
			}
		}
		JSONObject answer = page(store, ads, request, "lastId");
		JSONObject user = Store.find(store.users, "id", userId);
		if (user != null) {
			answer.put("userInfo", new JSONObject().put("id", userId).put("name", user.getString("name"))
					.put("email", user.getString("email")).put("phoneNumber", user.getString("phone"))
					.put("imageUrl", user.getString("image")).put("totalads", String.valueOf(ads.size()))
					.put("showContact", showContact));
		}
		return answer;
	}

	/**
	 * Sorts by order (created_date, price or title) and orderingtype (asc/desc), keeps the ads not newer than the
	 * anchor lastId, and answers the page asked for with the ads' owners; the anchor is the newest id of the match.
	 */
	private static JSONObject page(Store store, List<JSONObject> ads, Request request, String anchorKey) throws Exception {
		long anchor = 0;
		for (JSONObject ad : ads)
			anchor = Math.max(anchor, id(ad));
		String lastId = request.param("lastId");
		if (lastId != null && lastId.length() > 0) {
			long last = Long.parseLong(lastId);
			ads.removeIf(ad -> id(ad) > last);
		}
		sort(ads, request);
		JSONArray items = new JSONArray();
		for (JSONObject ad : Store.page(ads, request, PAGE_SIZE))
			items.put(ad.put("userInfo", owner(store, ad.optString("userId"))));
		return new JSONObject().put("posted_ad_items", items).put(anchorKey, String.valueOf(anchor))
				.put("totalPages", Store.pages(ads.size(), PAGE_SIZE)).put("totalAds", String.valueOf(ads.size()));
	}

	/** Sorts by order (created_date, price or title) and orderingtype (asc/desc); ties go by postedOn and id. */
	static void sort(List<JSONObject> ads, Request request) {
		Comparator<JSONObject> newest = Comparator.comparing((JSONObject ad) -> ad.optString("postedOn"))
				.thenComparingLong(AdTasks::id);
		String order = request.param("order");
		Comparator<JSONObject> by = "price".equals(order) ? Comparator.comparingDouble(AdTasks::price)
				: "title".equals(order) ? Comparator.comparing((JSONObject ad) -> ad.optString("title").toLowerCase(Locale.ROOT))
				: newest;
		ads.sort("asc".equals(request.param("orderingtype")) ? by.thenComparing(newest) : by.thenComparing(newest).reversed());
	}

	/** An ad's owner as the ad list carries it ("image"); an unknown owner has id "0". */
	static JSONObject owner(Store store, String userId) throws Exception {
		JSONObject user = Store.find(store.users, "id", userId);
		if (user == null)
			return new JSONObject().put("id", "0").put("name", "").put("email", "").put("phoneNumber", "0").put("image", "")
					.put("totalads", "0");
		int total = 0;
		for (int i = 0; i < store.ads.length(); i++) {
			if (published(store.ads.getJSONObject(i)) && store.ads.getJSONObject(i).optString("userId").equals(userId))
				total++;
		}
		return new JSONObject().put("id", userId).put("name", user.getString("name")).put("email", user.getString("email"))
				.put("phoneNumber", user.getString("phone")).put("image", user.getString("image"))
				.put("totalads", String.valueOf(total));
	}

	static boolean published(JSONObject ad) {
		return ad.optInt("status", 1) == 1 && ad.optInt("expired") != 1;
	}

	/** Whether node id is the node wanted or below it in the tree (parentId links); no wanted node ("", "0"): true. */
	static boolean under(JSONArray tree, String id, String wanted) {
		if (wanted == null || wanted.length() == 0 || wanted.equals("0"))
			return true;
		for (String node = id; node != null; ) {
			if (node.equals(wanted))
				return true;
			JSONObject o = Store.find(tree, "id", node);
			node = o == null ? null : o.optString("parentId", null);
		}
		return false;
	}

	/** "lat,lng", or the coordinates of the location so named (its first comma part); null if unknown. */
	private static double[] geocode(Store store, String address) {
		String[] parts = address.split(",");
		try {
			return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (RuntimeException e) {
			for (int i = 0; i < store.locations.length(); i++) {
				JSONObject location = store.locations.optJSONObject(i);
				if (location.optString("name").equalsIgnoreCase(parts[0].trim()) && location.has("latitude"))
					return new double[] {location.optDouble("latitude"), location.optDouble("longitude")};
			}
			return null;
		}
	}

	/** The radius addon's measurement_unit, "km" by default. */
	private static String unit(Store store) {
		JSONArray addons = store.config.optJSONArray("addons");
		JSONObject radius = Store.find(addons, "name", "radius");
		JSONObject params = radius == null ? null : radius.optJSONObject("params");
		return params == null ? "km" : params.optString("measurement_unit", "km");
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static long id(JSONObject ad) {
		try {
			return Long.parseLong(ad.optString("id"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The number in a formatted price ("$4,500" is 4500); none is 0. */
	private static double price(JSONObject ad) {
		String digits = ad.optString("price").replaceAll("[^0-9.]", "");
		try {
			return Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
