/*
 * Holds the app-wide constants: integer codes for posting schemes, ad states, validation kinds,
 * list origins and activity requests, the server addresses, and the string keys used for requests,
 * form field types and the SharedPreferences files. ListbingoApplication opens its five preference
 * files by the names here and stores user, location and login state under these keys, so a value
 * changed here no longer matches data already saved under the old one. Every member is a static
 * final constant and nothing is instantiated.
 */
package com.solvidor.data;

public class DataHolder {

	/**
	 * Posting scheme codes run from 0 to 2 and ad status codes from 0 to 4. Codes overlap across
	 * groups, so 1 is both SCHEME_PAY_PER_POST and AD_STATUS_PUBLISHED, and an int alone does not
	 * tell which group it came from.
	 */
	public static final int SCHEME_FREE_TO_POST = 0;
	public static final int SCHEME_PAY_PER_POST = 1;
	public static final int SCHEME_SUBSCRIPTION_BASED = 2;

	public static final int AD_STATUS_UNPUBLISHED = 0;
	public static final int AD_STATUS_PUBLISHED = 1;
	public static final int AD_STATUS_SUSPENDED = 2;
	public static final int AD_STATUS_CLOSED = 3;
	public static final int AD_STATUS_ARCHIVED = 4;

	/**
	 * All four server addresses share mainUrl's host, so moving the server means editing all four
	 * together, and MAIN_REQUEST_URL ends with its task parameter left empty.
	 */
	public static final String mainConfigFetchUrl = "https://demo.listings.example/mobiledemo/index.php?option=com_listbingoapp&task=front.mainconfig";
	public static final String mainUrl = "https://demo.listings.example/";
	public static final String paymentRootUrl = "https://demo.listings.example/mobiledemo/";
	public static final String MAIN_REQUEST_URL = "https://demo.listings.example/mobiledemo/index.php?option=com_listbingoapp&task=";

	/**
	 * These values are short task or key names, not full addresses.
	 */
	public static final String LOCATION_FETCH_URL = "location_fetch";
	public static final String ADS_LIST_FETCH_URL = "ad_listing";
	public static final String CATEGORY_FETCH_URL = "category_fetch";
	public static final String FORGOT_LOGIN_INFO_URL = "forgot_login_info";
	public static final String RESET_PASSWORD_URL = "reset_password";
	public static final String SMCOMMENT_URL = "smcomment";
	public static final String LOCATION_VIA_GPS_URL = "set_location_by_gps";

	public static final String USER_REGISTRATION_URL = "registration_link";

	// requests needed after the user account is created
	public static final String MY_ADS_URL = "my_ads";
	public static final String MY_WISHLIST_URL = "myWishList";
	public static final String MY_INVOICE_URL = "view_my_invoice";
	public static final String MY_PACKAGE_URL = "my_packages";
	public static final String EDIT_PROFILE_URL = "edit_profile";
	public static final String MESSAGE_FETCH_URL = "view_message";
	public static final String CHANGE_MESSAGE_STATUS_URL = "change_message_status";
	public static final String MY_PACKAGE_FETCH_URL = "my_package_info";
	public static final String SENDPMS_URL = "write_message";
	public static final String USER_ADS_URL = "user_ads";
	public static final String DELETE_MESSAGE_URL = "delete_message";
	public static final String FLAG_URL = "flag_this_ad";
	public static final String SAVE_PROFILE_URL = "save_profile";
	public static final String ADD_TO_WISHLIST_URL = "wishlist";
	public static final String REQUEST_URL = "request_url";
	/**
	 * BUY_PACKAGE_URL and MY_CART_URL hold the same string, so a lookup by either gives the same
	 * result.
	 */
	public static final String BUY_PACKAGE_URL = "buy";
	public static final String CONFIRM_PAYMENT_URL = "confirm";
	public static final String RENEW_AD_URL = "ad_renew";
	public static final String DELETE_ADS_URL = "remove_my_ad";
	public static final String CLOSE_ADS_URL = "close_my_ad";
	public static final String DELETE_INVOICE_URL = "delete_my_invoice";
	public static final String INVOICE_DETAIL_URL = "show_invoice";
	public static final String LOGIN_URL = "login_link";
	public static final String POST_CATEGORY_ID = "listbingo_category_id";
	public static final String POST_COUNTRY_CODE = "listbingo_country_code";
	public static final String POST_REGION_ID = "listbingo_region_id";

	// sell related
	public static final String PACKAGE_FETCH_URL = "display_package";
	public static final String FETCH_POST_FORM_URL = "post_ad_form";
	public static final String SAVE_AD_POST_FORM_URL = "save_post_form";
	public static final String ADD_TO_CART_URL = "add_to_cart";
	public static final String MY_CART_URL = "buy";
	public static final String VIEW_CART_URL = "viewcart";

	// shared preference name
	public static final String PREF_NAME = "listbingoo_shared_pref";
	public static final String REQUEST_URLS = "requestUrls";
	public static final String SETTINGS = "settings";
	public static final String USER_INFO = "userInfo";
	public static final String MENU_ITEM = "menuItem";

	// constants for storing values in shared preference
	// for user
	public static final String ACTUAL_NAME = "actualname";
	public static final String ACCESS_LEVEL = "accesslevel";
	public static final String USER_TOKEN = "token";

	// message related
	public static final String USER_ID = "userid";
	public static final String USER_EMAIL = "userEmail";
	public static final String USER_NAME = "userName";
	public static final String AD_ID = "adId";

