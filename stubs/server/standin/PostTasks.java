// Stand-in for the app's backend (which can't be had here): posting and editing an ad, and the user's own ads (My Ads).
package standin;

import static standin.Store.answer;
import static standin.Store.field;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The posting settings are the configuration's "post_settings": posting_scheme (0 free, 1 pay per post, 2 packages),
 * show_adtype, show_condition, show_extrafield, renew. The form is the core fields below plus the chosen category's
 * fields ("moreFields"); an ad keeps its category fields' values in "fieldValues" and shows them in "extraFields".
 */
public class PostTasks {
	private static final int PAGE_SIZE = 10;
	private static final int VALID_DAYS = 30;

	static void register(StandInServer server) {
		Store store = server.store;
		server.register("post_ad_form", request -> postAdForm(store, request));
		server.register("save_post_form", request -> savePostForm(store, request));
		server.register("my_ads", request -> myAds(store, request));
		server.register("close_my_ad", request -> closeMyAd(store, request));
		server.register("remove_my_ad", request -> removeMyAd(store, request));
		server.register("ad_renew", request -> adRenew(store, request));
	}

	private static JSONObject settings(Store store) {
		JSONObject settings = store.config.optJSONObject("post_settings");
		return settings != null ? settings : new JSONObject();
	}

	/** The user's own ad, or null. */
	private static JSONObject ownAd(Store store, JSONObject user, String adId) {
		JSONObject ad = Store.find(store.ads, "id", adId);
		return ad != null && user != null && ad.optString("userId").equals(user.optString("id")) ? ad : null;
	}

	private static JSONArray options(String... nameValue) throws Exception {
		JSONArray options = new JSONArray();
		for (int i = 0; i < nameValue.length; i += 2)
			options.put(new JSONObject().put("name", nameValue[i]).put("value", nameValue[i + 1]));
		return options;
	}

	/** The currencies of the price field: the name is the symbol the stored price starts with. */
	private static JSONArray currencies() throws Exception {
		return options("$", "USD", "€", "EUR");
	}

	// post_ad_form: the form for a new ad (adId "0") or for the user's own ad, with its values.
	static JSONObject postAdForm(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		String adId = request.params.getOrDefault("adId", "0");
		JSONObject ad = adId.equals("0") ? null : ownAd(store, user, adId);
		if (user == null || (!adId.equals("0") && ad == null))
			return new JSONObject().put("authorised", false);
		JSONObject settings = settings(store);
		int scheme = settings.optInt("posting_scheme", 0);
		JSONObject form = new JSONObject().put("authorised", true).put("postingScheme", scheme)
				.put("showAdtype", settings.optBoolean("show_adtype")).put("showCondition", settings.optBoolean("show_condition"))
				.put("showExtrafield", settings.optBoolean("show_extrafield"));
		if (scheme == 2 && ad == null)
			form.put("userPackages", userPackages(store, user));

		JSONObject category = ad == null ? null : Store.find(store.categories, "id", ad.optString("categoryId"));
		JSONObject region = ad == null ? null : Store.find(store.locations, "id", ad.optString("regionId"));
		JSONObject country = ad == null ? null : store.countryOf(ad.optString("countryCode"));
		JSONArray fields = new JSONArray();
		fields.put(field("category", "Category", "category", category == null ? "" : category.getString("id") + "#" + category.getString("name"))
				.put("hint", category != null && category.optInt("hasPrice") > 0 ? "1" : "0"));
		fields.put(field("country", "Country", "country", country == null ? "" : country.getString("countryCode") + "#" + country.getString("name")));
		fields.put(field("region", "Region", "region", region == null ? "" : region.getString("id") + "#" + region.getString("name")));
		fields.put(field("title", "Title", "text", ad == null ? "" : ad.getString("title")).put("isRequired", 1));
		fields.put(field("description", "Description", "textarea", ad == null ? "" : ad.getString("description")).put("isRequired", 1));
		fields.put(field("tags", "Tags", "text", ad == null ? "" : ad.getString("tags")));
		fields.put(field("website", "Website", "url", ad == null ? "" : ad.optString("website")));
		fields.put(field("email", "Contact email", "email", ad == null ? user.getString("email") : ad.optString("contactEmail", user.getString("email")))
				.put("isRequired", 1));
		fields.put(field("price", "Price", "price", ad == null ? "" : priceDefault(ad)).put("fieldOptions", currencies())
				.put("fieldParams", new JSONObject().put("widget_enable_pricetype", "1").put("widget_enable_currency_selectable", "1")));
		fields.put(field("image", "Images", "image", ad == null ? "" : imagesDefault(ad))
				.put("fieldDescription", new JSONObject().put("number_of_images_per_post", "3")));
		fields.put(field("show_contact", "Show my contact details", "radio", ad == null ? "1" : String.valueOf(ad.optInt("showContact")))
				.put("fieldOptions", options("Yes", "1", "No", "0")).put("fieldParams", new JSONObject().put("contact_access", "1")));
		fields.put(field("expiry_date", "Expires on", "date", ad == null ? "" : ad.optString("expiresOn")));
		form.put("fields", fields);

		// An edit gets its category's fields with the ad's values; a new ad gets them when a category is chosen.
		JSONArray moreFields = new JSONArray();
		if (category != null) {
			JSONArray categoryFields = category.optJSONArray("moreFields");
			JSONObject values = ad.optJSONObject("fieldValues");
			for (int i = 0; categoryFields != null && i < categoryFields.length(); i++) {
				JSONObject f = new JSONObject(categoryFields.getJSONObject(i).toString());
				String id = f.getString("id");
				if (f.getString("type").equals("adType"))
					f.put("defaultValue", valueOf(f, ad.optString("adType")));
				else if (f.getString("type").equals("condition"))
					f.put("defaultValue", valueOf(f, ad.optString("condition")));
				else if (values != null && values.has(id))
					f.put("defaultValue", values.getString(id));
				moreFields.put(f);
			}
		}
		return form.put("moreFields", moreFields);
	}

