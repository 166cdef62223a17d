/*
 * Turns server JSON, either raw text or already parsed org.json objects, into the app's model
 * objects: configuration, category and location trees, ads with their form fields, messages,
 * packages, badges, cart lines and invoices. Each public method reads one payload shape and
 * returns a newly built object or list, and the class keeps no state between calls.
 * parseConfigJson is the widest entry point. It hands its parts to getProcessedAddon,
 * parseUserNotification and getCategoryChildren, and getCategoryChildren in turn calls
 * parseFormFields and parseExtraFields for leaf categories. Required keys are read with getString,
 * getJSONArray or getJSONObject, so a missing one throws JSONException and the method returns
 * nothing. Optional keys are guarded with has or read through opt methods.
 */
package com.solvidor.parser;

import android.text.Html;

import com.solvidor.utils.AdItem;
import com.solvidor.utils.Addon;
import com.solvidor.utils.BadgeInfo;
import com.solvidor.utils.CartItem;
import com.solvidor.utils.Category;
import com.solvidor.utils.Configuration;
import com.solvidor.utils.Features;
import com.solvidor.utils.Field;
import com.solvidor.utils.FieldOption;
import com.solvidor.utils.ImageInfo;
import com.solvidor.utils.InvoiceDetail;
import com.solvidor.utils.InvoiceItem;
import com.solvidor.utils.Item;
import com.solvidor.utils.MessageItem;
import com.solvidor.utils.OrderDetail;
import com.solvidor.utils.PackageItem;
import com.solvidor.utils.PaymentOption;
import com.solvidor.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, and every method is static and works only on the objects passed to it.
 */
public class LbJsonParser {

	/**
	 * Parses the full configuration payload in a fixed order: addons, optional notifications,
	 * general settings, request URLs and categories, then the optional default location, default
	 * country and appSettings. If addons, general_settings, request_urls or categories is missing,
	 * a JSONException is thrown before config is returned, so a caller never receives a
	 * half-filled Configuration.
	 */
	public static Configuration parseConfigJson(String data) throws JSONException {
		Configuration config = new Configuration();
		JSONObject mainObject = new JSONObject(data);
		JSONArray jsonArray = null;
		JSONObject jsonObject;

		// Each addon entry is built by getProcessedAddon and appended in array order; an empty
		// addons array adds nothing but is still required to exist.
		jsonArray = mainObject.getJSONArray("addons");
		int arrLength = jsonArray.length();

		for (int i = 0; i < arrLength; i++) {
			Addon addOnObj;
			jsonObject = jsonArray.getJSONObject(i);
			addOnObj = getProcessedAddon(jsonObject);
			config.addonArrayList.add(addOnObj);
		}
		// Notifications are optional. An absent key or an empty array leaves notificationInfoList
		// unassigned by this method.
		if (mainObject.has("user_notifications")) {
			jsonArray = mainObject.getJSONArray("user_notifications");
			if (jsonArray.length() > 0)
				config.notificationInfoList = parseUserNotification(jsonArray);
		}

		jsonObject = mainObject.getJSONObject("general_settings");
		// Copies each general setting into settingsValueHolder under its own JSON key. A later put
		// with the same key replaces the value, which is how show_count from appSettings below
		// takes precedence.
		for (Iterator<?> iter = jsonObject.keys(); iter.hasNext(); ) {
			String key = iter.next().toString();
			config.settingsValueHolder.put(key, jsonObject.getString(key));
		}

		jsonObject = mainObject.getJSONObject("request_urls");
		// Request URLs are copied the same way into requestUrls, keyed by their JSON names.
		for (Iterator<?> iter = jsonObject.keys(); iter.hasNext(); ) {
			String key = iter.next().toString();
			config.requestUrls.put(key, jsonObject.getString(key));
		}

		// The required categories array becomes Category objects through getCategoryChildren,
		// which also parses form fields for entries flagged isLastChild.
		config.categoryArrayList = getCategoryChildren(mainObject.getJSONArray("categories"));
		config.imageLocation = "";

		// The value is expected as "id,name". For example, "12,Main" gives id "12" and name
		// "Main", and "12," an empty name. Any parts after the second comma are ignored, and a
		// value without a comma leaves both fields untouched.
		if (mainObject.has("default_location")) {
			String defaultLocationInfo = mainObject.getString("default_location");
			if (defaultLocationInfo.contains(",")) {
				String[] defaultLocationInfos = defaultLocationInfo.split(",", -1);
				config.defaultLocId = defaultLocationInfos[0];
				config.defaultLocName = defaultLocationInfos[1];
			}
		}

		// The same "id,name" split as the default location: "44,Spain" gives defaultCountryId "44"
		// and defaultCountryName "Spain".
		if (mainObject.has("default_country")) {
			String defaultCountryInfo = mainObject.getString("default_country");
			if (defaultCountryInfo.contains(",")) {
				String[] defaultCountryInfos = defaultCountryInfo.split(",", -1);
				config.defaultCountryId = defaultCountryInfos[0];
				config.defaultCountryName = defaultCountryInfos[1];
			}
		}

		// show_count from appSettings is written after general_settings was copied, so it
		// overrides any show_count given there; other appSettings keys are not read.
		if (mainObject.has("appSettings")) {
			JSONObject appsettingsObj = mainObject.getJSONObject("appSettings");
			if (appsettingsObj.has("show_count"))
				config.settingsValueHolder.put("show_count", appsettingsObj.getString("show_count"));
		}
		return config;
	}


