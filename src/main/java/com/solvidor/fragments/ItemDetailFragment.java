/*
 * Shows one ad in a tabbed screen (title, price, image, description, a table of extra fields, the
 * poster's details and a static map of the ad's location) and lets the viewer call, text or send a
 * PMS to the poster. The host activity, cast to AdDetailResponder in onCreate, supplies the ad for
 * the position stored by newInstance, the PMS endpoint, network checks, toasts, a progress dialog
 * and navigation to the gallery or the poster's ads. onCreateView inflates and wires the views,
 * then onActivityCreated fills them through populateViews, which sets the selectedAd that the
 * click listeners read. A PMS goes createPmsDialog, sendPms, a POST through AqueryAsyncTask, the
 * callback from getPmsSendCallback, then showServerResponse, and sendPmsCallback marks the one
 * request in flight.
 */
package com.solvidor.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.ListbingoActivity;
import com.solvidor.app.ListbingoApplication;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.FieldOption;
import com.solvidor.utils.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailFragment extends SherlockFragment {
	/**
	 * The ad on screen, fetched from the host by position in populateViews; it stays null until
	 * onActivityCreated has run.
	 */
	private AdItem selectedAd;
	/**
	 * Index of the ad in the host's list, read from the arguments in onCreate (0 when missing) and
	 * handed back to the host both for the ad and for the gallery.
	 */
	private int position;
	/**
	 * Id of the logged-in user, or null for a guest; null selects the guest fields and guest
	 * params of the PMS flow, and a match with the poster's id hides the contact row.
	 */
	private String userId;
	private DatabaseManager dbManager;
	// ========Layout========
	private TextView txtAdTitle, txtPrice, txtDescription, txtUserName,
			txtUserEmail, txtUserPhone, txtViewDetails, txtViewMap,
			txtViewUserInfo, txtUserAdsCount, currentVisibleView,
			txtAdLocation;
	private ImageView adImage, userImage, imgAdLocationMap;
	/**
	 * Loads the ad image, the poster's photo and the map image.
	 */
	private AQuery ListAq;
	private AdDetailResponder adDetailResponder;
	private LinearLayout detailsLayout, extraFieldLayout, userInfoLayout;
	private RelativeLayout adLocationMapLayout;
	private TextView btnCall, btnSms, btnPms;
	/**
	 * Sends the PMS POST request.
	 */
	private AqueryAsyncTask query;
	private Dialog pmsDialog;
	private TextView txtPmsMessage, txtPmsSubject, txtPmsGuestName,
			txtPmsGuestEmail;
	/**
	 * Trimmed values last read from the PMS fields; they are reset to empty each time a reused
	 * dialog is opened.
	 */
	private String pmsSubject, pmsMessage, pmsGuestName, pmsGuestEmail;
	private Map<String, Object> requestParams;
	private AjaxCallback<JSONObject> sendPmsCallback;
	/**
	 * Settings of the "pms" addon from the database, loaded in onCreateView; its "pms_subject"
	 * entry is the subject template used when the dialog opens.
	 */
	private HashMap<String, Object> addonParams;
	/**
	 * Fetched from the host once, when the dialog is first built, and reused for every later send.
	 */
	private String sendPmsUrl;
	private LinearLayout adDetailContactOptionlayout;
	private View extraFieldView;
	private FieldOption extraField;
	private Context context;
	/**
	 * 5dp in pixels, truncated: at density 1.5 it is (int) 7.5 = 7. It pads the top and bottom of
	 * each field row.
	 */
	private int intToDpi_5;
	private View fragmentView;
	/**
	 * Pieces of the static map request joined in showMapLocation; mapSize is overwritten there
	 * with a size taken from the screen width.
	 */
	private String mapMainUrl = "http://maps.google.com/maps/api/staticmap?center=";
	private String marker = "&markers=color:green%7Clabel:S%7C";
	private String mapType = "&maptype=roadmap&sensor=false";
	private String mapScale = "&scale=2";
	private String mapSize = "&size=160x150";
	private String mapZoomLevel = "&zoom=12";

	/**
	 * set position of current ad in Selected category
	 * 
	 * @param pos
	 */
	public static ItemDetailFragment newInstance(int pos) {

		// The position goes into the arguments Bundle so that it is still there when the system
		// recreates the fragment, and onCreate reads it back from there.
		ItemDetailFragment fragment = new ItemDetailFragment();
		Bundle args = new Bundle();
		args.putInt("position", pos);
		fragment.setArguments(args);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity serves as context, and the cast below throws ClassCastException unless the
		// host implements AdDetailResponder.
		context = getActivity();
		ListAq = new AQuery(context);
		adDetailResponder = (AdDetailResponder) context;
		query = new AqueryAsyncTask(context);
		dbManager = DatabaseManager.getInstance(getActivity());
		// ------get User Id-----
		ListbingoApplication mApplication = ((ListbingoApplication) getActivity()
				.getApplication());
		// With no application object userId stays null, so the screen behaves as for a guest.
		if (mApplication != null)
			userId = (String) mApplication.getUserInfo("userid");
		// ---------get position of current selected Ad---------------
		Bundle args = getArguments();
		if (args != null) {
			position = args.getInt("position", 0);
		}
		// Computed once here because createFieldView needs it for every row.
		intToDpi_5 = (int) (5 * getResources().getDisplayMetrics().density);
	}

	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the ad_details_layout to display details of ad
		fragmentView = inflater
				.inflate(R.layout.ad_details_layout, container, false);
		// Loaded with each new view; only the PMS click listener reads it.
		addonParams = dbManager.getAddonParams("pms");
		// ----init UI---------
		initUi();
		initListeners();

		return fragmentView;
	}

	/*
	 * Initialize the Views of fragment to inflate the data in them
	 */
	private void initUi() {
		// TextViews
		txtAdTitle = (TextView) fragmentView.findViewById(R.id.ad_title);
		txtPrice = (TextView) fragmentView.findViewById(R.id.txt_ad_price);
		txtDescription = (TextView) fragmentView.findViewById(R.id.description);
		// ImageViews
		adImage = (ImageView) fragmentView.findViewById(R.id.item_image);
		// LinearLayouts
		detailsLayout = (LinearLayout) fragmentView
				.findViewById(R.id.details_layout);
		extraFieldLayout = (LinearLayout) fragmentView
				.findViewById(R.id.extra_fields_layout);
		// Map layout and location
		adLocationMapLayout = (RelativeLayout) fragmentView
				.findViewById(R.id.ad_location_map_layout);
		imgAdLocationMap = (ImageView) fragmentView
				.findViewById(R.id.img_ad_location_map);
		txtAdLocation = (TextView) fragmentView
				.findViewById(R.id.txt_ad_location);

		txtViewDetails = (TextView) fragmentView
				.findViewById(R.id.txt_view_ad_details);
		txtViewMap = (TextView) fragmentView.findViewById(R.id.txt_view_map);

		txtUserName = (TextView) fragmentView.findViewById(R.id.txt_username);
		txtUserEmail = (TextView) fragmentView
				.findViewById(R.id.txt_useremail);
		txtUserPhone = (TextView) fragmentView
				.findViewById(R.id.txt_userphone);

		txtUserAdsCount = (TextView) fragmentView
				.findViewById(R.id.txt_user_ads_count);
		txtViewUserInfo = (TextView) fragmentView
				.findViewById(R.id.txt_view_user_info);
		userInfoLayout = (LinearLayout) fragmentView
				.findViewById(R.id.user_info_layout);
		// ----Call,SMS,PMS Button declaration & ImageViews---
		userImage = (ImageView) fragmentView.findViewById(R.id.img_user_image);
		adDetailContactOptionlayout = (LinearLayout) fragmentView
				.findViewById(R.id.ad_detail_contact_option_layout);
		btnCall = (TextView) fragmentView.findViewById(R.id.btn_call);
		btnSms = (TextView) fragmentView.findViewById(R.id.btn_sms);
		btnPms = (TextView) fragmentView.findViewById(R.id.btn_pms);
		// Each contact button gets its label combined with an icon through
		// GeneralUtil.getSpannedText, sized to the button's own text size.
		btnPms.setText(GeneralUtil.getSpannedText(getString(R.string.pms),
				btnPms.getTextSize(), getResources().getDrawable(
						R.drawable.ic_btn_pms)));
		btnCall.setText(GeneralUtil.getSpannedText(getString(R.string.call),
				btnCall.getTextSize(),
				getResources().getDrawable(R.drawable.ic_btn_call)));
		btnSms.setText(GeneralUtil.getSpannedText(getString(R.string.sms),
				btnSms.getTextSize(),
				getResources().getDrawable(R.drawable.ic_btn_sms)));
		// With the pms addon disabled the PMS button and its separator are removed and the row
		// shrinks to wrap its content; populateViews then sees PMS as GONE and may hide the whole
		// row.
		if (!dbManager.isAddonEnabled("pms")) {
			btnPms.setVisibility(View.GONE);
			fragmentView.findViewById(R.id.separator_line_pms).setVisibility(
					View.GONE);
			adDetailContactOptionlayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * initializes listeners of the Views in fragment
	 */
	private void initListeners() {
		btnCall.setOnClickListener(callOnClickListener);
		btnPms.setOnClickListener(pmsOnClickListener);
		btnSms.setOnClickListener(smsOnClickListener);
		// -----set listeners on TextView(Details,Map,Location,UserInfo)-----
		currentVisibleView = txtViewDetails;
		txtViewDetails.setOnClickListener(viewOptionClickListener);
		txtViewMap.setOnClickListener(viewOptionClickListener);
		txtUserAdsCount.setOnClickListener(userAdsOnClickListener);
		txtViewUserInfo.setOnClickListener(viewOptionClickListener);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// -----populate the views------
		populateViews();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Change visible layout between Ad Detail, User Information and Map layout
	 * according to the option clicked by user
	 */
	private View.OnClickListener viewOptionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A click on the active tab does nothing; otherwise the backgrounds swap and only the
			// clicked tab's panel stays visible.
			if (currentVisibleView != v) {
				v.setBackgroundResource(R.drawable.ad_detail_active_tab_bg);
				currentVisibleView
						.setBackgroundResource(R.drawable.ad_detail_tab_bg);
				currentVisibleView = (TextView) v;
				if (currentVisibleView == txtViewDetails) {
					detailsLayout.setVisibility(View.VISIBLE);
					userInfoLayout.setVisibility(View.GONE);
					adLocationMapLayout.setVisibility(View.GONE);
				} else if (currentVisibleView == txtViewUserInfo) {
					userInfoLayout.setVisibility(View.VISIBLE);
					// The poster's photo is requested only when this tab opens, from a relative
					// path joined to DataHolder.mainUrl, with img_no_image as fallback.
					ListAq.id(userImage).image(
							DataHolder.mainUrl
									+ selectedAd.userInfo.imageUrl, true, true,
							0, R.drawable.img_no_image, null, AQuery.FADE_IN);
					detailsLayout.setVisibility(View.GONE);
					adLocationMapLayout.setVisibility(View.GONE);
				} else {
					// Any tab that is neither details nor user info is the map tab, and the map
					// image is requested again each time it opens.
					adLocationMapLayout.setVisibility(View.VISIBLE);
					userInfoLayout.setVisibility(View.GONE);
					detailsLayout.setVisibility(View.GONE);
					showMapLocation();// shows map
				}
			}
		}
	};
	/**
	 * On Click listener to view all ads of a user
	 */
	private View.OnClickListener userAdsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The host opens the list of ads by this poster.
			adDetailResponder.loadUserAdsBrowseFragment(selectedAd.userInfo);
		}
	};
	/**
	 * On Click Listener for the CALL option
	 */
	private View.OnClickListener callOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_CALL places the call straight away and needs the CALL_PHONE permission,
			// unlike ACTION_DIAL.
			String phno = "tel:" + selectedAd.userInfo.phNo;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phno));
			startActivity(callIntent);
		}
	};
	/**
	 * On Click Listener for the SMS option
	 */
	private View.OnClickListener smsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_VIEW with an sms: URI opens a messaging app with the poster's number filled
			// in.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
					+ selectedAd.userInfo.phNo));
			startActivity(intent);
		}
	};
	/**
	 * On Click Listener for the PMS option
	 */
	private View.OnClickListener pmsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// check if pmsDialog created before or not
			if (pmsDialog != null) {
				// Reopening a dialog built earlier: stored values are emptied, and the loop clears
				// text and errors of the EditTexts that are direct children of pms_dialog_layout,
				// and the message field is cleared as well.
				pmsMessage = "";
				pmsSubject = "";
				pmsGuestName = "";
				pmsGuestEmail = "";
				LinearLayout dialogContentView = (LinearLayout) pmsDialog
						.findViewById(R.id.pms_dialog_layout);
				for (int i = 0; i < dialogContentView.getChildCount(); i++) {
					View childView = dialogContentView.getChildAt(i);
					if (childView instanceof EditText) {
						((EditText) childView).setError(null);
						((EditText) childView).setText("");
					}
				}
				txtPmsMessage.setText("");
			} else {
				// The first click builds the dialog and asks the host for the send URL.
				createPmsDialog();
				sendPmsUrl = adDetailResponder.getSendPmsUrl();
			}
			// Runs on every open, so the subject is refilled from the template with {ADTITLE}
			// replaced: "About {ADTITLE}" for the title "Bike" gives "About Bike". A template
			// without "pms_subject" throws NullPointerException here.
			txtPmsSubject.setText(addonParams.get("pms_subject").toString()
					.replace("{ADTITLE}", selectedAd.title));
			pmsDialog.show();
			// Change the width & height of the dialog
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// The window attributes are copied, set to fill the screen both ways and applied after
			// the dialog is showing.
			lp.copyFrom(pmsDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			pmsDialog.show();
			pmsDialog.getWindow().setAttributes(lp);
		}
	};

	/**
	 * Populates all views with the data from selectedAd(AdItem object)
	 */
	public void populateViews() {
		// Fetched afresh each time the view is built, so later listeners always read the ad shown.
		selectedAd = adDetailResponder.getAdItemAtPosition(position);
		// set values in the texts views available in the ad_details_layout
		if (selectedAd.userInfo != null
				&& !selectedAd.userInfo.id.trim().equals("0")) {
			// Poster details show only when userInfo exists and its id is not "0"; otherwise the
			// else branch removes the user tab.
			txtUserName.setText(selectedAd.userInfo.name);
			txtUserEmail.setText(selectedAd.userInfo.email);
			txtUserAdsCount.setText(selectedAd.userInfo.totalAdsPosted
					+ " Ads");
			// enlarge the touch area of the ads count
			final View parent = (View) txtUserAdsCount.getParent();
			// Posted so it runs after layout, when getHitRect gives real bounds. The rect grows
			// 250 px each way, so a 100x40 hit area becomes 600x540, and the parent passes touches
			// there to the count.
			parent.post(new Runnable() {
				public void run() {
					final Rect rect = new Rect();
					txtUserAdsCount.getHitRect(rect);
					rect.left -= 250;
					rect.top -= 250;
					rect.bottom += 250;
					rect.right += 250;
					parent.setTouchDelegate(new TouchDelegate(rect,
							txtUserAdsCount));
				}
			});
			// A null phone or "0" counts as no phone: the number is hidden, and the whole contact
			// row too when PMS is gone, otherwise only Call and SMS.
			if (selectedAd.userInfo.phNo != null
					&& !selectedAd.userInfo.phNo.equals("0")) {
				txtUserPhone.setText(selectedAd.userInfo.phNo);
			} else {
				txtUserPhone.setVisibility(View.GONE);
				if (btnPms.getVisibility() == View.GONE) {
					adDetailContactOptionlayout.setVisibility(View.GONE);
				} else {
					hidePhoneOptions();
				}
			}
			// ---Hide Call and Sms option---
			if (selectedAd.userInfo.phNo == null
					|| selectedAd.userInfo.phNo.equals("0")) {
				if (btnPms.getVisibility() == View.GONE) {
					adDetailContactOptionlayout.setVisibility(View.GONE);
				} else {
					hidePhoneOptions();
				}
			}
			// Opened from the poster's own ad list, the count is greyed and not clickable, so it
			// does not open that list again.
			if (selectedAd.userInfo.isFromUserAds) {
				txtUserAdsCount.setClickable(false);
				txtUserAdsCount.setTextColor(getResources().getColor(
						R.color.ad_list_item_desc_text_color));
			}
			// When the viewer is the poster, the whole contact row goes away.
			if (selectedAd.userInfo.id.trim().equals(userId)) {
				adDetailContactOptionlayout.setVisibility(View.GONE);
			}
			// When showContact is false, email, phone, Call and SMS are hidden while PMS stays if
			// enabled.
			if (!selectedAd.showContact) {
				txtUserEmail.setVisibility(View.GONE);
				txtUserPhone.setVisibility(View.GONE);
				hidePhoneOptions();
			}
		} else {
			// No poster details: the user tab and its panel go, and the contact row goes too
			// unless PMS is shown.
			userInfoLayout.setVisibility(View.GONE);
			txtViewUserInfo.setVisibility(View.GONE);
			if (btnPms.getVisibility() == View.GONE) {
				adDetailContactOptionlayout.setVisibility(View.GONE);
			} else {
				hidePhoneOptions();
			}
		}
		// A non-empty image list makes the primary image load and the image open the gallery on
		// tap; otherwise a placeholder is shown with no click listener.
		if (selectedAd.imagesInfoList != null
				&& selectedAd.imagesInfoList.size() > 0) {
			AQuery aq = ListAq.recycle(adImage);
			String bmPath = DataHolder.mainUrl
					+ selectedAd.primaryImage;
			aq.recycle(adImage);
			aq.id(adImage).image(bmPath, true, true, 0, 0,
					null, AQuery.FADE_IN);
			adImage.setOnClickListener(imageOnClickListener);
		} else {
			adImage.setImageResource(R.drawable.img_no_image);
		}
		txtAdTitle.setText(selectedAd.title);
		txtPrice.setText(selectedAd.price);
		// A blank location leaves the layout's own text in place.
		if (selectedAd.location.trim().length() > 0) {
			txtAdLocation.setText(selectedAd.location);
		}
		// The description is decoded twice. The first pass turns escaped entities into markup text
		// and the second renders it, e.g. "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>", which shows a
		// bold x. An empty description shows the n/a string.
		txtDescription
				.setText(selectedAd.description.length() == 0 ? getSherlockActivity()
						.getString(R.string.n_a)
						: Html.fromHtml(Html.fromHtml(selectedAd.description)
								.toString()));
		// Each extra field becomes a name/value row followed by a 1px divider, in list order.
		int extraFieldsCount = selectedAd.extraFieldsList.size();
		for (int i = 0; i < extraFieldsCount; i++) {
			extraField = selectedAd.extraFieldsList.get(i);
			extraFieldView = createFieldView(extraField.name, extraField.value);
			extraFieldLayout.addView(extraFieldView);
			// create a divider
			extraFieldView = new View(context);
			extraFieldView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			extraFieldView
					.setBackgroundResource(R.color.ad_detail_field_divider_color);
			extraFieldLayout.addView(extraFieldView);
		}
		String adCondition = selectedAd.condition;
		// Condition is inserted at the top with its divider second; Ad Type then does the same
		// above it, and Distance adds divider, row, divider at 0 to 2. With all present the order
		// is divider, Distance, divider, Ad Type, divider, Condition, divider, then the extras.
		if (adCondition != null && adCondition.trim().length() > 0) {
			extraFieldView = createFieldView("Condition", adCondition);
			extraFieldLayout.addView(extraFieldView, 0);
			// create a divider
			extraFieldView = new View(context);
			extraFieldView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			extraFieldView
					.setBackgroundResource(R.color.ad_detail_field_divider_color);
			extraFieldLayout.addView(extraFieldView, 1);
		}
		String adType = selectedAd.adType;
		if (adType != null && adType.trim().length() > 0) {
			extraFieldView = createFieldView("Ad Type", adType);
			extraFieldLayout.addView(extraFieldView, 0);
			// create a divider
			extraFieldView = new View(context);
			extraFieldView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			extraFieldView
					.setBackgroundResource(R.color.ad_detail_field_divider_color);
			extraFieldLayout.addView(extraFieldView, 1);
		}
		// The distance row gets " away" appended, so "2.5 km" shows as "2.5 km away".
		if (selectedAd.distance.length() > 0) {
			// create a divider
			extraFieldView = new View(context);
			extraFieldView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			extraFieldView
					.setBackgroundResource(R.color.ad_detail_field_divider_color);
			extraFieldLayout.addView(extraFieldView, 0);
			extraFieldView = createFieldView("Distance", selectedAd.distance
					+ " away");
			extraFieldLayout.addView(extraFieldView, 1);
			// create a divider
			extraFieldView = new View(context);
			extraFieldView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			extraFieldView
					.setBackgroundResource(R.color.ad_detail_field_divider_color);
			extraFieldLayout.addView(extraFieldView, 2);
		}
	}

	/**
	 * Hide the divider and Phone options visibility from view
	 */
	private void hidePhoneOptions() {
		// This acts only while Call is visible, attached to the window or not (a view built again
		// on rotation is not yet). Repeat calls therefore change nothing.
		if (btnCall.getVisibility() == View.VISIBLE) {
			// Hides both buttons and both separators, and the row shrinks to wrap what remains.
			btnSms.setVisibility(View.GONE);
			btnCall.setVisibility(View.GONE);
			adDetailContactOptionlayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			fragmentView.findViewById(R.id.separator_line_pms).setVisibility(
					View.GONE);
			fragmentView.findViewById(R.id.separator_line_call).setVisibility(
					View.GONE);
		}
	}

	/**
	 * On Click listener of the ad image, opens the image gallery
	 */
	private View.OnClickListener imageOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The gallery starts at this ad's position.
			adDetailResponder.loadImageGalleryFragment(position);
		}
	};

	/**
	 * handles dialog for PMS
	 */
	private void createPmsDialog() {
		pmsDialog = new Dialog(context);
		// No title bar; the inflated layout is attached by setContentView, so it needs no parent.
		pmsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.send_pms_dialog_layout, null);
		pmsDialog.setContentView(contentView);
		txtPmsSubject = (EditText) contentView.findViewById(R.id.subject);
		txtPmsMessage = (EditText) contentView.findViewById(R.id.message);
		txtPmsGuestName = (EditText) contentView.findViewById(R.id.guestName);
		txtPmsGuestEmail = (EditText) contentView.findViewById(R.id.guestEmail);
		// Only guests get the name and email rows shown, by setting their LinearLayout parents
		// visible.
		if (userId == null) {
			((LinearLayout) txtPmsGuestName.getParent())
					.setVisibility(View.VISIBLE);
			((LinearLayout) txtPmsGuestEmail.getParent())
					.setVisibility(View.VISIBLE);
		}
		Button clear = (Button) contentView.findViewById(R.id.clear);
		Button send = (Button) contentView.findViewById(R.id.send);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes the dialog; its fields are cleared the next time it opens.
				pmsDialog.dismiss(); // close the dialog box
			}
		});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPms();
			}
		});
	}

	/**
	 * handles the functionality of sending PMS to the owner of the current ad
	 */
	private void sendPms() {
		// Every check runs, so all the empty fields are marked at once and not just the first.
		boolean isPmsFieldValid = true;
		pmsSubject = txtPmsSubject.getText().toString().trim();
		pmsMessage = txtPmsMessage.getText().toString().trim();
		pmsGuestName = txtPmsGuestName.getText().toString().trim();
		pmsGuestEmail = txtPmsGuestEmail.getText().toString().trim();
		if (pmsSubject.length() == 0) {
			isPmsFieldValid = false;
			txtPmsSubject.setError(getSherlockActivity().getString(
					R.string.this_field_is_required));
		}
		if (pmsMessage.length() == 0) {
			isPmsFieldValid = false;
			txtPmsMessage.setError(getSherlockActivity().getString(
					R.string.this_field_is_required));
		}
		// Guest name and a valid email are required only when nobody is logged in.
		if (userId == null) {
			if (pmsGuestName.length() == 0) {
				isPmsFieldValid = false;
				txtPmsGuestName.setError(getSherlockActivity().getString(
						R.string.this_field_is_required));
			}
			if (pmsGuestEmail.length() == 0
					|| !ListbingoActivity.isValidEmailAddress(pmsGuestEmail)) {
				isPmsFieldValid = false;
				txtPmsGuestEmail.setError(getSherlockActivity().getString(
						R.string.email_address_must_be_valid));
			}
		}
		if (isPmsFieldValid) {
			if (adDetailResponder.isNetworkAvailable()) {
				// The progress dialog opens with the sending message; the callback closes it by
				// passing null.
				adDetailResponder.showHideProgressDialog(getSherlockActivity()
						.getString(R.string.sending_pms_));
				// Create Params for the POST request
				requestParams = new HashMap<String, Object>();
				// A guest sends contact_name and contact_email, and a logged-in user sends
				// from_user.
				requestParams.put("adid", selectedAd.id);
				requestParams.put("subject", pmsSubject);
				requestParams.put("message", pmsMessage);
				requestParams.put("to_user", selectedAd.userInfo.id);
				if (userId == null) {
					requestParams.put("contact_name", pmsGuestName);
					requestParams.put("contact_email", pmsGuestEmail);
				} else {
					requestParams.put("from_user", userId);
				}
				// Any earlier request is aborted before a new callback is stored, so only the
				// newest one acts on its reply.
				if (sendPmsCallback != null) {
					sendPmsCallback.abort();
				}
				sendPmsCallback = getPmsSendCallback();
				// handle the POST request to send PMS
				query.async_post(sendPmsUrl, requestParams, sendPmsCallback);
			} else {
				adDetailResponder.showToast(getString(R.string.no_internet_connection));
			}
		}
	}

	/**
	 * handles the callback of the aQueryAsyncTask
	 */
	private AjaxCallback<JSONObject> getPmsSendCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != sendPmsCallback)
					return;
				// The reply is for the current request, so the progress dialog closes and no
				// request is in flight any more.
				adDetailResponder.showHideProgressDialog(null);
				sendPmsCallback = null;
				// A null JSON means the request failed, and a generic error toast is shown.
				if (json != null) {
					showServerResponse(json); // handles the json output
				} else {
					adDetailResponder.showToast(getString(R.string.error_loading_page));
				}
			}
		};
	}

	/**
	 * method to show the message from JSON output of sendPms
	 */
	private void showServerResponse(JSONObject json) {
		try {
			// A missing "message" or "status" key throws JSONException, which is only printed: no
			// toast is shown and the dialog stays open.
			String message = json.getString("message");
			String status = json.getString("status");
			// Only status "1" closes the dialog, but the server message is shown as a toast either
			// way.
			if (status.equals("1")) {
				// status = 1, means Success
				pmsDialog.dismiss();
			}
			adDetailResponder.showToast(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * load the map image of the ad location from URL and then shows it
	 */
	private void showMapLocation() {
		// AQuery is recycled onto the map layout before the load.
		AQuery aq = ListAq.recycle(adLocationMapLayout);
		aq.recycle(adLocationMapLayout);
		ViewGroup.LayoutParams layoutParams = imgAdLocationMap
				.getLayoutParams();
		// The image is made square at the screen width, and the request asks for half that with
		// scale=2. A 720 px wide screen asks for 360x360 and receives 720x720 pixels.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		layoutParams.width = width;
		imgAdLocationMap.getLayoutParams().height = imgAdLocationMap
				.getLayoutParams().width;
		mapSize = "&size=" + (width / 2) + "x" + (width / 2);
		// The map is centred on the ad's latitude and longitude, and the marker sits on the same
		// point.
		String mapUrl = mapMainUrl + selectedAd.latitude + ','
				+ selectedAd.longitude + mapZoomLevel + mapScale + mapSize
				+ marker + selectedAd.latitude + ',' + selectedAd.longitude
				+ mapType;
		// pb_image_loading shows while loading; the two true flags let AQuery use its memory and
		// file caches.
		aq.id(imgAdLocationMap).progress(R.id.pb_image_loading)
				.image(mapUrl, true, true);

	}

	/**
	 * dynamically creates views for extra fields in details layout
	 * 
	 * @param fieldName
	 *            , name of the field
	 * @param fieldValue
	 *            , value of specified field
	 */
	private View createFieldView(String fieldName, String fieldValue) {
		// A horizontal row. With zero widths and weights 1.3 and 1.7, the name gets 1.3/3.0, about
		// 43% of the width, and the value the rest.
		LinearLayout fieldLayout = new LinearLayout(context);
		fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		fieldLayout.setPadding(0, intToDpi_5, 0, intToDpi_5);
		// create a TextView for key;
		TextView txtFieldName = new TextView(context);
		txtFieldName.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
		txtFieldName.setTextAppearance(context,
				R.style.AdDetailTitleTextStyle);
		txtFieldName.setText(fieldName);
		fieldLayout.addView(txtFieldName);
		// create a TExtView for value
		TextView txtFieldValue = new TextView(context);
		txtFieldValue.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.7f));
		txtFieldValue.setTextAppearance(context,
				R.style.AdDetailTitleTextStyle);
		// Both texts share the style, but the value's typeface is reset to the default so that it
		// differs from the name.
		txtFieldValue.setTypeface(Typeface.DEFAULT);
		txtFieldValue.setText(fieldValue);
		fieldLayout.addView(txtFieldValue);
		return fieldLayout;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ---cancel the task of sending PMS---
		if (sendPmsCallback != null) {
			sendPmsCallback.abort();
			sendPmsCallback = null;
		}
		// an open message dialog goes with the screen
		if (pmsDialog != null) {
			// An open message dialog is dismissed so it does not outlive the fragment.
			pmsDialog.dismiss();
		}
	}

}