	/** The user's packages, as PostAd's package field reads them (parseUserPackagesList). */
	private static JSONArray userPackages(Store store, JSONObject user) throws Exception {
		JSONArray packages = new JSONArray();
		for (int i = 0; i < store.userPackages.length(); i++) {
			JSONObject p = store.userPackages.getJSONObject(i);
			if (!p.optString("user_id").equals(user.getString("id"))
					|| p.optInt("usedPackage") >= p.optInt("numberOfAds"))
				continue;
			packages.put(new JSONObject().put("id", p.getString("id")).put("heading", p.optString("heading"))
					.put("price", p.optString("price")).put("numberOfImages", p.optString("numberOfImages", "1"))
					.put("boughtDate", p.optString("bought_date")).put("expiryDate", p.optString("expired_date"))
					.put("numberOfTotalAds", p.optString("numberOfAds")).put("usedPackage", p.optString("usedPackage", "0")));
		}
		return packages;
	}

	/** The option value whose name is this text (a stored ad keeps option names), else "". */
	private static String valueOf(JSONObject field, String name) throws Exception {
		JSONArray options = field.getJSONArray("fieldOptions");
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).getString("name").equals(name))
				return options.getJSONObject(i).getString("value");
		}
		return "";
	}

	/** The price widget's value, read back from the stored price text ("$4,500", "Free" or ""). */
	private static String priceDefault(JSONObject ad) throws Exception {
		String price = ad.optString("price");
		if (price.isEmpty())
			return "";
		if (price.equals("Free"))
			return new JSONObject().put("pricetype", "free").toString();
		JSONObject value = new JSONObject().put("pricetype", "priceable").put("price", price.replaceAll("[^0-9.]", ""));
		JSONArray currencies = currencies();
		for (int i = 0; i < currencies.length(); i++) {
			if (price.startsWith(currencies.getJSONObject(i).getString("name")))
				value.put("currency", currencies.getJSONObject(i).getString("value"));
		}
		return value.toString();
	}

	private static String imagesDefault(JSONObject ad) throws Exception {
		JSONArray images = ad.getJSONArray("images");
		if (images.length() == 0)
			return "";
		JSONArray value = new JSONArray();
		for (int i = 0; i < images.length(); i++) {
			String img = images.getJSONObject(i).getString("img");
			value.put(new JSONObject().put("originalimage", img).put("cacheimage", img));
		}
		return value.toString();
	}

	// save_post_form: stores a new ad or the edit of the user's own ad.
	static JSONObject savePostForm(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		String id = request.params.getOrDefault("id", "0");
		boolean isNew = id.equals("0");
		JSONObject ad = isNew ? new JSONObject() : ownAd(store, user, id);
		if (user == null || ad == null)
			return answer(0, "You may not post or edit this ad");
		String title = request.params.getOrDefault("title", "").trim();
		String description = request.params.getOrDefault("description", "").trim();
		JSONObject category = Store.find(store.categories, "id", request.param("listbingo_category_id"));
		JSONObject region = Store.find(store.locations, "id", request.param("listbingo_region_id"));
		if (category == null || !category.optBoolean("isLastChild"))
			return answer(0, "Choose a category");
		if (region == null || !region.optString("countryCode").equals(request.param("listbingo_country_code")))
			return answer(0, "Choose a location");
		String expiry = request.params.getOrDefault("expiry_date", "");
		String price = "";
		if (category.optInt("hasPrice") > 0 && request.param("price") != null) {
			if ("free".equals(request.param("pricetype"))) {
				price = "Free";
			} else {
				String symbol = "";
				JSONArray currencies = currencies();
				for (int i = 0; i < currencies.length(); i++) {
					if (currencies.getJSONObject(i).getString("value").equals(request.param("currencyType")))
						symbol = currencies.getJSONObject(i).getString("name");
				}
				price = symbol + new DecimalFormat("#,##0.##").format(Double.parseDouble(request.param("price")));
			}
		}
		int scheme = settings(store).optInt("posting_scheme", 0);
		JSONObject userPackage = null;
		if (scheme == 2 && isNew) {
			JSONArray packages = userPackages(store, user);
			for (int i = 0; i < packages.length(); i++) {
				if (packages.getJSONObject(i).getString("id").equals(request.param("selected_package_id")))
					userPackage = Store.find(store.userPackages, "id", request.param("selected_package_id"));
			}
			if (userPackage == null)
				return answer(0, "Choose one of your packages");
		}

		if (isNew) {
			id = store.newId();
			ad.put("id", id).put("userId", user.getString("id")).put("postedOn", Store.date(0))
					.put("adlink", "index.php?option=com_listbingo&view=ad&id=" + id).put("totalViews", "0")
					.put("zipCode", "").put("metaDesc", "").put("images", new JSONArray()).put("expired", 0)
					.put("status", scheme == 1 ? 0 : 1);
		}
		JSONObject parent = Store.find(store.locations, "id", region.optString("parentId"));
		ad.put("title", title).put("description", description).put("tags", request.params.getOrDefault("tags", ""))
				.put("website", request.params.getOrDefault("website", "")).put("contactEmail", request.params.getOrDefault("email", ""))
				.put("categoryId", category.getString("id")).put("countryCode", region.getString("countryCode"))
				.put("regionId", region.getString("id"))
				.put("location", region.getString("name") + (parent != null ? ", " + parent.getString("name") : ""))
				.put("latitude", region.optString("latitude", "0")).put("longitude", region.optString("longitude", "0"))
				.put("price", price).put("showContact", "0".equals(request.param("show_contact")) ? 0 : 1)
				.put("expiresOn", expiry.isEmpty() ? ad.optString("expiresOn", Store.date(VALID_DAYS)) : expiry);
		categoryFields(category, request, ad);
		images(store, request, ad);
		if (isNew)
			store.ads.put(ad);
		if (userPackage != null)
			userPackage.put("usedPackage", String.valueOf(userPackage.optInt("usedPackage") + 1));
		if (scheme == 1 && isNew)
			return answer(2, "Your ad will be published after payment").put("cartDetails",
					new JSONObject().put("adId", id).put("task", "save_post_form").toString());
		return answer(1, isNew ? "Your ad has been posted" : "Your ad has been saved");
	}

	/** The chosen category's fields: raw values in "fieldValues", their option names in "extraFields", adType and condition. */
	private static void categoryFields(JSONObject category, Request request, JSONObject ad) throws Exception {
		JSONArray fields = category.optJSONArray("moreFields");
		JSONObject values = new JSONObject();
		JSONArray extra = new JSONArray();
		ad.put("adType", "").put("condition", "");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String fieldId = f.getString("id");
			List<String> raw = new ArrayList<String>();
			if (request.param(fieldId) != null)
				raw.add(request.param(fieldId));
			for (int j = 0; request.param(fieldId + "[" + j + "]") != null; j++)
				raw.add(request.param(fieldId + "[" + j + "]"));
			List<String> shown = new ArrayList<String>();
			for (String value : raw) {
				String name = value;
				JSONArray options = f.getJSONArray("fieldOptions");
				for (int k = 0; k < options.length(); k++) {
					if (options.getJSONObject(k).getString("value").equals(value))
						name = options.getJSONObject(k).getString("name");
				}
				if (!value.isEmpty() && !(options.length() > 0 && value.equals("0")))
					shown.add(name);
			}
			if (f.getString("type").equals("adType") || f.getString("type").equals("condition")) {
				ad.put(f.getString("type"), String.join(", ", shown));
			} else if (!shown.isEmpty()) {
				values.put(fieldId, String.join(",", raw));
				extra.put(new JSONObject().put("name", f.getString("title")).put("value", String.join(", ", shown)));
			}
		}
		ad.put("fieldValues", values).put("extraFields", extra);
	}

	/** Drops the images named in deletedImages, adds the uploads image[0], image[1]… and puts the primary image first. */
	private static void images(Store store, Request request, JSONObject ad) throws Exception {
		JSONArray images = ad.getJSONArray("images");
		List<String> deleted = Store.ids(request.param("deletedImages"));
		JSONArray kept = new JSONArray();
		for (int i = 0; i < images.length(); i++) {
			if (!deleted.contains(images.getJSONObject(i).getString("img")) && !"delete".equals(request.param("imageStatus")))
				kept.put(images.getJSONObject(i));
		}
		String primary = request.params.getOrDefault("primaryImage", "image[0]");
		JSONObject first = null;
		for (int j = 0; request.files.containsKey("image[" + j + "]"); j++) {
			JSONObject image = new JSONObject().put("title", ad.getString("title"))
					.put("img", "images/ads/" + ad.getString("id") + "/" + store.newId() + ".png");
			kept.put(image);
			if (primary.equals("image[" + j + "]"))
				first = image;
		}
		JSONArray ordered = new JSONArray();
		for (int i = 0; i < kept.length(); i++) {
			if (kept.getJSONObject(i).getString("img").equals(primary))
				first = kept.getJSONObject(i);
		}
		if (first != null)
			ordered.put(first);
		for (int i = 0; i < kept.length(); i++) {
			if (kept.getJSONObject(i) != first)
				ordered.put(kept.getJSONObject(i));
		}
		ad.put("images", ordered).put("primaryImage", ordered.length() > 0 ? ordered.getJSONObject(0).getString("img") : "");
	}

	// my_ads: the user's ads of one status, sorted, a page at a time; lastId (the newest id of page 1) keeps later
	// pages from shifting when ads are posted meanwhile.
	static JSONObject myAds(Store store, Request request) throws Exception {
		JSONObject user = store.userByToken(request.param("token"));
		if (user == null)
			return answer(0, "Please log in");
		int status = request.intParam("status", 1);
		String lastId = request.param("lastId");
		List<JSONObject> ads = new ArrayList<JSONObject>();
		int newest = 0;
		for (int i = 0; i < store.ads.length(); i++) {
			JSONObject ad = store.ads.getJSONObject(i);
			int id = Integer.parseInt(ad.getString("id"));
			if (!ad.optString("userId").equals(user.getString("id")) || ad.optInt("status") != status
					|| (lastId != null && id > Integer.parseInt(lastId)))
				continue;
			ads.add(ad);
			newest = Math.max(newest, id);
		}
		AdTasks.sort(ads, request);
		JSONArray items = new JSONArray();
		for (JSONObject ad : Store.page(ads, request, PAGE_SIZE))
			items.put(new JSONObject(ad.toString()).put("authorisedEdit", true).put("authorisedDelete", true)
					.put("userInfo", AdTasks.owner(store, user.getString("id")).put("totalads", String.valueOf(ads.size()))));
		return new JSONObject().put("posted_ad_items", items).put("lastId", lastId != null ? lastId : String.valueOf(newest))
				.put("totalPages", Store.pages(ads.size(), PAGE_SIZE)).put("renew", settings(store).optInt("renew"));
	}

	// close_my_ad: the ad gets status 3 (closed).
	static JSONObject closeMyAd(Store store, Request request) throws Exception {
		JSONObject ad = ownAd(store, store.userByToken(request.param("token")), request.param("adId"));
		if (ad == null)
			return answer(0, "No such ad of yours");
		ad.put("status", 3);
		return answer(1, "Your ad has been closed");
	}

	// remove_my_ad: the ad is gone.
	static JSONObject removeMyAd(Store store, Request request) throws Exception {
		JSONObject ad = ownAd(store, store.userByToken(request.param("token")), request.param("adId"));
		if (ad == null)
			return answer(0, "No such ad of yours");
		Store.remove(store.ads, Arrays.asList(ad));
		return answer(1, "Your ad has been deleted");
	}

	// ad_renew: an expired ad runs again until expiryDate; under pay per post only after payment.
	static JSONObject adRenew(Store store, Request request) throws Exception {
		JSONObject ad = ownAd(store, store.userByToken(request.param("token")), request.param("adId"));
		String date = request.params.getOrDefault("expiryDate", "");
		if (ad == null || ad.optInt("expired") != 1)
			return answer(0, "No such expired ad of yours");
		if (settings(store).optInt("posting_scheme", 0) == 1)
			return answer(2, "Your ad will be renewed after payment").put("cartDetails",
					new JSONObject().put("adId", ad.getString("id")).put("task", "ad_renew").put("expiryDate", date).toString());
		ad.put("expired", 0).put("status", 1).put("expiresOn", date);
		return answer(1, "Your ad has been renewed");
	}
}