	/**
	 * Builds one Addon from an addons entry. id, name and published are required and throw
	 * JSONException when absent. A published value of "0" becomes "false", and any other value,
	 * such as "1" or "2", becomes "true".
	 */
	public static Addon getProcessedAddon(JSONObject jsonObject) throws JSONException {
		Addon addon = new Addon();
		addon.id = jsonObject.getString("listbingo_addon_id");
		addon.addonName = jsonObject.getString("name");
		String enableState = jsonObject.getString("published");
		addon.enableState = enableState.equals("0") ? "false" : "true";
		// Only the pms, flag and radius addons get their params copied, each value into a new
		// HashMap under its key. For other addons params stays as constructed, even when the JSON
		// carries a params object.
		if ((addon.addonName.equals("pms") || addon.addonName.equals("flag") || addon.addonName.equals("radius"))) {
			if (jsonObject.has("params")) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				JSONObject paramsObj = jsonObject.getJSONObject("params");
				for (Iterator<?> iter = paramsObj.keys(); iter.hasNext(); ) {
					String key = (String) iter.next();
					params.put(key, paramsObj.getString(key));
				}
				addon.params = params;
			}
		}
		return addon;
	}

	/**
	 * Maps each notification entry's title and value into an Item, keeping array order. Both keys
	 * are required in every entry, so one incomplete entry makes the whole configuration parse
	 * throw.
	 */
	@SuppressWarnings("unused")
	private static ArrayList<Item> parseUserNotification(JSONArray array) throws JSONException {
		ArrayList<Item> list = new ArrayList<Item>();
		JSONObject obj;
		Item item;
		for (int i = 0; i < array.length(); i++) {
			obj = array.getJSONObject(i);
			item = new Item();
			item.title = obj.getString("title");
			item.value = obj.getString("value");
			list.add(item);
		}
		return list;
	}

	/**
	 * Turns an array of category or location objects into Category entries in array order. Every
	 * key is optional, so an empty object still yields a Category holding only its default values.
	 * Type mismatches, such as a non-boolean hasNext, still throw.
	 */
	public static ArrayList<Category> getCategoryChildren(JSONArray jsonArray) throws JSONException {
		ArrayList<Category> categoryArrayList = new ArrayList<Category>();
		JSONObject childObj;
		int arrLength = jsonArray.length();
		for (int i = 0; i < arrLength; i++) {
			Category category = new Category();
			childObj = jsonArray.getJSONObject(i);

			// When both keys exist, id wins because it is read second:
			// {"listbingo_category_id":"5","id":"9"} gives id "9".
			if (childObj.has("listbingo_category_id")) {
				category.id = childObj.getString("listbingo_category_id");
			}
			if (childObj.has("id")) {
				category.id = childObj.getString("id");
			}
			if (childObj.has("name")) {
				category.name = childObj.getString("name");
			}
			if (childObj.has("image")) {
				category.categoryImageName = childObj.getString("image");
			}
			if (childObj.has("count")) {
				// The item count sits inside a nested object, so {"count":{"pcount":14}} gives
				// totalItems 14; a count object without pcount throws.
				category.totalItems = childObj.getJSONObject("count").getInt("pcount");
			}
			if (childObj.has("hasNext")) {
				category.hasNext = childObj.getBoolean("hasNext");
			}
			if (childObj.has("hasPrice")) {
				// hasPrice arrives as a number. Any value above zero, such as 1 or 3, means true,
				// and 0 or a negative value means false.
				category.hasPrice = childObj.getInt("hasPrice") > 0;
			}
			if (childObj.has("countryCode")) {
				category.countryCode = childObj.getString("countryCode");
			}
			if (childObj.has("isLastChild")) {
				category.isLastChild = childObj.getBoolean("isLastChild");
			}
			if (childObj.has("parentId")) {
				category.parentId = childObj.getString("parentId");
			}
			if (childObj.has("access")) {
				category.accessLevel = childObj.getInt("access");
			}

			// Form fields are parsed only for entries flagged isLastChild. Other categories get no
			// field maps from this method.
			if (category.isLastChild) {
				if (childObj.has("fields")) {
					ArrayList<Field> extraFieldsList = parseFormFields(childObj);
					if (extraFieldsList.size() > 0) {
						category.extraFieldsMap.put("More Fields", extraFieldsList);
					}
				}
				// parseExtraFields groups fields by each extraFields group's text and adds a "More
				// Fields" group built from moreFields or fields. Note that it can rewrite childObj
				// in place.
				category.extraFieldsMap = parseExtraFields(childObj);
			}
			categoryArrayList.add(category);
		}
		return categoryArrayList;
	}

	/**
	 * Builds a map from group title to that group's parsed fields. Every entry under extraFields
	 * is a group whose text becomes the map key. Groups without fields, or whose fields array
	 * yields nothing, are left out, and two groups with the same text keep only the later one. A
	 * top-level moreFields or fields array then adds a "More Fields" group, which replaces any
	 * extraFields group that was titled "More Fields".
	 */
	@SuppressWarnings("unused")
	public static HashMap<String, ArrayList<Field>> parseExtraFields(JSONObject object) throws JSONException {
		HashMap<String, ArrayList<Field>> extraFieldsMap = new HashMap<String, ArrayList<Field>>();
		if (object.has("extraFields")) {
			ArrayList<Field> extraFieldsList;
			JSONObject extraFieldsObj = object.getJSONObject("extraFields");
			for (Iterator<?> fieldsGroup = extraFieldsObj.keys(); fieldsGroup.hasNext(); ) {
				String key = (String) fieldsGroup.next();
				JSONObject extraFieldGroupObj = extraFieldsObj.getJSONObject(key);
				if (extraFieldGroupObj.has("fields")) {
					extraFieldsList = parseFormFields(extraFieldGroupObj);
					if (extraFieldsList.size() > 0) {
						// text is read only once a group has at least one field, so an empty group
						// that lacks text does not throw.
						String groupName = extraFieldGroupObj.getString("text");
						extraFieldsMap.put(groupName, extraFieldsList);
					}
				}
			}
		}

		// moreFields takes priority over fields. parseFormFields reads only the fields key, so
		// moreFields is first moved under that key. This changes the caller's JSONObject in place:
		// afterwards it holds the former moreFields array under fields and no longer has a
		// moreFields key.
		if (object.has("moreFields")) {
			ArrayList<Field> extraFieldsList;
			object.remove("fields");
			object.put("fields", object.get("moreFields"));
			object.remove("moreFields");
			extraFieldsList = parseFormFields(object);
			if (extraFieldsList.size() > 0) {
				extraFieldsMap.put("More Fields", extraFieldsList);
			}
		} else if (object.has("fields")) {
			ArrayList<Field> extraFieldsList;
			extraFieldsList = parseFormFields(object);
			if (extraFieldsList.size() > 0) {
				extraFieldsMap.put("More Fields", extraFieldsList);
			}
		}
		return extraFieldsMap;
	}

	/**
	 * This method parse child location info from input json string.
	 *
	 * @param data
	 * @return locationArrayList
	 * @throws JSONException
	 */
	public static ArrayList<Category> parseLocationChildren(String data) throws JSONException {
		ArrayList<Category> locationArrayList = null;
		// Locations share the Category model. The payload's child array goes through the same
		// getCategoryChildren as categories, and a missing child key throws JSONException.
		JSONObject locationObject = new JSONObject(data);
		JSONArray jsonArray = locationObject.getJSONArray("child");
		locationArrayList = getCategoryChildren(jsonArray);
		return locationArrayList;
	}

	/**
	 * This method parse child Category info from input json string.
	 *
	 * @param data
	 * @return categoryArrayList
	 * @throws JSONException
	 */
	public static ArrayList<Category> parseCategoryChildren(String data) throws JSONException {
		ArrayList<Category> categoryArrayList = null;
		// Works the same way as parseLocationChildren: both read the payload's child array and
		// return a new list, empty when the array is empty.
		JSONObject categoryObject = new JSONObject(data);
		JSONArray jsonArray = categoryObject.getJSONArray("child");
		categoryArrayList = getCategoryChildren(jsonArray);
		return categoryArrayList;
	}

	/**
	 * This method parse the Ad Items from input json object and returns the Ad Item list.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<AdItem> parseAdItemsList(JSONObject descriptionJsonObj) throws JSONException {
		// Builds one AdItem per posted_ad_items entry, in order. Each entry must carry id, tags,
		// title, description, categoryId, price, postedOn, latitude, longitude, location, adlink,
		// totalViews, primaryImage and images. The other keys are read only when present, so their
		// fields otherwise keep their defaults.
		ArrayList<AdItem> adItemsList = new ArrayList<AdItem>();
		JSONObject userInfoObj, adItemObj, adsImageInfo;
		JSONArray adsImageArray;

		JSONArray adItemsArray = descriptionJsonObj.getJSONArray("posted_ad_items");

		for (int i = 0; i < adItemsArray.length(); i++) {
			adItemObj = adItemsArray.getJSONObject(i);
			AdItem adItem = new AdItem();
			adItem.id = adItemObj.getString("id");
			adItem.tags = adItemObj.getString("tags");
			if (adItemObj.has("zipCode")) {
				adItem.zipCode = adItemObj.getString("zipCode");
			}
			if (adItemObj.has("metaDesc")) {
				adItem.metaDes = adItemObj.getString("metaDesc");
			}
			adItem.title = adItemObj.getString("title");
			String description = adItemObj.getString("description");
			if (description.length() > 0) {
				// The first fromHtml decodes entities and the second strips the tags they formed.
				// For example, "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>" and then "Hi". An empty
				// description leaves listDescription at its default, while description keeps the
				// raw text.
				adItem.listDescription = Html.fromHtml(Html.fromHtml(description.trim()).toString()).toString();
			}
			adItem.description = adItemObj.getString("description");
			// distance is optional and falls back to an empty string instead of throwing.
			adItem.distance = adItemObj.optString("distance", "");
			adItem.categoryId = adItemObj.getString("categoryId");
			adItem.price = adItemObj.getString("price");
			adItem.adPostedDate = adItemObj.getString("postedOn");
			adItem.latitude = adItemObj.getString("latitude");
			adItem.longitude = adItemObj.getString("longitude");
			adItem.location = adItemObj.getString("location");
			adItem.adLink = adItemObj.getString("adlink");
			// expiresOn is preferred. expiryDate is read only when expiresOn is absent, so an
			// entry with both keeps expiresOn.
			if (adItemObj.has("expiresOn")) {
				adItem.expiryDate = adItemObj.getString("expiresOn");
			} else if (adItemObj.has("expiryDate")) {
				adItem.expiryDate = adItemObj.getString("expiryDate");
			}
			if (adItemObj.has("expired")) {
				adItem.expired = adItemObj.getInt("expired");
			}
			adItem.totalAdViews = adItemObj.getString("totalViews");
			adItem.primaryImage = adItemObj.getString("primaryImage");
			if (adItemObj.has("adType")) {
				adItem.adType = adItemObj.getString("adType");
			}
			if (adItemObj.has("condition")) {
				adItem.condition = adItemObj.getString("condition");
			}
			if (adItemObj.has("status")) {
				adItem.adStatus = adItemObj.getInt("status");
			}
			if (adItemObj.has("authorisedEdit")) {
				// optBoolean falls back to false when the value cannot be read as a boolean, so a
				// malformed flag turns the action off.
				adItem.authorisedEdit = adItemObj.optBoolean("authorisedEdit", false);
			}
			if (adItemObj.has("authorisedDelete")) {
				adItem.authorisedDelete = adItemObj.optBoolean("authorisedDelete", false);
			}
			if (adItemObj.has("showContact")) {
				// Only the number 1 turns showContact on. optInt yields 0 for a value it cannot
				// read as a number, so a value of 2 or "yes" leaves it off.
				adItem.showContact = (adItemObj.optInt("showContact") == 1);
			}
			// A per-ad userInfo object reads the avatar from its image key, and all six keys in it
			// are required.
			if (adItemObj.has("userInfo")) {
				userInfoObj = adItemObj.getJSONObject("userInfo");
				UserInfo userInfo = new UserInfo();
				userInfo.id = userInfoObj.getString("id");
				userInfo.name = userInfoObj.getString("name");
				userInfo.email = userInfoObj.getString("email");
				userInfo.phNo = userInfoObj.getString("phoneNumber");
				userInfo.imageUrl = userInfoObj.getString("image");
				userInfo.totalAdsPosted = userInfoObj.getString("totalads");
				adItem.userInfo = userInfo;
			}
			// A top-level userInfo replaces any per-ad owner on every ad in the list. It reads the
			// avatar from imageUrl instead of image and sets isFromUserAds. A new UserInfo is
			// built for each ad, so ads do not share one object.
			if (descriptionJsonObj.has("userInfo")) {
				userInfoObj = descriptionJsonObj.getJSONObject("userInfo");
				UserInfo userInfo = new UserInfo();
				userInfo.id = userInfoObj.getString("id");
				userInfo.name = userInfoObj.getString("name");
				userInfo.email = userInfoObj.getString("email");
				userInfo.phNo = userInfoObj.getString("phoneNumber");
				userInfo.imageUrl = userInfoObj.getString("imageUrl");
				userInfo.totalAdsPosted = userInfoObj.getString("totalads");
				userInfo.isFromUserAds = true;
				if (userInfoObj.has("showContact")) {
					userInfo.showContact = (userInfoObj.optInt("showContact") == 1);
				}
				adItem.userInfo = userInfo;
			}

			// images is required even when it is empty. Each entry needs title and img, and the
			// image order is kept.
			adsImageArray = adItemObj.getJSONArray("images");
			ArrayList<ImageInfo> adImagesInfoList = new ArrayList<ImageInfo>();
			for (int j = 0; j < adsImageArray.length(); j++) {
				adsImageInfo = adsImageArray.getJSONObject(j);
				ImageInfo imageInfo = new ImageInfo(adsImageInfo.getString("title"), adsImageInfo.getString("img"));
				adImagesInfoList.add(imageInfo);
			}
			adItem.imagesInfoList = adImagesInfoList;

			// Extra field values are trimmed and decoded in the same two passes as the
			// description. A value that is empty after trimming, such as "  ", is dropped, so
			// extraFieldsList holds only fields that have text.
			if (adItemObj.has("extraFields")) {
				JSONArray extraFieldsArray = adItemObj.getJSONArray("extraFields");
				for (int j = 0; j < extraFieldsArray.length(); j++) {
					FieldOption extraField = new FieldOption();
					JSONObject extraFieldObject = extraFieldsArray.getJSONObject(j);
					extraField.name = extraFieldObject.getString("name");
					extraField.value = extraFieldObject.getString("value").trim();
					if (extraField.value.length() > 0) {
						extraField.value = Html.fromHtml(Html.fromHtml(extraField.value.trim()).toString()).toString();
						adItem.extraFieldsList.add(extraField);
					}
				}
			}
			adItemsList.add(adItem);
		}
		return adItemsList;
	}

	/**
	 * Reads the required fields array of the given object into Field entries, in order. Each entry
	 * needs id, title, type, defaultValue and a fieldOptions array, which may be empty.
	 * displayInfo, hint and access are optional.
	 */
	@SuppressWarnings("unused")
	public static ArrayList<Field> parseFormFields(JSONObject object) throws JSONException {
		ArrayList<Field> fieldsArrayList = new ArrayList<Field>();
		JSONArray fieldsJsonArray = object.getJSONArray("fields");
		for (int i = 0; i < fieldsJsonArray.length(); i++) {
			JSONObject fieldJsonObject = fieldsJsonArray.getJSONObject(i);
			Field field = new Field();
			field.fieldId = fieldJsonObject.getString("id");
			if (fieldJsonObject.has("displayInfo")) {
				field.displayInfo = fieldJsonObject.getInt("displayInfo");
			}
			field.title = fieldJsonObject.getString("title");
			// optInt gives 0 when isRequired is absent or not numeric, so only a positive value
			// such as 1 marks the field required.
			field.isRequired = fieldJsonObject.optInt("isRequired") > 0;
			if (fieldJsonObject.has("hint")) {
				field.hint = fieldJsonObject.getString("hint");
			}
			if (fieldJsonObject.has("access")) {
				field.access = fieldJsonObject.getInt("access");
			}
			field.type = fieldJsonObject.getString("type");
			field.defaultValue = fieldJsonObject.getString("defaultValue");
			// Option names and values are trimmed, so " Red " is stored as "Red". An option's
			// access is read only when present, and option order follows the array.
			if (fieldJsonObject.getJSONArray("fieldOptions").length() > 0) {
				JSONObject field_optionObj;
				JSONArray fieldOptionArray = fieldJsonObject.getJSONArray("fieldOptions");
				int arrayLength = fieldOptionArray.length();
				for (int j = 0; j < arrayLength; j++) {
					field_optionObj = fieldOptionArray.getJSONObject(j);
					FieldOption fieldOption = new FieldOption();
					fieldOption.name = field_optionObj.getString("name").trim();
					fieldOption.value = field_optionObj.getString("value").trim();
					if (field_optionObj.has("access")) {
						fieldOption.access = field_optionObj.getInt("access");
					}
					field.fieldOptions.add(fieldOption);
				}
			}
			// fieldParams is copied only when its value is a JSON object. An array, a string or a
			// JSON null is skipped rather than throwing. Values are read with getString and stored
			// under their original keys.
			if (fieldJsonObject.has("fieldParams") && fieldJsonObject.get("fieldParams") instanceof JSONObject) {
				JSONObject fieldParamsObj = fieldJsonObject.getJSONObject("fieldParams");
				if (fieldParamsObj != null) {
					for (Iterator<?> itr = fieldParamsObj.keys(); itr.hasNext(); ) {
						String key = (String) itr.next();
						String value = fieldParamsObj.getString(key);
						field.fieldParams.put(key, value);
					}
				}
			}
			// fieldDescription follows the same rule: it is copied key by key only when it is a
			// JSON object.
			if (fieldJsonObject.has("fieldDescription") && fieldJsonObject.get("fieldDescription") instanceof JSONObject) {
				JSONObject fieldDescriptionObj = fieldJsonObject.getJSONObject("fieldDescription");
				for (Iterator<?> itr = fieldDescriptionObj.keys(); itr.hasNext(); ) {
					String key = (String) itr.next();
					String value = fieldDescriptionObj.getString(key);
					field.fieldDescription.put(key, value);
				}
			}
			fieldsArrayList.add(field);
		}
		return fieldsArrayList;
	}

	/**
	 * This method parse the message items list from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<MessageItem> parseMessageItemList(JSONObject descriptionJsonObj) throws JSONException {
		// Every message_info entry must carry id, message, received, title, from and status. Each
		// is kept as a string, and array order is preserved.
		ArrayList<MessageItem> messageItemList = new ArrayList<MessageItem>();
		JSONObject messageItemObj;

		JSONArray messageItemsArray = descriptionJsonObj.getJSONArray("message_info");

		for (int i = 0; i < messageItemsArray.length(); i++) {

			messageItemObj = messageItemsArray.getJSONObject(i);

			MessageItem messageItem = new MessageItem();

			messageItem.id = messageItemObj.getString("id");
			messageItem.message = messageItemObj.getString("message");
			messageItem.received = messageItemObj.getString("received");
			messageItem.title = messageItemObj.getString("title");
			messageItem.from = messageItemObj.getString("from");
			messageItem.status = messageItemObj.getString("status");

			messageItemList.add(messageItem);

		}

		return messageItemList;
	}

	/**
	 * This method parse the package items list from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */

	public static ArrayList<PackageItem> parsePackageItemList(JSONObject descriptionJsonObj) throws JSONException {
		// Each packages entry needs its nine scalar keys plus a features object with four keys.
		// All are kept as strings, so isfree, for example, stays text and is not a boolean.
		ArrayList<PackageItem> packageItemList = new ArrayList<PackageItem>();
		JSONObject packageItemObj, featuresObj;
		Features featureItem;

		JSONArray packageItemsArray = descriptionJsonObj.getJSONArray("packages");

		for (int i = 0; i < packageItemsArray.length(); i++) {

			packageItemObj = packageItemsArray.getJSONObject(i);

			PackageItem packageItem = new PackageItem();

			packageItem.id = packageItemObj.getString("id");
			packageItem.duration = packageItemObj.getString("duration");
			packageItem.numberOfAds = packageItemObj.getString("numberOfAds");
			packageItem.price = packageItemObj.getString("price");
			packageItem.numberOfImages = packageItemObj.getString("numberOfImages");
			packageItem.heading = packageItemObj.getString("heading");
			packageItem.url = packageItemObj.getString("url");
			packageItem.description = packageItemObj.getString("description");
			packageItem.isfree = packageItemObj.getString("isfree");

			featuresObj = packageItemObj.getJSONObject("features");
			featureItem = new Features();
			featureItem.show_contact = featuresObj.getString("show_contact");
			featureItem.expire_ads = featuresObj.getString("expire_ads");
			featureItem.package_ads_valid_days = featuresObj.getString("package_ads_valid_days");
			featureItem.package_enable_expiry_date_edit = featuresObj.getString("package_enable_expiry_date_edit");

			packageItem.features = featureItem;

			// Badges here come from a badge array using no_free_badges and valid_days, unlike
			// parseBadgeField, and no "None" entry is added. Without the key, badgesList is left
			// unassigned.
			if (packageItemObj.has("badge")) {
				JSONArray badgeListArray = packageItemObj.getJSONArray("badge");
				ArrayList<BadgeInfo> badgeList = new ArrayList<BadgeInfo>();
				JSONObject badgeObj;
				BadgeInfo badgeItem;
				for (int j = 0; j < badgeListArray.length(); j++) {
					badgeObj = badgeListArray.getJSONObject(j);
					badgeItem = new BadgeInfo();
					badgeItem.title = badgeObj.getString("title");
					badgeItem.image = badgeObj.getString("image");
					badgeItem.no_free_badges = badgeObj.getString("no_free_badges");
					badgeItem.noOfValidDays = badgeObj.getString("valid_days");
					badgeList.add(badgeItem);
				}
				packageItem.badgesList = badgeList;
			}
			packageItemList.add(packageItem);
		}
		return packageItemList;
	}

	/**
	 * This method parse the user packages from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<PackageItem> parseUserPackagesList(JSONObject descriptionJsonObj) throws JSONException {
		// Reads userPackages entries into PackageItem. numberOfTotalAds is stored in numberOfAds,
		// so that field holds the package's total ad count.
		ArrayList<PackageItem> userPackagesList = new ArrayList<PackageItem>();
		JSONObject userPackageObject;
		PackageItem userPackageItem;

		JSONArray userPackagesArray = descriptionJsonObj.getJSONArray("userPackages");

		for (int i = 0; i < userPackagesArray.length(); i++) {
			userPackageObject = userPackagesArray.getJSONObject(i);

			userPackageItem = new PackageItem();

			userPackageItem.id = userPackageObject.getString("id");
			userPackageItem.heading = userPackageObject.getString("heading");
			userPackageItem.price = userPackageObject.getString("price");
			userPackageItem.numberOfImages = userPackageObject.getString("numberOfImages");
			userPackageItem.boughtDate = userPackageObject.getString("boughtDate");
			userPackageItem.expiryDate = userPackageObject.getString("expiryDate");
			userPackageItem.numberOfAds = userPackageObject.getString("numberOfTotalAds");
			userPackageItem.usedPackage = userPackageObject.getString("usedPackage");

			// These badges go through parseBadgeField, so a non-empty list starts with the "None"
			// entry whose id is "0".
			if (userPackageObject.has("badges"))
				userPackageItem.badgesList = parseBadgeField(userPackageObject.getJSONArray("badges"));

			userPackagesList.add(userPackageItem);
		}
		return userPackagesList;
	}

	/**
	 * This method parse the cart items list from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<CartItem> parseCartItemList(JSONObject descriptionJsonObj) throws JSONException {
		// Every ManageCart entry needs all nine keys. quantity, price and tax_rate are kept as
		// strings, so callers must convert them before doing arithmetic.
		ArrayList<CartItem> cartItemList = new ArrayList<CartItem>();
		JSONObject cartItemObj;

		JSONArray cartItemsArray = descriptionJsonObj.getJSONArray("ManageCart");

		for (int i = 0; i < cartItemsArray.length(); i++) {
			cartItemObj = cartItemsArray.getJSONObject(i);

			CartItem cartItem = new CartItem();
			cartItem.ipr = cartItemObj.getString("ipr");
			cartItem.title = cartItemObj.getString("title");
			cartItem.price = cartItemObj.getString("price");
			cartItem.referenceid = cartItemObj.getString("referenceid");
			cartItem.description = cartItemObj.getString("description");
			cartItem.currency_symbol = cartItemObj.getString("currency_symbol");
			cartItem.quantity = cartItemObj.getString("quantity");
			cartItem.tax_rate = cartItemObj.getString("tax_rate");
			cartItem.currency = cartItemObj.getString("currency");

			cartItemList.add(cartItem);

		}

		return cartItemList;
	}

	/**
	 * This method parse the invoice detail from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return InvoiceDetail
	 * @throws JSONException
	 */
	public static InvoiceDetail parseInvoiceDetail(JSONObject descriptionJsonObj) throws JSONException {
		// Assembles one InvoiceDetail from five required parts, read in order: profile,
		// paymentaddons, invoiceDetails, confirmUrl and orderDetails. A JSONException in any part
		// aborts the whole call, so no partly filled detail is returned.
		InvoiceDetail invoiceDetail = new InvoiceDetail();
		JSONObject profileObj, paymentOptionObj, invoiceItemObj, orderDetailObj;

		UserInfo userInfo = new UserInfo();

		profileObj = descriptionJsonObj.getJSONObject("profile");
		userInfo.name = profileObj.getString("name");
		userInfo.email = profileObj.getString("email");
		// isNull is true both for an absent address and for a JSON null, and either case leaves
		// address null instead of throwing; any other value is read as a string.
		userInfo.address = profileObj.isNull("address") ? null : profileObj.getString("address");

		invoiceDetail.userInfo = userInfo;

		ArrayList<PaymentOption> paymentOptionList = new ArrayList<PaymentOption>();

		JSONArray paymentOptionArray = descriptionJsonObj.getJSONArray("paymentaddons");

		for (int m = 0; m < paymentOptionArray.length(); m++) {
			PaymentOption paymentOption = new PaymentOption();

			paymentOptionObj = paymentOptionArray.getJSONObject(m);

			// type, enabled and params are all read with getString, so enabled stays text and
			// params is handed on as a string, not a parsed object.
			paymentOption.type = paymentOptionObj.getString("type");
			paymentOption.enabled = paymentOptionObj.getString("enabled");
			paymentOption.params = paymentOptionObj.getString("params");

			paymentOptionList.add(paymentOption);

		}

		invoiceDetail.paymentOptionList = paymentOptionList;

		InvoiceItem invoiceItem = new InvoiceItem();

		invoiceItemObj = descriptionJsonObj.getJSONObject("invoiceDetails");

		invoiceItem.id = invoiceItemObj.getString("id");
		invoiceItem.total = invoiceItemObj.getString("total");
		invoiceItem.created_date = invoiceItemObj.getString("created_date");
		invoiceItem.discount_rate = invoiceItemObj.getString("discount_rate");
		invoiceItem.gross_total = invoiceItemObj.getString("gross_total");
		invoiceItem.status = invoiceItemObj.getString("status");
		invoiceItem.global_id = invoiceItemObj.getString("global_id");
		invoiceItem.order_id = invoiceItemObj.getString("order_id");
		invoiceItem.discount = invoiceItemObj.getString("discount");
		invoiceItem.currency = invoiceItemObj.getString("currency");
		invoiceItem.completed_date = invoiceItemObj.getString("completed_date");
		invoiceItem.title = invoiceItemObj.getString("title");
		invoiceItem.tax = invoiceItemObj.getString("tax");
		// coupon_discount is the only optional key in invoiceDetails; every other key throws when
		// it is absent.
		if (invoiceItemObj.has("coupon_discount")) {
			invoiceItem.coupon_discount = invoiceItemObj.getString("coupon_discount");
		}
		invoiceItem.currency_symbol = invoiceItemObj.getString("currency_symbol");
		invoiceItem.user_id = invoiceItemObj.getString("user_id");
		invoiceItem.transaction_description = invoiceItemObj.getString("transaction_description");
		invoiceItem.transaction_code = invoiceItemObj.getString("transaction_code");
		invoiceItem.payment_type = invoiceItemObj.getString("payment_type");
		invoiceItem.tax_rate = invoiceItemObj.getString("tax_rate");

		invoiceDetail.invoideItem = invoiceItem;

		invoiceDetail.confirmUrl = descriptionJsonObj.getString("confirmUrl");

		ArrayList<OrderDetail> orderDetailList = new ArrayList<OrderDetail>();

		JSONArray orderDetailArray = descriptionJsonObj.getJSONArray("orderDetails");

		for (int i = 0; i < orderDetailArray.length(); i++) {
			OrderDetail orderDetail = new OrderDetail();
			orderDetailObj = orderDetailArray.getJSONObject(i);

			orderDetail.currency = orderDetailObj.getString("currency");
			// discount and discount_type are optional for each order line. The remaining nine keys
			// are required.
			if (orderDetailObj.has("discount")) {
				orderDetail.discount = orderDetailObj.getString("discount");
			}
			if (orderDetailObj.has("discount_type")) {
				orderDetail.discount_type = orderDetailObj.getString("discount_type");
			}
			orderDetail.order_id = orderDetailObj.getString("order_id");
			orderDetail.quantity = orderDetailObj.getString("quantity");
			orderDetail.currency_symbol = orderDetailObj.getString("currency_symbol");
			orderDetail.id = orderDetailObj.getString("id");
			orderDetail.ipr = orderDetailObj.getString("ipr");
			orderDetail.title = orderDetailObj.getString("title");
			orderDetail.price = orderDetailObj.getString("price");
			orderDetail.description = orderDetailObj.getString("description");
			orderDetail.ref_id = orderDetailObj.getString("ref_id");

			orderDetailList.add(orderDetail);
		}

		invoiceDetail.orderDetailList = orderDetailList;

		return invoiceDetail;

	}

	/**
	 * This method parse the Invoice items list from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<InvoiceItem> parseInvoiceItemList(JSONObject descriptionJsonObj) throws JSONException {
		// The list payload uses different key names from invoiceDetails. invoiceId,
		// invoiceCreated, invoiceTitle and taxAmount fill id, created_date, title and tax, and url
		// is read only here.
		ArrayList<InvoiceItem> invoiceItemList = new ArrayList<InvoiceItem>();
		JSONObject invoiceItemObj;

		JSONArray invoiceItemsArray = descriptionJsonObj.getJSONArray("invoices");

		for (int i = 0; i < invoiceItemsArray.length(); i++) {

			invoiceItemObj = invoiceItemsArray.getJSONObject(i);

			InvoiceItem invoiceItem = new InvoiceItem();

			invoiceItem.id = invoiceItemObj.getString("invoiceId");
			invoiceItem.total = invoiceItemObj.getString("total");
			invoiceItem.created_date = invoiceItemObj.getString("invoiceCreated");
			invoiceItem.title = invoiceItemObj.getString("invoiceTitle");
			invoiceItem.tax = invoiceItemObj.getString("taxAmount");
			invoiceItem.url = invoiceItemObj.getString("url");

			invoiceItemList.add(invoiceItem);

		}
		return invoiceItemList;
	}

	/**
	 * This method parse the user's package items list from input json object.
	 *
	 * @param descriptionJsonObj
	 * @return ArrayList
	 * @throws JSONException
	 */
	public static ArrayList<PackageItem> parseMyPackageItemList(JSONObject descriptionJsonObj) throws JSONException {
		// Reads the same packages key as parsePackageItemList but expects a different shape. It
		// requires expired_date, bought_date, package_id, user_id, currency_symbol, currency,
		// usedPackage, validPackage and enabled, and it does not read url or description.
		ArrayList<PackageItem> packageItemList = new ArrayList<PackageItem>();
		JSONObject packageItemObj, featuresObj;
		Features featureItem;

		JSONArray packageItemsArray = descriptionJsonObj.getJSONArray("packages");

		for (int i = 0; i < packageItemsArray.length(); i++) {

			packageItemObj = packageItemsArray.getJSONObject(i);

			PackageItem packageItem = new PackageItem();

			packageItem.id = packageItemObj.getString("id");
			packageItem.duration = packageItemObj.getString("duration");
			packageItem.numberOfAds = packageItemObj.getString("numberOfAds");
			packageItem.price = packageItemObj.getString("price");
			packageItem.numberOfImages = packageItemObj.getString("numberOfImages");
			packageItem.heading = packageItemObj.getString("heading");
			packageItem.expiryDate = packageItemObj.getString("expired_date");
			packageItem.package_id = packageItemObj.getString("package_id");
			packageItem.user_id = packageItemObj.getString("user_id");
			packageItem.currency_symbol = packageItemObj.getString("currency_symbol");
			packageItem.usedPackage = packageItemObj.getString("usedPackage");
			packageItem.currency = packageItemObj.getString("currency");
			packageItem.isfree = packageItemObj.getString("isfree");
			packageItem.validPackage = packageItemObj.getString("validPackage");
			packageItem.enabled = packageItemObj.getString("enabled");
			packageItem.boughtDate = packageItemObj.getString("bought_date");

			featuresObj = packageItemObj.getJSONObject("features");
			featureItem = new Features();
			featureItem.show_contact = featuresObj.getString("show_contact");
			featureItem.expire_ads = featuresObj.getString("expire_ads");
			featureItem.package_ads_valid_days = featuresObj.getString("package_ads_valid_days");
			featureItem.package_enable_expiry_date_edit = featuresObj.getString("package_enable_expiry_date_edit");

			packageItem.features = featureItem;

			// Badge parsing matches parsePackageItemList: it uses no_free_badges and valid_days
			// and adds no "None" entry.
			if (packageItemObj.has("badge")) {
				ArrayList<BadgeInfo> badgeList = new ArrayList<BadgeInfo>();
				JSONArray badgeListArray = packageItemObj.getJSONArray("badge");
				JSONObject badgeObj;
				BadgeInfo badgeItem;
				for (int j = 0; j < badgeListArray.length(); j++) {
					badgeObj = badgeListArray.getJSONObject(j);
					badgeItem = new BadgeInfo();
					badgeItem.title = badgeObj.getString("title");
					badgeItem.image = badgeObj.getString("image");
					badgeItem.no_free_badges = badgeObj.getString("no_free_badges");
					badgeItem.noOfValidDays = badgeObj.getString("valid_days");
					badgeList.add(badgeItem);
				}
				packageItem.badgesList = badgeList;
			}
			packageItemList.add(packageItem);
		}

		return packageItemList;
	}

	/**
	 * Each badge entry needs badgeid, numberOfValidDays, title and price. They are kept as strings
	 * in array order before the optional "None" entry is added.
	 */
	public static ArrayList<BadgeInfo> parseBadgeField(JSONArray badgeJsonArray) throws JSONException {
		ArrayList<BadgeInfo> badgesList = new ArrayList<BadgeInfo>();
		JSONObject badgeObject;
		BadgeInfo badgeInfo;

		for (int i = 0; i < badgeJsonArray.length(); i++) {
			badgeObject = badgeJsonArray.getJSONObject(i);
			badgeInfo = new BadgeInfo();
			badgeInfo.id = badgeObject.getString("badgeid");
			badgeInfo.noOfValidDays = badgeObject.getString("numberOfValidDays");
			badgeInfo.title = badgeObject.getString("title");
			badgeInfo.price = badgeObject.getString("price");

			badgesList.add(badgeInfo);
		}

		// Prepend a "None" choice when any badges are available
		if (badgesList.size() > 0) {
			// For example, badges A and B give [None, A, B]. An empty array stays empty, so a
			// "None" choice never appears on its own.
			badgeInfo = new BadgeInfo();
			badgeInfo.id = "0";
			badgeInfo.title = "None";
			badgesList.add(0, badgeInfo);
		}
		return badgesList;
	}

}
