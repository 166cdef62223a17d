// Stand-in for the app's backend (which can't be had here): the location tree, the location from a GPS address and the category tree with ad counts.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationTasks {

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("location_fetch", request -> locationFetch(store, request));
		server.register("set_location_by_gps", request -> locationByGps(store, request));
		server.register("category_fetch", request -> categoryFetch(store, request.param("catId"),
				request.param("countryId"), request.param("regionId")));
	}

	/**
	 * No countryCode: the countries (parentId "-1"); a countryCode: its top-level regions, or with a regionId other
	 * than "0" that region's children.
	 */
	static JSONObject locationFetch(Store store, Request request) throws Exception {
		String countryCode = request.param("countryCode");
		String regionId = request.param("regionId");
		JSONArray child = new JSONArray();
		for (int i = 0; i < store.locations.length(); i++) {
			JSONObject location = store.locations.getJSONObject(i);
			String parentId = location.getString("parentId");
			if (countryCode == null || countryCode.isEmpty() ? parentId.equals("-1")
					: location.getString("countryCode").equals(countryCode) && parentId.equals(
							regionId == null || regionId.isEmpty() ? "0" : regionId))
				child.put(location);
		}
		return new JSONObject().put("child", child);
	}

	/**
	 * gpsLocation is "city,subAdminArea,countryName": the country named last and its region named by the city, else by
	 * the sub-admin area, give status "1" with that country's and region's "id,name" and the top-level categories
	 * counted there; otherwise status "0".
	 */
	static JSONObject locationByGps(Store store, Request request) throws Exception {
		String[] parts = String.valueOf(request.param("gpsLocation")).split(",", -1);
		JSONObject country = parts.length == 3 ? named(store, parts[2], null) : null;
		JSONObject region = null;
		if (country != null) {
			region = named(store, parts[0], country.getString("countryCode"));
			if (region == null)
				region = named(store, parts[1], country.getString("countryCode"));
		}
		if (region == null)
			return new JSONObject().put("status", "0").put("message", "Location not found");
		String countryCode = country.getString("countryCode");
		return categoryFetch(store, "0", countryCode, region.getString("id")).put("status", "1")
				.put("country", countryCode + "," + country.getString("name"))
				.put("region", region.getString("id") + "," + region.getString("name"));
	}

	/** A country (countryCode null) or a region of that country with this name, or null. */
	private static JSONObject named(Store store, String name, String countryCode) throws Exception {
		for (int i = 0; i < store.locations.length(); i++) {
			JSONObject location = store.locations.getJSONObject(i);
			if (location.getString("name").equalsIgnoreCase(name) && (countryCode == null
					? location.getString("parentId").equals("-1")
					: !location.getString("parentId").equals("-1") && location.getString("countryCode").equals(countryCode)))
				return location;
		}
		return null;
	}

	/**
	 * The children of catId ("0": the top level), each with count.pcount: the published ads in it or below it, in
	 * the country and the region (or below it) when these are given ("0" or none: all).
	 */
	static JSONObject categoryFetch(Store store, String catId, String countryCode, String regionId) throws Exception {
		JSONArray child = new JSONArray();
		for (int i = 0; i < store.categories.length(); i++) {
			JSONObject category = store.categories.getJSONObject(i);
			if (!category.getString("parentId").equals(catId == null ? "0" : catId))
				continue;
			int count = 0;
			for (int j = 0; j < store.ads.length(); j++) {
				JSONObject ad = store.ads.getJSONObject(j);
				if (AdTasks.published(ad)
						&& AdTasks.under(store.categories, ad.getString("categoryId"), category.getString("id"))
						&& (countryCode == null || countryCode.isEmpty() || ad.getString("countryCode").equals(countryCode))
						&& AdTasks.under(store.locations, ad.getString("regionId"), regionId))
					count++;
			}
			child.put(new JSONObject(category.toString()).put("count", new JSONObject().put("pcount", count)));
		}
		return new JSONObject().put("child", child);
	}
}