	// location related
	public static final String COUNTRY_CODE = "countryCode";
	public static final String REGION_ID = "regionId";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	// package related
	public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";
	public static final String DEFAULT_COUNTRY_NAME = "defaultCountryName";
	public static final String DEFAULT_REGION_ID = "defaultRegionId";
	public static final String DEFAULT_REGION_NAME = "defaultRegionName";

	// ad posting form related
	public static final String FILE_PATH = "path";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_RADIO = "radio";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_USER_IMAGE = "user_image";
	public static final String TYPE_TEXTAREA = "textarea";
	public static final String TYPE_URL = "url";
	public static final String TYPE_EMAIL = "email";
	public static final String TYPE_SELECT = "select";
	public static final String TYPE_CATEGORY = "category";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_COUNTRY = "country";
	public static final String TYPE_REGION = "region";
	public static final String TYPE_DESCRIPTION = "description";
	public static final String TYPE_CONDITION = "condition";
	public static final String TYPE_PRICE = "price";
	public static final String TYPE_PRICE_TYPE = "pricetype";
	public static final String TYPE_AD_TYPE = "adType";
	public static final String TYPE_CHECKBOX = "checkbox";
	public static final String TYPE_RATING = "rating";

	public static final String CATEGORY_NAME = "categoryName";
	public static final String ORDER = "order";
	public static final String POSITION = "position";
	public static final String CATEGORY_ID = "catId";
	public static final String MORE_FIELDS = "More Fields";
	public static final String USER_AUTHORISED = "authorised";
	public static final String NUM_IMAGES_IN_FREE_TO_POST = "core_free_images_number";
	public static final String NUM_IMAGES_IN_PAY_PER_POST = "core_images_number";
	/**
	 * storeUserInformation(UserInfo) saves this into the user-info file next to the other user
	 * keys.
	 */
	public static final String USER_IMAGE = "userImage";

	// settings keywords
	public static final String WIDGET_SHOW_AD_CONDITION = "showCondition";
	public static final String WIDGET_SHOW_AD_TYPE = "showAdtype";
	public static final String WIDGET_SHOW_EXTRA_FIELD = "showExtrafield";
	public static final String ENABLE_COUNTRY = "core_enable_country";
	public static final String ENABLE_REGION = "core_enable_region";
	public static final String ENABLE_GPS = "core_auto_detect_location";
	public static final String POSTING_SCHEME = "postingScheme";
	public static final String WIDGET_ENABLE_PRICETYPE = "widget_enable_pricetype";
	public static final String WIDGET_ENABLE_CURRENCY_SELECTABLE = "widget_enable_currency_selectable";

	/**
	 * Validation kinds run from 0 to 2 and are distinct only within their own group.
	 */
	public static final int VALIDATION_TYPE_TEXT = 0;
	public static final int VALIDATION_TYPE_EMAIL = 1;
	public static final int VALIDATION_TYPE_PRICE = 2;

	// request type
	public static final String SEARCH_TEXT = "searchText";
	public static final String ADDON_FLAG = "flag";
	public static final String ADDON_CART = "cart";
	public static final String ADDON_PMS = "pms";
	public static final String ADDON_PACKAGE = "package";
	public static final String ADDON_RADIUS = "radius";
	public static final String ADDON_WISHLIST = "wishlist";
	public static final String BOOKMARK_IDS = "bookmark_ids";

	/**
	 * List origin codes run from 0 to 3 and, like the other int groups, reuse small numbers, so a
	 * caller must know which group it is reading.
	 */
	public static final int FROM_AD_BROWSE = 0;
	public static final int FROM_USER_ADS = 1;
	public static final int FROM_MY_ADS = 2;
	public static final int FROM_MY_WISHLIST = 3;

	public static final String GPS_LOCATION = "gpsLocation";

	/**
	 * setUserLocation writes these four keys, and isLocationSet checks only USER_SET_COUNTRY_CODE,
	 * treating a missing value or "0" as no location.
	 */
	public static final String USER_SET_COUNTRY_CODE = "u_countryId";
	public static final String USER_SET_COUNTRY_NAME = "u_countryName";
	public static final String USER_SET_REGION_ID = "u_regionId";
	public static final String USER_SET_REGION_NAME = "u_regionName";

	/**
	 * These are the only flags storeRequestUrlsOrSettingsInfo maps to a file, checked in this
	 * order: request URLs, settings, then user info.
	 */
	public static final String TYPE_REQUEST_URL = "typeRequestUrl";
	public static final String TYPE_SETTINGS_INFO = "settingsInfo";
	public static final String TYPE_USER_INFO = "usersInfo";

	public static final String RADIUS_MEASUREMENT_UNIT_KM = "km";

	public static final String SHOW_COUNT = "show_count";
	public static final String ORDERING_TYPE = "orderingtype";
	/**
	 * The default sort field and direction, paired with the ORDER and ORDERING_TYPE keys.
	 */
	public static final String DEFAULT_ORDER = "created_date";
	public static final String DEFAULT_ORDERING_TYPE = "desc";

	/**
	 * INTENT_CAPTURE_IMAGE and INTENT_BROWSE_SD differ, so one result handler can tell the two
	 * requests apart by request code.
	 */
	public static final int INTENT_CAPTURE_IMAGE = 1;
	public static final int INTENT_BROWSE_SD = 2;
	/**
	 * 100 is not android.app.Activity.RESULT_OK, which is -1, so a result compared against this
	 * constant does not match the platform's success code.
	 */
	public static final int RESULT_OK = 100;
	public static final int TAG_COUNTRY_SPINNER = 1;
}
